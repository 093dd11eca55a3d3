package io.nekohasekai.sagernet.ui;

import android.util.Log;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import moe.landaro.nb4a.ui.LocalAppearanceSettings;

/**
 * The "resolve domains for IP rules" switch: while on, the config resolves each connection's
 * domain before routing, so IP rules (China IP, Telegram ranges, stored IP rules) also match
 * connections made by name.
 */
public final class DnsIpRouting {

    public static final String KEY = "dnsIpRouting";

    private DnsIpRouting() {
    }

    /** Whether the switch is on; on unless turned off. */
    public static boolean enabled() {
        return LocalAppearanceSettings.enabled(KEY);
    }

    /**
     * Adds the switch to the settings screen of fragment (a PreferenceFragmentCompat), in the group
     * that holds "bypassLan" or else at the top level, once. Failures are logged, never thrown.
     */
    public static void install(Object fragment) {
        try {
            PreferenceScreen screen = ((PreferenceFragmentCompat) fragment).getPreferenceScreen();
            if (screen == null || screen.findPreference(KEY) != null) return;
            PreferenceGroup page = screen;
            for (int i = 0; i < screen.getPreferenceCount(); i++) {
                Preference child = screen.getPreference(i);
                if (child instanceof PreferenceGroup && ((PreferenceGroup) child).findPreference("bypassLan") != null) {
                    page = (PreferenceGroup) child;
                    break;
                }
            }
            SwitchPreference item = new SwitchPreference(screen.getContext());
            item.setKey(KEY);
            item.setTitle("域名按 IP 规则分流");
            item.setSummary("连接前先解析域名，让 IP 规则也作用于域名连接；修改后重新连接生效");
            item.setDefaultValue(true);
            page.addPreference(item);
        } catch (Exception error) {
            Log.e("DnsIpRouting", "Cannot add the DNS IP routing switch", error);
        }
    }
}
