/*
 * Registered as a cancel listener, so a dialog closed by back or an outside touch still calls
 * notifyPaySuccess with the same JSON.
 */
package com.ixlavik.android.baidu.sms;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

/**
 * Closing the success dialog ends the payment as a success, as its OK does.
 */
class PaySuccessCloseListener implements DialogInterface.OnCancelListener {

    private final BaiduSmsPlugin plugin;
    private final JsonObject json;

    PaySuccessCloseListener(BaiduSmsPlugin plugin, JsonObject json) {
        this.plugin = plugin;
        this.json = json;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        plugin.notifyPaySuccess(json);
    }
}
