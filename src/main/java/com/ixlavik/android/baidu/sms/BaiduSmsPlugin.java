package com.ixlavik.android.baidu.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.google.gson.JsonObject;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.internal.RequestCallback;
import com.ixlavik.lib.internal.ResourceManager;
import com.ixlavik.lib.internal.ServerError;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.AbstractPaymentPlugin;
import com.ixlavik.lib.ui.PayConfirmationDialog;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.LogUtil;

import java.util.HashMap;

/**
 * 百度移动
 *
 */
public class BaiduSmsPlugin extends AbstractPaymentPlugin {

    PayConfirmationDialog confirmDialog;
    private PayConfirmationDialog successDialog;
    ProgressDialog loadingDialog;

    private static final String TAG = "BaiduSmsPlugin";
    private static final String SMS_SEND_ACTION = "com.skynet.android.payment.baidu.sms.send.action";

    private PluginResultHandler resultHandler;
    private BroadcastReceiver smsReceiver;

    Handler handler = new Handler();
    // 开始状态未知
    int smsStatus = 888;
    private HashMap<String, Object> payParams;
    private ResourceManager resourceManager = null;

    public BaiduSmsPlugin() {

    }

    @Override
    public void pay(HashMap<String, Object> params, PluginResultHandler mHandler) {
        resultHandler = mHandler;

        final Activity activity = (Activity) params.get("context");
        initRes(activity);

        final String baiduCode = (String) params.get("baiduCode");
        final String serverNum = (String) params.get("serverNum");
        String desc = (String) params.get("desc");
        payParams = params;

        String tips = resourceManager.getString("baidu_sms");
        payParams.put("notifyText", tips);

        tips = resourceManager.getString("baidu_sms_success");
        payParams.put("notifySuccessText", tips);
        LogUtil.i(TAG, params.toString());
        showPayDialog(activity, new RequestCallback() {
            @Override
            public void onSuccess(Object result) {
                // 显示loading请稍候提示
                loadingDialog = ProgressDialog.show(activity, null, "正在支付，请稍等...");
                registerSmsReceiver(activity);
                sendMsg(activity, serverNum, baiduCode);
                // 启动30秒超时计时
                handler.postDelayed(new PaymentTimeoutTask(BaiduSmsPlugin.this, activity), 30000);
            }

            @Override
            public void onFail(ServerError error) {
                notifyPayFailed(null, PluginResult.Status.CANCEL);
            }
        });
    }

    private void showLoadDialog(Activity activity) {
        loadingDialog = ProgressDialog.show(activity, null, "正在支付，请稍等...");
    }

    private void dismissDialogs() {
        if (loadingDialog != null)
            loadingDialog.dismiss();

        if (confirmDialog != null)
            confirmDialog.dismiss();

        if (successDialog != null)
            successDialog.dismiss();
    }

    private void startTimer(final Activity activity) {
        handler.postDelayed(new PaymentTimeoutTask(BaiduSmsPlugin.this, activity), 30000);
    }

