/*
 * Static helper that sends the cached user_id to the alipay_user_maturity endpoint and waits for
 * the answer.
 */
package com.ixlavik.android.alipay;

import android.content.Context;

import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.internal.RequestExecutor;

import java.util.HashMap;

/**
 * The backend's Alipay maturity data of the signed-in user, as the XML Alipay gives.
 */
class MaturityRequest {

	/**
	 * The XML, null when the backend could not be asked.
	 */
	static String fetch(Context context) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The user id is read from the process-wide cache at call time, so it follows whoever is
		// signed in then.
		params.put("user_id", IxlavikCache.get().get("user_id"));
		Object answer = RequestExecutor.makeBlockRequest("GET", "alipay_user_maturity", params, -1, null);
		// Any answer other than a String, such as an error object, becomes null.
		return answer instanceof String ? (String) answer : null;
	}
}
