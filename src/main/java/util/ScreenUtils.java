/*
 * Static readers of display and system values; each method reads the current metrics or
 * configuration afresh on every call, so the results follow rotation.
 */
package util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size, orientation and system values read by the floating views.
 */
public final class ScreenUtils {
    /**
     * Whether the device reports a notch; null until first read.
     */
    public static Boolean hasNotch;

    public static int getScreenWidth(Context context) {
        // Real metrics include the areas under the system bars, so this is the full display width,
        // and in landscape that is the long side.
        return getRealMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * 0 when the system has no navigation bar height.
     */
    public static int getNavigationBarHeight() {
        Resources resources = Resources.getSystem();
        // Looks up the framework's own dimension by name, so the value is the system's setting and
        // not the app's.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The system property's value, or "" when it is unset or cannot be read.
     */
    public static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; a
            // missing class or method gives "" instead of an exception.
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
            return value == null ? "" : (String) value;
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
