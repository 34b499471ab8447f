/*
 * Abstract adapter: subclasses implement the SDK interface's methods plus these three alias-only
 * callbacks, which nothing in this type calls.
 */
package com.ixlavik.android.ct;

import cn.egame.terminal.paysdk.EgamePayListener;

/**
 * The China Telecom SDK's payment listener, with the outcomes also in the forms that name the
 * product by its alias alone.
 */
abstract class CTListener implements EgamePayListener {

    public abstract void paySuccess(String alias);

    public abstract void payFailed(String alias, int errorInt);

    public abstract void payCancel(String alias);
}
