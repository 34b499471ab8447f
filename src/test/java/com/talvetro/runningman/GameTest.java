/*
 * Drives MyActivity the way Unity would and checks each bridge call by what comes back: messages
 * in UnityPlayer.messages, dialogs and toasts that Robolectric captured, or calls logged on
 * Skynet. setUp builds and resumes the activity, initializes the SDK and registers GamePayPlugin
 * as the "game_pay" payment method, so every test starts with an initialized SDK and a plugin that
 * pays. Much of the work finishes on other threads or on the main looper, so tests poll with
 * waitFor or await before they assert, and last() reads only the newest message. Static state
 * lives on between tests and setUp clears it first: the Unity message list, the Skynet log, the
 * plugin's answer and the cache.
 */
package com.talvetro.runningman;

import static com.ixlavik.android.SdkTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ixlavik.android.GamePayPlugin;
import com.ixlavik.android.Ixlavik;
import com.ixlavik.android.SdkTestSupport;
import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.plugin.PluginResult.Status;
import com.skynet.android.qihoo.Skynet;
import com.talvetro.runningman360.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The game as Unity drives it: MyActivity launched, initSkyNetSDK called, answers read from what
 * the game sent Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /**
     * Product identifiers the game config knows; getGivensForProduct(UNLOCK) answers a list that
     * names COIN with count 1.
     */
    private static final String UNLOCK = "com.talvetro.runningman.unlock";
    private static final String COIN = "com.talvetro.runningman.coin";

    /**
     * Shared backend from SdkTestSupport; tests add redeem codes to it and read the orders it
     * received.
     */
    private BackendServer backend;
    private ActivityController<MyActivity> controller;
    private MyActivity game;

    /**
     * Abstract and never instantiated: it exists only so reset can write the static
     * sHasInitializingDone of com.skynet.android.Skynet through a subclass, so one test's
     * initialization does not carry over into the next.
     */
    private abstract static class Sdk extends com.skynet.android.Skynet {
        static void reset() { sHasInitializingDone = false; }
    }

    @Before
    public void setUp() throws Exception {
        backend = SdkTestSupport.backend();
        Sdk.reset();
        UnityPlayer.messages.clear();
        // With invalid data disallowed, BitmapFactory returns null for bytes that are not an
        // image; ScreenShotCompress's null answer for {1, 2, 3} and the share checks depend on
        // this.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // setup() takes the activity through create, start and resume, so the lifecycle test can
        // pause and resume it.
        controller = Robolectric.buildActivity(MyActivity.class).setup();
        game = controller.get();
        game.initSkyNetSDK("key", "secret", "RunningMan", true);
        // Init completes asynchronously; waiting for both the SDK flag and a non-empty config lets
        // tests rely on the config asset already being in stringGameGlobalConfig.
        waitFor(() -> Ixlavik.isSdkInitCompleted() && game.stringGameGlobalConfig.length() > 0);
        // Id 90 and name game_pay are exactly the two fields getPredictPayment later sends to
        // Unity.
        PaymentMethod method = new PaymentMethod();
        method.id = "90";
        method.name = "game_pay";
        Ixlavik.registerPaymentPlugin(game, GamePayPlugin.class, method);
        // Registration is not immediate, so wait until PluginManager can find the plugin by its
        // name.
        waitFor(() -> PluginManager.getInstance(null).getPlugin("game_pay") != null);
        // The cached pay setting routes purchases to GamePayPlugin; the application test empties
        // it to watch onCreate put its own default back.
        IxlavikCache.get().put("pay", "game_pay");
        // Every purchase pays until a test sets another status, as the cancelled COIN purchase
        // does.
        GamePayPlugin.answer = Status.OK;
        // Emptied so each assertion on the log lists only that test's own calls.
        Skynet.log.clear();
    }

    /**
     * Builds a message the way it appears in UnityPlayer.messages; for example,
     * unity("OnTestCall", "hi_haha") gives SkyNetSDKController.OnTestCall(hi_haha).
     */
    private static String unity(String method, String message) {
        return "SkyNetSDKController." + method + "(" + message + ")";
    }

    /**
     * Throws when no message has arrived yet, so call await first when the message is sent off the
     * calling thread.
     */
    private static String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /**
     * Counts all messages received since setUp, not new ones, so calls within one test pass a
     * growing total (1, then 2).
     */
    private static void await(int messages) throws Exception {
        waitFor(() -> UnityPlayer.messages.size() >= messages);
    }

    /**
     * Resetting the shadow makes the next call wait for a dialog shown later, instead of returning
     * this one again.
     */
    private static AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static String shown() throws Exception {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * PNG bytes of a blank ARGB_8888 bitmap: valid image data with known dimensions.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reports WIDTHxHEIGHT of the decoded bytes, for example 640x360; bytes that do not decode
     * give null, and this line then throws.
     */
    private static String size(byte[] image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    @Test
    public void startLoadsTheGameConfigAndTheApplicationReadsTheSettings() throws Exception {
        // Read straight from the assets to compare with what init stored.
        String config = game.getFromAssets("gameGlobalConfig.txt");
        assertTrue(config.contains("startCoins"));
        assertEquals(config, game.stringGameGlobalConfig);
        // After the field is emptied, getGameGlobalConfig still returns the full text, so it does
        // not merely return the field.
        game.stringGameGlobalConfig = "";
        assertEquals(config, game.getGameGlobalConfig());
        // The SDK records the current activity asynchronously, so wait for it before going on.
        waitFor(() -> IxlavikCache.get().getCurrentActivity() == game);
        assertEquals("360", game.getChannelId());
        // TestCall answers on the calling thread, appending _haha to its argument, so no await is
        // needed.
        game.TestCall("hi");
        assertEquals(unity("OnTestCall", "hi_haha"), last());

        // With the pay setting emptied, running the application's onCreate again sets it to
        // alipay.
        IxlavikCache.get().put("pay", "");
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals("alipay", IxlavikCache.get().getConfig("pay"));
    }

    @Test
    public void purchaseTellsUnityAndAnActivationStaysBought() throws Exception {
        // A paid UNLOCK is reported to Unity with its identifier and stays purchased; a cancelled
        // COIN sends OnPurchasedFail and stays unpurchased.
        assertFalse(game.isProductPurchased(UNLOCK));
        game.purchaseProduct(UNLOCK);
        await(1);
        assertEquals(unity("OnPurchasedSuccess", UNLOCK), last());
        assertTrue(game.isProductPurchased(UNLOCK));
        GamePayPlugin.answer = Status.CANCEL;
        game.purchaseProduct(COIN);
        await(2);
        assertEquals(unity("OnPurchasedFail", COIN), last());
        assertFalse(game.isProductPurchased(COIN));
    }

    @Test
    public void givensPredictionSoundCarrierAndLifecycle() throws Exception {
        // getGivenListForProduct sends nothing to Unity: after both calls the list holds only the
        // prediction message.
        assertEquals("[{\"identifier\":\"" + COIN + "\",\"count\":1}]", game.getGivensForProduct(UNLOCK));
        game.getGivenListForProduct();
        game.getPredictPayment();
        await(1);
        assertEquals(Arrays.asList(unity("OnGetPredictPaymentSuccess", "{\"id\":\"90\",\"name\":\"game_pay\"}")),
                UnityPlayer.messages);
        // isOperaterVersion follows the cached is_carrier_version setting: false by default here,
        // true once it is set to "true".
        assertTrue(game.isSoundEnable());
        assertFalse(game.isOperaterVersion());
        IxlavikCache.get().put("is_carrier_version", "true");
        assertTrue(game.isOperaterVersion());

        // Pausing and resuming the activity reaches the payment plugin in that order.
        GamePayPlugin.lifecycle.clear();
        controller.pause().resume();
        waitFor(() -> GamePayPlugin.lifecycle.size() == 2);
        assertEquals("[pause, resume]", GamePayPlugin.lifecycle.toString());
    }

    @Test
    public void redeemViewTellsUnity() throws Exception {
        // A code the backend issues for UNLOCK is typed into the dialog's EditText; confirming
        // redeems it and sends Unity the product identifier.
        backend.addRedeemCode("GAME7", UNLOCK);
        game.showRedeemView();
        AlertDialog view = dialog();
        ((EditText) shadowOf(view).getView()).setText("GAME7");
        view.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(1);
        assertEquals(unity("OnRedeemSuccess", UNLOCK), last());
        // Confirming with the field left empty fails with the message Unity receives.
        game.showRedeemView();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(2);
        assertEquals(unity("OnRedeemFail", "redeem code is empty"), last());
    }

    @Test
    public void exitOnlyOnConfirmAndTheBackKeyAsksUnity() throws Exception {
        // The negative button only closes the dialog: after the looper runs, the activity is not
        // finishing and nothing has been sent.
        game.showExit();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.isFinishing());
        game.showExit();
        // Confirming finishes the activity and sends onLogout, the only message before the back
        // key.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> game.isFinishing());
        assertEquals(Arrays.asList(unity("onLogout", "")), UnityPlayer.messages);

        // The back key is consumed and only asks Unity to show its exit, through ShowExit.
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(unity("ShowExit", ""), last());
    }

    @Test
    public void loginTellsUnityAndTheSdkHasTheUser() throws Exception {
        assertFalse(game.isAuthorized());
        // Login sends two messages: first the user's Bundle, whose user_id matches the cached
        // user_id, then onLogin with that same id.
        game.showLoginView();
        await(2);
        String user = (String) IxlavikCache.get().get("user_id");
        assertTrue(UnityPlayer.messages.get(0).startsWith("SkyNetSDKController.ShowLoginViewOnUserLoggedIn(Bundle["));
        assertTrue(UnityPlayer.messages.get(0).contains("user_id=" + user));
        assertEquals(unity("onLogin", user), UnityPlayer.messages.get(1));
        assertTrue(game.isAuthorized());
        // A purchase made after login carries the user id into the backend's newest order.
        game.purchaseProduct(COIN);
        await(3);
        assertEquals(user, backend.getOrders().get(backend.getOrders().size() - 1).get("user_id").getAsString());
    }

    @Test
    public void socialPagesShowWhatTheChannelAnswers() throws Exception {
        // Each social page shows the channel's answer in a dialog, which shown() reads.
        game.showNoticeDialog();
        assertEquals("[Welcome: new levels this week]", shown());
        game.getActivityInfo_2();
        assertEquals("Weekly run: best score wins", shown());
        game.getSinaFriends(2);
        assertEquals("SinaUsers[getSinaFriends-2-a, getSinaFriends-2-b]", shown());
        game.getSinaFollowers(3);
        game.getSinaBilateral(4);
        game.reportScore(120, "best");
        game.showActivityRankPage();
        game.cleanSnsToken();
        // The log keeps every call in order with its arguments; the rank page carries {best=120},
        // the score reported just before it, and cleanSnsToken clears three tokens in the order 3,
        // 1, 2.
        assertEquals("[getNoticeContent, getActivityInfo, getSinaFriends 2, getSinaFollowers 3, getSinaBilateral 4, "
                + "reportScore 120 best, showRankPage {best=120}, clearSnsToken 3, clearSnsToken 1, clearSnsToken 2]",
                Skynet.log.toString());
        // The registration page answers with a toast posted to the main looper, so run the looper
        // before reading it.
        game.showRegistInfoPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesSendImagesAtMost640WideAndNothingForABadImage() throws Exception {
        // Empty text, undecodable bytes and a null image send nothing: after these four calls the
        // Skynet log is still empty.
        byte[] wide = png(1280, 720);
        game.sendWeixinText("", "d", "t", 1);
        game.sendQQImage(new byte[] {1, 2, 3}, "d", "t");
        game.postSnSMessageBytes(2, "m", null);
        game.postSnSMessageWithTemplete(new String[] {"a"}, new String[] {"b"}, new byte[] {1});
        assertTrue(Skynet.log.isEmpty());
        game.sendWeixinText("hi", "d", "t", 1);
        // A 1280x720 image is scaled to 640 wide and keeps its ratio: 640 / 1280 = 0.5, and 720 ×
        // 0.5 = 360.
        game.sendWeixinImage(wide, "d", "t", 0);
        assertEquals("640x360", size(Skynet.lastImage));
        game.sendQQImage(wide, "d", "t");
        game.postSnSMessageBytes(2, "m", wide);
        game.postSnSMessageWithTemplete(new String[] {"a"}, new String[] {"b"}, wide);
        game.sendWeixinWithTemplete();
        assertEquals("[sendWeixinMessage 1 2 t d hi false, sendWeixinMessage 2 1 t d null false, "
                + "sendQQShareMessage 5 t d " + MyApplication.class.getName() + ", postSnsMsg 3 m, "
                + "postSnsMsg 1 null [a] [b], sendWeixinMessage 0 1 null null null true]", Skynet.log.toString());
    }

    @Test
    public void screenShotCompressKeepsNarrowImagesAndReadFileDataReadsAFile() throws Exception {
        // An image narrower than the limit keeps its size (100x50 with a limit of 640), and
        // undecodable bytes give null.
        assertEquals("100x50", size(game.ScreenShotCompress(png(100, 50), 640)));
        assertNull(game.ScreenShotCompress(new byte[] {1, 2, 3}, 640));
        // readFileData returns the file's bytes unchanged, and null for a path that does not
        // exist.
        File file = File.createTempFile("shot", ".png");
        Files.write(file.toPath(), new byte[] {4, 5, 6});
        assertArrayEquals(new byte[] {4, 5, 6}, game.readFileData(file.getPath()));
        assertNull(game.readFileData(file.getPath() + ".gone"));
    }

    @Test
    public void dialNumberAndNotificationOpenTheirActivities() throws Exception {
        // An empty number starts nothing, so exactly one dial intent is queued, for 10086.
        game.CallPhoneNum("");
        game.CallPhoneNum("10086");
        // Starting the dialer is posted to the main looper, so it runs here.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
        assertNull(shadowOf(game).getNextStartedActivity());

        // _TestCall posts notification id 1 with the gc_user_center icon and a content intent that
        // opens MyActivity.
        game._TestCall("x");
        Notification note = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(R.drawable.gc_user_center, note.icon);
        assertEquals("我的通知栏标展开标题", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MyActivity.class.getName(),
                shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void simCardTypeAndLocationFromTheTelephonyService() throws Exception {
        // Four subscriber ids give 1, 2, 3 and -1; then, with the subscriber id and network
        // operator empty, a SIM operator of 46007 still gives 1.
        ShadowTelephonyManager phone = shadowOf(game.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        int[] types = new int[5];
        String[] ids = {"460001234567890", "460011234567890", "460031234567890", "310260000000000"};
        for (int i = 0; i < ids.length; i++) {
            phone.setSubscriberId(ids[i]);
            types[i] = game.getSimCardType();
        }
        phone.setSubscriberId("");
        phone.setNetworkOperator("");
        phone.setSimOperator("46007");
        types[4] = game.getSimCardType();
        assertEquals("[1, 2, 3, -1, 1]", Arrays.toString(types));
        // A SIM that is absent gives -1 whatever its ids are.
        phone.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(-1, game.getSimCardType());
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // When the package requests no permissions, the answer is also -1, even with a ready SIM.
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .requestedPermissions = new String[0];
        assertEquals(-1, game.getSimCardType());

        // getUserLocation is true for the country ISO CN and false for us.
        phone.setNetworkCountryIso("CN");
        assertTrue(game.getUserLocation());
        phone.setNetworkCountryIso("us");
        assertFalse(game.getUserLocation());
    }
}
