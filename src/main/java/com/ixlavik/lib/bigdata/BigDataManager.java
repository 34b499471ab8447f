/*
 * Keeps one process-wide registry from payment method id to the PayUserMaturity that judges it,
 * and lists the ids whose judge says the user is mature.
 */
package com.ixlavik.lib.bigdata;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Knows, per payment method id, how used the user is to that method.
 */
public class BigDataManager {

    private static final BigDataManager sInstance = new BigDataManager();

    /**
     * LinkedHashMap keeps first-registration order; registering an id again replaces its judge but
     * keeps its place.
     */
    private final LinkedHashMap<String, PayUserMaturity> maturities =
            new LinkedHashMap<String, PayUserMaturity>();

    public static BigDataManager getInstance() {
        return sInstance;
    }

    public synchronized void registerMaturity(String methodId, PayUserMaturity maturity) {
        maturities.put(methodId, maturity);
    }

    /**
     * The ids of the methods the user is mature for, in the order they were registered.
     */
    public synchronized List<String> getMatureMethods(Context context) {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, PayUserMaturity> entry : maturities.entrySet()) {
            // Each check runs while holding the manager's lock, so a slow isMaturity delays
            // registration.
            if (entry.getValue().isMaturity(context)) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }
}
