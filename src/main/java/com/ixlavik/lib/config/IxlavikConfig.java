/*
 * Holds the SDK's global flags and backend address as static fields and loads the assets settings
 * file. initDefaults sets the fields. init then parses the JSON, turns each value into plain Java
 * objects with toJava, and stores them in the IxlavikCache for this context. It then overrides the
 * fields from the "debug", "server_environment" and "api_base_url" entries. RequestExecutor and
 * PluginManager take their values from these fields and the cache, so init must run before them.
 */
package com.ixlavik.lib.config;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.ixlavik.lib.internal.IxlavikCache;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings. Defaults are set when the class loads; {@link #init} reads the settings
 * file in assets into {@link IxlavikCache}, one cache entry per top-level key.
 */
public class IxlavikConfig {

    private static final String TAG = "IxlavikConfig";
    private static final String SETTINGS_FILE = "ixlavik/config.json";

    public static boolean DEBUG;
    public static boolean debugLog;
    /**
     * 1 is production; 3 and 4 are development servers.
     */
    public static int serverEnvironment;
    /**
     * The backend's address, ending with "/"; the settings file's "api_base_url" sets it.
     */
    public static String apiBaseUrl;

    public static void initDefaults() {
        DEBUG = false;
        debugLog = false;
        serverEnvironment = 1;
        apiBaseUrl = "http://127.0.0.1:18765/";
    }

    public static void init(Context context) {
        IxlavikCache cache = IxlavikCache.get(context);
        try {
            InputStream in = context.getAssets().open(SETTINGS_FILE);
            try {
                JsonElement root = JsonParser.parseReader(new InputStreamReader(in, "UTF-8"));
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
                    // Top-level entries replace any value of the same key already in the cache,
                    // including ones restored from SharedPreferences.
                    cache.put(entry.getKey(), toJava(entry.getValue()));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "can't read " + SETTINGS_FILE + ": " + e);
        }
        // parseBoolean is true only for "true" in any case, so an absent entry gives false;
        // debugLog always follows DEBUG.
        DEBUG = Boolean.parseBoolean(cache.getConfig("debug"));
        debugLog = DEBUG;
        // An absent entry keeps the current value, e.g. the 1 that initDefaults set.
        if (cache.getConfig("server_environment").length() > 0) {
            serverEnvironment = Integer.parseInt(cache.getConfig("server_environment"));
        }
        // Used as-is as the prefix in RequestExecutor, so the setting should end with "/".
        if (cache.getConfig("api_base_url").length() > 0) {
            apiBaseUrl = cache.getConfig("api_base_url");
        }
    }

    /**
     * JSON objects become HashMaps, arrays ArrayLists, and values Strings, Booleans or Numbers.
     */
    private static Object toJava(JsonElement element) {
        // Recursion follows nesting; e.g. {"a":[1,true]} becomes a map from "a" to a list holding
        // a Number and Boolean.TRUE.
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (JsonElement item : element.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        // JSON null becomes a Java null, which getConfig then treats as an absent key.
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        // Numbers are kept as Gson gives them, so callers should use Number methods or their text
        // rather than casting to Integer.
        return value.isNumber() ? value.getAsNumber() : value.getAsString();
    }
}
