/*
 * Gives payment plugins the defaults of PaymentInterface, leaving onInitialize and pay to each
 * plugin. initialize is final, so the application context is always stored before onInitialize
 * runs. PluginManager calls it right after making the plugin.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.app.Activity;
import android.content.Context;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * Base of the payment plugins: keeps the application context and gives the defaults.
 */
public abstract class AbstractPaymentPlugin implements PaymentInterface {

    private Context applicationContext;

    @Override
    public final void initialize(Context context) {
        // The application context, not the given one, is kept, so the plugin holds no activity.
        applicationContext = context.getApplicationContext();
        onInitialize(applicationContext);
    }

    protected abstract void onInitialize(Context appContext);

    @Override
    public abstract void pay(HashMap<String, Object> params, PluginResultHandler handler);

    @Override
    public boolean shouldFilter(HashMap<String, Object> params) {
        // No payment is filtered out by default.
        return false;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * By default the order is reported as created before the payment starts.
     */
    @Override
    public int getCreateOrderPoint(PaymentMethod method) {
        // Plugins that create the order at another point override this.
        return Ixlavik.PAY_AFTER_CREATED;
    }

    @Override
    public String getPayChannelId() {
        return null;
    }

    /**
     * A plugin without an exit page of its own lets the game exit.
     */
    @Override
    public void showExit(Activity activity, PluginResultHandler handler) {
        // Reports OK at once, on the calling thread.
        handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    @Override
    public void onDestroy(Activity activity) {
    }

    public Context getApplicationContext() {
        // Null until initialize has run.
        return applicationContext;
    }
}
