/*
 * Defines the payment framework that the SDK's purchase calls go through: product lookups, payment
 * prediction and availability, redeem codes, the order-making purchase forms and the activity
 * lifecycle. Most calls report asynchronously to a PluginResultHandler, while the String and
 * boolean calls answer directly.
 */
package com.ixlavik.lib.plugin.interfaces;

import android.app.Activity;
import android.content.Context;

import com.ixlavik.lib.plugin.PluginResultHandler;

/**
 * The "payment" plugin: the product catalogue and the purchase flow.
 */
public interface PaymentFrameworkInterface extends PluginInterface {

    String getPredictPayment(String productIdentifier);

    void isAvailablePayment(Context context, int methodId, PluginResultHandler handler);

    String getGivensForProduct(String identifier);

    void getGivensListForProduct(PluginResultHandler handler);

    /**
     * In the tests this turns true once an activation product has been bought or redeemed, and
     * stays false for a product bought again and again.
     */
    boolean isProductPurchased(String identifier);

    void showRedeemView(Activity activity, PluginResultHandler handler);

    void showRedeemView(Activity activity, String role, String server, PluginResultHandler handler);

    void getRedeemResult(Activity activity, PluginResultHandler handler, String redeemCode);

    void setCustomVersion(String version);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void getProductInfoByIdentifier(String identifier, PluginResultHandler handler);

    /**
     * The four purchaseProduct forms differ in whether an activity, a method id, a role id and a
     * point are given; each ends with the handler that gets the result.
     */
    void purchaseProduct(Activity activity, String identifier, float cashValue, String desc,
                         String extraInfo, String serverId, int point, PluginResultHandler handler);

    /**
     * Pays with the payment method whose id is methodId, applying discount.
     */
    void purchaseProduct(Activity activity, String identifier, int methodId, float discount,
                         PluginResultHandler handler);

    void purchaseProduct(Activity activity, String identifier, float cashValue, String desc,
                         String extraInfo, String serverId, String roleId, int point,
                         PluginResultHandler handler);

    void purchaseProduct(Activity activity, int methodId, String identifier, float cashValue,
                         String desc, String extraInfo, String serverId, PluginResultHandler handler);

    /**
     * In the tests, setting it makes later purchases hand the payment plugin isRepeat false.
     */
    void setCharegeOnce(boolean chargeOnce);

    void onUserLogin();
}
