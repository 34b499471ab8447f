/*
 * Runs on the SDK's callback and maps the result code to a PluginResult. It reports the matching
 * count event with the plugin's payId and methodId, sets the plugin's shared flags and drops its
 * SMS receiver. Last, it hands the result to the handler on the activity's UI thread.
 */
package com.ixlavik.android.cm;

import android.app.Activity;

import cn.cmgame.billing.api.GameInterface;

import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.statistics.Count;
import com.ixlavik.lib.utils.LogUtil;

/**
 * The billing SDK's answer to a payment: paid is OK, failed ERROR, anything else a cancel.
 */
class BillingCallback implements GameInterface.IPayCallback {
    private static final String TAG = "BillingCallback";

    private final CmccPlugin plugin;
    private final Activity activity;
    private final PluginResultHandler handler;

    BillingCallback(CmccPlugin plugin, Activity activity, PluginResultHandler handler) {
        this.plugin = plugin;
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onResult(int result, String billingIndex, Object message) {
        LogUtil.i(TAG, "billing " + billingIndex + " result " + result + ": " + message);
        plugin.hasPayCallback = true;
        final PluginResult pluginResult;
        // PAID and FAILED are the inherited IPayCallback constants; every other code counts as a
        // cancel.
        if (result == PAID) {
            Count.onActionReportEventOne(plugin.payId, Count.CM_PAY_SUCCESS, plugin.methodId);
            pluginResult = new PluginResult(PluginResult.Status.OK, billingIndex);
        } else if (result == FAILED) {
            Count.onActionReportEventOne(plugin.payId, Count.CM_PAY_FAIL, plugin.methodId);
            // The failure text is String.valueOf(message), so a null message arrives as the text
            // null.
            pluginResult = new PluginResult(PluginResult.Status.ERROR, String.valueOf(message));
        } else {
            Count.onActionReportEventOne(plugin.payId, Count.CM_PAY_CANCEL, plugin.methodId);
            pluginResult = new PluginResult(PluginResult.Status.CANCEL, "canceled");
        }
        plugin.hasPayResult = true;
        plugin.unregisterSmsReceiver();
        // Without a handler the outcome is only counted and logged; with one it is delivered on
        // the UI thread, whatever thread the SDK calls from.
        if (handler != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handler.onHandlePluginResult(pluginResult);
                }
            });
        }
    }
}
