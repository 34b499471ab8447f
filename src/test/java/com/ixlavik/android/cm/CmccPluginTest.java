/*
 * Checks the billing method with id 1 through Ixlavik. It covers purchases answered by
 * GameInterface's configurable result, products with no code for this method, and billing
 * initialization driven by the SIM operator or by carrier-build cache flags. It also covers the
 * activation product, network filtering, and the exit dialog and sound status when the cached pay
 * is "cm". setUp defaults GameInterface to CANCELLED, so tests that expect another outcome set the
 * answer before purchasing. Initialization is observed through ShadowLog.
 */
package com.ixlavik.android.cm;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import cn.cmgame.billing.api.GameInterface;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.android.Recorder;
import com.ixlavik.android.SdkTestSupport;
import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The China Mobile method (id 1) through Ixlavik's calls and the billing SDK stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CmccPluginTest {

    private static final String UNLOCK = "com.talvetro.runningman.unlock";
    private static final String COIN = "com.talvetro.runningman.coin";
    private static final String VIP = "com.talvetro.runningman.vip";

    private final Recorder rec = new Recorder();
    private BackendServer backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // GameInterface's answer is static, so it is reset before every test.
        GameInterface.setAnswer(GameInterface.IPayCallback.CANCELLED);
        backend = SdkTestSupport.backend();
        activity = SdkTestSupport.initializedActivity(null);
    }

    private static void sim(String operator) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /**
     * calls is the total expected in rec so far, not the count for this purchase.
     */
    private void purchase(String identifier, int calls) throws Exception {
        Ixlavik.purchaseProduct(activity, identifier, 1, 1f, rec);
        waitFor(() -> rec.size() >= calls);
    }

    private static boolean logged(String tag, String msg) {
        // Matches a substring of any log entry for the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(msg));
    }

    @Test
    public void purchaseAnswersTheBillingResult() throws Exception {
        purchase(VIP, 1);
        assertEquals("failed:" + VIP + ":canceled", rec.last());
        GameInterface.setAnswer(GameInterface.IPayCallback.FAILED);
        purchase(VIP, 2);
        assertEquals("failed:" + VIP + ":billing failed", rec.last());
        GameInterface.setAnswer(GameInterface.IPayCallback.PAID);
        purchase(VIP, 3);
        assertEquals("succeeded:" + VIP, rec.last());
        // A paid result leaves smsStatus at RESULT_OK on the plugin registered as "cm".
        assertEquals(Activity.RESULT_OK, ((CmccPlugin) PluginManager.getInstance(null).getPlugin("cm")).smsStatus);
        // The success event reaches the backend asynchronously, so the test waits for it after the
        // callback.
        waitFor(() -> backend.getEvents().toString().contains("cm_pay_success"));
    }

    @Test
    public void productWithoutCmCodeIsNotSupported() throws Exception {
        purchase("com.talvetro.online.charge.product.1409536810446", 2);
        assertEquals("failed:com.talvetro.online.charge.product.1409536810446:not_supported", rec.last());
    }

    @Test
    public void appInitInitializesBillingOnChinaMobileSimOrCarrierBuild() throws Exception {
        // On the first initialization, with no SIM operator set, the plugin logs that it skips
        // init and initializeApp is never logged.
        waitFor(() -> logged("CmccPlugin", "skip init"));
        assertFalse(logged("GameInterface", "initializeApp"));
        // With SIM 46000, initialization reaches initializeApp. With 46001 it does so only because
        // the callback caches the carrier-version flag and "1" in default_p_list.
        sim("46000");
        SdkTestSupport.initializedActivity(null);
        waitFor(() -> logged("GameInterface", "initializeApp"));
        // Clearing the logs makes the next wait see only the third initialization's initializeApp.
        ShadowLog.reset();
        sim("46001");
        SdkTestSupport.initializedActivity(new Ixlavik.SkynetInterface() {
            @Override
            public void onSdkInitializeCompleted() {
                IxlavikCache.get().put("is_carrier_version", "true");
                IxlavikCache.get().put("default_p_list", "1");
            }
        });
        waitFor(() -> logged("GameInterface", "initializeApp"));
    }

    @Test
    public void activationProductIsPurchasedOnceItsBillingIndexIsPaid() throws Exception {
        sim("46000");
        assertFalse(Ixlavik.isProductPurchased(UNLOCK));
        GameInterface.setAnswer(GameInterface.IPayCallback.PAID);
        // Calls GameInterface directly to record billing index "001" as paid; isProductPurchased
        // then reports UNLOCK on the 46000 SIM.
        GameInterface.doBilling(activity, true, true, "001", "0", (result, index, message) -> { });
        waitFor(() -> Ixlavik.isProductPurchased(UNLOCK));
        sim("46001");
        // On 46001 the same paid index does not count until the carrier-build flags are cached.
        assertFalse(Ixlavik.isProductPurchased(UNLOCK));
        IxlavikCache.get().put("is_carrier_version", "true");
        IxlavikCache.get().put("default_p_list", "1");
        assertTrue(Ixlavik.isProductPurchased(UNLOCK));
    }

    @Test
    public void methodNeedingNetworkIsLeftOutWithoutNetwork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, COIN's method is left out and gives payment not found. UNLOCK
        // still reaches billing and gets the default cancel.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        purchase(COIN, 1);
        assertEquals("failed:" + COIN + ":payment not found", rec.last());
        purchase(UNLOCK, 2);
        assertEquals("failed:" + UNLOCK + ":canceled", rec.last());
    }

    @Test
    public void exitOnCmBuildShowsTheBillingExit() throws Exception {
        IxlavikCache.get().put("pay", "cm");
        // Negative first, then positive, so rec must read stay then exit. The reset clears the
        // previous dialog so each wait sees the new one.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            ShadowAlertDialog.reset();
            Ixlavik.showExit(activity, rec);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("退出游戏？", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
        }
        waitFor(() -> rec.size() == 2);
        assertEquals("[stay, exit]", rec.calls.toString());
    }

    @Test
    public void soundStatusOnCmBuildIsTheBillingMusicSetting() {
        IxlavikCache.get().put("pay", "cm");
        // With pay set to cm, the status comes from GameInterface's music setting.
        assertEquals(Ixlavik.SOUND_STATUS_ON, Ixlavik.getSoundStatus());
    }

    @Test
    public void applicationCreateLogsTheMissingNativeLibrary() {
        // The application hook tries to load the billing native library. Here only the failure
        // line is logged, never the success line.
        Ixlavik.onApplicationCreate(RuntimeEnvironment.getApplication());
        assertTrue(logged("CmccPlugin", "加载基地so失败"));
        assertFalse(logged("CmccPlugin", "加载基地成功"));
    }
}
