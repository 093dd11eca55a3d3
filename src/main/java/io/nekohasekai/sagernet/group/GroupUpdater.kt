package io.nekohasekai.sagernet.group

import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.fmt.AbstractBean
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.getReadableMessage
import io.nekohasekai.sagernet.ktx.parseProxies
import io.nekohasekai.sagernet.ui.SubscriptionDns
import io.nekohasekai.sagernet.ui.SubscriptionDownload
import io.nekohasekai.sagernet.ui.SubscriptionInfo
import io.nekohasekai.sagernet.ui.SubscriptionUpdates
import java.util.Collections
import libcore.HTTPRequest

object GroupUpdater {

    /** Ids of the groups being updated right now. */
    val updating: MutableSet<Long> = Collections.synchronizedSet(HashSet())

    /**
     * Downloads the group's subscription and replaces its nodes. Returns false when the group has
     * no subscription, is already updating, or the download or parse fails (the nodes then stay).
     * Blocking network and database work: call it off the main thread.
     */
    suspend fun executeUpdate(group: ProxyGroup, byUser: Boolean): Boolean {
        val subscription = group.subscription ?: return false
        if (!updating.add(group.id)) return false
        try {
            val response = SubscriptionDownload.execute(HTTPRequest(), subscription)
            val text = String(response.content, Charsets.UTF_8)
            val beans = if (text.contains("proxies:")) {
                RawUpdater.parseRaw(text, "") ?: emptyList()
            } else {
                parseProxies(text)
            }
            if (beans.isEmpty()) error("订阅中没有可识别的节点")
            SubscriptionDns.stage(group, text)

            SubscriptionUpdates.begin(group)
            val changes = replaceNodes(group, beans)

            val userinfo = response.getHeader("subscription-userinfo").value ?: ""
            val usage = SubscriptionInfo.parse(userinfo, -1L, -1L, -1L)
            subscription.subscriptionUserinfo = userinfo
            subscription.bytesUsed = usage.used
            subscription.bytesRemaining = usage.remaining
            subscription.expiryDate = usage.expiry
            SagerDatabase.groupDao.updateGroup(group)
            SubscriptionDns.commit(group)

            SubscriptionUpdates.success(group, changes.added, changes.changed, changes.removed, byUser)
            GroupManager.userInterface?.onUpdateSuccess(
                group, changes.added.size, changes.changed.size, changes.removed.size, byUser,
            )
            return true
        } catch (e: Exception) {
            Logs.w(e)
            GroupManager.userInterface?.onUpdateFailure(group, e.getReadableMessage())
            return false
        } finally {
            updating.remove(group.id)
        }
    }

    private class Changes {
        val added = ArrayList<ProxyEntity>()

        /** Node id to the node, for nodes that stayed (same name) with new settings. */
        val changed = LinkedHashMap<Long, ProxyEntity>()
        val removed = ArrayList<ProxyEntity>()
    }

    /**
     * Puts [beans] into the group in their order. A node whose link (name included) is unchanged
     * stays as it is; a node with the same name but new settings keeps its id and takes them; the
     * rest are added, and old nodes left over are deleted.
     */
    private fun replaceNodes(group: ProxyGroup, beans: List<AbstractBean>): Changes {
        val changes = Changes()
        SagerDatabase.instance.runInTransaction {
            val dao = SagerDatabase.proxyDao
            val old = dao.getByGroup(group.id).toMutableList()
            val oldLinks = old.associateWith { link { it.toStdLink(false) } }
            for ((index, bean) in beans.withIndex()) {
                val order = index + 1L
                val link = link { bean.toStdLink() }
                val same = old.firstOrNull { link.isNotEmpty() && oldLinks[it] == link }
                if (same != null) {
                    old.remove(same)
                    same.userOrder = order
                    dao.updateProxy(same)
                    continue
                }
                val sameName = old.firstOrNull { it.displayName() == bean.displayName() }
                if (sameName != null) {
                    old.remove(sameName)
                    sameName.putBean(bean)
                    sameName.userOrder = order
                    dao.updateProxy(sameName)
                    changes.changed[sameName.id] = sameName
                    continue
                }
                val added = ProxyEntity(groupId = group.id, userOrder = order).putBean(bean)
                added.id = dao.addProxy(added)
                changes.added.add(added)
            }
            for (node in old) {
                dao.deleteById(group.id, node.id)
                changes.removed.add(node)
            }
        }
        return changes
    }

    private inline fun link(block: () -> String): String = try {
        block()
    } catch (e: Exception) {
        ""
    }
}
