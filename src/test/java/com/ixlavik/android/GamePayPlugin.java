/*
 * Test payment plugin registered by class, so the SDK builds its own instance and tests steer and
 * observe it through static fields. Each payment is answered at once with the status held in
 * answer and the message paid by game, and resume and pause are logged in the order they arrive.
 */
package com.ixlavik.android;

import android.app.Activity;
import android.content.Context;

import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.DynamicPaymentPlugin;
import com.ixlavik.lib.plugin.interfaces.OnPauseListener;
import com.ixlavik.lib.plugin.interfaces.OnResumeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A game's own payment plugin: answers each payment with the status a test sets.
 */
public class GamePayPlugin extends DynamicPaymentPlugin implements OnResumeListener, OnPauseListener {

    /**
     * setUp resets answer and createOrderPoint, since these statics outlive a test.
     */
    public static PluginResult.Status answer = PluginResult.Status.OK;
    public static int createOrderPoint = Ixlavik.PAY_AFTER_CREATED;
    /**
     * The params of the latest payment, or null before any.
     */
    public static HashMap<String, Object> paid;
    public static final List<String> lifecycle = new ArrayList<String>();

    @Override
    protected void onInitialize(Context appContext) {
    }

    @Override
    public void pay(HashMap<String, Object> params, PluginResultHandler handler) {
        paid = params;
        handler.onHandlePluginResult(new PluginResult(answer, "paid by game"));
    }

    @Override
    public int getCreateOrderPoint(com.ixlavik.lib.bean.PaymentMethod method) {
        return createOrderPoint;
    }

    @Override
    public void onResume(Activity activity) { lifecycle.add("resume"); }

    @Override
    public void onPause(Activity activity) { lifecycle.add("pause"); }
}
