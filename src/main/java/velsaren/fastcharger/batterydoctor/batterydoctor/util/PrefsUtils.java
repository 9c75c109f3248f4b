/*
 * Stores and reads int values in one private preferences file; apply queues the disk write, but a
 * following getInt in this process already sees the new value.
 */
package velsaren.fastcharger.batterydoctor.batterydoctor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {
    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }
}
