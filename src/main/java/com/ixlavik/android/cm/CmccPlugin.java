package com.ixlavik.android.cm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.CmccPaymentAbstract;
import com.ixlavik.lib.plugin.interfaces.OnAppInitListener;
import com.ixlavik.lib.statistics.Count;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.LogUtil;
import com.ixlavik.lib.utils.OrderNumWorker;

import java.lang.reflect.Method;
import java.util.HashMap;

public class CmccPlugin extends CmccPaymentAbstract implements OnAppInitListener {
    private static final String TAG = "CmccPlugin";
    private static final String COMPANY_NAME = "Example Corp";
    private static final String SERVICE_PHONE = "4000000000";

    private BroadcastReceiver smsReceiver;

    // 统计需要 id和支付方式
    String payId = "";
    boolean hasPayResult = false;
    boolean hasPayCallback = false;
    // cm道具类型
    private int propsType = 0;

    // 开始状态未知
    int smsStatus = 888;

    String orderId = null;

    /**
     * 支付方式
     */
    String methodId = "";

    @Override
    protected void onInitialize(Context appContext) {
        // do nothing
    }

    public static void onApplicationCreate(Context context){
        try {
            System.loadLibrary("megjb");
            LogUtil.e(TAG, "加载基地成功");
        } catch (Throwable e) {
            LogUtil.e(TAG, "加载基地so失败");
        }
    }

