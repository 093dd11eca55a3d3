package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.parseProxies
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class JJHomeFragment : Fragment(R.layout.layout_bottom_jj) {

    fun setGlassSamplingPaused(paused: Boolean) {
        (activity as? MainActivity)?.setGlassSamplingPaused(paused)
    }

    class ScrollListener(private val fragment: JJHomeFragment) :
        RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Sampling is paused during drag and fling and resumes once scrolling is idle.
            fragment.setGlassSamplingPaused(newState != RecyclerView.SCROLL_STATE_IDLE)
        }
    }

    class GroupDeleteCancel(
        private val fragment: JJHomeFragment,
        private val dialog: Dialog,
    ) : DialogInterface.OnCancelListener, View.OnClickListener {
        override fun onCancel(di: DialogInterface) {
            // Cancel can arrive after the view is destroyed, and showGroupSwitcher needs an
            // attached fragment.
            if (!fragment.isAdded || fragment.view == null) return
            fragment.showGroupSwitcher()
        }

        override fun onClick(v: View) {
            // dismiss() does not fire onCancel, so only non-MorphDialog dialogs reopen the group
            // switcher here.
            if (dialog is MorphDialog) dialog.dismiss() else dialog.cancel()
        }
    }

    fun performDeleteGroup(group: ProxyGroup) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { GroupManager.deleteGroup(group.id) }
            // The fragment may detach while the IO delete runs, so UI work after it is skipped.
            if (!isAdded) return@launch
            if (DataStore.selectedGroup == group.id) DataStore.selectedGroup = 0L
            reloadIfCanStop()
            (activity as? MainActivity)?.refreshNetNodeTabs()
            showGroupSwitcher()
        }
    }

    private fun confirmDeleteGroup(group: ProxyGroup) {
        lifecycleScope.launch {
            val totalGroups = withContext(Dispatchers.IO) { SagerDatabase.groupDao.allGroups().size }
            if (!isAdded) return@launch
            group.ungrouped
            // The last remaining group is never deletable.
            if (totalGroups <= 1) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_delete_last))?.show()
                return@launch
            }
            // A group that is currently updating is refused rather than deleted under the updater.
            if (GroupUpdater.updating.contains(group.id)) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_delete_updating))?.show()
                return@launch
            }
            showGlassConfirmDialog(
                getString(R.string.jj_group_delete_title),
                getString(R.string.jj_group_delete_msg, group.displayName()),
                getString(R.string.jj_group_delete_confirm),
            ) {
                performDeleteGroup(group)
            }
        }
    }

    private suspend fun createSubscriptionOk(subName: String, link: String): Boolean {
        var groupId = 0L
        var ok = false
        try {
            val proxyGroup = ProxyGroup(type = GroupType.SUBSCRIPTION).apply {
                name = subName.ifEmpty {
                    getString(R.string.subscription)
                    "Subscription #"
                }
                subscription = SubscriptionBean().apply { this.link = link }
            }
            val targetGroup = GroupManager.createGroup(proxyGroup)
            groupId = targetGroup.id
            ok = updateGroup(targetGroup)
        } catch (e: Exception) {
            Logs.w(e)
        }
        // A failed update deletes the group it just created, so a bad link leaves no empty
        // subscription behind. A groupId of 0 means creation itself threw, so nothing is deleted.
        if (ok) {
            DataStore.selectedGroup = groupId
        } else if (groupId > 0L) {
            GroupManager.deleteGroup(groupId)
        }
        return ok
    }

    private suspend fun importNodes(text: String, nodeGroupId: Ref.LongRef, imported: Ref.IntRef) {
        try {
            // Clash YAML goes through the RawUpdater; anything else is parsed
            // as a plain list of links by parseProxies().
            val content = FileImportGroup.content(text)
            val profiles = if (content.contains("proxies:")) {
                RawUpdater.parseRaw(content, "")
            } else {
                content.parseProxies()
            } ?: emptyList()
            // Nothing parsed means no group is created and both refs keep their previous values.
            if (profiles.isEmpty()) return
            nodeGroupId.element = FileImportGroup.group(text)
            DataStore.selectedGroup = nodeGroupId.element
            for (p in profiles) ProfileManager.createProfile(nodeGroupId.element, p)
            // This is set only after every profile is created, so an exception partway through
            // leaves the count unchanged.
            imported.element = profiles.size
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    private fun reloadIfCanStop() {
        // The service is reloaded only when it is running, so stopped states are not started.
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    }

}
