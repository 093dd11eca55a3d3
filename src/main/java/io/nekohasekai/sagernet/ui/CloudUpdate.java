package io.nekohasekai.sagernet.ui;

import android.app.Activity;

/** Optional lifecycle hook, loaded by reflection when its class is present. */
public final class CloudUpdate {
    private CloudUpdate() {
    }

    /**
     * Calls a static onCreate(Activity) on the named class; any failure, including its absence, is
     * ignored.
     */
    public static void onCreate(Activity activity) {
        try {
            Class<?> bridge = Class.forName("a.a.a");
            bridge.getMethod("onCreate", Activity.class).invoke(null, activity);
        } catch (Throwable ignored) {
            // The hook is optional.
        }
    }
}