    @Override
    public void onAppInit(Activity activity) {
        // 确定init是否需要被调用
        boolean needSdkInit = false;

        // 准则1：如果SIM为中国移动SIM卡，则需要调用init
        if (AppUtils.getSimCarrierType(getApplicationContext()) == 1) {
            needSdkInit = true;
            if (IxlavikConfig.DEBUG)
                Log.i(TAG, "cm sim card, force to init");
        }
        // 准则2：如果是移动定制版本，则需要调用init
        if (!needSdkInit) {
            boolean isCarrierVersion = IxlavikCache.get().getConfig("is_carrier_version").equalsIgnoreCase("true");
            String channelId = IxlavikCache.get().getConfig("default_p_list");
            long channelIdInt = TextUtils.isEmpty(channelId) ? -1 : Long.parseLong(channelId, 16);
            needSdkInit = isCarrierVersion && channelIdInt == 1L;
            if (needSdkInit && IxlavikConfig.DEBUG) {
                Log.i(TAG, "cm carriear version, force to init");
            }
        }

        if (needSdkInit) {
            // 初始化游戏计费信息
            try {
                Class gameInterfaceKlass = Class.forName("cn.cmgame.billing.api.GameInterface");
                try {
                    Method initMethod = gameInterfaceKlass.getDeclaredMethod("initializeApp", Activity.class, String.class, String.class, String.class);
                    if (IxlavikConfig.DEBUG)
                        Log.i(TAG, "init cm begin");
                    initMethod.invoke(null, activity, null, null, SERVICE_PHONE);
                    if (IxlavikConfig.DEBUG)
                        Log.i(TAG, "init cm success");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (IxlavikConfig.DEBUG)
                Log.i(TAG, "Neither cm sim card nor cm carrier version, skip init");
        }
    }

    @Override
    public String getCmccChannel() {
        return CmccChannelResolver.resolve(getApplicationContext());
    }

    @Override
    public void showExit(Activity activity, PluginResultHandler handler) {
        GameInterface.exit(activity, new ExitCallback(this, handler));
    }

    private void setPropstypeFromProduct(Object propstype) {
        if (propstype != null) {
            if (propstype.equals("1")) {
                propsType = 1;
            } else if (propstype.equals("2")) {
                propsType = 2;
            } else if (propstype.equals("4")) {
                propsType = 4;
            } else {
                propsType = 2;
            }
        } else {
            propsType = 0;
        }
        LogUtil.i(TAG, "propsType = " + propsType);
    }

    @Override
    public void pay(HashMap<String, Object> params, PluginResultHandler handler) {
        payId = (String) params.get("id");
        methodId = (String) params.get("methodid");
        Count.onActionReportEventOne(payId, Count.CM_PAY_CLICK, methodId);

        final String productId = (String) params.get("cmCode");
        final String order_id = (String) params.get("order.id");
        setPropstypeFromProduct(params.get("propstype"));

        if (TextUtils.isEmpty(order_id)) {
            orderId = OrderNumWorker.maker(16);
        } else {
            orderId = order_id;
            if (orderId.length() < 16) {
                int orderLen = orderId.length();
                for (int i = 0; i < 16 - orderLen; i++) {
                    orderId = "0" + orderId;
                }
            }

        }


        if (TextUtils.isEmpty(productId)) {
            if (handler != null) {
                handler.onHandlePluginResult(new PluginResult(PluginResult.Status.ERROR, "not_supported"));
            }
        } else {

            final Activity activity = (Activity) params.get("context");

            final Boolean useSmsFlag = (Boolean) params.get("useSms");

            final Boolean isRepeat = (Boolean) params.get("isRepeat");

            if (IxlavikConfig.DEBUG)
                Log.d(TAG, "pay");

            this.registerSmsReceiver();

            final BillingCallback callback = new BillingCallback(this, activity, handler);
            Class gameInterfaceKlass = null;
            try {
                gameInterfaceKlass = Class.forName("cn.cmgame.billing.api.GameInterface");
                if (IxlavikConfig.DEBUG)
                    Log.i(TAG, "try to use cm 20009+ SDK");
                if (("2").equals(getCMSkinConfig())){
                    if (propsType == 0) {
                        LogUtil.i(TAG, "use cm no propsType");
                        Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, boolean.class, boolean.class, String.class, String.class, GameInterface.IPayCallback.class);
                        payMethod.invoke(null, activity, useSmsFlag.booleanValue(), isRepeat.booleanValue(), productId, orderId, callback);
                    } else {
                        LogUtil.i(TAG, "use cm with propsType");
                        Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, int.class, int.class, String.class, String.class, GameInterface.IPayCallback.class);
                        payMethod.invoke(null, activity, 2, propsType, productId, orderId, callback);
                    }
                }else {
                    try {
                        if(IxlavikConfig.DEBUG){
                            Log.i(TAG, "try to use cm 20120 SDK");
                        }
                        if (propsType == 0) {
                            LogUtil.i(TAG, "use cm no propsType");
                            Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, int.class, int.class, String.class, String.class, GameInterface.IPayCallback.class);
                            payMethod.invoke(null, activity, 2, 2, productId, orderId, callback);
                        } else {
                            LogUtil.i(TAG, "use cm with propsType");
                            Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, int.class, int.class, String.class, String.class, GameInterface.IPayCallback.class);
                            payMethod.invoke(null, activity, 2, propsType, productId, orderId, callback);
                        }
                    } catch (Throwable e) {
                        if(IxlavikConfig.DEBUG){
                            Log.i(TAG, "try to use cm 20009+ SDK");
                        }
                        Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, boolean.class, boolean.class, String.class, String.class, GameInterface.IPayCallback.class);
                        payMethod.invoke(null, activity, useSmsFlag.booleanValue(), isRepeat.booleanValue(), productId, orderId, callback);
                    }
                }
                if (IxlavikConfig.DEBUG)
                    Log.w(TAG, "cm 20009+ SDK ok");
            } catch (final ClassNotFoundException e) {
                throw new RuntimeException("cm plugin is not ok");
            } catch (Exception e1) {
                try {
                    if (IxlavikConfig.DEBUG) {
                        Log.i(TAG, "cm 20009 SDK not ok, try using 20007 SDK");
                    }
                    Method payMethod = gameInterfaceKlass.getDeclaredMethod("doBilling", Context.class, boolean.class, boolean.class, String.class, GameInterface.IPayCallback.class);
                    payMethod.invoke(null, activity, useSmsFlag.booleanValue(), isRepeat.booleanValue(), productId, callback);
                    if (IxlavikConfig.DEBUG)
                        Log.i(TAG, "cm 20007 SDK ok");
                } catch (Exception e2) {
                    if (IxlavikConfig.DEBUG)
                        Log.e(TAG, "cm 20007 SDK not ok, crash...");
                    throw new RuntimeException("cm plugin is not ok");
                }
            }
        }

    }

    /**
     * 获取移动皮肤配置
     */
    private String getCMSkinConfig() {
        int skin = 0;
        HashMap<String, String> payMethodConfig = IxlavikCache.get().getPaymentConfig("cm");
        if (payMethodConfig != null && !payMethodConfig.isEmpty()) {
            try{
                skin = Integer.parseInt(payMethodConfig.get("cm_skin"));
            }catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try{
                skin = Integer.parseInt(IxlavikCache.get().getConfig("cm_skin"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        LogUtil.i(TAG, "skin == " + skin);
        return skin + "";
    }

    /**
     * 注册短信状态返回Receiver
     */
    private void registerSmsReceiver() {
        if (smsReceiver == null)
            smsReceiver = new CmccSmsReceiver(this);

        // 注册一个广播接收器，让它监听"短信是否发送"的action
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.emagsoftware.telephony.SMS_SENT");
        getApplicationContext().registerReceiver(smsReceiver, filter);
    }

    final void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            try {
                getApplicationContext().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                // do nothing
            }
            smsReceiver = null;
        }
        // 对短信结果返回码的处理
        if (888 == smsStatus && !hasPayResult && !hasPayCallback) {
            Count.onActionReportEventOne(payId, Count.CM_PAY_SEND_MESSAGE_TIMEOUT, methodId);
        }
    }

    @Override
    public boolean isEnabled() {
        try {
            /*
             * 反射方式判断是platform还是cm包, 来决定plugin的加载与否
             */
            Class.forName("cn.cmgame.billing.api.GameInterface", false, getClass().getClassLoader());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String getPayChannelId() {
        return CmccChannelResolver.resolve(IxlavikCache.get().getCurrentActivity());
    }

    @Override
    public boolean getActivateFlag(String index) {
        boolean ret = false;
        if (IxlavikConfig.DEBUG)
            Log.i(TAG, "getActivateFlag billingIndex: " + index);
        // 确定getActivateFlag是否需要被调用
        boolean callSdkGetActivateFlag = false;

        // 准则1：如果SIM为中国移动SIM卡，则需要调用getActivateFlag
        if (AppUtils.getSimCarrierType(getApplicationContext()) == 1) {
            callSdkGetActivateFlag = true;
            if (IxlavikConfig.DEBUG)
                Log.i(TAG, "cm sim card, can invoke getActivateFlag");
        }
        // 准则2：如果是移动定制版本，则需要调用getActivateFlag
        if (!callSdkGetActivateFlag) {
            boolean isCarrierVersion = IxlavikCache.get().getConfig("is_carrier_version").equalsIgnoreCase("true");
            String channelId = IxlavikCache.get().getConfig("default_p_list");
            long channelIdInt = TextUtils.isEmpty(channelId) ? -1 : Long.parseLong(channelId, 16);
            callSdkGetActivateFlag = isCarrierVersion && channelIdInt == 1L;
            if (callSdkGetActivateFlag && IxlavikConfig.DEBUG) {
                Log.i(TAG, "cm carriear version, can invoke getActivateFlag");
            }
        }
        if (callSdkGetActivateFlag) {
            ret = GameInterface.getActivateFlag(index);
        }
        if (IxlavikConfig.DEBUG)
            Log.i(TAG, "getActivateFlag flag " + ret);
        return ret;
    }

    @Override
    public boolean shouldFilter(HashMap<String, Object> params) {
        boolean filter = false;
        if (params.containsKey("cm")) {
            HashMap<String, Object> map = (HashMap<String, Object>) params.get("cm");
            if (map != null && map.containsKey("needNetwork") && (Boolean) map.get("needNetwork")) {
                filter = hasNoNetwork();
            }
        }
        return filter;
    }

    private boolean hasNoNetwork() {
        return !AppUtils.isNetworkAvailable(IxlavikCache.get().getApplicationContext());
    }
}
