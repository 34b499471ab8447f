/*
 * Exercises SMS payment end to end under Robolectric. setUp starts a purchase, and each test finds
 * the SDK's dialogs by the text they show and clicks buttons by label. The sent result is driven
 * through the PendingIntent captured by the shadow SmsManager. texts, dialog and click walk the
 * dialog's view tree, and end waits for the purchase callback. The shadow's last SMS is cleared
 * first because it persists from earlier sends.
 */
package com.ixlavik.android.baidu.sms;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.android.Recorder;
import com.ixlavik.android.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;

import java.time.Duration;

/**
 * SMS payment (method 5) from Ixlavik.purchaseProduct: the confirm dialog, the SMS, its sent
 * result and the success dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BaiduSmsPluginTest {

    private static final String COIN = "com.talvetro.runningman.coin";
    private static final String UNLOCK = "com.talvetro.runningman.unlock";
    private static final String CONFIRM = "将发送一条短信购买以下商品";
    private static final String SUCCESS = "支付短信已发出";

    private final Recorder rec = new Recorder();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        activity = SdkTestSupport.initializedActivity(null);
        // Every test begins with a COIN purchase already started, so its confirm dialog is the
        // first thing each one waits for.
        Ixlavik.purchaseProduct(activity, COIN, 5, 1f, rec);
    }

    private static String texts(View view) {
        if (view instanceof ViewGroup) {
            // Visits the tree depth-first and emits each TextView's text followed by "|". A dialog
            // then reads like "a|b|", so an assertion can match neighbouring lines together, as
            // the price check in the first test does.
            String all = "";
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all += texts(((ViewGroup) view).getChildAt(i));
            }
            return all;
        }
        return view instanceof TextView ? ((TextView) view).getText() + "|" : "";
    }

    /** The dialog on screen that shows the text. */
    private static View dialog(String shows) throws Exception {
        // The latest dialog must be showing and must contain the text, so an earlier or dismissed
        // dialog does not end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shows));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(View view, String label) {
        // Clicks every matching TextView in the tree, not only the first. Buttons extend TextView,
        // so they match as well.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), label);
            }
        } else if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            view.performClick();
        }
    }

    private static TextSmsParams sms() {
        // Returns null when nothing has been sent since setUp cleared it, which the close test
        // relies on.
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    private String end() throws Exception {
        // Waits only for the first callback; tests that expect more read rec.calls.
        waitFor(() -> rec.size() > 0);
        return rec.last();
    }

    @Test
    public void purchaseSendsTheSmsAndSucceedsAfterItIsSent() throws Exception {
        View confirm = dialog(CONFIRM);
        assertTrue(texts(confirm), texts(confirm).contains("商品：1000金币|价格：2.0元|"));
        click(confirm, "确定");
        assertEquals("10660000", sms().getDestinationAddress());
        assertEquals("RM1002", sms().getText());
        // Sending RESULT_OK through the captured sent intent is what brings up the SUCCESS dialog.
        sms().getSentIntent().send(Activity.RESULT_OK);
        click(dialog(SUCCESS), "确定");
        assertEquals("succeeded:" + COIN, end());
    }

    @Test
    public void theNextPaymentsSentResultEndsItOnce() throws Exception {
        click(dialog(CONFIRM), "确定");
        sms().getSentIntent().send(Activity.RESULT_OK);
        click(dialog(SUCCESS), "确定");
        end();
        Ixlavik.purchaseProduct(activity, UNLOCK, 5, 1f, rec);
        click(dialog(CONFIRM), "确定");
        sms().getSentIntent().send(SmsManager.RESULT_ERROR_RADIO_OFF);
        waitFor(() -> rec.size() > 1);
        // The pause and extra idle give any late duplicate callback time to arrive, so the exact
        // two-entry list proves that each purchase ended once.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // sms_statue carries the SmsManager result code: RESULT_ERROR_RADIO_OFF is 2 here, while
        // RESULT_ERROR_GENERIC_FAILURE gives 1 in aFailedSendFailsWithItsCode.
        assertEquals("[succeeded:" + COIN + ", failed:" + UNLOCK + ":{\"sms_statue\":2}]", rec.calls.toString());
    }

    @Test
    public void closingTheConfirmDialogCancelsAndSendsNothing() throws Exception {
        click(dialog(CONFIRM), "关闭");
        // Closing the confirm dialog fails with an empty message, and no SMS is sent.
        assertEquals("failed:" + COIN + ":", end());
        assertNull(sms());
    }

    @Test
    public void aFailedSendFailsWithItsCode() throws Exception {
        click(dialog(CONFIRM), "确定");
        sms().getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertEquals("failed:" + COIN + ":{\"sms_statue\":1}", end());
    }

    @Test
    public void noSentResultIn30sShowsTheSuccessDialog() throws Exception {
        click(dialog(CONFIRM), "确定");
        // Advancing the looper clock by 29 s stays short of the 30 s timeout. The next 1 s crosses
        // it, and the success dialog appears without any sent result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(SUCCESS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View success = dialog(SUCCESS);
        // The dialog's handler runs on the main looper, so the timeout shows it from the main
        // thread.
        assertSame(Looper.getMainLooper(), success.getHandler().getLooper());
        // closing the success dialog is a success too
        click(success, "关闭");
        assertEquals("succeeded:" + COIN, end());
        // Exactly one callback arrives: the timeout path does not report a second time.
        assertEquals(1, rec.size());
    }
}
