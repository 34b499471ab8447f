/*
 * Static entry point of a payment SDK that sends almost every call through one background thread
 * to plugins loaded by PluginManager. initialize creates that thread (sApiHandler) and posts the
 * startup sequence: database migration, cache setup, config, plugin loading, the done flag, the
 * caller's completion callback, plugin onAppInit hooks and statistics. Most other methods post a
 * task that looks up the "payment" or "standard" plugin and passes it a PluginResultHandler, whose
 * PluginResult status is turned into calls on the caller's listener, sometimes re-posted to the
 * main thread via sMainHandler. initialize must come first; synchronous getters return fixed
 * fallbacks until sHasInitializingDone is set.
 */
package com.ixlavik.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.db.DatabaseNameProvider;
import com.ixlavik.lib.internal.BaseInfo;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResult.Status;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.DynamicPaymentPlugin;
import com.ixlavik.lib.plugin.interfaces.OnAppInitListener;
import com.ixlavik.lib.plugin.interfaces.PaymentFrameworkInterface;
import com.ixlavik.lib.plugin.interfaces.PaymentInterface;
import com.ixlavik.lib.plugin.interfaces.PluginInterface;
import com.ixlavik.lib.plugin.interfaces.StandardInterface;
import com.ixlavik.lib.statistics.Count;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 支付SDK的静态入口，所有调用都在后台线程的Handler上执行。
 */

public abstract class Ixlavik {

    public static final int PAY_AFTER_CREATED = 2;
    public static final int PAY_BEFORE_CREATED = 1;

    /**
     * Tag for most log calls in this class; the SDK version line in initialize logs under its own
     * tag instead.
     */
    private static final String TAG = "SkynetPayApi";

    /**
     * Bound to the main looper in the static block, whatever thread loads the class; used to run
     * listener callbacks and plugin onAppInit hooks on the UI thread.
     */
    protected final static Handler sMainHandler;

    /**
     * Null until initialize creates it; checkInit only tests this field. Its one looper runs
     * posted tasks one at a time in post order, so any task posted after initialize waits behind
     * the startup task.
     */
    protected static Handler sApiHandler;

    /**
     * Plain data holder that getProductInfoByIdentifier fills from a plugin result through
     * result.asObject(Product.class); it declares no constructor or logic apart from toString.
     */
    public class Product extends BaseInfo {
        /**
         * The TYPE_ constants, 0 to 3, are the values the type field below is compared against.
         */
        public static final int TYPE_LEISURE_ACTIVATION = 0;
        public static final int TYPE_LEISURE_CONSUMABLE = 1;
        public static final int TYPE_LEISURE_SUBSCRIBE = 2; // 包月
        public static final int TYPE_ONLINE_CHARGE = 3;

        public String id;
        public String identifier;
        public String name;
        public String description;
        public String icon;
        public int type; // 商品类型
        public float price;

        @Override
        public String toString() {
            // Puts one field per segment, divided by "\n\r" (line feed, then carriage return),
            // e.g. "Product id = 7\n\r identifier = gem\n\r name = ..." through to price.
            StringBuilder builder = new StringBuilder();
            builder.append("Product id = ").append(id).append("\n\r").append(" identifier = ")
                    .append(identifier).append("\n\r").append(" name = ").append(name)
                    .append("\n\r").append(" description = ").append(description).append("\n\r")
                    .append(" icon = ").append(icon).append("\n\r").append(" type = ").append(type)
                    .append("\n\r").append(" price = ").append(price);
            return builder.toString();
        }
    }

    /**
     * Compared case-insensitively with the cached "pay" config in getSoundStatus; only on a match
     * does the sound state come from the standard plugin.
     */
    private static final String PLUGIN_PAY_CMPP = "cm";

    /**
     * Set to true by the startup task only after loadPlugins succeeds. While it is false, the
     * synchronous getters return fallbacks and onResume and onPause do nothing.
     */
    protected static boolean sHasInitializingDone;

