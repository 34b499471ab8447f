/*
 * Reads and writes the SDK's own SharedPreferences file through the cached application context; a
 * missing string reads as null and a missing long as 0.
 */
package com.ixlavik.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlavik.lib.internal.IxlavikCache;

/**
 * The SDK's own values kept in SharedPreferences.
 */
public class BasicConfig {

    private static final String PREFS_NAME = "ixlavik_basic_config";

    /**
     * Looked up on every call, so IxlavikCache must already hold the application context.
     */
    private static SharedPreferences prefs() {
        return IxlavikCache.get().getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        // apply saves in the background; a read right after still sees the new value.
        prefs().edit().putString(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0L);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
