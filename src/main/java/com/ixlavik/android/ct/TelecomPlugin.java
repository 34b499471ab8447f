/*
 * Bridges the host's payment plugin framework to the EgamePay SDK, finding the SDK's pay, init,
 * exit and logging entry points by reflection and falling back to older method signatures when
 * newer ones are missing. pay posts a DelayedPayTask to the main looper; payInner then builds a
 * padded order parameter, registers an SMS-sent receiver, initializes the SDK through onAppInit if
 * needed, and calls EgamePay.pay with a listener. Failure and cancel callbacks answer the handler
 * at once, while success only stores the handler so onWindowFocusChanged can deliver the result
 * when the window regains focus.
 */
package com.ixlavik.android.ct;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.egame.terminal.paysdk.EgameExitListener;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.play.dserv.CheckTool;

import com.google.gson.JsonObject;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.AbstractPaymentPlugin;
import com.ixlavik.lib.plugin.interfaces.CTPaymentInterface;
import com.ixlavik.lib.plugin.interfaces.OnAppInitListener;
import com.ixlavik.lib.plugin.interfaces.OnPauseListener;
import com.ixlavik.lib.plugin.interfaces.OnResumeListener;
import com.ixlavik.lib.statistics.Count;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.LogUtil;
import com.ixlavik.lib.utils.OrderNumWorker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance serves payment, app-init, pause and resume hooks; the per-payment state sits in
 * instance fields, so a second payInner call on the same instance overwrites payId, cpParam and
 * the flags of the first.
 */
