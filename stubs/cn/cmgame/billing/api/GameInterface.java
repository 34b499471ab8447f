/*
 * Stand-in for China Mobile's billing SDK, which can't be had: only the members that CmccPlugin
 * and StandardPlugin call. Billing answers cancelled unless a test sets it to pay; a paid billing
 * sends the SMS-sent broadcast, then answers success and keeps the billing index as activated.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GameInterface {

    private static final String TAG = "GameInterface";
    private static final String SMS_SENT = "cn.emagsoftware.telephony.SMS_SENT";

    private static final Set<String> activated = Collections.synchronizedSet(new HashSet<String>());
    private static volatile int answer = IPayCallback.CANCELLED;

    /**
     * The answer of a billing: one of the result codes below, with the billing index.
     */
    public interface IPayCallback {
        int PAID = 1;
        int FAILED = 2;
        int CANCELLED = 3;

        void onResult(int result, String billingIndex, Object message);
    }

    /**
     * The answer of the exit dialog.
     */
    public interface GameExitCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Only tests call this: the result every later billing gives.
     */
    public static void setAnswer(int result) {
        answer = result;
    }

    /**
     * In this stub it only logs the service phone; the real initializeApp sets up the billing SDK
     * for the activity.
     */
    public static void initializeApp(Activity activity, String gameName, String provider, String servicePhone) {
        Log.i(TAG, "initializeApp, service phone " + servicePhone);
    }

    public static boolean isMusicEnabled() {
        return true;
    }

    public static void doBilling(Context context, boolean useSms, boolean isRepeat, String billingIndex,
                                 String cpParam, IPayCallback callback) {
        bill(context, billingIndex, callback);
    }

    public static void doBilling(Context context, int payType, int propsType, String billingIndex,
                                 String cpParam, IPayCallback callback) {
        bill(context, billingIndex, callback);
    }

    /**
     * Shows nothing and sends no SMS in this stub; it answers from setAnswer, unlike the real
     * doBilling, which asks the user to confirm and sends the payment SMS.
     */
    private static void bill(Context context, final String billingIndex, final IPayCallback callback) {
        if (answer != IPayCallback.PAID) {
            callback.onResult(answer, billingIndex, answer == IPayCallback.FAILED ? "billing failed" : "cancelled");
            return;
        }
        // the SMS was sent: its receivers hear it first, then the billing answers
        context.sendOrderedBroadcast(new Intent(SMS_SENT), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                activated.add(billingIndex);
                callback.onResult(IPayCallback.PAID, billingIndex, "paid");
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    public static boolean getActivateFlag(String billingIndex) {
        return activated.contains(billingIndex);
    }

    public static void exit(Activity activity, final GameExitCallback callback) {
        new AlertDialog.Builder(activity)
                .setMessage("退出游戏？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirm();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
