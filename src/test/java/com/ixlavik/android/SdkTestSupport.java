/*
 * Shared setup for SDK tests under Robolectric. backend() initializes IxlavikConfig from the
 * application and starts a BackendServer at its apiBaseUrl. initializedActivity builds a resumed
 * activity and initializes Ixlavik for it, and waitFor polls a condition while draining the main
 * looper. The order matters: the server must be listening before Ixlavik.initialize, and callbacks
 * the SDK posts to the main looper run only while waitFor idles it.
 */
package com.ixlavik.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixlavik.backend.BackendServer;
import com.ixlavik.lib.config.IxlavikConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Starts the backend stand-in and the SDK for a test, and waits for the SDK's threads.
 */
public class SdkTestSupport {

    /** The controller of the activity that initializedActivity made. */
    public static ActivityController<Activity> controller;

    public static BackendServer backend() throws Exception {
        IxlavikConfig.init(RuntimeEnvironment.getApplication());
        return BackendServer.start(IxlavikConfig.apiBaseUrl);
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after a failed poll, so a condition that is already true
        // returns at once. The 5 ms sleep gives the SDK's worker threads time to post.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last idle runs anything posted just before the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An activity on screen with the SDK initialized for it.
     */
    public static Activity initializedActivity(Ixlavik.SkynetInterface inter) throws Exception {
        backend();
        // The flag is static and survives between calls in the same JVM, so it is reset before
        // every initialization, including a second one within one test.
        Ixlavik.sHasInitializingDone = false;
        // setup() drives the activity through create, start and resume. controller is kept static
        // so tests can later send it window-focus changes.
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        Ixlavik.initialize(activity, new IxlavikSettings("key", "secret"), inter);
        waitFor(() -> Ixlavik.isSdkInitCompleted());
        return activity;
    }
}
