/*
 * Builds the dialog's views in code on one vertical layout and routes its buttons to the
 * DialogListener. The OK button never closes the dialog itself, so whoever handles onOkClick
 * decides when to dismiss; width and height are held until show applies them.
 */
package com.ixlavik.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlavik.lib.internal.ResourceManager;
import com.ixlavik.lib.utils.AppUtils;

import java.util.HashMap;

/**
 * The SDK's payment dialog: the confirm dialog shows the params' "notifyText", the success dialog
 * their "notifySuccessText", each with the product's name and price and an OK button. A closable
 * one has a close button too; closing it (that button or back) calls the closed listener.
 */
public class PayConfirmationDialog {

    public interface DialogListener {
        void onOkClick(String contentText);

        void onGoToClick();

        void onCloseClick();
    }

    private final Dialog dialog;
    /**
     * Window size in pixels, applied in show.
     */
    private final int width;
    private final int height;

    public PayConfirmationDialog(Activity activity, ResourceManager res, HashMap<String, Object> params,
                                 boolean closable, boolean success, int width, int height,
                                 final DialogListener listener) {
        this.width = width;
        this.height = height;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back cancels only a closable dialog; a non-closable one leaves the user just the OK
        // button.
        dialog.setCancelable(closable);
        // The same text is passed to onOkClick, so the listener can tell the confirm dialog from
        // the success one.
        final String text = (String) params.get(success ? "notifySuccessText" : "notifyText");

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dipToPx(activity, 16);
        layout.setPadding(padding, padding, padding, padding);
        LinearLayout top = new LinearLayout(activity);
        // Zero width with weight 1 lets the title take the row's spare space, pushing the close
        // button to the row's end.
        top.addView(textView(activity, res.getString("pay_dialog_title")),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (closable) {
            Button close = new Button(activity);
            close.setText(res.getString("pay_dialog_close"));
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears the click before cancel, which then also runs the
                    // OnCancelListener given to setOnClosedListener.
                    listener.onCloseClick();
                    dialog.cancel();
                }
            });
            top.addView(close);
        }
        layout.addView(top);
        layout.addView(textView(activity, text));
        // Each resource string is a format filled with one value from params; a missing name or
        // price is formatted as null.
        layout.addView(textView(activity, String.format(res.getString("pay_dialog_product"), params.get("name"))));
        layout.addView(textView(activity, String.format(res.getString("pay_dialog_price"), params.get("price"))));
        Button ok = new Button(activity);
        ok.setText(res.getString("pay_dialog_ok"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK leaves the dialog open; dismiss is up to the listener's owner.
                listener.onOkClick(text);
            }
        });
        layout.addView(ok);
        dialog.setContentView(layout);
    }

    private static TextView textView(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        return view;
    }

    /**
     * Called when the dialog is closed rather than answered.
     */
    public void setOnClosedListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    public void show() {
        dialog.show();
        // Sized after show; setLayout takes pixel sizes or the MATCH_PARENT and WRAP_CONTENT
        // constants.
        dialog.getWindow().setLayout(width, height);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
