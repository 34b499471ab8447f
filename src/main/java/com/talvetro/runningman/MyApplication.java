/*
 * Notifies the Skynet SDK of application creation before running the default Application startup.
 */
package com.talvetro.runningman;

import android.app.Application;
import android.util.Log;

import com.skynet.android.Skynet;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		Log.e("====================", "onApplicationCreate");
		Skynet.onApplicationCreate(this);
		super.onCreate();
	}
}
