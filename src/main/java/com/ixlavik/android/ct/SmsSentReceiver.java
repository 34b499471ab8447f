/*
 * Only stores the broadcast's result code, Activity.RESULT_OK when sent, on the shared plugin
 * field; it neither unregisters itself nor reports the payment.
 */
package com.ixlavik.android.ct;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the result of the SMS the China Telecom SDK sent for a payment in the plugin's smsStatus.
 */
class SmsSentReceiver extends BroadcastReceiver {

    private final TelecomPlugin plugin;

    SmsSentReceiver(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.smsStatus = getResultCode();
    }
}
