/*
 * Shows the nodes of one proxy group in a list and drives a connect button that starts or stops
 * the VPN. The toolbar menu adds subscriptions or imported nodes, switches or deletes groups,
 * refreshes a subscription and runs latency tests. reload() reads the group and its profiles on
 * the IO dispatcher, fixes DataStore.selectedProxy, hands the rows to NodeAdapter and then calls
 * renderConnection to set the button. The `updating` flag and DataStore.runningTest gate long
 * operations against each other, while testJob and testCancelled let the same button stop a
 * running test. Coroutines run in `scope`, which onViewCreated creates and onDestroyView cancels,
 * so nothing may launch before the view exists.
 */
package io.nekohasekai.sagernet.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.bg.test.UrlTest
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.group.RawUpdater
import io.nekohasekai.sagernet.ktx.Logs
import io.nekohasekai.sagernet.ktx.parseProxies
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.ui.LocalAppearanceSettings
import moe.landaro.nb4a.ui.NodeRegionFlag

class JJHomeFragment : ToolbarFragment() {

    /**
     * Uses a SupervisorJob, so one failing child coroutine does not cancel the others;
     * Main.immediate resumes on the main thread without re-posting when already there.
     */
    private lateinit var scope: CoroutineScope
    private lateinit var homeToolbar: Toolbar
    private lateinit var nodeList: RecyclerView
    private lateinit var stateView: View
    private lateinit var stateTitle: TextView
    private lateinit var stateHint: TextView
    private lateinit var capsule: View
    private lateinit var connectBtn: TextView
    /**
     * Null until setupList runs; every use goes through `?.`.
     */
    private var adapter: NodeAdapter? = null
    /**
     * True while a subscription is being added or updated; menu actions return early, and the
     * connection listener skips renderConnection so the busy label stays.
     */
    private var updating = false
    /**
     * While this job is active, the connect button and the speed-test menu item both act as "stop
     * test".
     */
    private var testJob: Job? = null
    /**
     * Id of the group loaded by the last reload, or 0 when there is none; runSpeedTest tests this
     * group.
     */
    private var currentGroupId = 0L
    /**
     * Last text given to setButtonText, used to skip a repeat fade animation for the same label.
     */
    private var currentButtonText = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_jj_home, container, false)
        LocalAppearanceSettings.home(root)
        TrafficDashboardView.installHome(root)
        return root
    }

    /**
     * Order matters: scope must exist before reload launches, and the views must be bound before
     * setupConnectButton and renderConnection touch them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        homeToolbar = view.findViewById(R.id.toolbar)
        nodeList = view.findViewById(R.id.jj_node_list)
        stateView = view.findViewById(R.id.jj_state_view)
        stateTitle = view.findViewById(R.id.jj_state_title)
        stateHint = view.findViewById(R.id.jj_state_hint)
        capsule = view.findViewById(R.id.jj_capsule)
        connectBtn = view.findViewById(R.id.jj_connect_btn)
        setupToolbar()
        setupList()
        setupConnectButton()
        // At this point the adapter is still empty, so the button is enabled only if the service
        // can be stopped; reload renders again once rows arrive.
        renderConnection(DataStore.serviceState)
        reload()
    }

    /**
     * The listener ignores state changes while `updating` is set, so a service event cannot
     * overwrite the busy label.
     */
    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.attachConnectionListener { state ->
            if (isAdded && !updating) renderConnection(state)
        }
        // The service may have changed state while the fragment was stopped.
        renderConnection(DataStore.serviceState)
    }

    override fun onStop() {
        (activity as? MainActivity)?.detachConnectionListener()
        super.onStop()
    }

    private fun setupToolbar() {
        // 图标、文字统一用 #141416。
        (homeToolbar as? JJGlassToolbar)?.forceLightContent = true
        val matteColor = Color.parseColor("#141416")
        homeToolbar.setTitleTextColor(matteColor)
        homeToolbar.title = getString(R.string.app_name)
        homeToolbar.navigationIcon = ContextCompat.getDrawable(requireContext(), R.drawable.ic_navigation_menu)
        // The navigation icon goes through the back dispatcher rather than opening anything
        // directly.
        homeToolbar.setNavigationOnClickListener { activity?.onBackPressedDispatcher?.onBackPressed() }
        homeToolbar.inflateMenu(R.menu.menu_jj_home)
        // 菜单图标也用 #141416 着色。
        for (i in 0 until homeToolbar.menu.size()) homeToolbar.menu.getItem(i).icon?.setTint(matteColor)
        homeToolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.jj_action_add_sub -> { addSubscription(); true }
                R.id.jj_action_switch_group -> { showGroupSwitcher(); true }
                R.id.jj_action_update -> { updateSubscription(); true }
                R.id.jj_action_speedtest -> { runSpeedTest(); true }
                else -> false
            }
        }
        applyTopInset()
        applyListInsets()
        // Re-applies the list padding whenever the toolbar is laid out again, since its height
        // decides where the list content starts; a zero bottom means it has not been laid out yet.
        homeToolbar.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, _ ->
            if (bottom > 0) applyListInsets()
        }
    }

    // 顶栏贴到状态栏下，顶部内边距变化后同步调整列表留白。
    private fun applyTopInset() {
        // Only reacts when the status bar height differs from the current top padding, which
        // avoids needless relayouts of the list.
        ViewCompat.setOnApplyWindowInsetsListener(homeToolbar) { _, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            if (homeToolbar.paddingTop != top) {
                homeToolbar.setPadding(homeToolbar.paddingLeft, top, homeToolbar.paddingRight, homeToolbar.paddingBottom)
                applyListInsets()
            }
            insets
        }
        ViewCompat.requestApplyInsets(homeToolbar)
        // 再直接从根视图读取一次实时状态栏高度（布局后及重新附着到窗口时）。
        homeToolbar.post { applyStatusBarInsetFromRoot() }
        homeToolbar.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.post { applyStatusBarInsetFromRoot() } }
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    /**
     * Reads the live insets straight from the window; returns early while detached (no root
     * insets) and ignores a zero top so padding is never reset to 0.
     */
    private fun applyStatusBarInsetFromRoot() {
        val rootInsets = homeToolbar.rootWindowInsets ?: return
        val top = WindowInsetsCompat.toWindowInsetsCompat(rootInsets, homeToolbar)
            .getInsets(WindowInsetsCompat.Type.systemBars()).top
        if (top <= 0) return
        if (homeToolbar.paddingTop != top) {
            homeToolbar.setPadding(homeToolbar.paddingLeft, top, homeToolbar.paddingRight, homeToolbar.paddingBottom)
            applyListInsets()
        }
    }

    /**
     * Bottom space is 148dp plus the navigation bar: at density 3 with a 63px bar this gives 444 +
     * 63 = 507px, and topGap is 36px.
     */
    private fun applyListInsets() {
        val density = resources.displayMetrics.density
        val topGap = (12f * density).toInt()
        val bottom = (148f * density).toInt() + (requireView().rootWindowInsets
            ?.let { WindowInsetsCompat.toWindowInsetsCompat(it, requireView()).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom }
            ?: 0)
        HomeInsets.apply(nodeList, topGap, bottom)
    }

    /**
     * Returns a float; callers round down with toInt, e.g. dp(18f) at density 2.75 is 49.5, giving
     * 49px.
     */
    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * The item animator is removed, so notifyItemChanged from speed-test updates redraws rows
     * without a cross-fade; the scroll listener pauses glass sampling while scrolling.
     */
    private fun setupList() {
        NodeRegionFlag.warmUp()
        nodeList.layoutManager = LinearLayoutManager(requireContext())
        nodeList.setHasFixedSize(true)
        nodeList.itemAnimator = null
        nodeList.addOnScrollListener(ScrollListener(this))
        adapter = NodeAdapter().also { nodeList.adapter = it }
    }

    /**
     * A click is handled in priority order: stop a running test; with no nodes, update the
     * subscription; otherwise stop the VPN if it can be stopped, or request it.
     */
    private fun setupConnectButton() {
        (capsule as? JJGlassCapsule)?.run {
            frostVeil = 0.7f
            frostVeilColor = 0x25282C
            flatFrost = true
            setOpaqueVeil(true)
        }
        // 按钮文字色取 JJGlassToolbar.matteTextColor。
        updateConnectTextColor()
        connectBtn.setOnClickListener {
            if (testJob?.isActive == true) {
                runSpeedTest()
                return@setOnClickListener
            }
            if (!hasNodes()) {
                // 无节点时点按钮直接更新订阅。
                updateSubscription()
                return@setOnClickListener
            }
            val activity = activity as? MainActivity ?: return@setOnClickListener
            if (DataStore.serviceState.canStop) activity.stopVpn() else activity.requestVpn()
        }
    }

    /**
     * False both before the adapter exists and when the list is empty.
     */
    private fun hasNodes(): Boolean = adapter?.list?.isNotEmpty() == true

    /**
     * The same gate is checked again in the OK handler, because an update or test may start while
     * the dialog is open.
     */
    private fun addSubscription() {
        if (updating || DataStore.runningTest) return
        val view = layoutInflater.inflate(R.layout.layout_jj_add_subscription, null)
        // 对话框本身用 frost 毛玻璃。
        (view as? JJGlassCapsule)?.apply {
            cornerRadiusDp = 22f
            frostVeil = 0.7f
            frostVeilColor = 0
        }
        val name = view.findViewById<EditText>(R.id.jj_sub_name)
        val link = view.findViewById<EditText>(R.id.jj_sub_link)
        val dialog = Dialog(requireContext())
        dialog.setContentView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dialog takes 94% of the screen width, e.g. 1080px gives 1015px.
        val dialogWidth = (requireContext().resources.displayMetrics.widthPixels * 0.94f).toInt()
        dialog.window?.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        view.findViewById<TextView>(R.id.jj_sub_cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<TextView>(R.id.jj_sub_ok).setOnClickListener {
            if (updating || DataStore.runningTest) return@setOnClickListener
            val url = link.text?.toString()?.trim().orEmpty()
            if (url.isEmpty()) {
                link.error = getString(R.string.jj_sub_link_empty)
                return@setOnClickListener
            }
            val subName = name.text?.toString()?.trim().orEmpty()
            dialog.dismiss()
            // http/https 链接作为订阅添加；其余内容直接导入节点。
            val isUrl = url.startsWith("http://", true) || url.startsWith("https://", true)
            if (isUrl) createSubscription(subName, url) else importNodes(url)
        }
        // 导入文件入口。
        JJFileImport.install(this, view, dialog)
        DrawerAppearance.homeDialog(dialog)
        JJFileImport.polish(view)
        AppMotion.show(dialog)
    }

    // 直接导入节点（非 http 链接）；文件导入按文件名建组。
    private fun importNodes(text: String) {
        // The Ref holders carry the group id and the count out of the IO block; the count stays 0
        // when nothing parsed or an exception was logged, which leads to the "unknown" snackbar.
        scope.launch {
            showBusy(getString(R.string.jj_status_importing))
            val nodeGroupId = Ref.LongRef()
            val importedRef = Ref.IntRef()
            withContext(Dispatchers.IO) { importNodes(text, nodeGroupId, importedRef) }
            val imported = importedRef.element
            // Replaces the "importing" busy text with the normal connect label.
            renderConnection(DataStore.serviceState)
            if (imported > 0) {
                val msg = resources.getQuantityString(R.plurals.jj_imported_count, imported, imported)
                if (isAdded) (activity as? MainActivity)?.snackbar(msg)?.show()
                reload()
            } else if (isAdded) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_sub_node_unknown))?.show()
            }
        }
    }

    /**
     * Text containing "proxies:" is handed to RawUpdater.parseRaw; anything else goes to
     * parseProxies; a null result counts as empty and returns before any group is chosen. The
     * target group is selected before profiles are created, and the count is written only after
     * the whole loop finishes.
     */
    private suspend fun importNodes(text: String, nodeGroupId: Ref.LongRef, imported: Ref.IntRef) {
        try {
            // Clash YAML goes through the RawUpdater; anything else is parsed
            // as a plain list of links by parseProxies().
            val content = FileImportGroup.content(text)
            val profiles = if (content.contains("proxies:")) {
                RawUpdater.parseRaw(content, "")
            } else {
                parseProxies(content)
            } ?: emptyList()
            if (profiles.isEmpty()) return
            nodeGroupId.element = FileImportGroup.group(text)
            DataStore.selectedGroup = nodeGroupId.element
            for (p in profiles) ProfileManager.createProfile(nodeGroupId.element, p)
            imported.element = profiles.size
        } catch (e: Exception) {
            Logs.w(e)
        }
    }

    /**
     * Public because GroupDeleteCancel and performDeleteGroup reopen the switcher through it; it
     * reads all groups on IO before showing the cards.
     */
    fun showGroupSwitcher() {
        if (updating || DataStore.runningTest) return
        scope.launch {
            val groups = withContext(Dispatchers.IO) { SagerDatabase.groupDao.allGroups() }
            SubscriptionCards.show(this@JJHomeFragment, groups)
        }
    }

    /**
     * Builds the panel in code: its width is the smaller of 86% of the screen and 340dp, e.g.
     * 1080px at density 3 gives min(928.8, 1020), so 928px.
     */
    fun showGlassConfirmDialog(title: String, message: String, confirm: String, onConfirm: () -> Unit) {
        if (!isAdded) return
        val ctx = requireContext()
        val screenWidth = ctx.resources.displayMetrics.widthPixels
        val panelWidth = minOf(screenWidth * 0.86f, dp(340f)).toInt()
        val horizontalPad = dp(18f).toInt()

        val titleView = TextView(ctx).apply {
            text = title
            setTextColor(Color.parseColor("#FFFFFF"))
            textSize = 17f
            typeface = Typeface.DEFAULT_BOLD
        }
        val messageView = TextView(ctx).apply {
            text = message
            setTextColor(Color.parseColor("#B8B8C0"))
            textSize = 14f
        }

        val cancelView = TextView(ctx).apply {
            text = getString(R.string.jj_sub_cancel)
            setTextColor(Color.parseColor("#C2C2CB"))
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10f).toInt(), dp(10f).toInt(), dp(10f).toInt(), dp(10f).toInt())
        }
        val confirmView = TextView(ctx).apply {
            text = confirm
            setTextColor(Color.parseColor("#FF7A80"))
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(10f).toInt(), dp(10f).toInt(), dp(10f).toInt(), dp(10f).toInt())
        }
        val actions = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.END
            addView(cancelView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(confirmView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(18f).toInt()
            })
        }

        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(horizontalPad, dp(20f).toInt(), horizontalPad, dp(16f).toInt())
            addView(titleView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(messageView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(10f).toInt()
            })
            addView(actions, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(18f).toInt()
            })
        }
        val panel = JJGlassCapsule(ctx).apply {
            cornerRadiusDp = 22f
            frostVeil = 0.7f
            frostVeilColor = 0  // 透明蒙层。
            layoutParams = ViewGroup.LayoutParams(panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        // 删除分组的确认用 MorphDialog，其余用普通 Dialog。
        val dialog = if (onConfirm is ConfirmDeleteGroupLambda) {
            MorphDialog.groupDialog(ctx)
        } else {
            Dialog(ctx)
        }
        dialog.setContentView(panel)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setDimAmount(0.22f)
            setLayout(panelWidth, WindowManager.LayoutParams.WRAP_CONTENT)
        }

        cancelView.setOnClickListener { dialog.dismiss() }
        // A MorphDialog hands onConfirm to MorphDialog.groupConfirm; a plain Dialog is dismissed
        // first and the action runs straight after.
        confirmView.setOnClickListener {
            if (dialog is MorphDialog) {
                MorphDialog.groupConfirm(dialog, onConfirm)
            } else {
                dialog.dismiss()
                onConfirm()
            }
        }
        // 删除分组确认：点空白处与点取消一样只关闭，不删分组；仅点确认才删除。
        if (onConfirm is ConfirmDeleteGroupLambda) {
            val onCancel = GroupDeleteCancel(this, dialog)
            dialog.setOnCancelListener(onCancel)
            cancelView.setOnClickListener(onCancel)
        }
        DrawerAppearance.homeDialog(dialog)
        AppMotion.show(dialog)
    }

    /**
     * Refuses to offer deletion when only one group remains or when GroupUpdater is updating this
     * group; both checks run before any dialog appears.
     */
    fun confirmDeleteGroup(group: ProxyGroup) {
        scope.launch {
            val totalGroups = withContext(Dispatchers.IO) { SagerDatabase.groupDao.allGroups().size }
            if (!isAdded) return@launch
            if (totalGroups <= 1) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_delete_last))?.show()
                return@launch
            }
            if (GroupUpdater.updating.contains(group.id)) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_delete_updating))?.show()
                return@launch
            }
            val title = getString(R.string.jj_group_delete_title)
            val message = getString(R.string.jj_group_delete_msg, group.displayName())
            val confirm = getString(R.string.jj_group_delete_confirm)
            showGlassConfirmDialog(title, message, confirm, ConfirmDeleteGroupLambda { performDeleteGroup(group) })
        }
    }

    /**
     * An exception while deleting yields an empty list, which is reported as a failure. If the
     * deleted group was selected, the first remaining group becomes selected before reload, so
     * resolveGroup does not fall back on its own.
     */
    fun performDeleteGroup(group: ProxyGroup) {
        scope.launch {
            val remaining = withContext(Dispatchers.IO) {
                try {
                    GroupManager.deleteGroup(group.id)
                    SagerDatabase.groupDao.allGroups()
                } catch (e: Exception) {
                    Logs.w(e)
                    emptyList()
                }
            }
            if (!isAdded) return@launch
            if (remaining.isEmpty()) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_delete_failed))?.show()
                return@launch
            }
            if (DataStore.selectedGroup == group.id) {
                DataStore.selectedGroup = remaining.first().id
            }
            (activity as? MainActivity)?.snackbar(getString(R.string.jj_group_deleted))?.show()
            reload()
            // A running service is reloaded so it stops using profiles from the deleted group.
            reloadIfCanStop()
            (activity as? MainActivity)?.refreshNodeList()
            showGroupSwitcher()
        }
    }

    private fun reloadIfCanStop() {
        // Reloads the service only when it can be stopped.
        if (DataStore.serviceState.canStop) SagerNet.reloadService()
    }

    /**
     * Passes a plain lambda, so showGlassConfirmDialog uses an ordinary Dialog here.
     */
    private fun confirmDeleteNode(entity: ProxyEntity) {
        val title = getString(R.string.jj_node_delete_title)
        val message = getString(R.string.jj_node_delete_msg, entity.displayName())
        val confirm = getString(R.string.jj_node_delete_confirm)
        // 用自绘的玻璃确认弹窗，不用系统原生 alert。
        showGlassConfirmDialog(title, message, confirm) { performDeleteNode(entity) }
    }

    /**
     * `deleted` is set only if deleteProfile returns without throwing; the isAdded check keeps the
     * snackbar and reload from running after the fragment has left.
     */
    private fun performDeleteNode(entity: ProxyEntity) {
        scope.launch {
            var deleted = false
            withContext(Dispatchers.IO) {
                try {
                    ProfileManager.deleteProfile(entity.groupId, entity.id)
                    deleted = true
                } catch (e: Exception) {
                    Logs.w(e)
                }
            }
            if (!isAdded) return@launch
            if (!deleted) {
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_node_delete_failed))?.show()
                return@launch
            }
            (activity as? MainActivity)?.snackbar(getString(R.string.jj_node_deleted))?.show()
            reload()
        }
    }

    /**
     * `updating` is set before launching, so a second tap arriving before the coroutine starts is
     * already rejected.
     */
    private fun createSubscription(subName: String, link: String) {
        updating = true
        showBusy(getString(R.string.jj_status_adding))
        scope.launch {
            val ok = withContext(Dispatchers.IO) { createSubscriptionOk(subName, link) }
            updating = false
            renderConnection(DataStore.serviceState)
            (activity as? MainActivity)?.snackbar(getString(if (ok) R.string.jj_sub_updated else R.string.jj_sub_failed))?.show()
            reload()
        }
    }

    /**
     * The group is created first and then fetched; when fetching fails and the group got a
     * positive id, it is deleted again, so a failed link leaves no empty group. If createGroup
     * itself throws, groupId stays 0 and nothing is deleted. An empty name falls back to the
     * "subscription" string.
     */
    private suspend fun createSubscriptionOk(subName: String, link: String): Boolean {
        var groupId = 0L
        var ok = false
        try {
            val proxyGroup = ProxyGroup(type = GroupType.SUBSCRIPTION).apply {
                name = subName.ifEmpty {
                    getString(R.string.subscription)
                }
                subscription = SubscriptionBean().apply { this.link = link }
            }
            val targetGroup = GroupManager.createGroup(proxyGroup)
            groupId = targetGroup.id
            ok = updateGroup(targetGroup)
        } catch (e: Exception) {
            Logs.w(e)
        }
        if (ok) {
            DataStore.selectedGroup = groupId
        } else if (groupId > 0L) {
            GroupManager.deleteGroup(groupId)
        }
        return ok
    }

    /**
     * Preference order is the selected group, then the first subscription group, then the first
     * group; e.g. with a stale selectedGroup and groups [local, sub], it picks sub. Returns null
     * only when no groups exist. It queries the database, so callers run it on IO.
     */
    fun resolveGroup(): ProxyGroup? {
        val groups = SagerDatabase.groupDao.allGroups()
        if (groups.isEmpty()) return null
        return groups.firstOrNull { it.id == DataStore.selectedGroup } ?: groups.firstOrNull { it.subscription != null } ?: groups.first()
    }

    /**
     * GroupManager.userInterface is cleared for the update and restored in finally, even when
     * executeUpdate throws; any exception is logged and reported as false.
     */
    suspend fun updateGroup(group: ProxyGroup): Boolean {
        val old = GroupManager.userInterface
        GroupManager.userInterface = null
        return try {
            GroupUpdater.executeUpdate(group, true)
        } catch (e: Exception) {
            Logs.w(e)
            false
        } finally {
            GroupManager.userInterface = old
        }
    }

    /**
     * noSubscriptionHint is set inside the IO block when there is no group or the group has no
     * subscription, so the snackbar shows the "add" hint instead of the generic failure.
     */
    private fun updateSubscription() {
        if (updating || DataStore.runningTest) return
        updating = true
        showBusy(getString(R.string.jj_status_updating))
        scope.launch {
            var noSubscriptionHint: Int? = null
            val ok = withContext(Dispatchers.IO) {
                val group = resolveGroup()
                if (group == null || group.subscription == null) {
                    noSubscriptionHint = R.string.jj_empty_hint_add
                    false
                } else {
                    updateGroup(group)
                }
            }
            updating = false
            renderConnection(DataStore.serviceState)
            (activity as? MainActivity)?.snackbar(getString(if (ok) R.string.jj_sub_updated else (noSubscriptionHint ?: R.string.jj_sub_failed)))?.show()
            reload()
        }
    }

    /**
     * Runs in three steps: load on IO, bail out if detached, then fix the selection and render.
     */
    fun reload() {
        scope.launch {
            val (group, entities) = withContext(Dispatchers.IO) { loadGroupData() }
            if (!isAdded) return@launch
            currentGroupId = group?.id ?: 0L
            if (entities.isNotEmpty()) {
                // A selection missing from this group, or an unset one (0), becomes the first
                // entity of the query result; with an empty list, selectedProxy is left as it was.
                if (DataStore.selectedProxy != 0L) {
                    if (entities.none { it.id == DataStore.selectedProxy }) {
                        DataStore.selectedProxy = entities[0].id
                    }
                } else DataStore.selectedProxy = entities[0].id
            }
            adapter?.submit(entities)
            if (entities.isEmpty()) {
                nodeList.visibility = View.GONE
                stateView.visibility = View.VISIBLE
                stateTitle.text = getString(R.string.jj_empty_nodes)
                // The hint depends on whether the resolved group has a subscription, i.e. whether
                // updating could fill it.
                stateHint.text = getString(if (group?.subscription != null) R.string.jj_empty_hint else R.string.jj_empty_hint_add)
            } else {
                nodeList.visibility = View.VISIBLE
                stateView.visibility = View.GONE
            }
            // Runs after submit so the button's enabled state sees the new row count.
            renderConnection(DataStore.serviceState)
        }
    }

    // 读取当前分组及其节点；出错时返回空。
    fun loadGroupData(): Pair<ProxyGroup?, List<ProxyEntity>> {
        // Any exception, including one from resolveGroup, also yields (null, empty), so reload
        // shows the empty state.
        return try {
            val group = resolveGroup() ?: return Pair(null, emptyList())
            Pair(group, SagerDatabase.proxyDao.getByGroup(group.id))
        } catch (e: Exception) {
            Logs.w(e)
            Pair(null, emptyList())
        }
    }

    /**
     * Entry point for other screens; does nothing once the fragment is detached.
     */
    fun refreshList() {
        if (!isAdded) return
        reload()
    }

    /**
     * Acts as a toggle. When a test is active it cancels the job, raises testCancelled so the IO
     * loop stops before its next profile, and clears runningTest at once so the UI updates without
     * waiting for the coroutine.
     */
    private fun runSpeedTest() {
        if (testJob?.isActive == true) {
            testJob?.cancel()
            testCancelled = true
            DataStore.runningTest = false
            renderConnection(DataStore.serviceState)
            return
        }
        if (updating) return
        // Tests only when a group is loaded and the list has rows; otherwise it falls through to a
        // subscription update.
        if (currentGroupId != 0L && adapter?.list?.isNotEmpty() == true) {
            testGroup(currentGroupId)
            return
        }
        updateSubscription()
    }

    /**
     * Re-reads the group's profiles from the database rather than using the adapter list.
     */
    private fun testGroup(groupId: Long) {
        if (DataStore.runningTest || updating) return
        scope.launch {
            val profiles = try {
                withContext(Dispatchers.IO) { SagerDatabase.proxyDao.getByGroup(groupId) }
            } catch (e: Exception) {
                Logs.w(e)
                return@launch
            }
            if (profiles.isEmpty()) return@launch
            speedTest(profiles, groupId)
        }
    }

    /**
     * runningTest is set before the launch, so rows bind the "testing" label and other actions are
     * gated at once. Profiles are tested one at a time: success stores the ping with status 1, an
     * exception stores status 3 with its message, and each result is saved and pushed to its row
     * before the next profile.
     */
    private fun speedTest(profiles: List<ProxyEntity>, groupId: Long) {
        DataStore.runningTest = true
        testCancelled = false
        showBusy("停止测速")
        testJob = scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    for (profile in profiles) {
                        if (testCancelled) break
                        try {
                            profile.ping = UrlTest().doTest(profile)
                            profile.status = 1
                            profile.error = null
                        } catch (e: Exception) {
                            profile.status = 3
                            profile.error = e.message
                        }
                        ProfileManager.updateProfile(profile)
                        notifyRowChanged(profile)
                    }
                }
                // After the loop, the group is re-read and resubmitted, so order and values match
                // the stored profiles.
                val refreshed = try {
                    withContext(Dispatchers.IO) { SagerDatabase.proxyDao.getByGroup(groupId) }
                } catch (e: Exception) {
                    Logs.w(e)
                    null
                }
                if (refreshed != null && isAdded) adapter?.submit(refreshed)
                renderConnection(DataStore.serviceState)
                (activity as? MainActivity)?.snackbar(getString(R.string.jj_test_done))?.show()
            } catch (e: Exception) {
                Logs.w(e)
                renderConnection(DataStore.serviceState)
                // A cancelled job lands here too; only failures that are not cancellation show the
                // "test failed" snackbar.
                if (e !is CancellationException) {
                    (activity as? MainActivity)?.snackbar(getString(R.string.jj_test_failed))?.show()
                }
            } finally {
                // Cleared in every outcome, so later tests and updates are not blocked.
                DataStore.runningTest = false
            }
        }
    }

    /**
     * Called from the IO loop; switches to the main thread because the adapter must only be
     * touched there.
     */
    suspend fun notifyRowChanged(profile: ProxyEntity) {
        withContext(Dispatchers.Main.immediate) {
            adapter?.rowChanged(profile)
        }
    }

    /**
     * A busy state is shown only as button text; renderConnection later replaces it with the
     * connect label.
     */
    private fun showBusy(text: String) = setButtonText(text)

    /**
     * Returns early when called (e.g. by the connection listener) before onViewCreated has bound
     * the button. The label is "disconnect" when connected and "connect" otherwise; the button is
     * disabled and the capsule dimmed to 55% only when there are no nodes and the service cannot
     * be stopped.
     */
    private fun renderConnection(state: BaseService.State) {
        if (!::connectBtn.isInitialized) return
        val text = when {
            state.connected -> getString(R.string.jj_home_disconnect)
            else -> getString(R.string.jj_home_connect)
        }
        setButtonText(text)
        // 有节点或可停止时按钮才可点。
        val enabled = hasNodes() || state.canStop
        connectBtn.isEnabled = enabled
        capsule.alpha = if (enabled) 1f else 0.55f
    }

    /**
     * The colour is refreshed on every call, but the animation runs only for new text: any running
     * fade is cancelled, the view fades to 0.15 over 120ms, the text is swapped, then it fades
     * back in over 240ms. currentButtonText changes at once, so a repeat of the same text during
     * the fade is skipped.
     */
    private fun setButtonText(text: String) {
        updateConnectTextColor()  // 刷新按钮文字色。
        if (text == currentButtonText) return
        currentButtonText = text
        AppMotion.animate(connectBtn).cancel()
        connectBtn.alpha = 1f
        AppMotion.animate(connectBtn).alpha(0.15f).setDuration(120).withEndAction {
            connectBtn.text = text
            AppMotion.animate(connectBtn).alpha(1f).setDuration(240).start()
        }.start()
    }

    /**
     * Tapping the already selected node does nothing. Otherwise the choice is stored, the check
     * mark moves, and a running service is reloaded off the main thread to pick it up.
     */
    private fun onNodeClick(entity: ProxyEntity) {
        if (entity.id == DataStore.selectedProxy) return
        DataStore.selectedProxy = entity.id
        adapter?.select(entity.id)
        runOnDefaultDispatcher {
            if (DataStore.serviceState.canStop) SagerNet.reloadService()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result of the file-import request with data is handed on.
        if (requestCode == JJFileImport.REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            JJFileImport.handleResult(this, data)
        }
    }

    private fun updateConnectTextColor() {
        // Skips calls made before the view exists, e.g. a configuration change early on.
        if (!::connectBtn.isInitialized) return
        connectBtn.setTextColor(JJGlassToolbar.matteTextColor(connectBtn.context))
    }

    // 暂停/恢复顶栏与胶囊的玻璃底色采样。
    fun setGlassSamplingPaused(paused: Boolean) {
        // Each part is touched only once its view is bound; the pause is also forwarded to the
        // activity.
        if (::homeToolbar.isInitialized) (homeToolbar as? JJGlassToolbar)?.samplingPaused = paused
        if (::capsule.isInitialized) (capsule as? JJGlassCapsule)?.setSamplingPaused(paused)
        (activity as? MainActivity)?.setGlassSamplingPaused(paused)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The matte text colour is derived from the context, so it is read again after a
        // configuration change.
        updateConnectTextColor()
    }

    override fun onDestroyView() {
        // Cancels every coroutine of this view so none touches destroyed views; onViewCreated
        // builds a fresh scope if the view is recreated.
        scope.cancel()
        super.onDestroyView()
    }

    /**
     * testCancelled lives here as a single static flag shared by all instances; the IO test loop
     * reads it between profiles and speedTest resets it.
     */
    companion object {
        @JvmField
        var testCancelled = false
    }

    // 地区标识由 NodeRegionFlag 按节点名识别。
    private fun emblemText(nodeName: String): String = NodeRegionFlag.emblem(nodeName)

    private class ScrollListener(private val owner: JJHomeFragment) : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // 滚动时暂停顶栏底色采样。
            owner.setGlassSamplingPaused(newState != RecyclerView.SCROLL_STATE_IDLE)
        }
    }

    // 删除分组的确认回调；showGlassConfirmDialog 据此改用 MorphDialog。
    private class ConfirmDeleteGroupLambda(private val action: () -> Unit) : () -> Unit {
        override fun invoke() = action()
    }

    // 删除分组确认的取消：点取消或点空白处都只关闭对话框，并回到分组切换。
    class GroupDeleteCancel(
        private val fragment: JJHomeFragment,
        private val dialog: Dialog,
    ) : DialogInterface.OnCancelListener, View.OnClickListener {
        /**
         * Does nothing once the fragment is detached or its view is gone; otherwise it reopens the
         * group switcher.
         */
        override fun onCancel(di: DialogInterface) {
            if (!fragment.isAdded || fragment.view == null) return
            fragment.showGroupSwitcher()
        }

        /**
         * A plain Dialog uses cancel(), which fires onCancel and so reopens the switcher; a
         * MorphDialog is only dismissed, which does not fire the cancel listener.
         */
        override fun onClick(v: View) {
            if (dialog is MorphDialog) dialog.dismiss() else dialog.cancel()
        }
    }

    /**
     * Inner class, so it uses the fragment's layoutInflater and its click handlers.
     */
    inner class NodeAdapter : RecyclerView.Adapter<NodeHolder>() {
        var list: List<ProxyEntity> = emptyList()
            private set
        /**
         * Tracks the checked row separately from DataStore so select() can redraw without a
         * reload.
         */
        private var selectedId = DataStore.selectedProxy

        /**
         * Rows are reordered by NodeActions.sort before display, and the selection is re-read from
         * DataStore; the whole list is then rebound.
         */
        fun submit(newList: List<ProxyEntity>) {
            @Suppress("UNCHECKED_CAST")
            list = NodeActions.sort(newList) as List<ProxyEntity>
            selectedId = DataStore.selectedProxy
            notifyDataSetChanged()
        }

        // 只更新单条（测速回写）。
        fun rowChanged(profile: ProxyEntity) {
            val index = list.indexOfFirst { it.id == profile.id }
            if (index < 0) return
            val copy = list.toMutableList()
            copy[index] = profile
            list = copy
            notifyItemChanged(index)
        }

        /**
         * Rebinds everything so both the old and the new row update their check mark.
         */
        fun select(id: Long) {
            selectedId = id
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeHolder {
            val view = layoutInflater.inflate(R.layout.item_jj_node, parent, false)
            return NodeHolder(view)
        }

        override fun onBindViewHolder(holder: NodeHolder, position: Int) {
            holder.bind(list[position], list[position].id == selectedId)
        }

        override fun getItemCount() = list.size
    }

    inner class NodeHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val emblem = view.findViewById<TextView>(R.id.item_jj_emblem)
        private val name = view.findViewById<TextView>(R.id.item_jj_name)
        private val subtitle = view.findViewById<TextView>(R.id.item_jj_subtitle)
        private val ping = view.findViewById<TextView>(R.id.item_jj_ping)
        private val check = view.findViewById<ImageView>(R.id.item_jj_check)

        init {
            // 节点名最多两行，不加省略号。
            name.maxLines = 2
            name.ellipsize = null
            // 固定行高，行样式见 NodeRowStyle。
            view.layoutParams.height = (78f * view.resources.displayMetrics.density + 0.5f).toInt()
            NodeRowStyle.install(view)
        }

        /**
         * A blank display name falls back to the app name; the emblem is computed from the name
         * after NodeRegionFlag.displayName. Ping shows "123ms" for status 1 with a positive ping,
         * the testing label for untested rows while a test runs, and a dash otherwise. Listeners
         * are reset on each bind so they capture the current entity.
         */
        fun bind(entity: ProxyEntity, selected: Boolean) {
            var bindName = entity.displayName().ifBlank { getString(R.string.app_name) }
            // 节点名经 NodeRegionFlag 处理后显示。
            bindName = NodeRegionFlag.displayName(bindName)
            name.text = bindName
            subtitle.text = NodeActions.subtitle(entity, entity.displayType())
            emblem.text = emblemText(bindName)
            ping.text = when {
                entity.status == 1 && entity.ping > 0 -> "${entity.ping}ms"
                DataStore.runningTest && entity.status == 0 -> getString(R.string.jj_status_testing)
                else -> "—"
            }
            // 延迟按档着色：≤150 绿 / ≤300 蓝 / 更高、无延迟或未测为红 / 其他状态灰。
            ping.setTextColor(latencyColor(entity.status, entity.ping))
            check.visibility = if (selected) View.VISIBLE else View.INVISIBLE
            itemView.setOnClickListener { onNodeClick(entity) }
            itemView.setOnLongClickListener { view -> MorphDialog.anchor(view); NodeActions.show(this@JJHomeFragment, entity); true }
            LocalAppearanceSettings.row(itemView, selected)
        }

        /**
         * Cases are checked in order, e.g. status 1 with ping 200 gives blue, status 1 with ping 0
         * gives red, and status 3 gives grey.
         */
        private fun latencyColor(status: Int, ping: Int): Int = when {
            status == 0 -> 0xFFD32F2F.toInt()                              // 未测：红
            status != 1 -> 0xFF8A8A92.toInt()                              // 其他状态：中性灰
            ping > 0 && ping <= 150 -> 0xFF4CAF50.toInt()                 // 好：绿
            ping > 0 && ping <= 300 -> 0xFF2196F3.toInt()                 // 中：蓝
            else -> 0xFFD32F2F.toInt()                                     // 差/无延迟：红
        }
    }
}
