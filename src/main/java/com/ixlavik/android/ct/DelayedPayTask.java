/*
 * Captures the payment params and result handler so payInner can be deferred until this Runnable
 * executes, on whatever thread or handler runs it.
 */
package com.ixlavik.android.ct;

import com.ixlavik.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * Runs TelecomPlugin's payment on the thread it is posted to.
 */
class DelayedPayTask implements Runnable {

    private final TelecomPlugin plugin;
    private final HashMap<String, Object> param;
    private final PluginResultHandler handler;

    DelayedPayTask(TelecomPlugin plugin, HashMap<String, Object> param, PluginResultHandler handler) {
        this.plugin = plugin;
        this.param = param;
        this.handler = handler;
    }

    @Override
    public void run() {
        plugin.payInner(param, handler);
    }
}
