/*
 * Blocks in PayTask.pay until the SDK returns its result string. It then posts that string as the
 * obj of a what-0 message to plugin.callbackHandler, so the answer is handled on that handler's
 * thread rather than on the thread running this task.
 */
package com.ixlavik.android.alipay;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

/**
 * Pays the signed order with the Alipay SDK (which blocks) and hands its answer to the plugin's
 * callbackHandler.
 */
class PayRunnable implements Runnable {

	private final AlipayPlugin plugin;
	private final Activity activity;
	private final String orderInfo;

	PayRunnable(AlipayPlugin plugin, Activity activity, String orderInfo) {
		this.plugin = plugin;
		this.activity = activity;
		this.orderInfo = orderInfo;
	}

	@Override
	public void run() {
		String result = new PayTask(activity).pay(orderInfo);
		plugin.callbackHandler.obtainMessage(0, result).sendToTarget();
	}
}
