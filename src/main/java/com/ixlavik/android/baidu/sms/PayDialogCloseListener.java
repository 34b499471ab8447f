/*
 * Turns cancelling the dialog into onFail on the stored callback, with a ServerError of code -1
 * and message canceled, so the caller handles it like a failed request.
 */
package com.ixlavik.android.baidu.sms;

import android.content.DialogInterface;

import com.ixlavik.lib.internal.RequestCallback;
import com.ixlavik.lib.internal.ServerError;

/**
 * Closing the confirm dialog cancels the payment.
 */
class PayDialogCloseListener implements DialogInterface.OnCancelListener {

    private final RequestCallback cb;

    PayDialogCloseListener(BaiduSmsPlugin plugin, RequestCallback cb) {
        this.cb = cb;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cb.onFail(new ServerError(-1, "canceled"));
    }
}
