/*
 * Gives the game the SDK's static calls under the Skynet name, adding callback and message types
 * for sign-in, notices, events, rankings, Sina Weibo, WeChat and QQ sharing. The few calls it adds
 * map onto Ixlavik's own: a purchase that takes only the product, a payment prediction reported
 * through SkynetCallBack, the channel id and the authorization check.
 */
package com.skynet.android;

import android.app.Activity;
import android.os.Bundle;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.lib.internal.IxlavikCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's public class under the name the game knows it by: Ixlavik, with the types of the
 * channel's sign-in and social calls and the calls the game makes in another form.
 */
public abstract class Skynet extends Ixlavik {

    /**
     * Ixlavik's SkynetInterface, also told when a user has signed in through the channel.
     */
    public static abstract class SkynetInterface extends Ixlavik.SkynetInterface {
        /**
         * Empty by default, so a game overrides only the callbacks it needs.
         */
        public void onUserLoggedIn(SkynetUser user) {
        }
    }

    /**
     * The sign-in result: the user's details in a Bundle, or a cancellation.
     */
    public static interface LoginListener {
        void onUserLoggedIn(Bundle bundle);

        void onLoginCanceled();
    }

    public static interface RegistInfoCallback {
        void onSucceeded();

        void onFailed();

        void onCancel();
    }

    public static interface OnActivityInfoCallBack {
        void onSucceeded(boolean existsActivity, SkynetActivityInfo activityInfo);

        void onFailed(String error);
    }

    public static interface RankCallback {
        void onDismiss();
    }

    public static interface OnNoticeCallBack {
        void onSucceeded(List<SkynetNotice> noticList);

        void onFailed(String error);
    }

    public static interface SinaCallback {
        void onSinaUsersGot(SinaUsers users);

        void onFailed(String msg);
    }

    /**
     * One page of Sina Weibo users.
     */
    public static class SinaUsers {
        public List<String> names = new ArrayList<String>();

        /**
         * For two names a and b this gives SinaUsers[a, b].
         */
        @Override
        public String toString() {
            return "SinaUsers" + names;
        }
    }

    public static interface CallBack {
        void onSucceeded();

        void onFailed(String error);
    }

    public static interface PostSnsCallback {
        void onPostSnsSuccess();

        void onPostSnsFailed(String errorMsg);
    }

    /**
     * A WeChat share: msgType 1 text, 2 image; msgShareType 1 a friend, 2 the timeline.
     */
    public static class WeixinMessage {
        public int msgType;
        public int msgShareType;
        public String fieldText;
        public String msgDescription;
        public String msgTitle;
        public byte[] image;
        public boolean isUserDefaultModule;
    }

    public static class QQShareMessage {
        public int msgType;
        public byte[] msgImage;
        public String msgSummary;
        public String msgTitle;
        public String msgTargetUrl;
        public String msgAppName;
    }

    /**
     * Whether the channel has authorized the game for a user: true once a sign-in has handed the
     * SDK the user's access token (setAccountInfo).
     */
    public static boolean isAuthorized() {
        // Any non-empty token counts; an empty one means not authorized.
        return IxlavikCache.get().getConfig("access_token").length() > 0;
    }

    /**
     * Buys one of the product with the payment method the SDK chooses.
     */
    public static void purchaseProduct(Activity activity, String identifier, PurchaseCallback cb) {
        purchaseProduct(activity, identifier, 1, cb);
    }

    public static void getPredictPayment(String productID, final SkynetCallBack cb) {
        // Adapts Ixlavik's PaymentListener to SkynetCallBack: onSuccess becomes onSucceeded with
        // the same payment list, and onFail becomes onFailed with the same message.
        getPredictPayment(productID, new PaymentListener() {
            @Override
            public void onSuccess(String paymentList) {
                cb.onSucceeded(paymentList);
            }

            @Override
            public void onFail(String errorMsg) {
                cb.onFailed(errorMsg);
            }
        });
    }

    public static String getChannelId() {
        // Read from IxlavikCache on each call.
        return IxlavikCache.get().getChannelId();
    }
}
