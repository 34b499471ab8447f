/*
 * Lets a payment plugin report whether the user is used to its method, with a key and a server
 * refresh.
 */
package com.ixlavik.lib.bigdata;

import android.content.Context;

/**
 * How used a user is to one payment method, as a payment plugin knows it.
 */
public interface PayUserMaturity {

    boolean isMaturity(Context context);

    String getKey();

    void getMaturityFromServer(Context context);
}
