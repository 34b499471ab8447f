/*
 * Tests EgamePay billing (method id 3) through Ixlavik.purchaseProduct. It checks when results are
 * reported, which tool parameters reach EgamePay, how often its init runs, the exit dialog, the
 * EgameAgent lifecycle calls and the pay channel id. setUp sets the default answer to CANCEL,
 * initializes the SDK and keeps the plugin registered as "ct" so tests can read its flags. The
 * plugin posts work with delays, so waits go through await, which advances the main looper clock
 * 100 ms per poll.
 */
package com.ixlavik.android.ct;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.sdk.log.EgameAgent;

import com.google.gson.JsonObject;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The China Telecom payment through Ixlavik's calls, with the billing SDK's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TelecomPluginTest {

    private static final String UNLOCK = "com.talvetro.runningman.unlock";
    private static final String COIN = "com.talvetro.runningman.coin";

    private final Recorder rec = new Recorder();
    private BackendServer backend;
    private Activity activity;
    private TelecomPlugin plugin;

    @Before
    public void setUp() throws Exception {
        // EgamePay's answer is static and would otherwise carry over between tests.
        EgamePay.setAnswer(EgamePay.CANCEL);
        backend = SdkTestSupport.backend();
        activity = SdkTestSupport.initializedActivity(null);
        plugin = (TelecomPlugin) PluginManager.getInstance(null).getPlugin("ct");
    }

    /** Like waitFor, also running what the plugin posts with a delay. */
    private static void await(Callable<Boolean> condition) throws Exception {
        waitFor(() -> {
            // idleFor moves the looper clock forward so delayed posts run; a plain idle runs only
            // what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private String buy(String identifier) throws Exception {
        // Counting from the current size lets buy be called repeatedly within one test.
        int calls = rec.size();
        Ixlavik.purchaseProduct(activity, identifier, 3, 1f, rec);
        await(() -> rec.size() > calls);
        return rec.last();
    }

    @Test
    public void purchaseSucceedsOnceWhenTheWindowRegainsFocus() throws Exception {
        EgamePay.setAnswer(EgamePay.PAY);
        Ixlavik.purchaseProduct(activity, UNLOCK, 3, 1f, rec);
        // payResultReady becomes true with no callback yet; the result is held until the window
        // regains focus.
        await(() -> plugin.payResultReady);
        assertEquals(0, rec.size());
        assertEquals(Activity.RESULT_OK, plugin.smsStatus);
        // A focus loss followed by a gain delivers the held success. The second pair afterwards
        // must not report it again.
        SdkTestSupport.controller.windowFocusChanged(false);
        SdkTestSupport.controller.windowFocusChanged(true);
        waitFor(() -> rec.size() == 1);
        assertEquals("succeeded:" + UNLOCK, rec.last());
        SdkTestSupport.controller.windowFocusChanged(false);
        SdkTestSupport.controller.windowFocusChanged(true);
        // A condition that is always true just idles the looper once more, giving a duplicate
        // callback the chance to appear.
        waitFor(() -> true);
        assertEquals(1, rec.size());
    }

    @Test
    public void purchaseIsCanceledByDefaultAndFailsWhenBillingFails() throws Exception {
        // Cancel and failure both report failed with an empty message; the plugin's payCanceled
        // and payFailed flags tell them apart.
        assertEquals("failed:" + COIN + ":", buy(COIN));
        assertTrue(plugin.payCanceled);
        assertFalse(plugin.payFailed);
        EgamePay.setAnswer(EgamePay.FAIL);
        assertEquals("failed:" + COIN + ":", buy(COIN));
        assertTrue(plugin.payFailed);
    }

    @Test
    public void productWithoutCtCodeIsNotSupported() throws Exception {
        assertEquals("failed:com.talvetro.runningman.vip:not_supported", buy("com.talvetro.runningman.vip"));
    }

    @Test
    public void cpParamsAreTheOrderIdPaddedAndCanBeLeftOut() throws Exception {
        buy(UNLOCK);
        List<JsonObject> orders = backend.getOrders();
        // The backend's latest order is the one this purchase created, and cpParams is "xx"
        // followed by its order_id.
        String orderId = orders.get(orders.size() - 1).get("order_id").getAsString();
        assertEquals("xx" + orderId, EgamePay.lastTools.get("cpParams"));
        assertEquals("TOOL1", EgamePay.lastTools.get("toolsAlias"));
        // With ct_support_cpp_params set to false, the cpParams key is left out of the tools map
        // entirely.
        IxlavikCache.get().put("ct_support_cpp_params", "false");
        buy(COIN);
        assertEquals("TOOL2", EgamePay.lastTools.get("toolsAlias"));
        assertFalse(EgamePay.lastTools.containsKey("cpParams"));
    }

    @Test
    public void initRunsOnceAndIsSkippedOnOtherCarriersSimsUnlessPayIsCt() throws Exception {
        // sdkInitialized is a private static field, set through reflection so that the plugin
        // initializes again.
        Field done = TelecomPlugin.class.getDeclaredField("sdkInitialized");
        done.setAccessible(true);
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // On SIM 46003, init runs during app initialization, and the purchase that follows does
        // not repeat it, so inits stays at 1.
        shadowOf(tm).setSimOperator("46003");
        done.set(null, false);
        EgamePay.inits = 0;
        activity = SdkTestSupport.initializedActivity(null);
        await(() -> EgamePay.inits > 0);
        buy(COIN);
        assertEquals(1, EgamePay.inits);

        // With the flag cleared again, purchases on 46000 and 46001 still skip init. Caching pay
        // as ct makes the next purchase run it, giving 2.
        done.set(null, false);
        for (String sim : new String[] {"46000", "46001"}) {
            shadowOf(tm).setSimOperator(sim);
            buy(COIN);
            assertEquals(1, EgamePay.inits);
        }
        IxlavikCache.get().put("pay", "ct");
        buy(COIN);
        assertEquals(2, EgamePay.inits);
    }

    @Test
    public void exitOnACtBuildGoesThroughCheckTool() throws Exception {
        IxlavikCache.get().put("pay", "ct");
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            Ixlavik.showExit(activity, rec);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Resetting after taking the dialog makes the next round's wait see only the new
            // dialog.
            ShadowAlertDialog.reset();
            assertEquals("退出游戏？", shadowOf(dialog).getMessage());
            dialog.getButton(button).performClick();
        }
        waitFor(() -> rec.size() == 2);
        assertEquals("[stay, exit]", rec.calls.toString());
    }

    @Test
    public void resumeAndPauseReachTheAgent() throws Exception {
        EgameAgent.calls.clear();
        Ixlavik.onResume(activity);
        Ixlavik.onPause(activity);
        // Both calls reach EgameAgent asynchronously and are recorded in order, resume then pause.
        waitFor(() -> EgameAgent.calls.size() == 2);
        assertEquals("[resume, pause]", EgameAgent.calls.toString());
    }

    @Test
    public void payChannelIdIsTheEgameChannelAsNumberOrString() throws Exception {
        // The installed metadata yields "10000000". A string EGAME_CHANNEL is returned as it is,
        // and a missing key gives null.
        assertEquals("10000000", plugin.getPayChannelId());
        Bundle meta = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
        meta.putString("EGAME_CHANNEL", "ch01");
        assertEquals("ch01", plugin.getPayChannelId());
        meta.remove("EGAME_CHANNEL");
        assertNull(plugin.getPayChannelId());
    }
}
