/*
 * Records the broadcast's result code on the shared plugin field and logs it; it makes no
 * decision, leaving the plugin to read smsStatus later.
 */
package com.ixlavik.android.cm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixlavik.lib.utils.LogUtil;

/**
 * Keeps the result of the billing SDK's SMS in the plugin's smsStatus.
 */
class CmccSmsReceiver extends BroadcastReceiver {
    private final CmccPlugin plugin;

    CmccSmsReceiver(CmccPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.smsStatus = getResultCode();
        LogUtil.i("CmccSmsReceiver", "sms status " + plugin.smsStatus);
    }
}
