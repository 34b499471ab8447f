/*
 * Pulls the text between resultStatus={ and the next } out of the message's string and reports it
 * through plugin.doCallBack, with the status code itself as the data.
 */
package com.ixlavik.android.alipay;

import android.os.Handler;
import android.os.Message;

import com.ixlavik.lib.plugin.PluginResult;

/**
 * Gets the Alipay answer ("resultStatus={9000};memo={...};result={...}") on the thread that made
 * the plugin and reports it: 9000 paid, 6001 cancelled by the user, anything else failed.
 */
class PluginHandler extends Handler {

	private final AlipayPlugin plugin;

	PluginHandler(AlipayPlugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public void handleMessage(Message msg) {
		String result = (String) msg.obj;
		String resultStatus = null;
		// A null answer, or one without the marker, leaves resultStatus null, which falls through
		// to ERROR.
		int start = result == null ? -1 : result.indexOf("resultStatus={");
		if (start >= 0) {
			// Step past the marker so the substring starts at the code; for
			// resultStatus={9000};memo={} it yields 9000.
			start += "resultStatus={".length();
			resultStatus = result.substring(start, result.indexOf('}', start));
		}
		if ("9000".equals(resultStatus)) {
			plugin.doCallBack(PluginResult.Status.OK, resultStatus);
		} else if ("6001".equals(resultStatus)) {
			plugin.doCallBack(PluginResult.Status.CANCEL, resultStatus);
		} else {
			plugin.doCallBack(PluginResult.Status.ERROR, resultStatus);
		}
	}
}
