package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.GroupType
import io.nekohasekai.sagernet.bg.BaseService

/**
 * App settings, kept in the SharedPreferences behind [configurationStore] (the settings screen's
 * PreferenceDataStore). Numbers that the settings screen edits as text are stored as strings.
 * [serviceState] and [runningTest] describe the running process and are kept in memory only.
 */
object DataStore {

    /** Java: `DataStore.INSTANCE.getConfigurationStore()` (reflected by name, so no @JvmField). */
    val configurationStore = SharedPreferencesStore("settings")

    var serviceState = BaseService.State.Idle

    /** Set while a latency test runs. */
    var runningTest = false

    var selectedGroup: Long
        get() = configurationStore.getLong("selectedGroup", 0L)
        set(value) = configurationStore.putLong("selectedGroup", value)

    var selectedProxy: Long
        get() = configurationStore.getLong("selectedProxy", 0L)
        set(value) = configurationStore.putLong("selectedProxy", value)

    /** Port of the local mixed (SOCKS/HTTP) inbound. */
    var mixedPort: Int
        get() = configurationStore.getString("mixedPort", null)?.toIntOrNull() ?: 2080
        set(value) = configurationStore.putString("mixedPort", value.toString())

    var allowInsecureOnRequest: Boolean
        get() = configurationStore.getBoolean("allowInsecureOnRequest", false)
        set(value) = configurationStore.putBoolean("allowInsecureOnRequest", value)

    /** "1.3" limits app-side requests to TLS 1.3; anything else allows 1.2 and 1.3. */
    var appTLSVersion: String
        get() = configurationStore.getString("appTLSVersion", null) ?: "1.2"
        set(value) = configurationStore.putString("appTLSVersion", value)

    /** Newline-separated package names for per-app proxy. */
    var individual: String
        get() = configurationStore.getString("individual", null) ?: ""
        set(value) = configurationStore.putString("individual", value)

    /** Per-app proxy on. */
    var proxyApps: Boolean
        get() = configurationStore.getBoolean("proxyApps", false)
        set(value) = configurationStore.putBoolean("proxyApps", value)

    /** With [proxyApps]: true bypasses the selected apps, false proxies only them. */
    var bypass: Boolean
        get() = configurationStore.getBoolean("bypass", false)
        set(value) = configurationStore.putBoolean("bypass", value)

    /** The running config is out of date and needs a reload. */
    var dirty: Boolean
        get() = configurationStore.getBoolean("dirty", false)
        set(value) = configurationStore.putBoolean("dirty", value)

    /** A JSON object merged into the generated config; "" when off. */
    var globalCustomConfig: String
        get() = configurationStore.getString("globalCustomConfig", null) ?: ""
        set(value) = configurationStore.putString("globalCustomConfig", value)

    var enableClashAPI: Boolean
        get() = configurationStore.getBoolean("enableClashAPI", false)
        set(value) = configurationStore.putBoolean("enableClashAPI", value)

    var connectionTestConcurrent: Int
        get() = configurationStore.getString("connectionTestConcurrent", null)?.toIntOrNull() ?: 5
        set(value) = configurationStore.putString("connectionTestConcurrent", value.toString())

    /** The web dashboard page. */
    var yacdURL: String
        get() = configurationStore.getString("yacdURL", null) ?: "http://127.0.0.1:9090/ui"
        set(value) = configurationStore.putString("yacdURL", value)

    /**
     * The group that takes imported nodes: the selected group when it is a local one, else the
     * default ungrouped group, created when missing.
     */
    fun selectedGroupForImport(): Long {
        val groups = SagerDatabase.groupDao.allGroups()
        groups.firstOrNull { it.id == selectedGroup && it.type != GroupType.SUBSCRIPTION }?.let { return it.id }
        val ungrouped = groups.firstOrNull { it.ungrouped } ?: GroupManager.createGroup(ProxyGroup(ungrouped = true))
        return ungrouped.id
    }
}
