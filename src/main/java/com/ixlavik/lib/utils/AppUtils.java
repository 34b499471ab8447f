/*
 * Static device queries: the app's version name, whether Alipay is installed, the SIM's carrier,
 * connectivity and dip-to-pixel conversion. Each looks its answer up afresh on every call and
 * returns a fallback ("", false or -1) when a package or system service is missing.
 */
package com.ixlavik.lib.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class AppUtils {

    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package can't be found.
            return "";
        }
    }

    /**
     * True when the Alipay app is installed.
     */
    public static boolean isAlipayAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ALIPAY_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The SIM's carrier from its operator code: 1 China Mobile, 2 China Unicom, 3 China Telecom,
     * -1 none of them.
     */
    public static int getSimCarrierType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        // No telephony service and no SIM operator both give -1.
        if (operator == null) {
            return -1;
        }
        // Matching is by prefix, so a longer operator string still maps; an empty one matches
        // nothing and falls through to -1.
        if (operator.startsWith("46000") || operator.startsWith("46002") || operator.startsWith("46007")) {
            return 1;
        }
        if (operator.startsWith("46001") || operator.startsWith("46006")) {
            return 2;
        }
        if (operator.startsWith("46003") || operator.startsWith("46005") || operator.startsWith("46011")) {
            return 3;
        }
        return -1;
    }

    /**
     * Gives the same answer as getSimCarrierType.
     */
    public static int getSimType(Context context) {
        return getSimCarrierType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is not yet connected counts as unavailable.
        return info != null && info.isConnected();
    }

    public static int dipToPx(Context context, int dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dip at density 1.5 is 4.5,
        // plus 0.5 gives 5.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
