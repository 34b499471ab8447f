package com.ixlavik.lib.plugin.interfaces;

/**
 * The China Telecom payment plugin.
 */
public interface CTPaymentInterface extends PaymentInterface {
}
