/*
 * Every value lives in one private preferences file named config. Each write uses commit(), which
 * saves synchronously on the calling thread. The put methods ignore the result, while remove
 * returns it.
 */
package com.milatec.dink5.mylibrary.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).commit();
    }

    /** "" when the key is not set. */
    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // Returns false when the key is unset.
        return preferences(context).getBoolean(key, false);
    }

    public static boolean remove(Context context, String key) {
        // Returns the result of commit(), which is true once the change is written.
        return preferences(context).edit().remove(key).commit();
    }
}
