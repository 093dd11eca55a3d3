package io.nekohasekai.sagernet.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.fmt.AbstractBean
import org.json.JSONObject

/**
 * One node of a group. Its bean is stored as JSON in the `bean` column: the bean's class name
 * under "class", then the bean's own fields.
 */
@Entity(tableName = "proxy_entities")
class ProxyEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var groupId: Long = 0L,
    var userOrder: Long = 0L,
    /** 0 untested, 1 tested (see [ping]), 3 failed (see [error]). */
    var status: Int = 0,
    /** Latency in ms of the last test. */
    var ping: Int = 0,
    var error: String? = null,
    @ColumnInfo(name = "bean")
    var beanData: String = "",
) {

    @Ignore
    private var bean: AbstractBean? = null

    /** The stored bean, decoded once and then kept; edit it and hand it back with [putBean]. */
    fun requireBean(): AbstractBean {
        bean?.let { return it }
        val json = JSONObject(beanData)
        val decoded = Class.forName(json.getString("class"))
            .getDeclaredConstructor().newInstance() as AbstractBean
        decoded.deserialize(json)
        bean = decoded
        return decoded
    }

    /** Takes the bean (filling its address fields first, see [AbstractBean.initializeDefaultValues]). */
    fun putBean(bean: AbstractBean): ProxyEntity {
        bean.initializeDefaultValues()
        val json = JSONObject().put("class", bean.javaClass.name)
        bean.serialize(json)
        beanData = json.toString()
        this.bean = bean
        return this
    }

    fun displayName(): String = requireBean().displayName()

    fun displayType(): String = requireBean().displayType()

    /** A share link that imports back to this node; "" when its type has no link form. */
    @Suppress("UNUSED_PARAMETER")
    fun toStdLink(compact: Boolean): String = requireBean().toStdLink()

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM proxy_entities ORDER BY groupId, userOrder, id")
        fun getAll(): List<ProxyEntity>

        @Query("SELECT * FROM proxy_entities WHERE groupId = :groupId ORDER BY userOrder, id")
        fun getByGroup(groupId: Long): List<ProxyEntity>

        @Query("SELECT * FROM proxy_entities WHERE id = :proxyId")
        fun getById(proxyId: Long): ProxyEntity?

        /** The order for a new node of the group, or null when the group is empty. */
        @Query("SELECT MAX(userOrder) + 1 FROM proxy_entities WHERE groupId = :groupId")
        fun nextOrder(groupId: Long): Long?

        @Insert
        fun addProxy(proxy: ProxyEntity): Long

        @Update
        fun updateProxy(proxy: ProxyEntity): Int

        @Update
        fun updateProxy(proxies: List<ProxyEntity>): Int

        @Query("DELETE FROM proxy_entities WHERE id = :proxyId AND groupId = :groupId")
        fun deleteById(groupId: Long, proxyId: Long): Int

        @Query("DELETE FROM proxy_entities WHERE groupId = :groupId")
        fun deleteByGroup(groupId: Long): Int
    }
}
