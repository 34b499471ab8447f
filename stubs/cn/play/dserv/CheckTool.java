// Stand-in for the China Telecom SDK's exit page, which can't be had: a plain two-button dialog.
package cn.play.dserv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CheckTool {

    public interface ExitHandler {

        void onConfirm();

        void onCancel();
    }

    /**
     * A plain dialog in this stub, where the real exit shows the SDK's exit page.
     */
    public static void exit(Activity activity, final ExitHandler handler) {
        new AlertDialog.Builder(activity)
                .setMessage("退出游戏？")
                .setCancelable(false)
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onConfirm();
                    }
                })
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.onCancel();
                    }
                })
                .show();
    }
}
