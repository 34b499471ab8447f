/*
 * Connects the app to the GSD forum SDK. getForumIdsam() reads the integer "GSD_PID" from the
 * app's manifest meta-data. It reports ERROR to the callback when that value is absent, and
 * otherwise sends a POST whose reply goes to ForumIdsCallback wrapping the same callback.
 * startForumSdk() opens the forum with a given id. serverEnvironment 1 selects the production
 * endpoint and production mode, and every other value selects the test ones.
 */
package com.talvetro.plugin.forum;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.s1.lib.config.SdkConfig;
import com.s1.lib.internal.NetworkRequest;
import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginCallback;
import com.s1.lib.plugin.PluginResult2;
import com.uu.gsd.sdk.GsdSdkPlatform;

import java.util.HashMap;

public class ForumPlugin extends Plugin{
	private static final String TAG = "ForumPlugin";

	/**
	 * -1 from getPid() means the forum id is unavailable. Then no request is made and only the
	 * error result is delivered.
	 */
	public static void getForumIdsam(Context context, PluginCallback cb){
		int fid = getPid(context);
		if(-1 == fid){
    		cb.onHandlePluginResult(new PluginResult2(PluginResult2.Status.ERROR));
    	}else {
    		getIdsam(cb, fid);
		}
	}

	public static void startForumSdk(Context context, String fid_sam){
		// The context must be an Activity or the cast fails. The third argument is true for every
		// environment other than 1.
		GsdSdkPlatform.getInstance().startBbsSdkMain((Activity)context, fid_sam, SdkConfig.serverEnvironment == 1 ? false : true);
	}

	@Override
	protected void onInitialize(Context context) {}

	/**
	 * Every failure returns -1: a null context, no package manager, a missing package, or missing
	 * meta-data.
	 */
	private static int getPid(Context context){
    	int pid = -1;

    	if(context == null)
    		return pid;

    	PackageManager mPackageManager = context.getPackageManager();
    	if(mPackageManager == null)
    		return pid;

    	ApplicationInfo appInfo = null;
		try {
			appInfo = mPackageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return pid;
		}

		if(appInfo == null || appInfo.metaData == null)
			return pid;

		// Bundle.getInt returns the default -1 when the key is absent or not stored as an int.
		pid = appInfo.metaData.getInt("GSD_PID", pid);
    	return pid;
    }

	private static void getIdsam(PluginCallback cb, int fid){
		// Sends game_type 1 when isGameTypeOne() is true and 2 otherwise, together with the forum
		// id read from the manifest.
		int gameType =  SdkConfig.isGameTypeOne() ? 1 : 2;
		HashMap<String, Object> param = new HashMap<String, Object>();
		param.put("game_type", gameType);
		param.put("pf", "gsdbbs");
		param.put("id", "gsdpostapi:getgsdam");
		param.put("fid", fid);

		// The body repeats the pf and id values that are already in the URL query.
		NetworkRequest.makeRequest("POST",
				SdkConfig.serverEnvironment == 1 ? "http://api.forum.example/v1/bbs/plugin?pf=gsdbbs&id=gsdpostapi:getgsdam"
						: "http://api-test.forum.example:82/v1/bbs/plugin?pf=gsdbbs&id=gsdpostapi:getgsdam",
				param, 257, null, new ForumIdsCallback(cb));
	}

}
