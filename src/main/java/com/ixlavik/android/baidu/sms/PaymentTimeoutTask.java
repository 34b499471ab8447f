/*
 * Holds the plugin and activity for a delayed run. When run, it hops to the activity's UI thread
 * through runOnUiThread, which runs at once if already there, and only then unregisters the SMS
 * receiver.
 */
package com.ixlavik.android.baidu.sms;

import android.app.Activity;

/**
 * Runs 30 s after the SMS was sent (on the plugin's handler): stops waiting for the sent result on
 * the activity's UI thread.
 */
class PaymentTimeoutTask implements Runnable {

    private final BaiduSmsPlugin plugin;
    private final Activity activity;

    PaymentTimeoutTask(BaiduSmsPlugin plugin, Activity activity) {
        this.plugin = plugin;
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                plugin.unregisterSmsReceiver(activity);
            }
        });
    }
}
