/*
 * Runnable that looks up the paying company before a payment. It resets the shared static
 * AlipayPlugin.companyIndex and waits on makeBlockRequest. It stores a parsed answer, then hands
 * the captured activity and data to plugin.processPay, so the payment goes on whether or not the
 * lookup worked.
 */
package com.ixlavik.android.alipay;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixlavik.lib.internal.RequestExecutor;
import com.ixlavik.lib.utils.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the backend which company takes the payment ({"result":{"company":N}}), keeps the answer
 * in sp under "company" with its "time", then pays. Without an answer the first company pays and
 * nothing is kept.
 */
class CompanyConfigTask implements Runnable {

	private static final String TAG = "CompanyConfigTask";

	private final AlipayPlugin plugin;
	private final SharedPreferences sp;
	private final Activity activity;
	private final HashMap<String, Object> data;

	CompanyConfigTask(AlipayPlugin plugin, SharedPreferences sp, Activity activity,
			HashMap<String, Object> data) {
		this.plugin = plugin;
		this.sp = sp;
		this.activity = activity;
		this.data = data;
	}

	@Override
	public void run() {
		// Reset first so a failed lookup leaves index 0, the first company, rather than the value
		// of an earlier run.
		AlipayPlugin.companyIndex = 0;
		Object answer = RequestExecutor.makeBlockRequest("GET", "alipay_company", null, -1, null);
		if (answer instanceof String) {
			try {
				// A missing result object or company key throws into the catch, so companyIndex
				// keeps 0 and nothing is stored.
				JSONObject result = new JSONObject((String) answer).getJSONObject("result");
				AlipayPlugin.companyIndex = result.getInt("company");
				// The whole raw answer is kept, not just the index, together with the store time
				// in milliseconds; commit writes synchronously on this thread.
				sp.edit().putString("company", (String) answer).putLong("time", System.currentTimeMillis())
						.commit();
			} catch (Exception e) {
				LogUtil.e(TAG, "bad company answer: " + answer);
			}
		} else {
			LogUtil.e(TAG, "company not fetched: " + answer);
		}
		plugin.processPay(activity, data);
	}
}
