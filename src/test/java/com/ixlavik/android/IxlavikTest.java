/*
 * Drives the SDK end to end as a game would: each test calls Ixlavik's static API against the
 * BackendServer and the GamePayPlugin registered in setUp, then waits for the asynchronous answer.
 * A shared Recorder collects every callback as a string, so assertions compare those strings and
 * their order. waitFor holds a test until a condition turns true, because the SDK answers on its
 * own threads.
 */
package com.ixlavik.android;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResult.Status;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.PaymentFrameworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * Ixlavik's public calls, as a game makes them, through the payment framework to a game's own
 * payment plugin and the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IxlavikTest {

    /**
     * UNLOCK is bought once and then stays purchased; COIN can be bought again and never reads as
     * purchased.
     */
    private static final String UNLOCK = "com.talvetro.runningman.unlock";
    private static final String COIN = "com.talvetro.runningman.coin";

    /**
     * Collects callback results as strings; size, last and calls read them back.
     */
    private final Recorder rec = new Recorder();
    /**
     * An array, so the anonymous callback can set it.
     */
    private final boolean[] completed = new boolean[1];
    private BackendServer backend;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        backend = SdkTestSupport.backend();
        activity = SdkTestSupport.initializedActivity(new Ixlavik.SkynetInterface() {
            @Override
            public void onSdkInitializeCompleted() {
                completed[0] = true;
            }
        });
        // Method 90 named game_pay is what the purchase and prediction tests select by id or name.
        PaymentMethod method = new PaymentMethod();
        method.id = "90";
        method.name = "game_pay";
        Ixlavik.registerPaymentPlugin(activity, GamePayPlugin.class, method);
        // The plugin may not be known yet when registration returns, so setUp waits until
        // PluginManager can find it.
        waitFor(() -> PluginManager.getInstance(null).getPlugin("game_pay") != null);
        // Makes game_pay the configured payment, which the payment prediction then reports.
        IxlavikCache.get().put("pay", "game_pay");
        // Statics on GamePayPlugin outlive a test, so any change a test made is undone here.
        GamePayPlugin.answer = Status.OK;
        GamePayPlugin.createOrderPoint = Ixlavik.PAY_AFTER_CREATED;
    }

    private void await(int calls) throws Exception {
        // Waits until the recorder has seen at least calls results; the counts add up across a
        // test.
        waitFor(() -> rec.size() >= calls);
    }

    private String lastOrderId() {
        List<JsonObject> orders = backend.getOrders();
        // The last order the backend stored; the list must not be empty.
        return orders.get(orders.size() - 1).get("order_id").getAsString();
    }

    private AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reset so the next call waits for a newly shown dialog instead of returning this one.
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void initializeCompletesAndRecordsTheAppMeta() throws Exception {
        // By the time a_meta is cached, the completion callback has run, as the next assertion
        // checks.
        waitFor(() -> IxlavikCache.get().get("a_meta") != null);
        assertTrue(completed[0]);
        Map<?, ?> meta = (Map<?, ?>) IxlavikCache.get().get("a_meta");
        assertEquals(activity.getPackageName(), meta.get("pk"));
        assertEquals("360", meta.get("ic"));
        assertSame(activity, IxlavikCache.get().getCurrentActivity());
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // The switch is applied asynchronously, hence the wait.
        Ixlavik.setCurrentActivity(other);
        waitFor(() -> IxlavikCache.get().getCurrentActivity() == other);
    }

    @Test
    public void purchaseWithTheRegisteredMethodPaysTheOrderThroughTheGamePlugin() throws Exception {
        // Method 90 with a 0.5 discount: the plugin is handed a price of 1.0 and the id of the
        // order the backend just made.
        Ixlavik.purchaseProduct(activity, COIN, 90, 0.5f, rec);
        await(1);
        assertEquals("succeeded:" + COIN, rec.last());
        assertEquals(lastOrderId(), GamePayPlugin.paid.get("order.id"));
        assertEquals(1.0f, GamePayPlugin.paid.get("price"));
        assertEquals("90", GamePayPlugin.paid.get("methodid"));
        // isRepeat is true because charge-once was never set in this test.
        assertEquals(true, GamePayPlugin.paid.get("isRepeat"));
        waitFor(() -> backend.getEvents().toString().contains(com.ixlavik.lib.statistics.Count.CASUAL_GAME_PAY_INTERFACE));

        // A canceled payment fails with the plugin's own message; an unregistered method id fails
        // with payment not found.
        GamePayPlugin.answer = Status.CANCEL;
        Ixlavik.purchaseProduct(activity, COIN, 90, 1f, rec);
        await(2);
        assertEquals("failed:" + COIN + ":paid by game", rec.last());
        Ixlavik.purchaseProduct(activity, COIN, 77, 1f, rec);
        await(3);
        assertEquals("failed:" + COIN + ":payment not found", rec.last());
    }

    @Test
    public void purchaseFormsReportTheOrderTheBackendMade() throws Exception {
        // Each purchase form below must report the extra info and server id it was given, together
        // with the id of the order the backend stored last.
        Ixlavik.purchaseProduct(activity, COIN, 1, rec);
        await(1);
        assertEquals("succeeded:" + COIN, rec.last());
        Ixlavik.purchaseProduct(COIN, 3f, "d", "x1", "s1", "r1", 1, rec);
        await(2);
        assertEquals("order:x1:s1:" + lastOrderId(), rec.last());
        // The role id reaches the stored order.
        assertEquals("r1", backend.getOrders().get(backend.getOrders().size() - 1).get("role_id").getAsString());
        Ixlavik.purchaseProduct(COIN, 3f, "d", "x2", "s2", 1, rec);
        await(3);
        assertEquals("order:x2:s2:" + lastOrderId(), rec.last());
        Ixlavik.purchaseProduct(90, 5f, "d", "x3", "s3", rec);
        await(4);
        assertEquals("order:x3:s3:" + lastOrderId(), rec.last());
        // The method-id form keeps the cash value as the order's price.
        assertEquals("5.0", backend.getOrders().get(backend.getOrders().size() - 1).get("price").getAsString());
        Ixlavik.showChargePage(5f, "d", "x4", "s4", 1, rec);
        await(5);
        assertEquals("order:x4:s4:" + lastOrderId(), rec.last());
        Ixlavik.showChargePage("x5", "s5", 1, rec);
        await(6);
        assertEquals("order:x5:s5:" + lastOrderId(), rec.last());
        // The plugin may be paid after the order result arrives, so the test waits until it has
        // seen the latest order; charge-page payments are marked as paid from ldb.
        waitFor(() -> GamePayPlugin.paid.get("order.id").equals(lastOrderId()));
        assertEquals(com.ixlavik.lib.statistics.Count.VALUE_PAY_FROM_LDB, GamePayPlugin.paid.get("pay_from"));
    }

    @Test
    public void onlineChargeReportsTheOrderAfterPaymentWhenThePluginSaysSo() throws Exception {
        // With PAY_BEFORE_CREATED, a canceled payment ends with finished and no order; once the
        // payment succeeds, the order is reported.
        GamePayPlugin.createOrderPoint = Ixlavik.PAY_BEFORE_CREATED;
        GamePayPlugin.answer = Status.CANCEL;
        Ixlavik.showChargePage("x", "s", 1, rec);
        await(1);
        assertEquals("finished", rec.last());
        GamePayPlugin.answer = Status.OK;
        Ixlavik.showChargePage("x", "s", 1, rec);
        await(2);
        assertEquals("order:x:s:" + lastOrderId(), rec.last());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void chargePageReportsAnOrderWhoseAnswerLacksFields() throws Exception {
        JsonObject order = new JsonObject();
        order.addProperty("order_id", "77");
        // Swaps the framework registered under payment for a proxy that answers every call at once
        // with a CREATED_ORDER result holding only order_id 77; the handler is taken from the last
        // argument, so only calls ending in a handler may reach it.
        Field plugins = PluginManager.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<String, Object>) plugins.get(PluginManager.getInstance(null))).put("payment", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PaymentFrameworkInterface.class}, (proxy, m, args) -> {
                    ((PluginResultHandler) args[args.length - 1]).onHandlePluginResult(
                            new PluginResult(Status.CREATED_ORDER, order));
                    return null;
                }));
        Ixlavik.showChargePage(5f, "d", "x1", "s1", 1, rec);
        Ixlavik.showChargePage("x2", "s2", 1, rec);
        await(2);
        // Both charge forms still report an order from that minimal answer, with the extra info
        // and server id the game passed.
        assertEquals("[order:x1:s1:77, order:x2:s2:77]", rec.calls.toString());
    }

    @Test
    public void accountCustomVersionAndChargeOnceReachTheOrderAndThePlugin() throws Exception {
        IxlavikAccount account = new IxlavikAccount();
        account.userId = "u42";
        // The account's user id, the custom version and charge-once are all set before the
        // purchase below.
        Ixlavik.setAccountInfo(activity, account);
        Ixlavik.setCustomVersion("1.2-custom");
        Ixlavik.setCharegeOnce(true);
        Ixlavik.purchaseProduct(activity, COIN, 90, 1f, rec);
        await(1);
        JsonObject order = backend.getOrders().get(backend.getOrders().size() - 1);
        assertEquals("u42", order.get("user_id").getAsString());
        assertEquals("1.2-custom", order.get("custom_version").getAsString());
        // Charge-once turns isRepeat off.
        assertEquals(false, GamePayPlugin.paid.get("isRepeat"));
    }

    @Test
    public void activationProductIsPurchasedOnceBought() throws Exception {
        assertFalse(Ixlavik.isProductPurchased(UNLOCK));
        Ixlavik.purchaseProduct(activity, UNLOCK, 90, 1f, rec);
        // UNLOCK becomes purchased after payment; COIN stays unpurchased.
        Ixlavik.purchaseProduct(activity, COIN, 90, 1f, rec);
        await(2);
        assertTrue(Ixlavik.isProductPurchased(UNLOCK));
        assertFalse(Ixlavik.isProductPurchased(COIN));
    }

    @Test
    public void predictionAvailabilityGivensAndProductInfo() throws Exception {
        Ixlavik.getPredictPayment(rec);
        Ixlavik.getPredictPayment(COIN, rec);
        Ixlavik.isAvailablePayment(activity, 90, rec);
        Ixlavik.isAvailablePayment(activity, 77, rec);
        Ixlavik.getProductInfoByIdentifier(UNLOCK, rec);
        Ixlavik.getProductInfoByIdentifier("nothing", rec);
        // Six results in call order: two identical predictions, method 90 available, 77 not, then
        // UNLOCK's info and a miss.
        await(6);
        assertEquals("success:{\"id\":\"90\",\"name\":\"game_pay\"}", rec.calls.get(0));
        assertEquals(rec.calls.get(0), rec.calls.get(1));
        assertEquals("success:{\"id\":\"90\",\"name\":\"game_pay\"}", rec.calls.get(2));
        assertEquals("fail:payment 77 is not available", rec.calls.get(3));
        assertEquals("product:正式版激活:0", rec.calls.get(4));
        assertEquals("no product:product not found: nothing", rec.calls.get(5));

        // UNLOCK gives one COIN; COIN gives nothing, shown as an empty JSON array.
        assertEquals("[{\"identifier\":\"" + COIN + "\",\"count\":1}]", Ixlavik.getGivensForProduct(UNLOCK));
        assertEquals("[]", Ixlavik.getGivensForProduct(COIN));
        final String[] list = new String[1];
        Ixlavik.getGivensListForProduct(new Ixlavik.SkynetCallBack() {
            public void onSucceeded(String msg) { list[0] = msg; }
            public void onFailed(String msg) { list[0] = "failed"; }
        });
        waitFor(() -> list[0] != null);
        assertTrue(list[0].contains(UNLOCK) && list[0].contains("com.talvetro.runningman.vip"));
        // The list has entries for UNLOCK and the vip product but no key for COIN.
        assertFalse(list[0].contains("\"" + COIN + "\":"));
    }

    @Test
    public void beforeInitializeExitIsConfirmedAndNoPaymentIsPredicted() {
        // Without the API handler the SDK acts as not yet initialized; the finally block puts it
        // back so later tests see a working SDK.
        Handler api = Ixlavik.sApiHandler;
        Ixlavik.sApiHandler = null;
        try {
            Ixlavik.showExit(activity, rec);
            Ixlavik.getPredictPayment(rec);
            Ixlavik.getPredictPayment(COIN, rec);
        } finally {
            Ixlavik.sApiHandler = api;
        }
        // Exit is confirmed directly, and both predictions fail with the 404 payment not found
        // error.
        assertEquals("exit", rec.calls.get(0));
        assertEquals("fail:{\"error_code\":\"404\",\"error_msg\":\"payment not found\"}", rec.calls.get(1));
        assertEquals(rec.calls.get(1), rec.calls.get(2));
    }

    @Test
    public void exitDialogCancelsAndConfirms() throws Exception {
        Ixlavik.showExit(activity, rec);
        // Negative keeps the game running and reports stay; positive reports exit.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(1);
        Ixlavik.showExit(activity, rec);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(2);
        assertEquals("[stay, exit]", rec.calls.toString());
    }

    @Test
    public void redeemViewAsksTheBackendForTheCode() throws Exception {
        assertTrue(Ixlavik.isRedeemEnabled());
        backend.addRedeemCode("VIEW1", UNLOCK);
        Ixlavik.showRedeemView(activity, rec);
        AlertDialog view = dialog();
        ((EditText) shadowOf(view).getView()).setText(" VIEW1 ");
        // The typed code carries spaces, which are trimmed before checking, so VIEW1 redeems
        // UNLOCK.
        view.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(1);
        assertEquals("redeemed:" + UNLOCK, rec.last());
        assertTrue(Ixlavik.isProductPurchased(UNLOCK));
        Ixlavik.showRedeemView(activity, "role", "s1", rec);
        // Confirming with an empty field fails as empty; cancelling reports canceled.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(2);
        assertEquals("redeem failed:redeem code is empty", rec.last());
        Ixlavik.showRedeemView(activity, "role", "s1", rec);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(3);
        assertEquals("redeem failed:canceled", rec.last());
    }

    @Test
    public void redeemResultRefusesUsedAndEmptyCodes() throws Exception {
        backend.addRedeemCode("CODE2", COIN);
        Ixlavik.getRedeemResult(activity, "CODE2", rec);
        // A code redeems only once: the second try reports already used, and an empty code is
        // refused.
        Ixlavik.getRedeemResult(activity, "CODE2", rec);
        Ixlavik.getRedeemResult(activity, "", rec);
        await(3);
        assertEquals("[redeemed:" + COIN + ", redeem failed:redeem code already used, "
                + "redeem failed:redeem code is empty]", rec.calls.toString());
    }

    @Test
    public void standardStateResumeAndApplicationCreate() throws Exception {
        assertTrue(Ixlavik.isSoundEnabled());
        // Before any change, sound is on and the status is the last-set one.
        assertEquals(Ixlavik.SOUND_STATUS_LAST_SET, Ixlavik.getSoundStatus());
        assertFalse(Ixlavik.isOperaterVersion());
        // The carrier-version answer follows the is_carrier_version config.
        IxlavikCache.get().put("is_carrier_version", "true");
        assertTrue(Ixlavik.isOperaterVersion());

        GamePayPlugin.lifecycle.clear();
        Ixlavik.onResume(activity);
        Ixlavik.onPause(activity);
        // Lifecycle calls reach the plugin asynchronously but in order.
        waitFor(() -> GamePayPlugin.lifecycle.size() == 2);
        assertEquals("[resume, pause]", GamePayPlugin.lifecycle.toString());

        // With no configured payment, onApplicationCreate falls back to alipay.
        IxlavikCache.get().put("pay", "");
        Ixlavik.onApplicationCreate(RuntimeEnvironment.getApplication());
        assertEquals("alipay", IxlavikCache.get().getConfig("pay"));
    }
}
