/*
 * Converts CheckTool's exit choice into a PluginResult without data, delivered on the thread
 * CheckTool calls back on; the handler is called unchecked and must not be null.
 */
package com.ixlavik.android.ct;

import cn.play.dserv.CheckTool;

import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;

/**
 * The answer of CheckTool's exit page: OK when the player confirms, CANCEL when they stay.
 */
class ExitCallback implements CheckTool.ExitHandler {

    private final PluginResultHandler handler;

    ExitCallback(TelecomPlugin plugin, PluginResultHandler handler) {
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
