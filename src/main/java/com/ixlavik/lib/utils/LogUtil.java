/*
 * Each level checks IxlavikConfig.debugLog at call time, so switching it takes effect on the next
 * line logged; while it is off nothing reaches android.util.Log.
 */
package com.ixlavik.lib.utils;

import android.util.Log;

import com.ixlavik.lib.config.IxlavikConfig;

/**
 * Logs only while the settings turn debug logging on.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (IxlavikConfig.debugLog) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (IxlavikConfig.debugLog) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (IxlavikConfig.debugLog) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (IxlavikConfig.debugLog) {
            Log.e(tag, msg);
        }
    }
}
