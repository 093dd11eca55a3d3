package io.nekohasekai.sagernet.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import app.download.UpdateManager
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import io.nekohasekai.sagernet.database.RuleEntity
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.databinding.LayoutAboutBinding
import io.nekohasekai.sagernet.databinding.LayoutMainBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moe.landaro.nb4a.ui.AppListPermission
import moe.landaro.nb4a.ui.DiagnosticRecorder
import moe.landaro.nb4a.ui.DrawerDialogLayout
import moe.landaro.nb4a.ui.LocalAppearanceSettings
import moe.landaro.nb4a.ui.ProxyTrafficCard

/**
 * The single activity. `fragment_holder` shows one root page at a time: the home
 * ([JJHomeFragment]), the traffic dashboard ([JJBlankFragment], also reached by a horizontal
 * swipe from the home) or the web panel ([WebviewFragment]). The drawer is the glass capsule
 * `nav_glass_light`: its menu column is built here and styled by DrawerDesign; the route, settings,
 * about and proxy-traffic pages open inside it in `nav_glass_page_host`, and DrawerNavigator
 * stacks the tools page over them.
 */
class MainActivity : AppCompatActivity(), HomeSwipeController.Host {

    /** Public: FullScreenBackdrop and the route-rule renderer reach it (FullScreenBackdrop by name). */
    lateinit var binding: LayoutMainBinding

    /** True while a page of the glass drawer is open over its menu. */
    var glassExpanded = false
        private set

    private lateinit var swipe: HomeSwipeController
    private lateinit var drawer: View
    private lateinit var menuScroll: ScrollView
    private lateinit var menuColumn: LinearLayout

    /** Menu row per id, as DrawerDesign.install/select take it; the mode row is left out. */
    private val menuRows = LinkedHashMap<Int, FrameLayout>()
    private val aboutRow = View.generateViewId()
    private val modeRow = View.generateViewId()
    private var themePill: View? = null

    private var currentRoot = TAG_HOME

    /** Menu id of the open drawer page (0 for the proxy-traffic page). */
    private var glassPage = 0
    private var routeColumn: LinearLayout? = null

    /** The capsule's layout params from the layout, put back after each morph. */
    private var capsuleParams: FrameLayout.LayoutParams? = null
    private var connectionListener: ((BaseService.State) -> Unit)? = null