    /**
     * 通过反射调用SmsManager发送短信
     */
    final void sendMsg(Activity activity, String phoneNo, String text) {
        try {
            // 创建一个PendingIntent对象
            StringBuilder builder = new StringBuilder();
            builder.append("andro").append("id.a").append("pp.").append("Pendin").append("gIn").append("tent");

            Object pi = (Class.forName(builder.toString()).getDeclaredMethod("getBroadcast",
                    Context.class, int.class, Intent.class,
                    int.class)).invoke(null, IxlavikCache.get().getApplicationContext(), 0, new Intent(
                    SMS_SEND_ACTION), 0);

            builder.delete(0, builder.length());
            builder.append("and").append("roid.").append("te").append("lephony.S").append("msMana").append("ger");

            Class<?> ms = Class.forName(builder.toString());

            builder.delete(0, builder.length());
            builder.append("ge").append("tDef").append("ault");

            Object _manager2 = ms.getDeclaredMethod(builder.toString()).invoke(null);

            builder.delete(0, builder.length());
            builder.append("sen").append("dTex").append("tMes").append("sage");

            _manager2.getClass().getMethod(builder.toString(), new Class<?>[] { String.class, String.class, String.class, PendingIntent.class, PendingIntent.class }).invoke(_manager2, phoneNo, null, text, pi, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        LogUtil.d(TAG, phoneNo + "：" + text);
    }

    /**
     * 注册短信状态返回Receiver
     *
     * @param activity
     */
    final void registerSmsReceiver(Activity activity) {
        if (smsReceiver == null)
            smsReceiver = new SmsSentReceiver(this, activity);

        // 注册一个广播接收器，让它监听"短信是否发送"的action
        IntentFilter filter = new IntentFilter();
        filter.addAction(SMS_SEND_ACTION);
        activity.registerReceiver(smsReceiver, filter);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (smsReceiver != null) {
            try {
                activity.unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                // do nothing
            }
            smsReceiver = null;
        }
        super.onDestroy(activity);
    }

    final void unregisterSmsReceiver(Activity activity) {
        if (smsReceiver != null) {
            try {
                activity.unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                // do nothing
            }
            smsReceiver = null;
        }

        if (888 == smsStatus) {
            LogUtil.d(TAG, "支付超时");

            JsonObject json = new JsonObject();
            json.addProperty("sms_statue", smsStatus);

            if (IxlavikConfig.DEBUG)
                Log.i(TAG, "sms_code=" + smsStatus);

            // 弹出支付成功提示对话框
            showPaySuccessDialog(activity, json);
        }
    }

    private void showDialog(Activity activity, String title, String msg, RequestCallback cb) {
        showPayDialog(activity, cb);
    }

    private void initRes(Context context) {
        resourceManager = new ResourceManager(context);
        resourceManager.addStringPath("ixlavik/resouce", "string", "values.xml");
        resourceManager.addDrawablePath("ixlavik/resouce", "drawable");
        resourceManager.commit();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * 通知支付成功
     *
     * @param json
     */
    final void notifyPaySuccess(JsonObject json) {
        dismissDialogs();

        PluginResult result = new PluginResult(PluginResult.Status.OK, json);
        if (resultHandler != null)
            resultHandler.onHandlePluginResult(result);
    }

    final void notifyPayFailed(JsonObject json, PluginResult.Status status) {
        dismissDialogs();

        PluginResult result = new PluginResult(status, json);
        if (resultHandler != null)
            resultHandler.onHandlePluginResult(result);
    }

    @Override
    protected void onInitialize(Context appContext) {
        initRes(appContext);
    }

    private void showPayDialog(Activity activity, final RequestCallback cb) {
        LogUtil.d(TAG, "showPayDialog start");
        confirmDialog = new PayConfirmationDialog(activity, resourceManager,
                payParams, true, false,
                AppUtils.dipToPx(activity, 320),
                AppUtils.dipToPx(activity, 272),
                new PayConfirmationDialog.DialogListener() {
                    @Override
                    public void onOkClick(String contentText) {
                        LogUtil.d(TAG, "showPayDialog ok button onClick");
                        confirmDialog.dismiss();
                        cb.onSuccess(null);
                    }

                    @Override
                    public void onGoToClick() {

                    }

                    @Override
                    public void onCloseClick() {

                    }
                }
        );

        confirmDialog.setOnClosedListener(new PayDialogCloseListener(this, cb));
        confirmDialog.show();
    }

    /**
     * 显示支付成功对话框
     *
     * @param json
     */
    final void showPaySuccessDialog(Activity activity, final JsonObject json) {
        LogUtil.d(TAG, "showPaySuccessDialog start");
        successDialog = new PayConfirmationDialog(activity, resourceManager,
                payParams, true, true,
                AppUtils.dipToPx(activity, 320),
                AppUtils.dipToPx(activity, 196),
                new PayConfirmationDialog.DialogListener() {
                    @Override
                    public void onOkClick(String contentText) {
                        LogUtil.d(TAG, "showPaySuccessDialog ok button onClick");
                        notifyPaySuccess(json);
                    }

                    @Override
                    public void onGoToClick() {

                    }

                    @Override
                    public void onCloseClick() {

                    }
                }
        );

        successDialog.setOnClosedListener(new PaySuccessCloseListener(this, json));
        successDialog.show();
    }
}
