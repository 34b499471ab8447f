/*
 * Records every SDK callback a test receives as one string: the callback's tag, then its arguments
 * joined with colons. Tests can then compare the whole sequence or only the latest entry. add,
 * last and size synchronize on the recorder because the SDK may call back from its own threads
 * while the test thread polls. calls itself is public and read directly, for example through
 * toString, once the waiting is over.
 */
package com.ixlavik.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes every answer the SDK gives a game, as "callback:values".
 */
public class Recorder implements Ixlavik.PurchaseCallback, Ixlavik.ChargeCallback, Ixlavik.RedeemListener,
        Ixlavik.PaymentListener, Ixlavik.ProductListener, Ixlavik.ExitCallback {

    /**
     * Entries are appended in arrival order. Tests compare calls.toString() against text such as
     * "[stay, exit]", so every entry must keep its exact format.
     */
    public final List<String> calls = new ArrayList<String>();

    private synchronized void add(String call) {
        calls.add(call);
    }

    public synchronized String last() {
        // Returns null when nothing has been recorded yet, so callers wait on size before reading
        // this.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public synchronized int size() {
        return calls.size();
    }

    public void onPurchaseSucceeded(String identifier) { add("succeeded:" + identifier); }
    public void onPurchaseFailed(String identifier, String message) { add("failed:" + identifier + ":" + message); }
    public void onOrderCreated(String extraInfo, String serverId, String orderId) {
        add("order:" + extraInfo + ":" + serverId + ":" + orderId);
    }
    public void onChargePageFinished() { add("finished"); }
    public void onRedeemSucceed(String message) { add("redeemed:" + message); }
    public void onRedeemFail(String message) { add("redeem failed:" + message); }
    public void onSuccess(String paymentList) { add("success:" + paymentList); }
    public void onFail(String errorMsg) { add("fail:" + errorMsg); }
    /**
     * Reads product.name and product.type from the argument, so a null product throws a
     * NullPointerException here.
     */
    public void onGetProductInfoSuccessed(Ixlavik.Product product) { add("product:" + product.name + ":" + product.type); }
    public void onGetProductInfoFail(String errorMsg) { add("no product:" + errorMsg); }
    public void onExitConfirmed() { add("exit"); }
    public void onExitCanceled() { add("stay"); }
}
