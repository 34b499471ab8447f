/*
 * Reads the result code the system set on the sent broadcast, stores it on the shared plugin field
 * and unregisters itself before reporting, so one registration handles one result.
 */
package com.ixlavik.android.baidu.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.ixlavik.lib.plugin.PluginResult;

/**
 * The SMS's sent result ends the wait for it: sent shows the success dialog, anything else fails
 * the payment with the result code.
 */
class SmsSentReceiver extends BroadcastReceiver {

    private final BaiduSmsPlugin plugin;
    private final Activity activity;

    SmsSentReceiver(BaiduSmsPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.smsStatus = getResultCode();
        plugin.unregisterSmsReceiver(activity);
        JsonObject json = new JsonObject();
        // Both branches carry the code under sms_statue; RESULT_OK means the SMS was sent, and any
        // other code is a send error.
        json.addProperty("sms_statue", plugin.smsStatus);
        if (plugin.smsStatus == Activity.RESULT_OK) {
            plugin.showPaySuccessDialog(activity, json);
        } else {
            plugin.notifyPayFailed(json, PluginResult.Status.ERROR);
        }
    }
}
