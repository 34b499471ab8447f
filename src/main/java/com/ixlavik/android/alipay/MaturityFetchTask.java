/*
 * Runnable wrapper that calls getFlagForServer with the stored context when executed, so the fetch
 * runs on whatever thread runs it.
 */
package com.ixlavik.android.alipay;

import android.content.Context;

/**
 * Fetches and keeps the user's Alipay maturity off the main thread.
 */
class MaturityFetchTask implements Runnable {

	private final AlipayUserMaturity maturity;
	private final Context context;

	MaturityFetchTask(AlipayUserMaturity maturity, Context context) {
		this.maturity = maturity;
		this.context = context;
	}

	@Override
	public void run() {
		maturity.getFlagForServer(context);
	}
}
