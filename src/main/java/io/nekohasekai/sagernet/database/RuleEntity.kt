package io.nekohasekai.sagernet.database

import androidx.room.Delete
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Update

/**
 * A route rule. [domains] holds one matcher per line ("domain:x", "full:x", "regexp:x" or a bare
 * keyword); [outbound] is the id of the chosen node (0 when none).
 */
@Entity(tableName = "rules")
data class RuleEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L,
    var name: String = "",
    var domains: String = "",
    var outbound: Long = 0L,
    var enabled: Boolean = true,
    var userOrder: Long = 0L,
) {

    fun displayName(): String = name.ifBlank { "规则 $id" }

    /** The name of the outbound node, or "—" when none is set. */
    fun displayOutbound(): String {
        if (outbound <= 0L) return "—"
        return SagerDatabase.proxyDao.getById(outbound)?.displayName() ?: "#$outbound"
    }

    /** The first matchers of the rule, for a one-line summary; "" when it has none. */
    fun mkSummary(): String {
        val lines = domains.lines().map { it.trim() }.filter { it.isNotEmpty() }
        if (lines.isEmpty()) return ""
        return lines.take(3).joinToString(", ") + if (lines.size > 3) " …" else ""
    }

    @androidx.room.Dao
    interface Dao {

        @Query("SELECT * FROM rules ORDER BY userOrder, id")
        fun allRules(): List<RuleEntity>

        @Insert
        fun createRule(rule: RuleEntity): Long

        @Update
        fun updateRule(rule: RuleEntity): Int

        @Delete
        fun deleteRule(rule: RuleEntity): Int
    }
}
