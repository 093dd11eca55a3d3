/*
 * Forwards opening the tools page, going back and dismissing to DrawerNavigator, passing a fixed
 * title and the ToolsFragment class name.
 */
package io.nekohasekai.sagernet.ui;

import android.app.Activity;

/** Opens the tools page through the drawer navigator. */
public final class NestedToolsController {

    public static boolean open(Activity activity) {
        return DrawerNavigator.open(activity, "工具", "io.nekohasekai.sagernet.ui.ToolsFragment");
    }

    public static boolean back(Activity activity) {
        return DrawerNavigator.back(activity);
    }

    public static void dismiss(Activity activity) {
        DrawerNavigator.dismiss(activity);
    }
}
