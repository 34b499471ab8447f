/*
 * Maps the SDK's exit choice to a data-less PluginResult, delivered straight to the handler on the
 * caller's thread, as the CheckTool exit callback does; the handler must not be null.
 */
package com.ixlavik.android.ct;

import cn.egame.terminal.paysdk.EgameExitListener;

import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;

/**
 * The China Telecom SDK's exit answer: OK when the player confirms, CANCEL when they stay.
 */
class ExitListener implements EgameExitListener {

    private final PluginResultHandler handler;

    ExitListener(TelecomPlugin plugin, PluginResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onConfirm() {
        handler.onHandlePluginResult(new PluginResult(PluginResult.Status.OK));
    }

    @Override
    public void onCancel() {
        handler.onHandlePluginResult(new PluginResult(PluginResult.Status.CANCEL));
    }
}
