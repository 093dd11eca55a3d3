package io.nekohasekai.sagernet.database

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update
import io.nekohasekai.sagernet.GroupType

/**
 * A group of nodes. A group with a [subscription] is refreshed from its link by the group updater;
 * the others are local. The table and column names are also used by raw SQL in the UI.
 */
@Entity(tableName = "proxy_groups")
class ProxyGroup(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var userOrder: Long = 0L,
    /** The default group that takes imported nodes when no local group is selected. */
    var ungrouped: Boolean = false,
    var name: String? = null,
    var type: Int = GroupType.BASIC,
    var subscription: SubscriptionBean? = null,
) {

    fun displayName(): String {
        val current = name
        if (!current.isNullOrBlank()) return current
        return if (ungrouped) "未分组" else "分组 $id"
    }

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM proxy_groups ORDER BY userOrder, id")
        fun allGroups(): List<ProxyGroup>

        @Query("SELECT * FROM proxy_groups WHERE id = :groupId")
        fun getById(groupId: Long): ProxyGroup?

        /** The order for a new group, or null when there is none yet. */
        @Query("SELECT MAX(userOrder) + 1 FROM proxy_groups")
        fun nextOrder(): Long?

        @Insert
        fun createGroup(group: ProxyGroup): Long

        @Update
        fun updateGroup(group: ProxyGroup): Int

        @Query("DELETE FROM proxy_groups WHERE id = :groupId")
        fun deleteById(groupId: Long): Int
    }
}
