/*
 * Adds a tools entry to a settings fragment's preference screen and hides the matching top-level
 * navigation item. install first calls DnsIpRouting.install. It then builds an androidx Preference
 * through reflection, gives it a dynamic-proxy click listener that calls openSettingsTools on the
 * fragment's activity, and appends it to the screen. Because it checks for an existing
 * "settingsTools" key, repeated calls add only one entry. Reflection errors are logged, not
 * thrown. hideTopLevel reads a Menu through a getMenu method on the view and hides nav_tools.
 */
package io.nekohasekai.sagernet.ui;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import io.nekohasekai.sagernet.R;

import java.lang.reflect.Proxy;

public final class SettingsTools {

    public static void install(Object fragment) {
        // This call is outside the try block, so its exceptions are neither caught nor logged
        // here.
        DnsIpRouting.install(fragment);
        try {
            Context context = (Context) fragment.getClass()
                .getMethod("requireContext").invoke(fragment);
            Object screen = fragment.getClass()
                .getMethod("getPreferenceScreen").invoke(fragment);
            Class<?> groupClass = Class.forName(
                "androidx.preference.PreferenceGroup");
            Object existing = groupClass.getMethod("findPreference",
                CharSequence.class).invoke(screen, "settingsTools");
            // Stopping on an existing key keeps the entry unique when install runs again for the
            // same screen.
            if (existing != null) return;

            Class<?> preferenceClass = Class.forName(
                "androidx.preference.Preference");
            Object item = preferenceClass.getConstructor(Context.class)
                .newInstance(context);
            preferenceClass.getMethod("setKey", String.class)
                .invoke(item, "settingsTools");
            preferenceClass.getMethod("setTitle", CharSequence.class)
                .invoke(item, "\u5de5\u5177");
            // Integer.MAX_VALUE - 1 places the entry after every preference with a lower order
            // value.
            preferenceClass.getMethod("setOrder", int.class)
                .invoke(item, Integer.MAX_VALUE - 1);
            // A non-persistent preference stores no value when it is clicked.
            preferenceClass.getMethod("setPersistent", boolean.class)
                .invoke(item, false);
            Class<?> listenerClass = Class.forName(
                "androidx.preference.Preference$OnPreferenceClickListener");
            // The listener interface is only reachable by name, so a dynamic proxy implements it,
            // and every call on the listener, including Object methods, passes through this
            // handler.
            Object listener = Proxy.newProxyInstance(
                listenerClass.getClassLoader(),
                new Class<?>[]{listenerClass},
                (proxy, method, args) -> {
                    if ("onPreferenceClick".equals(method.getName())) {
                        Object activity = fragment.getClass()
                            .getMethod("requireActivity")
                            .invoke(fragment);
                        activity.getClass()
                            .getMethod("openSettingsTools")
                            .invoke(activity);
                        // Returning true reports the click as handled.
                        return true;
                    }
                    if ("hashCode".equals(method.getName())) {
                        // hashCode and equals use proxy identity, so two listeners are equal only
                        // if they are the same object.
                        return System.identityHashCode(proxy);
                    }
                    if ("equals".equals(method.getName())) {
                        return proxy == args[0];
                    }
                    // Any other method, such as toString, gets this fixed string.
                    return "SettingsToolsClick";
                });
            preferenceClass.getMethod("setOnPreferenceClickListener",
                listenerClass).invoke(item, listener);
            groupClass.getMethod("addPreference", preferenceClass)
                .invoke(screen, item);
        } catch (Exception error) {
            Log.e("SettingsTools",
                "Cannot add tools settings entry", error);
        }
    }

    public static void hideTopLevel(View view) {
        if (view == null) return;
        try {
            Menu menu = (Menu) view.getClass()
                .getMethod("getMenu").invoke(view);
            MenuItem item = menu.findItem(R.id.nav_tools);
            // findItem returns null when the menu has no nav_tools item, and then nothing is
            // changed.
            if (item != null) {
                item.setVisible(false);
            }
        } catch (NoSuchMethodException skipped) {
            // View without a menu: nothing to hide.
        } catch (Exception error) {
            Log.e("SettingsTools", "Cannot hide tools menu entry", error);
        }
    }
}
