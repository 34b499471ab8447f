/*
 * A China Mobile payment plugin must report its channel and whether each billing index is
 * activated.
 */
package com.ixlavik.lib.plugin.interfaces;

/**
 * The China Mobile payment plugin: its channel and the activation state of a billing index.
 */
public abstract class CmccPaymentAbstract extends AbstractPaymentPlugin {

    public abstract String getCmccChannel();

    public abstract boolean getActivateFlag(String index);
}
