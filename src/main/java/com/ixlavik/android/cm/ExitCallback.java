/*
 * Forwards the exit dialog's two outcomes to the handler as PluginResults without data, on the
 * thread the SDK calls back on; the handler is called unchecked, so it must not be null.
 */
package com.ixlavik.android.cm;

import cn.cmgame.billing.api.GameInterface;

import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;

/**
 * The billing SDK's exit dialog: confirming is OK, staying a cancel.
 */
class ExitCallback implements GameInterface.GameExitCallback {
    private final PluginResultHandler handler;

    ExitCallback(CmccPlugin plugin, PluginResultHandler handler) {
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
