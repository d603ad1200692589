/*
 * Wraps one private SharedPreferences file: reads fall back to null, "" or false, and writes use
 * apply.
 */
package storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file that the SDK and the app share.
 */
public class PrefsReader {

    private static SharedPreferences prefs(Context context) {
        // Every call opens the file by name; the platform caches the instance, so repeated calls
        // see the same values.
        return context.getSharedPreferences("meter_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public static String read(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    /**
     * "" when the key is absent.
     */
    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putString(String key, String value, Context context) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // it sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
