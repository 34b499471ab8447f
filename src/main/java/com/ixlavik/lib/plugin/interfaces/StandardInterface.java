/*
 * The standard plugin: sound and carrier-version state and the exit prompt, answered through a
 * handler.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.app.Activity;

import com.ixlavik.lib.plugin.PluginResultHandler;

public interface StandardInterface extends PluginInterface {

    boolean isSoundEnabled();

    boolean isOperaterVersion();

    void showExit(Activity activity, PluginResultHandler handler);
}