public class TelecomPlugin extends AbstractPaymentPlugin implements CTPaymentInterface, OnAppInitListener,
        OnPauseListener, OnResumeListener {

    private final static String logTag = "TelecomPlugin";

    /**
     * Static, so one successful init serves every instance in the process; it is set only after an
     * init reflection call returns without throwing.
     */
    private static boolean sdkInitialized = false;

    /**
     * Set by either paySuccess callback together with pendingHandler and cleared by
     * onWindowFocusChanged after delivery; while set, both payCancel callbacks return without
     * reporting.
     */
    boolean payResultReady = false;
    PluginResultHandler pendingHandler;

    /**
     * Order parameter of the current payment, built in payInner, sent to the SDK as cpParams and
     * echoed back as cpparam in the success JSON.
     */
    private String cpParam = null;

    String payId = "";
    String payMethodId = "";

    /**
     * Reset to 888 at the start of each payment; unregisterSmsReceiver reports a send timeout when
     * it still holds 888 and neither payCanceled nor payFailed is set.
     */
    int smsStatus = 888;
    boolean payCanceled = false;
    boolean payFailed = false;

    @Override
    protected void onInitialize(Context context) {
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        // Delivery needs all three conditions, so a success recorded while the window already has
        // focus waits for the next focus gain; clearing payResultReady afterwards stops a later
        // focus gain from reporting the same result twice.
        if (hasFocus && payResultReady && pendingHandler != null) {
            JsonObject json = new JsonObject();
            // The JSON carries the current smsStatus and cpParam, for example sms_statue 888 when
            // smsStatus was never changed from its start value.
            json.addProperty("sms_statue", smsStatus);
            json.addProperty("cpparam", cpParam);

            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "sms_code=" + smsStatus);
            }
            pendingHandler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK, json));
            payResultReady = false;
        }
    }

    /**
     * Expects param to hold id, methodid, ctCode, name, order.id and an Activity under context;
     * each value is cast directly, so a value of another type under one of these keys throws
     * ClassCastException.
     */
    final void payInner(HashMap<String, Object> param, final PluginResultHandler handler) {
        payId = (String) param.get("id");
        payMethodId = (String) param.get("methodid");
        Count.onActionReportEventOne(payId, Count.CT_PAY_CLICK, payMethodId);

        String payCode = (String) param.get("ctCode");
        String name = (String) param.get("name");

        String orderid = (String) param.get("order.id");

        // A null or empty order id is replaced with a value from OrderNumWorker.maker(16).
        if (TextUtils.isEmpty(orderid)) {
            cpParam = OrderNumWorker.maker(16);
        } else {
            // Example: order id 12345 has length 5, so the loop appends 11 x characters and
            // cpParam becomes xxxxxxxxxxx12345; ids of 16 or more characters pass unchanged and
            // can be longer than 16.
            if (orderid.length() < 16) {
                // pad the order id to 16 characters
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < (16 - orderid.length()); i++) {
                    sb.append("x");
                }
                cpParam = sb.toString() + orderid;
            } else {
                cpParam = orderid;
            }
        }
        LogUtil.d(logTag, "cppparms:" + cpParam);

        // This check runs after cpParam is set but before the state reset and receiver
        // registration, so an empty ctCode returns not_supported without touching the receiver or
        // the SDK.
        if (TextUtils.isEmpty(payCode)) {
            Log.e(logTag, "ctCode is empty.");
            if (handler != null) {
                handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, "not_supported"));
            }
            return;
        }

        // A non-null value that is not an Activity throws here, before any SDK call.
        final Activity context = (Activity) param.get("context");

        if (IxlavikConfig.DEBUG) {
            Log.i(logTag, "pay");
        }
        // The receiver is registered before the SDK call so a sent-SMS broadcast raised during the
        // payment is not missed. Every outcome callback unregisters it. The SMS status and the
        // cancel and fail flags start afresh for each payment.
        smsStatus = 888;
        payCanceled = false;
        payFailed = false;
        registerSmsReceiver();

        // onAppInit may return without initializing, for example under its SIM filter, and the
        // payment call still goes ahead afterwards.
        if (!sdkInitialized) {
            onAppInit(context);
        }

        // Every callback reports a statistics event and unregisters the SMS receiver. Success
        // defers the handler to onWindowFocusChanged, while failure and cancel call it directly
        // with ERROR or CANCEL; the Map and String alias overloads behave alike.
        CTListener mPayListener = new CTListener() {

            @Override
            public void paySuccess(String alias) {
                LogUtil.i(logTag, "paySuccess,alias:" + alias);
                Count.onActionReportEventOne(payId, Count.CT_PAY_SUCCESS, payMethodId);

                payResultReady = true;
                pendingHandler = handler;
                unregisterSmsReceiver();
            }

            @Override
            public void payFailed(String alias, int errorInt) {
                Log.e(logTag, "payFailed,alias:" + alias + "  errorInt:" + errorInt);
                Count.onActionReportEventOne(payId, Count.CT_PAY_FAIL, payMethodId);

                if (handler != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                    handler.onHandlePluginResult(result);
                }
                payFailed = true;
                unregisterSmsReceiver();
            }

            @Override
            public void payCancel(String alias) {
                if (payResultReady) return;

                LogUtil.i(logTag, "payCancel,alias:" + alias);
                Count.onActionReportEventOne(payId, Count.CT_PAY_CANCEL, payMethodId);
                if (handler != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.CANCEL);
                    handler.onHandlePluginResult(result);
                }
                payCanceled = true;
                unregisterSmsReceiver();
            }

            @Override
            public void payCancel(Map<String, String> alias) {
                if (payResultReady) return;

                LogUtil.i(logTag, "payCancel,alias:" + alias);
                Count.onActionReportEventOne(payId, Count.CT_PAY_CANCEL, payMethodId);
                if (handler != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.CANCEL);
                    handler.onHandlePluginResult(result);
                }
                payCanceled = true;
                unregisterSmsReceiver();
            }

            @Override
            public void payFailed(Map<String, String> alias, int errorInt) {
                Log.e(logTag, "payFailed,alias:" + alias + "  errorInt:" + errorInt);
                Count.onActionReportEventOne(payId, Count.CT_PAY_FAIL, payMethodId);

                if (handler != null) {
                    PluginResult result = new PluginResult(PluginResult.Status.ERROR);
                    handler.onHandlePluginResult(result);
                }
                payFailed = true;
                unregisterSmsReceiver();
            }

            @Override
            public void paySuccess(Map<String, String> alias) {
                LogUtil.i(logTag, "paySuccess,alias:" + alias);
                Count.onActionReportEventOne(payId, Count.CT_PAY_SUCCESS, payMethodId);

                payResultReady = true;
                pendingHandler = handler;
                unregisterSmsReceiver();
            }

        };


        Log.d(logTag, "pay thread:" + Thread.currentThread().getId());

        // toolsAlias and toolsDesc carry ctCode and name; cpParams is added below when the config
        // allows.
        Map<String, String> tools = new HashMap<String, String>();
        tools.put("toolsAlias", payCode);
        tools.put("toolsDesc", name);

        // cp params are sent unless explicitly disabled in the config
        String cpParamsEnabled = IxlavikCache.get().getConfig("ct_support_cpp_params");
        // Any value other than false in any letter case, including null when the key is absent,
        // keeps cpParams in the map.
        if (!"false".equalsIgnoreCase(cpParamsEnabled)) {
            tools.put("cpParams", cpParam);
        }
        // The SDK entry point is tried with three signatures, in order: (Activity, Map), then
        // (Context, Map), then (Context, String). Each earlier attempt returns or falls through on
        // any Throwable. The last form passes only payCode, so name and cpParams are not sent. If
        // all three fail, the receiver is unregistered and a RuntimeException reaches the caller.
        try {
            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "ct pay 3.1 SDK not ok, try using 4.1 SDK");
            }
            Class<?> egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
            // getDeclaredMethod matches parameter types exactly, so a pay method declared with
            // Context instead of Activity is not found here and the next attempt handles it;
            // invoke gets null as the target because the method is static.
            Method payMethod = egamePayClass.getDeclaredMethod("pay", Activity.class, Map.class, EgamePayListener.class);
            payMethod.invoke(null, context, tools, mPayListener);

            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "ct pay 4.1.0 SDK ok");
            }
            // Returning here keeps the older signatures from being tried after a successful call.
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            if (IxlavikConfig.DEBUG) {
                Log.e(logTag, "ct pay 4.1.0 SDK not ok");
            }
        }

        try {
            Class<?> egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
            Method payMethod = egamePayClass.getDeclaredMethod("pay", Context.class, Map.class, EgamePayListener.class);
            payMethod.invoke(null, context, tools, mPayListener);
            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "ct pay 4.0.4 SDK ok");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (IxlavikConfig.DEBUG) {
                Log.e(logTag, "ct pay 4.0.4 SDK not ok");
            }

            try {
                Class<?> egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
                if (IxlavikConfig.DEBUG) {
                    Log.i(logTag, "try to use ct pay 3.1 SDK");
                }
                Method payMethod = egamePayClass.getDeclaredMethod("pay", Context.class, String.class, EgamePayListener.class);
                payMethod.invoke(null, context, payCode, mPayListener);
                if (IxlavikConfig.DEBUG) {
                    Log.w(logTag, "ct pay 3.1 SDK ok");
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
                payFailed = true;
                unregisterSmsReceiver();
                throw new RuntimeException("ct 3.1 plugin is not ok");
            }
        }
    }

    @Override
    public void pay(HashMap<String, Object> param, final PluginResultHandler handler) {
        // The task runs on the main thread after a 100 ms delay whichever thread calls pay, and
        // pay itself returns at once without a result.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new DelayedPayTask(this, param, handler), 100);
    }

    /**
     * Held only between register and unregister; unregisterSmsReceiver sets it to null, so each
     * payment creates a new SmsSentReceiver.
     */
    private BroadcastReceiver smsReceiver;

    /**
     * Registers on the application context rather than the Activity, listening for
     * com.egame.smspayforegame.sent; if smsReceiver is still set from an earlier call, that same
     * object is registered again.
     */
    private void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new SmsSentReceiver(this);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.egame.smspayforegame.sent");
        getApplicationContext().registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Once smsReceiver is null, later calls skip the unregister, and any exception from
     * unregisterReceiver is swallowed. The timeout check runs on every call, including those from
     * the success callbacks, so a success with smsStatus still 888 also reports
     * CT_PAY_SEND_MESSAGE_TIMEOUT.
     */
    final void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
            }
            smsReceiver = null;
        }
        if (888 == smsStatus && !payCanceled && !payFailed) {
            Count.onActionReportEventOne(payId, Count.CT_PAY_SEND_MESSAGE_TIMEOUT, payMethodId);
        }
    }

    @Override
    public boolean isEnabled() {
        // Only checks that the EgamePay class can be found, without initializing it; none of the
        // pay or init signatures are checked.
        boolean enabled = false;
        try {
            Class.forName("cn.egame.terminal.paysdk.EgamePay", false, getClass().getClassLoader());
            enabled = true;
        } catch (Throwable e) {
            e.printStackTrace();
            // the plugin is not enabled, just ignore
        }
        return enabled;
    }

    @Override
    public String getPayChannelId() {
        Context context = IxlavikCache.get().getApplicationContext();
        String channel = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // EGAME_CHANNEL is read first as a string; if that is null or empty it is read as an
            // int, where 0 leaves channel null. A meta-data integer 80010 yields the string 80010,
            // and a missing meta-data bundle throws and returns null.
            channel = info.metaData.getString("EGAME_CHANNEL");
            if (TextUtils.isEmpty(channel)) {
                int channelId = info.metaData.getInt("EGAME_CHANNEL");
                if (channelId != 0) {
                    channel = String.valueOf(channelId);
                }
            }
            LogUtil.i(logTag, "ct channel id:" + channel);
        } catch (Throwable e) {
            LogUtil.e(logTag, "not found the ct channelId.");
            return null;
        }
        return channel;
    }

    @Override
    public void onAppInit(final Activity context) {
        // After a successful init every later call returns here at once.
        if (sdkInitialized) return;

        // Skips init when the configured pay channel is not ct and AppUtils.getSimType returns 1
        // or 2; sdkInitialized stays false, so each later call, including from payInner, checks
        // again.
        if (!"ct".equalsIgnoreCase(IxlavikCache.get().getConfig("pay")) && (1 == AppUtils.getSimType(IxlavikCache.get().getApplicationContext()) || 2 == AppUtils.getSimType(IxlavikCache.get().getApplicationContext()))) {
            LogUtil.d(logTag, "ct by user sim filter");
            return;
        }

        Class<?> egamePayClass = null;
        try {
            Log.d(logTag, "init thread:" + Thread.currentThread().getId());

            egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "try to use ct 4.1 init SDK");
            }
            // The Activity signature is tried first and the Context signature below second; both
            // are static methods invoked with a null target.
            Method m = egamePayClass.getDeclaredMethod("init", Activity.class);
            m.invoke(null, context);
            sdkInitialized = true;
            LogUtil.d(logTag, "init ct 4.1  ok");
            return;
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.d(logTag, "init ct 4.1 no ok");
        }
        try {
            if (IxlavikConfig.DEBUG) {
                Log.i(logTag, "try to use ct 3.1 init SDK");
            }
            // If the class lookup above failed, egamePayClass is null. This attempt then throws, and
            // the exception is only printed.
            Method m = egamePayClass.getDeclaredMethod("init", Context.class);
            m.invoke(null, context);
            sdkInitialized = true;

            LogUtil.d(logTag, "init ct 3.1  ok");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onResume(final Activity context) {
        try {
            // getMethod finds only public methods; any failure, including an absent EgameAgent
            // class, is printed and ignored, so a missing logging SDK never stops the resume.
            Class<?> logClass =
                    Class.forName("cn.egame.terminal.sdk.log.EgameAgent");
            Method m = logClass.getMethod("onResume", Context.class);
            m.invoke(null, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(final Activity context) {
        try {
            // Same pattern as onResume, forwarding to EgameAgent.onPause.
            Class<?> logClass =
                    Class.forName("cn.egame.terminal.sdk.log.EgameAgent");
            Method m = logClass.getMethod("onPause", Context.class);
            m.invoke(null, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean isVersion410() {
        // Starts true and becomes false only when CheckTool can be found, looked up without
        // running its static initializers.
        boolean version410 = true;
        try {
            Class.forName("cn.play.dserv.CheckTool", false, getClass().getClassLoader());
            version410 = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return version410;
    }

    @Override
    public void showExit(Activity context, PluginResultHandler handler) {
        // Without CheckTool, exit goes through EgamePay.exit by reflection with an ExitListener,
        // and any failure is only printed; with CheckTool present, CheckTool.exit is called
        // directly with an ExitCallback.
        if (isVersion410()) {
            try {
                ExitListener mListener = new ExitListener(this, handler);

                Class<?> egamePayClass = Class.forName("cn.egame.terminal.paysdk.EgamePay");
                Method m = egamePayClass.getMethod("exit", Activity.class, EgameExitListener.class);
                m.invoke(null, context, mListener);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            CheckTool.exit(context, new ExitCallback(this, handler));
        }

    }
}
