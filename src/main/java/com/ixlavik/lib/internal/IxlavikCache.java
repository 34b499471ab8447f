/*
 * Holds one process-wide key-value map that the settings loader, plugins and requests share, plus
 * the current activity and a User-Agent string. get(Context) makes the instance, seeded from
 * SharedPreferences; get() only returns it and is null before the first get(Context). Values stay
 * in memory until commit writes the String and Boolean ones back. Maps, lists and numbers are kept
 * only for this run.
 */
package com.ixlavik.lib.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.ixlavik.lib.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's shared state: the settings file's entries, the game's keys and the user's account.
 * commit() keeps the text and flag entries in SharedPreferences for the next start.
 */
public class IxlavikCache {

    private static final String SDK_VERSION = "2.1.0";
    private static final String PREFS_NAME = "ixlavik_cache";

    private static IxlavikCache sInstance;

    private final Context applicationContext;
    private final HashMap<String, Object> values = new HashMap<String, Object>();
    /**
     * volatile so a write from one thread is seen by readers on others without taking the lock.
     */
    private volatile Activity currentActivity;
    private String userAgent;

    private IxlavikCache(Context applicationContext) {
        this.applicationContext = applicationContext;
        // Restored preferences come first, so entries put later, e.g. by IxlavikConfig.init,
        // override them.
        values.putAll(applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getAll());
    }

    public static synchronized IxlavikCache get(Context context) {
        Context app = context.getApplicationContext();
        // A different application context replaces the instance, dropping in-memory values that
        // were not committed.
        if (sInstance == null || sInstance.applicationContext != app) {
            sInstance = new IxlavikCache(app);
        }
        return sInstance;
    }

    public static IxlavikCache get() {
        return sInstance;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    public synchronized void commit() {
        SharedPreferences.Editor editor = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() instanceof String) {
                editor.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) entry.getValue());
            }
        }
        // apply queues the disk write without blocking; keys are only added or overwritten here,
        // never removed.
        editor.apply();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void initUserAgent(Context context) {
        // Built from SDK version, OS release, device model, package name and app version name;
        // getUserAgent returns null until this runs, and RequestExecutor then sends no User-Agent.
        userAgent = "Ixlavik/" + SDK_VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + "; " + context.getPackageName() + "/" + AppUtils.getVersionName(context) + ")";
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * The channel the game was given at initialize, else the settings' default_p_list.
     */
    public String getChannelId() {
        String channel = (String) get("channel_id");
        // An empty or absent channel_id falls back to the setting.
        return TextUtils.isEmpty(channel) ? getConfig("default_p_list") : channel;
    }

    /**
     * A setting as text, "" when it is absent.
     */
    public String getConfig(String key) {
        Object value = get(key);
        // Non-text values give their text, e.g. Boolean true gives "true" and a map its toString.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * One payment method's entry of the settings' payment_configs, null when absent.
     */
    @SuppressWarnings("rawtypes")
    public HashMap getPaymentConfig(String name) {
        Map configs = (Map) get("payment_configs");
        // Expects payment_configs and each of its entries to be JSON objects, as
        // IxlavikConfig.toJava makes them; other shapes throw ClassCastException.
        return configs == null ? null : (HashMap) configs.get(name);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
