/*
 * Answers the game's standard questions from the settings cached in IxlavikCache: whether this is
 * a carrier build, whether sound is on, and how to exit. All three read settings through
 * IxlavikCache.get(), so IxlavikConfig.init must have filled the cache before they are called.
 * showExit looks up the plugin registered under the "pay" name in PluginManager and hands exit to
 * it when it is a carrier payment plugin. Otherwise it shows its own two-button dialog, and either
 * way the work runs on the main thread.
 */
package com.ixlavik.android.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.CTPaymentInterface;
import com.ixlavik.lib.plugin.interfaces.CmccPaymentAbstract;
import com.ixlavik.lib.plugin.interfaces.PaymentInterface;
import com.ixlavik.lib.plugin.interfaces.PluginInterface;
import com.ixlavik.lib.plugin.interfaces.StandardInterface;

/**
 * The "standard" plugin: exit, carrier version and sound state of the build the settings name.
 */
public class StandardPlugin implements StandardInterface {

    /**
     * Bound to the main looper so dialogs and plugin exit pages are built on the UI thread,
     * whatever thread calls showExit.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void initialize(Context context) {
    }

    /**
     * On a "cm" build the China Mobile SDK's music setting; elsewhere sound is on.
     */
    @Override
    public boolean isSoundEnabled() {
        // Any other pay value, including an absent setting, means sound is on.
        if (!"cm".equalsIgnoreCase(IxlavikCache.get().getConfig("pay"))) {
            return true;
        }
        // The class is looked up by reflection so this build runs without it; any failure, such as
        // a missing class or method or a null result, falls back to sound on.
        try {
            Class<?> gameInterface = Class.forName("cn.cmgame.billing.api.GameInterface");
            return (Boolean) gameInterface.getMethod("isMusicEnabled").invoke(null);
        } catch (Throwable e) {
            return true;
        }
    }

    @Override
    public boolean isOperaterVersion() {
        // Only the text "true", in any case, makes this a carrier build; absent or other values
        // give false.
        return "true".equalsIgnoreCase(IxlavikCache.get().getConfig("is_carrier_version"));
    }

    /**
     * The exit page of the carrier plugin that the settings' "pay" names, else a confirm dialog.
     */
    @Override
    public void showExit(final Activity activity, final PluginResultHandler handler) {
        // getInstance(null) reuses the manager made at load time, and the lookup happens on the
        // calling thread, before the post.
        final PluginInterface payPlugin = PluginManager.getInstance(null)
                .getPlugin(IxlavikCache.get().getConfig("pay"));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only these two plugin kinds own an exit page; other payment plugins, or none at
                // all, fall through to the dialog.
                if (payPlugin instanceof CmccPaymentAbstract || payPlugin instanceof CTPaymentInterface) {
                    ((PaymentInterface) payPlugin).showExit(activity, handler);
                    return;
                }
                // Not cancelable, so the user must pick a button and the handler gets exactly one
                // result: OK to exit, CANCEL to stay.
                new AlertDialog.Builder(activity)
                        .setMessage("确定退出游戏吗？")
                        .setCancelable(false)
                        .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK));
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
                            }
                        })
                        .show();
            }
        });
    }
}
