// Stand-in for the China Telecom billing SDK's entry point, which can't be had. It bills nothing:
// a payment is cancelled unless a test sets it to pay (the sent-SMS broadcast, then success) or
// to fail.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class EgamePay {

    public static final int CANCEL = 0;
    public static final int PAY = 1;
    public static final int FAIL = 2;

    private static int answer = CANCEL;

    /** How many times init was called, and the tools of the last payment. */
    public static int inits;
    public static Map<String, String> lastTools;

    /** Only tests call this. */
    public static void setAnswer(int next) {
        answer = next;
    }

    /**
     * Only counts calls here; the real init sets up the payment SDK for the activity.
     */
    public static void init(Activity activity) {
        inits++;
    }

    public static void pay(Activity activity, final Map<String, String> tools, final EgamePayListener listener) {
        lastTools = tools;
        if (answer == FAIL) {
            listener.payFailed(tools, -1);
        } else if (answer != PAY) {
            listener.payCancel(tools);
        } else {
            activity.sendOrderedBroadcast(new Intent("com.egame.smspayforegame.sent"), null, null, null,
                    Activity.RESULT_OK, null, null);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.paySuccess(tools);
                }
            });
        }
    }
}
