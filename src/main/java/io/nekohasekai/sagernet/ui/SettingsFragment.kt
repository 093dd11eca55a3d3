package io.nekohasekai.sagernet.ui

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import moe.landaro.nb4a.ui.GlassPreferenceDialog
import moe.landaro.nb4a.ui.GlassTextEditor
import moe.landaro.nb4a.ui.LocalAppearanceSettings
import moe.landaro.nb4a.ui.RequestedUpdates

/**
 * The settings page of the drawer, kept in [DataStore.configurationStore]. List rows open
 * GlassPreferenceDialog and the port and DNS rows GlassTextEditor; the tools, DNS/IP routing,
 * connection-details, China-bypass and diagnostic-log entries are added in code.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.preferenceDataStore = DataStore.configurationStore
        setPreferencesFromResource(R.xml.settings_preferences, rootKey)
        SettingsTools.install(this)
        ConnectionInspector.install(this)
        LocalAppearanceSettings.addPreferences(this)
        // No row has an icon, the rows added in code included.
        forEach(preferenceScreen) { it.isIconSpaceReserved = false }
        findPreference<Preference>("resetSettings")?.setOnPreferenceClickListener {
            RequestedUpdates.confirm(requireContext()) { _, _ -> resetSettings() }
            true
        }
    }

    /**
     * Removes every stored value shown on this page, those that its URL-test and per-app cards
     * edit included (a SharedPreferences put of null removes the key), then builds the page again
     * so each row shows its default.
     */
    private fun resetSettings() {
        val store = DataStore.configurationStore
        val cardKeys = listOf("connectionTestConcurrent", "proxyApps", "bypass", "individual")
        (keys(preferenceScreen) + cardKeys).forEach { store.putString(it, null) }
        onCreatePreferences(null, null)
    }

    private fun keys(group: PreferenceGroup): List<String> {
        val keys = mutableListOf<String>()
        forEach(group) { if (it !is PreferenceGroup && it.isPersistent && it.key != null) keys += it.key }
        return keys
    }

    private fun forEach(group: PreferenceGroup, action: (Preference) -> Unit) {
        for (index in 0 until group.preferenceCount) {
            val preference = group.getPreference(index)
            action(preference)
            if (preference is PreferenceGroup) forEach(preference, action)
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> =
        object : PreferenceGroupAdapter(preferenceScreen) {
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                if (getItem(position) !is PreferenceCategory) DrawerAppearance.preference(holder.itemView)
            }
        }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        when {
            preference is ListPreference -> GlassPreferenceDialog.show(preference)
            preference is EditTextPreference && GlassTextEditor.open(preference) -> Unit
            else -> super.onDisplayPreferenceDialog(preference)
        }
    }
}
