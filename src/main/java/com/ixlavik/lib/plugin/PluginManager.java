/*
 * Keeps the process-wide set of plugins by name, built from IxlavikCache entries that
 * IxlavikConfig.init loaded. loadPlugins makes each class by reflection, initializes it with the
 * application context, and stores it. Game code can add payment plugins later with
 * registerPaymentPlugin. Callers look plugins up by name or by interface type and list payment
 * methods in order, and all access goes through the instance lock.
 */
package com.ixlavik.lib.plugin;

import android.content.Context;
import android.util.Log;

import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.interfaces.DynamicPaymentPlugin;
import com.ixlavik.lib.plugin.interfaces.PluginInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the plugins the settings file lists: the SDK's own ("payment", "standard") under their
 * names and each payment method's plugin under the method's name.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";

    private static PluginManager sInstance;

    private final Context context;
    /**
     * Insertion-ordered, so getPlugins returns plugins in load order; a later entry with the same
     * name replaces the plugin but keeps the first position.
     */
    private final LinkedHashMap<String, PluginInterface> plugins = new LinkedHashMap<String, PluginInterface>();
    private final List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

    private PluginManager(Context context) {
        this.context = context;
    }

    /**
     * A new context makes a new manager; null gives the current one.
     */
    public static synchronized PluginManager getInstance(Context context) {
        // Compared against the application context, so passing any activity of the same app reuses
        // the manager.
        if (context != null && (sInstance == null || sInstance.context != context.getApplicationContext())) {
            sInstance = new PluginManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * False when the settings list no plugins or one of the SDK's own plugins can't be made. A
     * payment method whose plugin class is not in this build is left out.
     */
    @SuppressWarnings("unchecked")
    public synchronized boolean loadPlugins() {
        IxlavikCache cache = IxlavikCache.get(context);
        List<Map<String, Object>> list = (List<Map<String, Object>>) cache.get("plugins");
        // Plugins loaded earlier stay in place, since clearing happens only past this check.
        if (list == null) {
            Log.e(TAG, "the settings list no plugins");
            return false;
        }
        plugins.clear();
        paymentMethods.clear();
        for (Map<String, Object> entry : list) {
            PluginInterface plugin = create((String) entry.get("class"));
            if (plugin == null) {
                // Stops at the first SDK plugin that fails; plugins made before it stay in the map
                // and no payment methods are loaded.
                return false;
            }
            plugins.put((String) entry.get("name"), plugin);
        }
        List<Map<String, Object>> methods = (List<Map<String, Object>>) cache.get("payment_methods");
        // A missing payment_methods list is treated as empty.
        for (Map<String, Object> entry : methods == null ? new ArrayList<Map<String, Object>>() : methods) {
            PaymentMethod method = new PaymentMethod();
            method.id = (String) entry.get("id");
            method.name = (String) entry.get("name");
            method.plugin = (String) entry.get("plugin");
            PluginInterface plugin = create(method.plugin);
            if (plugin != null) {
                // Stored under the method's name, not its id, so getPlugin(method.name) finds it;
                // a name equal to an SDK plugin's replaces that plugin.
                plugins.put(method.name, plugin);
                paymentMethods.add(method);
            }
        }
        return true;
    }

    private PluginInterface create(String className) {
        try {
            // Needs a public no-argument constructor; any failure, including a class that isn't a
            // PluginInterface or an exception in initialize, gives null.
            PluginInterface plugin = (PluginInterface) Class.forName(className).newInstance();
            plugin.initialize(context);
            return plugin;
        } catch (Throwable e) {
            Log.w(TAG, "can't load plugin " + className + ": " + e);
            return null;
        }
    }

    /**
     * Offers a game's own payment plugin under the given method.
     */
    public synchronized void registerPaymentPlugin(Class<? extends DynamicPaymentPlugin> pluginClass,
                                                   PaymentMethod method) {
        // Overwrites the plugin field of the caller's method object with the class name.
        method.plugin = pluginClass.getName();
        PluginInterface plugin = create(method.plugin);
        if (plugin != null) {
            plugins.put(method.name, plugin);
            // Appended after the settings' methods; registering the same method again adds it to
            // the list twice.
            paymentMethods.add(method);
        }
    }

    public synchronized Collection<PluginInterface> getPlugins(Class<?> type) {
        List<PluginInterface> found = new ArrayList<PluginInterface>();
        for (PluginInterface plugin : plugins.values()) {
            if (type.isInstance(plugin)) {
                found.add(plugin);
            }
        }
        return found;
    }

    public synchronized PluginInterface getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * The payment methods whose plugins are loaded, in the settings' order, then those registered.
     */
    public synchronized List<PaymentMethod> getPaymentMethods() {
        // A copy, so callers can't change the manager's list.
        return new ArrayList<PaymentMethod>(paymentMethods);
    }
}
