/*
 * Defines one payment method's plugin: the framework asks whether it is enabled or filtered out
 * for a product and when the order is created, then calls pay with the product's params;
 * lifecycle, focus and exit events are passed on to it as well.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.app.Activity;

import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * A payment method's plugin.
 */
public interface PaymentInterface extends PluginInterface {

    boolean isEnabled();

    /**
     * Pays for the product described by params and reports OK, ERROR or CANCEL to handler.
     */
    void pay(HashMap<String, Object> params, PluginResultHandler handler);

    /**
     * True when this method can't pay for the product that params describe.
     */
    boolean shouldFilter(HashMap<String, Object> params);

    /**
     * Ixlavik.PAY_BEFORE_CREATED or Ixlavik.PAY_AFTER_CREATED.
     */
    int getCreateOrderPoint(PaymentMethod method);

    String getPayChannelId();

    void showExit(Activity activity, PluginResultHandler handler);

    void onWindowFocusChanged(Activity activity, boolean hasFocus);

    void onDestroy(Activity activity);
}
