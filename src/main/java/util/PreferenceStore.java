/*
 * Stores popup records as strings in a private SharedPreferences file reached through the
 * application context; the first init in a process clears the once_per_game key.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Popup display records in the app's SharedPreferences.
 */
public final class PreferenceStore {
    public static final String NAME = "iap_float_view";

    /**
     * False until the first init of this process, which is where a game begins.
     */
    public static boolean gameStarted = false;

    /**
     * The first init of a process drops the once_per_game records, so triggerMode 3 shows once per
     * game; later inits in the same process keep them.
     */
    public static void init(Context context) {
        if (!gameStarted) {
            gameStarted = true;
            preferences(context).edit().remove("once_per_game").apply();
        }
    }

    /**
     * An unset key reads as "".
     */
    public static String get(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static void put(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences(Context context) {
        // Going through the application context means the preferences never hold an activity, and
        // every caller gets the same file.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