    private val vpnPermission = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) SagerNet.startService()
    }

    /**
     * Back closes the innermost layer: a stacked drawer page, the drawer page, the drawer, then the
     * dashboard or web panel. On the home it opens the drawer, which is also what the home's menu
     * icon asks for through the back dispatcher.
     */
    private val back = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            when {
                DrawerNavigator.back(this@MainActivity) -> Unit
                glassExpanded -> closeGlassPage(true)
                binding.drawerLayout.isDrawerVisible(drawer) -> closeDrawer()
                currentRoot == TAG_DASHBOARD -> swipe.backToHome()
                currentRoot == TAG_WEB -> showRoot(TAG_HOME)
                else -> openDrawer()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Drawer pages live in containers built in code, so restored copies have nowhere to go.
        dropDrawerPages()
        savedInstanceState?.getString(KEY_ROOT)?.let { currentRoot = it }
        binding = LayoutMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        FullScreenBackdrop.preload()
        FullScreenBackdrop.install(this)
        RosePalette.install(this)
        LocalAppearanceSettings.applySystemBars(this)
        setupDrawer()
        setupMenu()
        SettingsTools.hideTopLevel(binding.navViewBlack)
        swipe = HomeSwipeController(this, this)
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is ToolbarFragment) v.findViewById<View>(R.id.toolbar)?.let { LocalAppearanceSettings.toolbarIcons(it) }
            }
        }, false)
        if (supportFragmentManager.findFragmentByTag(TAG_HOME) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_holder, JJHomeFragment(), TAG_HOME)
                .commitNow()
        }
        onRootChanged()
        onBackPressedDispatcher.addCallback(this, back)
        UpdateManager.onCreate(this)
        CloudUpdate.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        AppListPermission.check(this)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        AppListPermission.result(this, requestCode)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ROOT, currentRoot)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        detachConnectionListener()
        DrawerNavigator.destroy(this)
        super.onDestroy()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (swipe.onTouch(ev)) {
            1 -> return true
            2 -> {
                // The swipe took the gesture: the views below get a cancel instead.
                val cancel = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL }
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    // ---- members the pages call ----

    fun snackbar(text: String): Snackbar =
        Snackbar.make(binding.coordinator, text, Snackbar.LENGTH_LONG).also { LocalAppearanceSettings.snackbar(it) }

    /** [listener] gets every later service state on the main thread until detached. */
    fun attachConnectionListener(listener: (BaseService.State) -> Unit) {
        detachConnectionListener()
        connectionListener = listener
        BaseService.addListener(listener)
    }

    fun detachConnectionListener() {
        connectionListener?.let { BaseService.removeListener(it) }
        connectionListener = null
    }

    /** Asks for the VPN permission when the system needs it, then starts the service. */
    fun requestVpn() {
        val intent = VpnService.prepare(this)
        if (intent == null) SagerNet.startService() else vpnPermission.launch(intent)
    }

    fun stopVpn() {
        SagerNet.stopService()
    }

    /** Reloads the home's node list (after a group is deleted). */
    fun refreshNodeList() {
        (supportFragmentManager.findFragmentByTag(TAG_HOME) as? JJHomeFragment)?.refreshList()
    }

    /** Pauses the drawer capsule's backdrop sampling while a page scrolls. */
    fun setGlassSamplingPaused(paused: Boolean) {
        binding.navGlassLight.setSamplingPaused(paused)
    }

    fun dp(value: Float): Float = value * resources.displayMetrics.density

    fun glassText(view: TextView, text: String, sizeSp: Float, bold: Boolean, colorHex: String): TextView {
        view.text = text
        view.textSize = sizeSp
        view.setTypeface(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
        view.setTextColor(Color.parseColor(colorHex))
        return view
    }

    fun glassMenuButton(label: String, onClick: () -> Unit): View = TextView(this).apply {
        text = label
        textSize = 13f
        gravity = Gravity.CENTER
        val horizontal = dp(14f).toInt()
        val vertical = dp(6f).toInt()
        setPadding(horizontal, vertical, horizontal, vertical)
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
        DrawerAppearance.pill(this)
    }

    /** A plain text row, e.g. the empty-list note of a drawer page. */
    fun addGlassRow(column: LinearLayout, text: String) {
        val pad = dp(14f).toInt()
        column.addView(TextView(this).apply {
            this.text = text
            textSize = 14f
            setTextColor(ThemePalette.secondary(this@MainActivity))
            setPadding(pad, pad, pad, pad)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * A rounded, clickable container for drawer entries and cards. It is a DrawerAppearance pill,
     * so its fill, border and text follow the light/dark appearance (dark in dark appearance).
     */
    fun makeDarkPill(): FrameLayout = FrameLayout(this).apply {
        isClickable = true
        isFocusable = true
        minimumHeight = dp(46f).toInt()
        DrawerAppearance.pill(this)
    }

    /** DrawerRuleRenderer's entry: draws route-rule cards into [column]. */
    @Suppress("UNCHECKED_CAST")
    fun renderRouteRuleRows(list: List<*>, column: LinearLayout) = renderRouteRows(list as List<RuleEntity>, column)

    /**
     * Edits a rule's name and matchers, or a new rule's when [rule] is null; saved through
     * saveRouteRule, then the list is redrawn.
     */
    fun showRouteEditor(rule: RuleEntity?) {
        val base = rule ?: RuleEntity()
        val name = EditText(this).apply {
            setText(base.name)
            hint = "名称"
            isSingleLine = true
        }
        val domains = EditText(this).apply {
            setText(base.domains)
            hint = "每行一条：domain:、full:、regexp: 或关键字"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            minLines = 3
            gravity = Gravity.TOP or Gravity.START
        }
        glassDialog(if (rule == null) "添加规则" else "编辑规则", listOf(name, domains), "保存") {
            val updated = base.copy(name = name.text.toString().trim(), domains = domains.text.toString().trim())
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { saveRouteRule(rule, updated) }
                renderRoutePage()
            }
        }
    }

    fun confirmDeleteRoute(rule: RuleEntity) {
        val message = TextView(this).apply { text = "确定删除「${rule.displayName()}」吗？" }
        glassDialog("删除规则", listOf(message), "删除") {
            lifecycleScope.launch {
                withContext(Dispatchers.IO) { SagerDatabase.rulesDao.deleteRule(rule) }
                renderRoutePage()
            }
        }
    }

    /** The settings page's "tools" entry: stacks the tools page over settings. */
    fun openSettingsTools() {
        NestedToolsController.open(this)
    }

    /** The proxy-traffic pill: per-app proxy traffic as a drawer page. */
    fun openProxyTraffic() {
        openGlassPage(0, "代理流量统计") { content ->
            ProxyTrafficCard.buildPage(this, content)
            // The card writes white text; rows it adds on each poll take the page's ink instead.
            val page = content.getChildAt(0) as ViewGroup
            val list = (page.getChildAt(2) as ViewGroup).getChildAt(0) as ViewGroup
            list.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    (child as? TextView)?.setTextColor(ThemePalette.text(this@MainActivity))
                }

                override fun onChildViewRemoved(parent: View, child: View) {}
            })
        }
    }

    // ---- drawer ----

    internal fun openDrawer() {
        binding.drawerLayout.openDrawer(drawer)
    }

    private fun closeDrawer() {
        binding.drawerLayout.closeDrawer(drawer)
    }

    /** The tools page's web-panel entry: closes the drawer and shows the panel full screen. */
    internal fun openWebPanel() {
        // Posted: the tap comes from the tools page, which closing the drawer page removes.
        binding.root.post {
            closeGlassPage(false)
            closeDrawer()
            showRoot(TAG_WEB)
        }
    }

    private fun setupDrawer() {
        // The drawer is the capsule's ancestor that sits directly in the DrawerLayout.
        drawer = generateSequence<View>(binding.navGlassLight) { it.parent as? View }
            .first { it.parent === binding.drawerLayout }
        binding.drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                DrawerDesign.slide(drawerView, slideOffset)
            }

            override fun onDrawerStateChanged(newState: Int) {
                FullScreenBackdrop.drawerState(this@MainActivity, newState)
            }

            override fun onDrawerClosed(drawerView: View) {
                closeGlassPage(false)
            }
        })
        binding.jjNavButton.setOnClickListener { openDrawer() }
    }

    /**
     * Builds the menu column (one FrameLayout row with a label per entry) into the capsule, lets
     * DrawerDesign restyle it, then adds the theme, diagnostic-log and proxy-traffic pills.
     */
    private fun setupMenu() {
        val capsule = binding.navGlassLight
        menuColumn = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        for ((id, label) in listOf(
            R.id.nav_home to "首页",
            R.id.nav_route to "路由",
            R.id.nav_settings to "设置",
            R.id.nav_traffic to "流量",
            modeRow to "外观模式",
            aboutRow to "关于",
        )) {
            val row = FrameLayout(this)
            row.id = id
            row.addView(TextView(this).apply { text = label })
            row.setOnClickListener { onMenuRow(id) }
            menuColumn.addView(row)
            // A mode row keyed in the map would lose its "mode" glyph (DrawerDesign maps unknown
            // ids to "about"), so it stays out.
            if (id != modeRow) menuRows[id] = row
        }
        menuScroll = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(menuColumn)
        }
        capsule.addView(menuScroll, 0, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        DrawerDesign.install(this, capsule, menuColumn, menuRows, R.id.nav_home)
        LocalAppearanceSettings.addMenu(this, menuColumn)
        themePill = menuColumn.getChildAt(menuColumn.childCount - 2)
        DiagnosticRecorder.addMenu(this, menuColumn)
        ProxyTrafficCard.addMenu(this, menuColumn)
        DrawerAppearance.install(capsule)
        binding.navGlassPageHost.visibility = View.GONE
    }

    private fun onMenuRow(id: Int) {
        when (id) {
            R.id.nav_home -> {
                showRoot(TAG_HOME)
                closeDrawer()
            }
            R.id.nav_traffic -> {
                showRoot(TAG_DASHBOARD)
                closeDrawer()
            }
            R.id.nav_route -> openGlassPage(id, "路由") { content ->
                val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                routeColumn = column
                val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                page.addView(glassMenuButton("添加规则") { showRouteEditor(null) },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        gravity = Gravity.END
                        bottomMargin = dp(8f).toInt()
                    })
                page.addView(column)
                content.addView(ScrollView(this).apply { addView(page) })
                renderRoutePage()
            }
            R.id.nav_settings -> openGlassPage(id, "设置") { content ->
                supportFragmentManager.beginTransaction()
                    .add(content.id, SettingsFragment(), TAG_SETTINGS)
                    .commitNow()
            }
            aboutRow -> openGlassPage(id, "关于") { content ->
                val about = LayoutAboutBinding.inflate(layoutInflater, content, true)
                about.root.findViewById<View>(R.id.toolbar)?.visibility = View.GONE
                val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
                about.aboutFragmentHolder.addView(ScrollView(this).apply { addView(column) },
                    CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                AboutLegal.append(this, column)
            }
            modeRow -> themePill?.performClick()
        }
    }

    /** Lists the stored route rules (the internal AI/Telegram rules hidden) in the route page. */
    private fun renderRoutePage() {
        val column = routeColumn ?: return
        if (glassPage != R.id.nav_route) return
        column.removeAllViews()
        lifecycleScope.launch { withContext(Dispatchers.IO) { renderRouteRules(column) } }
    }

    /**
     * Opens a drawer page: a header with a back arrow over a content frame that [fill] populates,
     * in `nav_glass_page_host`, which then takes the capsule's place over the menu.
     */
    private fun openGlassPage(id: Int, title: String, fill: (FrameLayout) -> Unit) {
        openDrawer()
        DrawerNavigator.captureRoot(this)
        DrawerNavigator.dismiss(this)
        clearGlassPage()
        val host = binding.navGlassPageHost
        val pad = dp(10f).toInt()
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            isClickable = true
        }
        val header = UiComponents.header(this, title) { closeGlassPage(true) }
        page.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        ResponsiveDrawerHeader.bind(header)
        val content = FrameLayout(this).apply { this.id = View.generateViewId() }
        page.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        host.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        glassPage = id
        glassExpanded = true
        fill(content)
        DrawerAppearance.settingsPage(page)
        DrawerNavigator.rootReady(this, id)
        DrawerDesign.select(menuRows, id)
        morphGlass(true) {}
    }

    private fun closeGlassPage(animate: Boolean) {
        if (!glassExpanded) return
        DrawerNavigator.captureRoot(this)
        DrawerNavigator.dismiss(this)
        glassExpanded = false
        DrawerDesign.select(menuRows, rootMenuId())
        if (animate) {
            morphGlass(false) { clearGlassPage() }
        } else {
            DrawerMorph.reset(binding.navGlassLight)
            capsuleParams?.let { binding.navGlassLight.layoutParams = FrameLayout.LayoutParams(it) }
            binding.navGlassPageHost.visibility = View.GONE
            menuScroll.visibility = View.VISIBLE
            clearGlassPage()
        }
    }

    private fun clearGlassPage() {
        supportFragmentManager.findFragmentByTag(TAG_SETTINGS)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
        }
        binding.navGlassPageHost.removeAllViews()
        routeColumn = null
        glassPage = 0
    }

    /**
     * Cross-fades the page host and the menu inside the capsule with DrawerMorph (the capsule
     * keeps its bounds), then puts the capsule's own layout params back.
     */
    private fun morphGlass(open: Boolean, onEnd: () -> Unit) {
        val capsule = binding.navGlassLight
        val params = capsule.layoutParams
        val ceiling = capsule.parent as ViewGroup
        if (params !is FrameLayout.LayoutParams || !capsule.isLaidOut) {
            binding.navGlassPageHost.visibility = if (open) View.VISIBLE else View.GONE
            menuScroll.visibility = if (open) View.GONE else View.VISIBLE
            onEnd()
            return
        }
        val original = capsuleParams ?: FrameLayout.LayoutParams(params).also { capsuleParams = it }
        val bounds = Rect(capsule.left, capsule.top, capsule.right, capsule.bottom)
        DrawerMorph.start(capsule, ceiling, binding.navGlassPageHost, menuScroll, bounds, bounds, open) {
            capsule.layoutParams = FrameLayout.LayoutParams(original)
            onEnd()
        }
    }

    // ---- root pages ----

    private fun rootMenuId() = when (currentRoot) {
        TAG_HOME -> R.id.nav_home
        TAG_DASHBOARD -> R.id.nav_traffic
        else -> 0
    }

    private fun newRoot(tag: String): Fragment = when (tag) {
        TAG_DASHBOARD -> JJBlankFragment()
        TAG_WEB -> WebviewFragment()
        else -> JJHomeFragment()
    }

    private fun showRoot(tag: String) {
        val manager = supportFragmentManager
        if (tag == currentRoot && manager.findFragmentByTag(tag) != null) return
        val transaction = manager.beginTransaction()
        manager.findFragmentByTag(currentRoot)?.let {
            // The web panel is closed for good; the home and the dashboard are kept.
            if (currentRoot == TAG_WEB) transaction.remove(it) else transaction.hide(it)
        }
        val next = manager.findFragmentByTag(tag)
        if (next == null) transaction.add(R.id.fragment_holder, newRoot(tag), tag) else transaction.show(next)
        transaction.commitNow()
        currentRoot = tag
        onRootChanged()
    }

    private fun onRootChanged() {
        // The dashboard has no toolbar, so the floating button opens the drawer there.
        binding.jjNavButton.visibility = if (currentRoot == TAG_DASHBOARD) View.VISIBLE else View.GONE
        if (!glassExpanded) DrawerDesign.select(menuRows, rootMenuId())
    }

    /** Drops restored drawer pages (settings, tools): only the root pages are restored. */
    private fun dropDrawerPages() {
        val pages = supportFragmentManager.fragments.filter { it.tag !in ROOT_TAGS }
        if (pages.isEmpty()) return
        val transaction = supportFragmentManager.beginTransaction()
        pages.forEach { transaction.remove(it) }
        transaction.commitNow()
    }

    // ---- HomeSwipeController.Host: home ⇄ dashboard ----

    override fun canSwipe(toAddPage: Boolean): Boolean = !glassExpanded &&
        !binding.drawerLayout.isDrawerVisible(drawer) &&
        currentRoot == (if (toAddPage) TAG_HOME else TAG_DASHBOARD)

    override fun prepareSwipe(toAddPage: Boolean): Array<View>? {
        val manager = supportFragmentManager
        val outgoing = manager.findFragmentByTag(if (toAddPage) TAG_HOME else TAG_DASHBOARD)?.view ?: return null
        val incomingTag = if (toAddPage) TAG_DASHBOARD else TAG_HOME
        val incoming = manager.findFragmentByTag(incomingTag)
        val transaction = manager.beginTransaction()
        if (incoming == null) transaction.add(R.id.fragment_holder, newRoot(incomingTag), incomingTag)
        else transaction.show(incoming)
        transaction.commitNowAllowingStateLoss()
        return arrayOf(outgoing, manager.findFragmentByTag(incomingTag)?.view ?: return null)
    }

    override fun finishSwipe(toAddPage: Boolean, committed: Boolean) {
        val outgoingTag = if (toAddPage) TAG_HOME else TAG_DASHBOARD
        val incomingTag = if (toAddPage) TAG_DASHBOARD else TAG_HOME
        val hidden = supportFragmentManager.findFragmentByTag(if (committed) outgoingTag else incomingTag) ?: return
        supportFragmentManager.beginTransaction().hide(hidden).commitNowAllowingStateLoss()
        if (committed) {
            currentRoot = incomingTag
            onRootChanged()
        }
    }

    // ---- dialogs ----

    /**
     * A dialog of a heading, [body] and cancel/[confirm] actions; DrawerDialogLayout (through
     * DialogTemplates) restyles it and places it over the drawer page.
     */
    private fun glassDialog(title: String, body: List<View>, confirm: String, onConfirm: () -> Unit) {
        val dialog = Dialog(this)
        val pad = dp(20f).toInt()
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        column.addView(TextView(this).apply { text = title })
        body.forEach {
            column.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val actions = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
        }
        actions.addView(TextView(this).apply {
            setText(android.R.string.cancel)
            setOnClickListener { dialog.dismiss() }
        })
        actions.addView(TextView(this).apply {
            text = confirm
            setOnClickListener {
                dialog.dismiss()
                onConfirm()
            }
        })
        column.addView(actions)
        dialog.setContentView(column)
        DrawerDialogLayout.apply(dialog.window, this)
        AppMotion.show(dialog)
    }

    companion object {
        private const val TAG_HOME = "home"
        private const val TAG_DASHBOARD = "dashboard"
        private const val TAG_WEB = "web"
        private const val TAG_SETTINGS = "settings"
        private const val KEY_ROOT = "main_root"
        private val ROOT_TAGS = setOf(TAG_HOME, TAG_DASHBOARD, TAG_WEB)
    }
}
