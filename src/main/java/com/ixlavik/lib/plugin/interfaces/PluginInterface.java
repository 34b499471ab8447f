/*
 * Root type of the SDK's plugins; the payment and standard plugins extend it.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.content.Context;

/**
 * A plugin that PluginManager loads; initialize is called once it is created.
 */
public interface PluginInterface {

    void initialize(Context context);
}
