/*
 * Queues statistics events and posts them to the backend's statistics endpoint. Every event is
 * added under the class lock and at once triggers record, which hands a snapshot of the queue to a
 * pool thread; until init has stored the app's identity, events only accumulate. A failed post
 * puts its events back at the head of the queue, so they go out ahead of newer ones on the next
 * attempt.
 */
package com.ixlavik.lib.statistics;

import android.content.Context;

import com.google.gson.Gson;
import com.ixlavik.lib.internal.RequestExecutor;
import com.ixlavik.lib.internal.ServerError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Statistics: events are kept in order and sent to the backend once init has been called.
 */
public class Count {

    public static final String CASUAL_GAME_PAY_INTERFACE = "casual_game_pay_interface";
    public static final String ONLINE_GAME_PAY_INTERFACE = "online_game_pay_interface";

    public static final String VALUE_EMPTY = "";
    public static final String VALUE_CASUAL = "casual";
    public static final String VALUE_PAY_FROM_LDB = "ldb";
    public static final String VALUE_PAY_FROM_LDMEMBER = "ldmember";

    public static final String ALIPAY_CLICK = "alipay_click";
    public static final String ALIPAY_FAIL = "alipay_fail";
    public static final String ALIPAY_MAT_CLICK = "alipay_mat_click";
    public static final String ALIPAY_PAY_FROM_LDB_ENTER = "alipay_pay_from_ldb_enter";
    public static final String ALIPAY_PAY_FROM_LDB_FAIL = "alipay_pay_from_ldb_fail";
    public static final String ALIPAY_PAY_FROM_LDMEMBER_ENTER = "alipay_pay_from_ldmember_enter";
    public static final String ALIPAY_PAY_FROM_LDMEMBER_FAIL = "alipay_pay_from_ldmember_fail";
    public static final String CM_PAY_CLICK = "cm_pay_click";
    public static final String CM_PAY_SEND_MESSAGE_TIMEOUT = "cm_pay_send_message_timeout";
    public static final String CM_PAY_SUCCESS = "cm_pay_success";
    public static final String CM_PAY_FAIL = "cm_pay_fail";
    public static final String CM_PAY_CANCEL = "cm_pay_cancel";
    public static final String CT_PAY_CLICK = "ct_pay_click";
    public static final String CT_PAY_SUCCESS = "ct_pay_success";
    public static final String CT_PAY_FAIL = "ct_pay_fail";
    public static final String CT_PAY_CANCEL = "ct_pay_cancel";
    public static final String CT_PAY_SEND_MESSAGE_TIMEOUT = "ct_pay_send_message_timeout";

    /**
     * Pending events in the order they were added; guarded by the class lock, including where the
     * worker thread puts a failed batch back.
     */
    private static final List<HashMap<String, String>> sEvents = new ArrayList<HashMap<String, String>>();
    /**
     * Null until init; record sends nothing while it is null.
     */
    private static HashMap<String, String> sApp;
    /**
     * Stamped into each event when it is added, so events queued before setUid keep a null uid.
     */
    private static String sUid;

    public static synchronized void init(Context context, String version, String appKey, String channel) {
        sApp = new HashMap<String, String>();
        sApp.put("package", context.getPackageName());
        sApp.put("version", version);
        sApp.put("app_key", appKey);
        sApp.put("channel", channel);
        // Flushes, in one request, any events reported before init.
        record();
    }

    public static synchronized void setUid(String uid) {
        sUid = uid;
    }

    public static void onActionReportEventSingle(String event, String value) {
        add(event, null, value, null);
    }

    public static void onActionReportEvent(String id, String event, String payFrom, String methodId) {
        add(event, id, payFrom, methodId);
    }

    public static void onActionReportEventOne(String id, String event, String methodId) {
        add(event, id, null, methodId);
    }

    private static synchronized void add(String event, String id, String value, String methodId) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("event", event);
        item.put("id", id);
        item.put("value", value);
        item.put("method_id", methodId);
        item.put("uid", sUid);
        item.put("time", String.valueOf(System.currentTimeMillis()));
        sEvents.add(item);
        record();
    }

    /**
     * Sends the kept events; those the backend did not take are kept for the next time.
     */
    public static synchronized void record() {
        if (sApp == null || sEvents.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before the request, so events reported meanwhile start a
        // fresh batch instead of being sent twice.
        final List<HashMap<String, String>> events = new ArrayList<HashMap<String, String>>(sEvents);
        sEvents.clear();
        // Each post carries the app fields from init plus the batch as one JSON string; two queued
        // events, for example, become a two-element JSON array under events.
        final HashMap<String, Object> params = new HashMap<String, Object>(sApp);
        params.put("events", new Gson().toJson(events));
        // The request runs on the executor, so the class lock is not held during network I/O.
        RequestExecutor.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (RequestExecutor.makeBlockRequest("POST", "statistics", params, -1, null)
                        instanceof ServerError) {
                    synchronized (Count.class) {
                        // Index 0 keeps the failed batch ahead of events queued while it was in
                        // flight; it is sent on the next record, which only a later add or init
                        // triggers.
                        sEvents.addAll(0, events);
                    }
                }
            }
        });
    }
}
