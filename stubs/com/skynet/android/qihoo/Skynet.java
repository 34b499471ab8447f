// Stand-in for the 360 channel's SDK (sign-in and social services), which can't be had. Payments
// are the real SDK's, inherited. Sign-in makes a user of its own and hands the account to the
// SDK; the social calls answer from its own small state and log what they were given.
package com.skynet.android.qihoo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixlavik.android.IxlavikAccount;
import com.skynet.android.SkynetActivityInfo;
import com.skynet.android.SkynetNotice;
import com.skynet.android.SkynetSettings;
import com.skynet.android.SkynetUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class Skynet extends com.skynet.android.Skynet {

    /** What each call was given, in order. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The image of the last share or post. */
    public static byte[] lastImage;

    private static SkynetInterface sInterface;
    private static String sGameKey;
    private static int sUsers;
    private static final HashMap<String, Integer> sScores = new HashMap<String, Integer>();

    private static void log(String line) {
        log.add(line);
        Log.i("360", line);
    }

    public static void initialize(Activity activity, SkynetSettings settings, SkynetInterface inter,
                                  boolean option) {
        log("initialize " + settings.consumerKey + " " + option);
        sInterface = inter;
        sGameKey = settings.consumerKey;
        com.skynet.android.Skynet.initialize(activity, settings, inter);
    }

    /**
     * Signs a new user in, hands the account to the SDK and, once the SDK holds it, tells the
     * listener and the game.
     */
    public static void showLoginView(Activity activity, final String extra, final LoginListener listener) {
        final IxlavikAccount account = new IxlavikAccount();
        account.userId = "360" + (100000 + ++sUsers);
        account.accessToken = "token-" + account.userId;
        account.accessTokenSecret = "secret-" + account.userId;
        account.gameId = sGameKey;
        log("showLoginView " + extra + " " + account.userId);
        setAccountInfo(activity, account);
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bundle bundle = new Bundle();
                        bundle.putString("user_id", account.userId);
                        bundle.putString("extra", extra);
                        listener.onUserLoggedIn(bundle);
                        SkynetUser user = new SkynetUser();
                        user.userID = account.userId;
                        sInterface.onUserLoggedIn(user);
                    }
                });
            }
        });
    }

    public static void showAboutPage() {
        log("showAboutPage");
    }

    public static void showGuidePage() {
        log("showGuidePage");
    }

    public static void showFeedbackPage() {
        log("showFeedbackPage");
    }

    public static void reportScore(int score, String leaderID) {
        log("reportScore " + score + " " + leaderID);
        Integer best = sScores.get(leaderID);
        if (best == null || score > best) {
            sScores.put(leaderID, score);
        }
    }

    public static void showRankPage(Activity activity, RankCallback cb) {
        log("showRankPage " + sScores);
        cb.onDismiss();
    }

    public static void showRegistInfoPage(Activity activity, RegistInfoCallback cb) {
        log("showRegistInfoPage");
        cb.onSucceeded();
    }

    public static void getActivityInfo(OnActivityInfoCallBack cb) {
        log("getActivityInfo");
        SkynetActivityInfo info = new SkynetActivityInfo();
        info.title = "Weekly run";
        info.content = "best score wins";
        cb.onSucceeded(true, info);
    }

    public static void getNoticeContent(OnNoticeCallBack cb) {
        log("getNoticeContent");
        SkynetNotice notice = new SkynetNotice();
        notice.title = "Welcome";
        notice.content = "new levels this week";
        List<SkynetNotice> notices = new ArrayList<SkynetNotice>();
        notices.add(notice);
        cb.onSucceeded(notices);
    }

    public static void clearSnsToken(int snsType) {
        log("clearSnsToken " + snsType);
    }

    private static void sinaUsers(String kind, int page, SinaCallback cb) {
        log(kind + " " + page);
        SinaUsers users = new SinaUsers();
        users.names.add(kind + "-" + page + "-a");
        users.names.add(kind + "-" + page + "-b");
        cb.onSinaUsersGot(users);
    }

    public static void getSinaFriends(Activity activity, int page, SinaCallback cb) {
        sinaUsers("getSinaFriends", page, cb);
    }

    public static void getSinaFollowers(Activity activity, int page, SinaCallback cb) {
        sinaUsers("getSinaFollowers", page, cb);
    }

    public static void getSinaBilateral(Activity activity, int page, SinaCallback cb) {
        sinaUsers("getSinaBilateral", page, cb);
    }

    public static boolean isWeixinTimelineSupported() {
        return true;
    }

    public static void sendWeixinMessage(WeixinMessage msg) {
        log("sendWeixinMessage " + msg.msgType + " " + msg.msgShareType + " " + msg.msgTitle + " "
                + msg.msgDescription + " " + msg.fieldText + " " + msg.isUserDefaultModule);
        lastImage = msg.image;
    }

    public static void sendWeixinMessage(WeixinMessage msg, CallBack cb) {
        sendWeixinMessage(msg);
        cb.onSucceeded();
    }

    public static void sendQQShareMessage(Activity activity, QQShareMessage msg) {
        log("sendQQShareMessage " + msg.msgType + " " + msg.msgTitle + " " + msg.msgSummary + " "
                + msg.msgAppName);
        lastImage = msg.msgImage;
    }

    public static void postSnsMsg(Activity activity, int snsType, String message, byte[] image,
                                  PostSnsCallback cb) {
        log("postSnsMsg " + snsType + " " + message);
        lastImage = image;
        cb.onPostSnsSuccess();
    }

    public static void postSnsMsg(Activity activity, int snsType, String message, byte[] image,
                                  String[] messageType, String[] content, PostSnsCallback cb) {
        log("postSnsMsg " + snsType + " " + message + " " + java.util.Arrays.toString(messageType) + " "
                + java.util.Arrays.toString(content));
        lastImage = image;
        cb.onPostSnsSuccess();
    }
}
