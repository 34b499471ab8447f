/*
 * Runs the game once with no assertions. It sets up the SDK config, starts the backend at the
 * configured base URL, launches MyActivity, then plays Unity's calls (init, login, two purchases,
 * payment prediction) and prints what the activity sent back. After each batch of asynchronous
 * calls, idle pumps the main looper until init is done and enough messages have arrived, or until
 * ten seconds pass; the printout then shows whatever had arrived, even if that is fewer.
 */
package com.talvetro.runningman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.config.IxlavikConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The program's start, no test: launches the game under Robolectric (MyApplication, then
 * MyActivity) with the backend stand-in, plays Unity's part and prints what the game told Unity.
 * Run: mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        // apiBaseUrl is read only after IxlavikConfig.init; the backend listens on that URL's
        // port.
        IxlavikConfig.init(RuntimeEnvironment.getApplication());
        BackendServer.start(IxlavikConfig.apiBaseUrl);
        MyActivity game = Robolectric.buildActivity(MyActivity.class).setup().get();
        System.out.println("started " + RuntimeEnvironment.getApplication().getClass().getName()
                + " and " + game.getClass().getName());

        game.initSkyNetSDK("runningman-key", "runningman-secret", "RunningMan", true);
        idle(0);
        System.out.println("SDK initialized: " + Ixlavik.isSdkInitCompleted() + ", channel "
                + game.getChannelId() + ", game config " + game.getGameGlobalConfig().length() + " chars");
        game.showLoginView();
        game.purchaseProduct("com.talvetro.runningman.unlock");
        game.purchaseProduct("com.talvetro.runningman.coin");
        game.getPredictPayment();
        // Five messages are expected: two from login, one per purchase and one for the prediction.
        idle(5);
        System.out.println("unlock bought: " + game.isProductPurchased("com.talvetro.runningman.unlock"));
        System.out.println("The game told Unity:");
        for (String message : UnityPlayer.messages) {
            System.out.println("  " + message);
        }
    }

    /** Runs the main looper until the SDK has initialized and Unity has this many messages. */
    private static void idle(int messages) throws InterruptedException {
        // On timeout the loop ends without an error, so the printed list may be shorter than
        // expected.
        long end = System.currentTimeMillis() + 10000;
        while ((!Ixlavik.isSdkInitCompleted() || UnityPlayer.messages.size() < messages)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final pass runs whatever the last loop round left posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