    static {
        // Defaults are set when the class loads, before any API call can reach IxlavikConfig.
        IxlavikConfig.initDefaults();
        // Built in the static block, so callbacks can be posted to the UI thread from the first
        // call on.
        sMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Passes as soon as initialize has created the handler, even while the posted startup task is
     * still running or has failed. It does not test sHasInitializingDone.
     */
    protected static void checkInit() {
        if (sApiHandler == null) {
            throw new IllegalStateException("please invoke SkynetPay.initialize() first");
        }
    }

    /**
     * 初始化接口
     * <p />
     * 第一次初始化时比较慢 请尽早调用
     */
    public static void initialize(final Activity activity, final IxlavikSettings settings,
                                  final SkynetInterface inter) {
        // A second initialize reuses the existing thread but still posts the whole startup
        // sequence again, so the cache is rewritten and loadPlugins is called again.
        if (sApiHandler == null) {
            // start() has to come before getLooper(), which only hands back a looper once the
            // thread is running.
            HandlerThread handlerThread = new HandlerThread("pay_api_call_thread",
                    Process.THREAD_PRIORITY_BACKGROUND);
            // The thread is never quit in this class, so its looper stays alive for every later
            // post.
            handlerThread.start();
            sApiHandler = new Handler(handlerThread.getLooper());
        }

        // initialize returns at once. All the work below runs on the background thread in this
        // exact order: the cache is written and committed before IxlavikConfig.init and
        // loadPlugins run.
        sApiHandler.post(new Runnable() {
            @Override
            public final void run() {

                // 迁移旧版数据库
                // The migration runs first in the init sequence, before the cache is filled.
                initDatabase2NewVersion(activity);

                // 初始化缓存
                IxlavikCache cache = IxlavikCache.get(activity);
                // Writes the consumer key, consumer secret and channel id from settings, and marks
                // the token as ready, before the commit below.
                cache.put("consumer_key", settings.consumerKey);
                cache.put("consumer_secret", settings.consumerSecret);
                cache.put("channel_id", settings.channelId);
                cache.put("is_token_ready", true);
                // commit follows all four puts, so they are persisted together.
                cache.commit();
                // Purchase and charge calls later read this stored activity through
                // getCurrentActivity instead of taking one as an argument.
                cache.setCurrentActivity(activity);
                cache.initUserAgent(activity);

                // 初始化配置
                IxlavikConfig.init(activity);

                // 初始化插件
                if (!PluginManager.getInstance(activity).loadPlugins()) {
                    // Thrown on the background thread, out of the posted task. The done flag, the
                    // completion callback, onAppInit hooks and statistics below are then skipped
                    // for this call.
                    throw new RuntimeException("See logs above");
                }

                // Set before the callback is posted, so isSdkInitCompleted already returns true
                // when onSdkInitializeCompleted runs.
                sHasInitializingDone = true;

                // A null inter just skips the notification. The callback is queued on the
                // activity's UI thread, so it may run before the onAppInit hooks and the
                // statistics setup that follow on the background thread.
                if (inter != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            inter.onSdkInitializeCompleted();
                        }
                    });
                }

                // Runs after the done flag is set. It merges app metadata into the cache and
                // queues each plugin's onAppInit on the main thread.
                processOnAppInitListener(activity);

                // Only in debug builds is the SDK version read from the cache and logged.
                if (IxlavikConfig.DEBUG) {
                    Log.i("Skynet", "SDK_VERSION=" + IxlavikCache.get().getSdkVersion());
                }

                // 初始化统计
                Count.init(activity, AppUtils.getVersionName(activity), settings.consumerKey, "");
            }
        });
    }

    /**
     * The old file is named "skynetV2" and the new one comes from DatabaseNameProvider.
     * java.io.File collapses the doubled slashes, so for package com.example.game the old path is
     * /data/data/com.example.game/databases/skynetV2. If the provider also returns "skynetV2",
     * both paths name the same file, the new one already exists and no copy happens.
     */
    static void initDatabase2NewVersion(Context context) {
        String packageName = context.getPackageName();
        String dbName = DatabaseNameProvider.getDatabaseName();
        File oldFile = new File("//data/data//" + packageName + File.separator + "databases"
                + File.separator + "skynetV2");
        File newFile = new File("//data/data//" + packageName + File.separator + "databases"
                + File.separator + dbName);
        // The copy runs only when the legacy file exists and the current one does not, so once the
        // new file exists the migration never repeats. The old file is left in place. Errors are
        // only printed, and initialization carries on; a copy that fails part way removes the new
        // file, so the next initialize tries again.
        if (oldFile.exists() && !newFile.exists()) {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try {
                fis = new FileInputStream(oldFile);
                fos = new FileOutputStream(newFile);
                // Copies in 1024-byte chunks and writes exactly the count that read returned; a
                // 2500-byte file is written as 1024, 1024 and 452 bytes, and then read returns -1.
                byte[] buffer = new byte[1024];
                int byteRead = 0;
                while (-1 != (byteRead = fis.read(buffer))) {
                    fos.write(buffer, 0, byteRead);
                }
                fos.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Removing the partly written file keeps newFile.exists() false, so the exists
                // check above allows the copy again next time.
                newFile.delete();
            } finally {
                // Each stream is closed in its own try, so a failing close on the input stream
                // still lets the output stream close.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the background thread at the end of startup. The metadata merge is done first, in
     * this thread; only the onAppInit calls are moved to the main thread.
     */
    static void processOnAppInitListener(final Activity activity) {
        initRequestApkMeta(activity);
        // getInstance(null) is called here only after getInstance(activity) has already run in the
        // same startup task.
        Collection<PluginInterface> plugins = PluginManager.getInstance(null).getPlugins(
                OnAppInitListener.class);
        for (final PluginInterface plugin : plugins) {
            // The instanceof check guards the cast below, whatever type the plugin collection
            // holds.
            if (plugin instanceof OnAppInitListener) {
                // Each plugin gets its own main-thread task, so a plugin's onAppInit runs on the
                // UI thread, in the order of the collection.
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A payment plugin's isEnabled is checked when the task runs, not when it
                        // is posted; a disabled one is skipped with a warning. Plugins that are
                        // not payment plugins always get onAppInit.
                        if (plugin instanceof PaymentInterface) {
                            PaymentInterface payPlugin = (PaymentInterface) plugin;
                            if (payPlugin.isEnabled()) {
                                ((OnAppInitListener) plugin).onAppInit(activity);
                            } else {
                                Log.w(TAG, payPlugin.getClass().getSimpleName()
                                        + " is not enabled");
                            }
                        } else {
                            ((OnAppInitListener) plugin).onAppInit(activity);
                        }
                    }
                });
            }
        }
    }

    /**
     * 设置当前用户账号信息
     *
     * @param activity    上下文
     * @param accountInfo 游戏帐号信息
     */
    public static void setAccountInfo(final Activity activity, final IxlavikAccount accountInfo) {
        // Throws on the caller thread if initialize was never called. The rest runs on the
        // background thread, so a null accountInfo only fails there.
        checkInit();
        sApiHandler.post(new Runnable() {

            @Override
            public void run() {
                // save user id to cache that we can know which user is currently logged in
                IxlavikCache cache = IxlavikCache.get(activity);
                // Stores the token, secret, user id and game id under fixed keys, marks the token
                // ready and commits, before the payment plugin is told about the login.
                cache.put("access_token", accountInfo.accessToken);
                cache.put("token_secret", accountInfo.accessTokenSecret);
                cache.put("user_id", accountInfo.userId);
                cache.put("game_id", accountInfo.gameId);
                cache.put("is_token_ready", true);
                cache.commit();

                // update when the user log in
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // onUserLogin runs after the commit, so it comes after the account values are
                // written to the cache.
                payFw.onUserLogin();
                // report user id to statistics
                Count.setUid(accountInfo.userId);

            }
        });
    }

    /**
     * 注册支付插件
     *
     * @param pluginClass 插件实现的类
     * @param method 支付方式
     */
    public static void registerPaymentPlugin(final Context context,
                                             final Class<? extends DynamicPaymentPlugin> pluginClass, final PaymentMethod method) {
        // Performs the same test as checkInit, inline. Registration is posted, so it runs after
        // the startup task and uses the given context, not null, for getInstance.
        if (sApiHandler == null) {
            throw new IllegalStateException("please invoke SkynetPay.initialize() first");
        }
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginManager.getInstance(context).registerPaymentPlugin(pluginClass, method);
            }
        });
    }

    /**
     * 获取预测支付方式
     *
     * @param listener 回调接口
     */
    public static void getPredictPayment(final PaymentListener listener) {
        // Unlike most methods here, a missing initialize does not throw: the error is logged and
        // the listener fails at once on the caller thread with a fixed JSON error string.
        if (sApiHandler == null) {
            Log.e(TAG, "please invoke SkynetPay.initialize() first");
            if (listener != null) {
                listener.onFail("{\"error_code\":\"404\",\"error_msg\":\"payment not found\"}");
            }
            return;
        }
        // When initialized, the listener is called on the background thread, not re-posted to the
        // main thread.
        sApiHandler.post(new Runnable() {

            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // null is passed as the product id; the overload below passes the caller's id to
                // the same plugin method.
                String predictedPayment = payFw.getPredictPayment(null);
                if (listener != null) {
                    // A null or empty prediction gives the same 404 JSON string used for the
                    // uninitialized case, so the listener cannot tell the two apart.
                    if (!TextUtils.isEmpty(predictedPayment)) {
                        listener.onSuccess(predictedPayment);
                    } else {
                        listener.onFail("{\"error_code\":\"404\",\"error_msg\":\"payment not found\"}");
                    }
                }
            }
        });
    }

    /**
     * 获取预测支付方式
     *
     * @param listener 回调接口
     */
    public static void getPredictPayment(final String productID, final PaymentListener listener) {
        // Same flow as the overload above, with the product id passed to the plugin.
        if (sApiHandler == null) {
            Log.e(TAG, "please invoke SkynetPay.initialize() first");
            if (listener != null) {
                listener.onFail("{\"error_code\":\"404\",\"error_msg\":\"payment not found\"}");
            }
            return;
        }
        sApiHandler.post(new Runnable() {

            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                String predictedPayment = payFw.getPredictPayment(productID);
                if (listener != null) {
                    if (!TextUtils.isEmpty(predictedPayment)) {
                        listener.onSuccess(predictedPayment);
                    } else {
                        listener.onFail("{\"error_code\":\"404\",\"error_msg\":\"payment not found\"}");
                    }
                }
            }
        });
    }

    /*
     * 查询支付方式是否可用
     */
    public static void isAvailablePayment(final Context ctx, final int methodId, final PaymentListener listener) {
        // Throws if initialize was never called.
        if (sApiHandler == null) {
            throw new IllegalStateException("please invoke SkynetPay.initialize() first");
        }

        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // The result is given to the listener without going through sMainHandler, so it
                // runs on whatever thread the plugin invokes the handler on. OK maps to onSuccess;
                // every other status maps to onFail, with the result's message.
                payFw.isAvailablePayment(ctx, methodId, new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        if (listener != null) {
                            final String msg = result.getMessage();
                            final PluginResult.Status status = result.getStatus();
                            if (status == Status.OK) {
                                listener.onSuccess(msg);
                            } else {
                                listener.onFail(msg);
                            }
                        }
                    }

                });
            }
        });

    }

    /**
     * 获取道具需要获得的道具
     *
     * @param identifier 道具标识
     */
    public static String getGivensForProduct(final String identifier) {
        // Runs synchronously on the caller thread. It throws before initialize and returns the
        // string "[]" until the startup task has finished.
        checkInit();
        if (!sHasInitializingDone) {
            printUninitWarning();
            return "[]";
        }
        PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager.getInstance(null).getPlugin(
                "payment");
        return payFw.getGivensForProduct(identifier);
    }

    /**
     * 获取道具购买后需要获得的道具
     *
     * @param cb 异步回调函数
     */
    public static void getGivensListForProduct(final SkynetCallBack cb) {
        // While startup is still running, the callback fails at once with an empty message on the
        // caller thread; a null cb is skipped in both that branch and the result handler.
        checkInit();
        if (!sHasInitializingDone) {
            printUninitWarning();
            if (cb != null) {
                cb.onFailed("");
            }
            return;
        }

        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // The result is passed straight through on the plugin's callback thread: OK gives
                // onSucceeded with the message, any other status gives onFailed.
                payFw.getGivensListForProduct(new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final PluginResult.Status status = result.getStatus();
                        final String msg = result.getMessage();
                        if (status == Status.OK) {
                            if (cb != null) {
                                cb.onSucceeded(msg);
                            }
                        } else {
                            if (cb != null) {
                                cb.onFailed(msg);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * 判断消费道具是否已经购买/消费过了
     *
     * @param identifier 道具标识（productId）
     * @return 如果已经购买/消费过了 返回true，否则返回false
     */
    public static boolean isProductPurchased(final String identifier) {
        // Synchronous. It returns false both before startup has finished and when the plugin
        // reports no purchase.
        checkInit();
        if (!sHasInitializingDone) {
            printUninitWarning();
            return false;
        }
        PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager.getInstance(null).getPlugin(
                "payment");
        return payFw.isProductPurchased(identifier);
    }

    /**
     * Warns callers who ask for plugin data before isSdkInitCompleted returns true.
     */
    private static void printUninitWarning() {
        Log.w(TAG, "should call this method after isSdkInitCompleted() returned true");
    }

    /**
     * 上下文对象activity改变得时候调用此方法
     */
    public static void setCurrentActivity(final Activity activity) {
        // Posted, so the new activity is stored only after all tasks queued before it have run.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                IxlavikCache.get().setCurrentActivity(activity);
            }
        });
    }

    /**
     * SDK 初始化完成状态
     *
     * @return true 初始化成功
     */
    public static boolean isSdkInitCompleted() {
        // do NOT call checkInit() here since this interface should rely on it
        return sHasInitializingDone;
    }

    /**
     * Always returns true; no state is read.
     */
    @Deprecated
    public static boolean isRedeemEnabled() {
        return true;
    }

    /**
     * 显示兑换码界面
     *
     * @param activity 当前Activity
     * @param listener 讯息回调接口
     */
    public static void showRedeemView(final Activity activity, final RedeemListener listener) {
        // Logs the call twice, through Log and through LogUtil, before posting. The result is
        // re-posted to the main thread; OK gives onRedeemSucceed, anything else gives
        // onRedeemFail, both with the result message. A null listener drops the result.
        checkInit();
        Log.i(TAG, "showRedeemView was called!");
        LogUtil.i(TAG, "showRedeemView showRedeemView");
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.showRedeemView(activity, new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        if (listener != null) {
                            sMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (result.getStatus() == Status.OK) {
                                        listener.onRedeemSucceed(result.getMessage());
                                    } else {
                                        listener.onRedeemFail(result.getMessage());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * 显示兑换码界面
     *
     * @param role     角色名
     * @param server   服务器id
     * @param listener 讯息回调接口
     */
    public static void showRedeemView(final Activity activity, final String role,
                                      final String server, final RedeemListener listener) {
        // Same flow as the two-argument overload, with the role and server passed to the plugin.
        checkInit();
        Log.i(TAG, "showRedeemView was called!");
        LogUtil.i(TAG, "showRedeemView showRedeemView");
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.showRedeemView(activity, role, server, new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        if (listener != null) {
                            sMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (result.getStatus() == Status.OK) {
                                        listener.onRedeemSucceed(result.getMessage());
                                    } else {
                                        listener.onRedeemFail(result.getMessage());
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * 获取兑换码讯息
     *
     * @param activity   context对象
     * @param redeemCode 兑换码
     * @param listener   讯息回调接口
     */
    public static void getRedeemResult(final Activity activity, final String redeemCode,
                                       final RedeemListener listener) {
        // The result handler is built before the plugin lookup and passed ahead of the code,
        // matching the plugin method's argument order. Results reach the listener on the main
        // thread.
        checkInit();
        Log.i(TAG, "getRedeemResult was called!");
        LogUtil.i(TAG, "getRedeemResult showRedeemView");
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        if (listener != null) {
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.getStatus() == Status.OK) {
                                        listener.onRedeemSucceed(result.getMessage());
                                    } else {
                                        listener.onRedeemFail(result.getMessage());
                                    }
                                }
                            });
                        }
                    }
                };

                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.getRedeemResult(activity, handler, redeemCode);
            }
        });
    }

    /**
     * The redeem methods above call this on the main thread through sMainHandler.
     */
    public static interface RedeemListener {

        void onRedeemSucceed(String message);

        void onRedeemFail(String message);
    }

    /**
     * Posted to the background thread; the version string goes to the payment plugin unchanged.
     */
    public static void setCustomVersion(final String version) {
        checkInit();
        sApiHandler.post(new Runnable() {

            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.setCustomVersion(version);
            }
        });
    }

    /**
     * @return SDK未初始化时返回true，否则返回standard插件的声音状态
     * @deprecated 此状态返回SDK内部音乐状态，用户不要使用该API
     */
    @Deprecated
    public static boolean isSoundEnabled() {
        // Returns true until startup finishes; after that the value comes from the standard
        // plugin.
        checkInit();
        if (!sHasInitializingDone) {
            printUninitWarning();
            return true;
        }
        StandardInterface payFw = (StandardInterface) PluginManager.getInstance(null).getPlugin(
                "standard");
        return payFw.isSoundEnabled();
    }

    /**
     * Return codes of getSoundStatus; SOUND_STATUS_LAST_SET is the default when no live state is
     * read.
     */
    public static final int SOUND_STATUS_ON = 1;
    public static final int SOUND_STATUS_OFF = 2;
    public static final int SOUND_STATUS_LAST_SET = 3;

    /**
     * @return SDK未初始化或支付方式不是cm时返回{@link #SOUND_STATUS_LAST_SET}；
     *         否则声音开启返回{@link #SOUND_STATUS_ON}，关闭返回{@link #SOUND_STATUS_OFF}
     */
    public static int getSoundStatus() {
        checkInit();
        // Starts at SOUND_STATUS_LAST_SET (3), which is returned unless every check below
        // succeeds.
        int status = SOUND_STATUS_LAST_SET;
        if (!sHasInitializingDone) {
            printUninitWarning();
        } else {
            IxlavikCache conf = IxlavikCache.get();
            String payway = conf.getConfig("pay");
            // With config "pay" set to "CM" and sound on, the result is SOUND_STATUS_ON (1); with
            // "pay" set to another value, 3 is kept and the plugin is not asked.
            if (payway.equalsIgnoreCase(PLUGIN_PAY_CMPP)) {
                StandardInterface payFw = (StandardInterface) PluginManager.getInstance(null).getPlugin(
                        "standard");
                if (payFw.isSoundEnabled()) {
                    status = SOUND_STATUS_ON;
                } else {
                    status = SOUND_STATUS_OFF;
                }
            }
        }
        return status;
    }

    /**
     * 通过反射调用支付插件的onApplicationCreate
     */
    public static void onApplicationCreate(final Context context) {
        // Needs no initialize and uses no handler. The payment class is loaded by name and its
        // onApplicationCreate(Context) is invoked with a null receiver, so the method must be
        // static. Any Throwable, whether a missing class or method, an access error or an
        // exception inside the call, is caught and only printed.
        try {
            Class<?> paymentClz = Class.forName("com.ixlavik.android.frame.PaymentPlugin");
            Method onAppCreateMethod = paymentClz.getDeclaredMethod("onApplicationCreate",
                    Context.class);
            onAppCreateMethod.invoke(null, context);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否为运营商版本
     *
     * @return SDK未初始化时返回false
     */
    public static boolean isOperaterVersion() {
        // Synchronous; returns false until startup has finished, then returns the standard
        // plugin's answer.
        checkInit();
        if (!sHasInitializingDone) {
            printUninitWarning();
            return false;
        }
        StandardInterface payFw =
                (StandardInterface) PluginManager.getInstance(null).getPlugin("standard");
        return payFw.isOperaterVersion();
    }

    /**
     * 当前Activity变化后调用此方法，SDK初始化完成前调用无效。
     *
     * @param activity 当前的Context
     */
    public static void onResume(final Activity activity) {
        // Does not call checkInit. Before startup finishes it silently does nothing, and nothing
        // is queued to run later.
        if (sHasInitializingDone) {
            sApiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The activity is stored before the plugin call, so it is kept even if the
                    // lookup or onResume throws. Such exceptions are swallowed by the empty catch.
                    IxlavikCache.get().setCurrentActivity(activity);
                    try {
                        PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                                .getInstance(null).getPlugin("payment");
                        payFw.onResume(activity);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * 设置当前Activity并通知支付插件onPause，SDK初始化完成前调用无效。
     *
     * @param activity context对象
     */
    public static void onPause(final Activity activity) {
        // Mirrors onResume: skipped before startup finishes; the activity is stored first and any
        // plugin exception is swallowed.
        if (sHasInitializingDone) {
            sApiHandler.post(new Runnable() {
                @Override
                public void run() {
                    IxlavikCache.get().setCurrentActivity(activity);
                    try {
                        PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                                .getInstance(null).getPlugin("payment");
                        payFw.onPause(activity);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Called on the main thread by getProductInfoByIdentifier.
     */
    public static interface ProductListener {
        /**
         * 获取商品信息成功回调
         *
         * @param product
         */
        void onGetProductInfoSuccessed(Product product);

        /**
         * 获取商品信息失败回调
         *
         * @param errorMsg 失败信息
         */
        void onGetProductInfoFail(String errorMsg);
    }

    /**
     * 获取商品信息
     */
    public static void getProductInfoByIdentifier(final String identifier,
                                                  final ProductListener listener) {
        // The handler re-posts to the main thread. On OK the result is converted with
        // asObject(Product.class) there; on any other status its message goes to
        // onGetProductInfoFail.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        if (listener != null) {
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result.getStatus() == PluginResult.Status.OK) {
                                        Product product = result.asObject(Product.class);
                                        listener.onGetProductInfoSuccessed(product);
                                    } else {
                                        listener.onGetProductInfoFail(result.getMessage());
                                    }
                                }
                            });
                        }
                    }
                };

                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.getProductInfoByIdentifier(identifier, handler);
            }
        });
    }

    /**
     * 购买道具
     *
     * @param activity          当前Activity
     * @param productIdentifier 道具标识
     * @param point             道具点数
     * @param cb                回调函数
     */
    public static void purchaseProduct(final Activity activity, final String productIdentifier,
                                       final int point, final PurchaseCallback cb) {
        // The statistics event is recorded on the caller thread before the task is posted, so it
        // is counted even if the purchase later fails.
        checkInit();
        Count.onActionReportEventSingle(Count.CASUAL_GAME_PAY_INTERFACE, Count.VALUE_EMPTY);
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        // Status and message are read on the plugin's callback thread. Only the
                        // product identifier, not the result body, is passed to the success
                        // callback on the main thread.
                        final PluginResult.Status status = result.getStatus();
                        final String message = result.getMessage();
                        if (cb != null) {
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (status == Status.OK) {
                                        cb.onPurchaseSucceeded(productIdentifier);
                                    } else {
                                        cb.onPurchaseFailed(productIdentifier, message);
                                    }
                                }
                            });
                        }
                    }
                };
                // -1.0F fills the price argument and null fills the description, extra info and
                // server id arguments of the eight-argument plugin call.
                payFw.purchaseProduct(activity, productIdentifier, -1.0F, null, null, null, point, handler);
            }
        });
    }

    /**
     * 使用指定支付方式购买道具
     *
     * @param activity 当前Activity
     * @param idf      道具标识
     * @param methodId 支付方式ID
     * @param discount 折扣
     * @param cb       回调函数
     */
    public static void purchaseProduct(final Activity activity, final String idf, final int methodId,
                                       final float discount, final PurchaseCallback cb) {
        // Same flow as the overload above, but the caller's payment method id and discount go to a
        // different plugin method.
        checkInit();
        Count.onActionReportEventSingle(Count.CASUAL_GAME_PAY_INTERFACE, Count.VALUE_EMPTY);
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final PluginResult.Status status = result.getStatus();
                        final String message = result.getMessage();
                        if (cb != null) {
                            sMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (status == Status.OK) {
                                        cb.onPurchaseSucceeded(idf);
                                    } else {
                                        cb.onPurchaseFailed(idf, message);
                                    }
                                }
                            });
                        }
                    }
                };
                // The callback receives idf, the identifier the caller passed, on the main thread.
                payFw.purchaseProduct(activity, idf, methodId, discount, handler);
            }
        });
    }

    /**
     * 购买道具 角色版
     *
     * @param identify  道具标识
     * @param cashValue 道具价格
     * @param desc      道具描述
     * @param extraInfo 透传字段
     * @param serverId  服务器ID
     * @param roleId    角色ID
     * @param point     道具点数
     * @param cb        回调函数
     */
    public static void purchaseProduct(final String identify, final float cashValue, final String desc,
                                       final String extraInfo, final String serverId, final String roleId,
                                       final int point, final ChargeCallback cb) {
        // Records no statistics event and ignores any activity argument: the plugin gets the
        // activity last stored in the cache.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        final PluginResult.Status status = result.getStatus();
                        String orderId = "";
                        // CREATED_ORDER and OK both count as an order. With a raw message of
                        // {"order_id":"A1"}, onOrderCreated gets the caller's extraInfo and
                        // serverId and "A1". A raw message that is not a JsonObject throws
                        // ClassCastException, which is caught, so orderId stays "".
                        if (status == Status.CREATED_ORDER || status == Status.OK) {
                            try {
                                JsonObject json = (JsonObject) result.getRawMessage();
                                if (json.has("order_id")) {
                                    orderId = json.get("order_id").getAsString();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            // The callback runs on the plugin's callback thread, not through
                            // sMainHandler.
                            if (cb != null) {
                                cb.onOrderCreated(extraInfo, serverId, orderId);
                            }
                        } else {
                            if (cb != null) {
                                cb.onChargePageFinished();
                            }
                        }
                    }
                };

                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // roleId is passed to the plugin in addition to the other purchase values.
                payFw.purchaseProduct(IxlavikCache.get().getCurrentActivity(), identify, cashValue,
                        desc, extraInfo, serverId, roleId, point, handler);
            }
        });
    }

    /**
     * 使用指定支付方式购买
     *
     * @param methodId      支付方式ID
     * @param cashValue     商品的价值
     * @param desc          商品描述
     * @param extraInfo     透传字段
     * @param serverId      当前服务器的ID
     * @param cb            回调接口，定义在ChargeCallback中
     */
    public static void purchaseProduct(final int methodId, final float cashValue, final String desc,
                                       final String extraInfo, final String serverId, final ChargeCallback cb) {
        // Handles results like the role overload above; the caller gives a payment method id
        // instead of a product identifier.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        final PluginResult.Status status = result.getStatus();
                        String orderId = "";
                        if (status == Status.CREATED_ORDER || status == Status.OK) {
                            try {
                                JsonObject json = (JsonObject) result.getRawMessage();
                                if (json.has("order_id")) {
                                    orderId = json.get("order_id").getAsString();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (cb != null) {
                                cb.onOrderCreated(extraInfo, serverId, orderId);
                            }
                        } else {
                            if (cb != null) {
                                cb.onChargePageFinished();
                            }
                        }
                    }
                };

                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // The product identifier is a fixed constant string; the caller's methodId and
                // cash value go with it.
                payFw.purchaseProduct(IxlavikCache.get().getCurrentActivity(), methodId,
                        "com.talvetro.online.charge.product.1409536810446", cashValue,
                        desc, extraInfo, serverId, handler);
            }
        });
    }

    /**
     * 启动充值/支付页面
     *
     * @param cashValue    总价格
     * @param productDesc  商品描述
     * @param extraInfo    透传字段
     * @param serverId     当前服务器的ID
     * @param point        道具点数
     * @param callbackFunc 回调函数，定义在ChargeCallback中
     */
    public static void showChargePage(final float cashValue, final String productDesc,
                                      final String extraInfo, final String serverId, final int point,
                                      final ChargeCallback callbackFunc) {
        // Both statistics calls run on the caller thread before posting, so they happen even if
        // the charge is later cancelled.
        checkInit();
        Count.onActionReportEventSingle(Count.ONLINE_GAME_PAY_INTERFACE, Count.VALUE_EMPTY);
        Count.record();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        // Only CREATED_ORDER leads to onOrderCreated. OK and every other status
                        // lead to onChargePageFinished, which differs from the purchaseProduct
                        // variants. All three values come from the response. If "extral_info" or
                        // "server_id" is missing, or the response is not a JsonObject, the
                        // argument is passed instead, and a missing "order_id" gives "".
                        if (result.getStatus() == Status.CREATED_ORDER) {
                            String returnedExtraInfo = extraInfo;
                            String orderId = "";
                            String returnedServerId = serverId;
                            try {
                                JsonObject json = (JsonObject) result.getRawMessage();
                                returnedExtraInfo = json.has("extral_info") ? json.get("extral_info").getAsString() : extraInfo;
                                orderId = json.has("order_id") ? json.get("order_id").getAsString() : "";
                                returnedServerId = json.has("server_id") ? json.get("server_id").getAsString() : serverId;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (callbackFunc != null) {
                                callbackFunc.onOrderCreated(returnedExtraInfo,
                                        returnedServerId, orderId);
                            }

                        } else {
                            if (callbackFunc != null) {
                                callbackFunc.onChargePageFinished();
                            }
                        }
                    }
                };
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // Passes the same fixed product identifier as the methodId purchase overload, with
                // the caller's price and description.
                payFw.purchaseProduct(IxlavikCache.get().getCurrentActivity(),
                        "com.talvetro.online.charge.product.1409536810446",
                        cashValue, productDesc, extraInfo, serverId,
                        point, handler);
            }
        });
    }

    /**
     * 启动充值/支付页面
     *
     * @param extraInfo      透传字段
     * @param serverId       当前服务器的ID
     * @param point          道具点数
     * @param callbackFunc   回调函数，定义在ChargeCallback中
     */
    public static void showChargePage(final String extraInfo, final String serverId, final int point,
                                      final ChargeCallback callbackFunc) {
        // Same flow as the overload above, with no price or description from the caller.
        checkInit();
        Count.onActionReportEventSingle(Count.ONLINE_GAME_PAY_INTERFACE, Count.VALUE_EMPTY);
        Count.record();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        // Same as the other showChargePage.
                        if (result.getStatus() == Status.CREATED_ORDER) {
                            String returnedExtraInfo = extraInfo;
                            String orderId = "";
                            String returnedServerId = serverId;
                            try {
                                JsonObject json = (JsonObject) result.getRawMessage();
                                returnedExtraInfo = json.has("extral_info") ? json.get("extral_info").getAsString() : extraInfo;
                                orderId = json.has("order_id") ? json.get("order_id").getAsString() : "";
                                returnedServerId = json.has("server_id") ? json.get("server_id").getAsString() : serverId;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (callbackFunc != null) {
                                callbackFunc.onOrderCreated(returnedExtraInfo,
                                        returnedServerId, orderId);
                            }

                        } else {
                            if (callbackFunc != null) {
                                callbackFunc.onChargePageFinished();
                            }
                        }
                    }
                };
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // -1.0F fills the price and null fills the description; extraInfo, serverId and
                // point come from the caller.
                payFw.purchaseProduct(IxlavikCache.get().getCurrentActivity(),
                        "com.talvetro.online.charge.product.1409536810446",
                        -1.0F, null, extraInfo, serverId,
                        point, handler);
            }
        });
    }

    /**
     * 购买道具
     *
     * @param identify       商品的标识
     * @param cashValue      总价格
     * @param productDesc    商品描述
     * @param extraInfo      透传字段
     * @param serverId       当前服务器的ID
     * @param point          道具点数
     * @param callbackFunc   回调函数，定义在ChargeCallback中
     */
    public static void purchaseProduct(final String identify, final float cashValue,
                                       final String productDesc, final String extraInfo, final String serverId,
                                       final int point, final ChargeCallback callbackFunc) {
        // Records no statistics event. CREATED_ORDER and OK both lead to onOrderCreated with the
        // caller's extraInfo and serverId, and order_id read from the raw JSON.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        final PluginResult.Status status = result.getStatus();
                        if (status == Status.CREATED_ORDER || status == Status.OK) {
                            String orderId = "";
                            try {
                                // A raw message that is not a JsonObject is caught as Throwable,
                                // so orderId stays "" and the callback still runs.
                                JsonObject json = (JsonObject) result.getRawMessage();
                                if (json.has("order_id")) {
                                    orderId = json.get("order_id").getAsString();
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            if (callbackFunc != null) {
                                callbackFunc.onOrderCreated(extraInfo, serverId, orderId);
                            }
                        } else {
                            if (callbackFunc != null) {
                                callbackFunc.onChargePageFinished();
                            }
                        }
                    }
                };
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                // Unlike the role overload, no roleId is sent.
                payFw.purchaseProduct(IxlavikCache.get().getCurrentActivity(), identify,
                        cashValue, productDesc, extraInfo, serverId,
                        point, handler);
            }
        });
    }

    /**
     * The methods in this class that take it call it on the plugin's callback thread, without
     * sMainHandler.
     */
    public static interface ChargeCallback {

        void onOrderCreated(String extraInfo, String serverId, String orderId);

        void onChargePageFinished();
    }

    /**
     * Called on the main thread; both methods receive the identifier the caller passed to
     * purchaseProduct.
     */
    public static interface PurchaseCallback {

        void onPurchaseSucceeded(String identifier);

        void onPurchaseFailed(String identifier, String message);
    }

    /**
     * getPredictPayment calls this on the caller thread when the SDK is uninitialized and on the
     * background thread otherwise; isAvailablePayment calls it from the plugin's result handler.
     */
    public static interface PaymentListener {
        /**
         * 成功回调
         *
         * @param paymentList
         */
        void onSuccess(String paymentList);

        /**
         * 失败回调
         *
         * @param errorMsg 失败信息
         */
        void onFail(String errorMsg);
    }

    /**
     * 显示退出确认
     */
    public static void showExit(final Activity activity, final ExitCallback cb) {
        Log.i(TAG, "showExit");
        // Before initialize, the exit is confirmed at once on the caller thread and no plugin is
        // asked.
        if (sApiHandler == null) {
            if (cb != null) {
                cb.onExitConfirmed();
            }
            return;
        }

        // At this point sApiHandler is not null, so this check always passes.
        checkInit();
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                final StandardInterface payFw = (StandardInterface) PluginManager.getInstance(null)
                        .getPlugin("standard");

                PluginResultHandler handler = new PluginResultHandler() {
                    @Override
                    public void onHandlePluginResult(final PluginResult result) {
                        if (cb != null) {
                            sMainHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // OK means the exit was confirmed; every other status is
                                    // treated as cancelled. Both callbacks run on the main thread.
                                    if (result.getStatus() == Status.OK) {
                                        cb.onExitConfirmed();
                                    } else {
                                        cb.onExitCanceled();
                                    }
                                }
                            });
                        }
                    }
                };
                // The exit dialog comes from the standard plugin, not the payment plugin.
                payFw.showExit(activity, handler);
            }
        });
    }

    /**
     * 动态切换计费模式方法
     * @param chargeOnce 传递给支付插件的计费模式开关
     */
    public static void setCharegeOnce(final boolean chargeOnce){
        // Same test as checkInit, inline; the flag reaches the payment plugin only when the posted
        // task runs.
        if (sApiHandler == null) {
            throw new IllegalStateException("please invoke SkynetPay.initialize() first");
        }
        sApiHandler.post(new Runnable() {
            @Override
            public void run() {
                PaymentFrameworkInterface payFw = (PaymentFrameworkInterface) PluginManager
                        .getInstance(null).getPlugin("payment");
                payFw.setCharegeOnce(chargeOnce);
            }
        });
    }

    public static interface ExitCallback {

        void onExitConfirmed();

        void onExitCanceled();
    }

    /**
     * The hook has an empty default body, so a subclass overrides only what it needs. initialize
     * calls it on the activity's UI thread once the plugins have loaded.
     */
    public static abstract class SkynetInterface {
        /**
         * 初始化成功
         */
        public void onSdkInitializeCompleted() {

        }
    }

    /**
     * Used by getGivensListForProduct. onFailed gets an empty string when called before startup
     * has finished.
     */
    public static abstract class SkynetCallBack {
        /**
         * 成功回调
         *
         * @param msg 返回的消息
         */
        public abstract void onSucceeded(String msg);

        /**
         * 失败回调
         *
         * @param msg 失败信息
         */
        public abstract void onFailed(String msg);
    }

    /**
     * Runs on the background thread at the end of startup. The package name, app version name, SDK
     * version and channel id are gathered under the keys pk, gv, sv and ic.
     */
    private static void initRequestApkMeta(Activity activity) {
        HashMap<String, String> sdkMeta = new HashMap<String, String>();
        sdkMeta.put("pk", activity.getPackageName());
        String version = AppUtils.getVersionName(activity);
        sdkMeta.put("gv", version);
        String sdkVersion = IxlavikCache.get().getSdkVersion();
        sdkMeta.put("sv", sdkVersion);
        String channelId = IxlavikCache.get().getChannelId();
        sdkMeta.put("ic", channelId);
        String appMeta = "a_meta";
        IxlavikCache cache = IxlavikCache.get();

        // The map already stored under "a_meta" is updated in place and put back. Other keys are
        // kept and these four are overwritten: {"pk":"old","x":"1"} becomes
        // {"pk":<package>,"x":"1","gv":...,"sv":...,"ic":...}. With no stored map, a new one is
        // made.
        Map<String, String> oldMeta = (Map<String, String>) cache.get(appMeta);
        if (oldMeta == null) {
            oldMeta = new HashMap<String, String>();
        }
        oldMeta.putAll(sdkMeta);
        cache.put(appMeta, oldMeta);
    }

}
