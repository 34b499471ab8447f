package com.ixlavik.lib.plugin.interfaces;

/**
 * A payment plugin that the game hands in through Ixlavik.registerPaymentPlugin.
 */
public abstract class DynamicPaymentPlugin extends AbstractPaymentPlugin {
}
