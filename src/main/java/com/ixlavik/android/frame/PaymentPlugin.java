/*
 * Resolves products from the cached settings and picks a payment method through a fallback chain.
 * It asks the backend for an order with a blocking request, then posts the chosen plugin's pay to
 * the main looper behind a wrapping handler that records activation purchases and sends the order
 * reports. Redemption goes the other way round: the dialog is on the main thread and the request
 * on RequestExecutor's pool. initialize must run before purchases, redeems or isProductPurchased,
 * since it creates the database and reads the user id; onUserLogin refreshes that id.
 */
package com.ixlavik.android.frame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixlavik.android.Ixlavik;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.bigdata.BigDataManager;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.internal.RequestExecutor;
import com.ixlavik.lib.internal.ServerError;
import com.ixlavik.lib.plugin.PluginManager;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResult.Status;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.CmccPaymentAbstract;
import com.ixlavik.lib.plugin.interfaces.OnPauseListener;
import com.ixlavik.lib.plugin.interfaces.OnResumeListener;
import com.ixlavik.lib.plugin.interfaces.PaymentFrameworkInterface;
import com.ixlavik.lib.plugin.interfaces.PaymentInterface;
import com.ixlavik.lib.plugin.interfaces.PluginInterface;
import com.ixlavik.lib.statistics.Count;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The "payment" plugin: the product catalogue of the settings file and the purchase flow. Ixlavik
 * calls it on its api thread; the payment plugins pay on the main thread.
 */
public class PaymentPlugin implements PaymentFrameworkInterface {

    private static final String TAG = "PaymentPlugin";

    /**
     * Every plugin pay call and dialog goes through this main-looper handler, whatever thread the
     * public methods are called on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Only ever assigned an application context, so no activity is held through this field.
     */
    private Context context;
    /**
     * Created in initialize, which must run before any purchase, redeem or isProductPurchased
     * call.
     */
    private PurchaseDatabase database;
    /**
     * Sent as custom_version with each order; null until setCustomVersion is called.
     */
    private String customVersion;
    /**
     * Read at purchase time as the inverse of isRepeat, so a change affects later purchases only.
     */
    private boolean chargeOnce;
    /**
     * Read at initialize and refreshed by onUserLogin; sent with every order and redeem.
     */
    private String userId;
    /**
     * Set on the main thread just before pay and read by the focus listener; it keeps the last
     * plugin asked to pay, even after that payment has ended.
     */
    private volatile PaymentInterface payingPlugin;
    /**
     * Last activity given a focus listener; a repeat call for that same activity adds none.
     */
    private Activity focusActivity;

    /**
     * Hands the application's start on to the payment plugins that have a static
     * onApplicationCreate(Context).
     */
    @SuppressWarnings("unchecked")
    public static void onApplicationCreate(Context context) {
        IxlavikConfig.init(context);
        List<Map<String, Object>> methods =
                (List<Map<String, Object>>) IxlavikCache.get(context).get("payment_methods");
        // A missing payment_methods list is treated as empty, so no plugin class is touched.
        for (Map<String, Object> method : methods == null ? new ArrayList<Map<String, Object>>() : methods) {
            try {
                // Each entry's plugin value is a class name; the static method is found by
                // reflection and invoked with a null receiver, so classes without it are skipped
                // silently and any other failure, class loading included, is only logged.
                Class.forName((String) method.get("plugin")).getMethod("onApplicationCreate", Context.class)
                        .invoke(null, context);
            } catch (NoSuchMethodException e) {
                // nothing to do at the application's start
            } catch (Throwable e) {
                Log.w(TAG, "onApplicationCreate of " + method.get("plugin") + ": " + e);
            }
        }
    }

    @Override
    public void initialize(Context context) {
        // Keeps the application context rather than the one passed in, which may be an activity.
        this.context = context.getApplicationContext();
        database = new PurchaseDatabase(this.context);
        // Looked up with the given context here; the other methods use the context-free
        // IxlavikCache.get().
        userId = (String) IxlavikCache.get(context).get("user_id");
    }

    /**
     * Linear scan of the cached products by identifier, returning the first match, or null when
     * there is no match or no list; every product needs an identifier, since equals is called on
     * it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> findProduct(String identifier) {
        List<Map<String, Object>> products = (List<Map<String, Object>>) IxlavikCache.get().get("products");
        if (products != null) {
            for (Map<String, Object> product : products) {
                if (product.get("identifier").equals(identifier)) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * type may be any boxed number after parsing, so it is read through Number; a product without
     * a type throws here.
     */
    private static int typeOf(Map<String, Object> product) {
        return ((Number) product.get("type")).intValue();
    }

    /**
     * Found by the method's name; a plugin that is not a PaymentInterface counts as absent.
     */
    private static PaymentInterface pluginOf(PaymentMethod method) {
        PluginInterface plugin = PluginManager.getInstance(null).getPlugin(method.name);
        return plugin instanceof PaymentInterface ? (PaymentInterface) plugin : null;
    }

    /**
     * Matches by string id, so int ids are converted by callers first; null when no configured
     * method matches.
     */
    private static PaymentMethod methodById(String id) {
        for (PaymentMethod method : PluginManager.getInstance(null).getPaymentMethods()) {
            if (method.id.equals(id)) {
                return method;
            }
        }
        return null;
    }

    /**
     * The method's own codes of the product, each as a value and all of them under the method's
     * name, with the method id.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> paramsFor(PaymentMethod method, Map<String, Object> product) {
        // Example: for a method named m whose product has methods {m: {cmCode: c}}, the result is
        // {methodid, cmCode: c, m: {cmCode: c}}; with no product, or no entry for m, it holds
        // methodid alone.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("methodid", method.id);
        Map<String, Object> methods = product == null ? null : (Map<String, Object>) product.get("methods");
        // The nested entry is cast to HashMap, so the settings must have been parsed into HashMap
        // instances.
        HashMap<String, Object> own = methods == null ? null : (HashMap<String, Object>) methods.get(method.name);
        if (own != null) {
            params.putAll(own);
            // Own codes are added after methodid, so an own code named methodid would replace it.
            params.put(method.name, own);
        }
        return params;
    }

    /**
     * A null method, a missing or disabled plugin, or one whose shouldFilter rejects these params
     * all make the method unavailable.
     */
    private static boolean isAvailable(PaymentMethod method, Map<String, Object> product) {
        PaymentInterface plugin = method == null ? null : pluginOf(method);
        return plugin != null && plugin.isEnabled() && !plugin.shouldFilter(paramsFor(method, product));
    }

    /**
     * The method asked for when there is one; else the first available of the methods the user is
     * mature for, the settings' "pay" and the methods in their order.
     */
    private static PaymentMethod chooseMethod(String methodId, Map<String, Object> product, List<String> mature) {
        // An explicit id never falls back: if that method is unavailable the answer is null, even
        // when others would work.
        if (methodId != null) {
            PaymentMethod method = methodById(methodId);
            return isAvailable(method, product) ? method : null;
        }
        // Mature methods are tried in the order BigDataManager returns them.
        for (String id : mature) {
            PaymentMethod method = methodById(id);
            if (isAvailable(method, product)) {
                return method;
            }
        }
        // Example: with no mature methods, pay naming B, and methods [A, B, C] where A is disabled
        // and B is filtered out, the pay loop finds nothing and the last loop returns C.
        List<PaymentMethod> methods = PluginManager.getInstance(null).getPaymentMethods();
        // pay is compared ignoring case; a null pay matches nothing, since equalsIgnoreCase
        // returns false for null.
        String pay = IxlavikCache.get().getConfig("pay");
        for (PaymentMethod method : methods) {
            if (method.name.equalsIgnoreCase(pay) && isAvailable(method, product)) {
                return method;
            }
        }
        for (PaymentMethod method : methods) {
            if (isAvailable(method, product)) {
                return method;
            }
        }
        return null;
    }

    @Override
    public String getPredictPayment(String productIdentifier) {
        // Same choice a purchase without a method id would make; an unknown product passes null,
        // so plugins filter on methodid alone.
        PaymentMethod method = chooseMethod(null, findProduct(productIdentifier),
                BigDataManager.getInstance().getMatureMethods(context));
        return method == null ? null : method.toString();
    }

    @Override
    public void isAvailablePayment(Context context, int methodId, PluginResultHandler handler) {
        // The int id is compared as text, so 3 matches a method whose id is "3"; no product is
        // given, so shouldFilter sees only methodid.
        PaymentMethod method = methodById(String.valueOf(methodId));
        if (isAvailable(method, null)) {
            handler.onHandlePluginResult(new PluginResult(Status.OK, method.toString()));
        } else {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, "payment " + methodId + " is not available"));
        }
    }

    @Override
    public String getGivensForProduct(String identifier) {
        Map<String, Object> product = findProduct(identifier);
        Object givens = product == null ? null : product.get("givens");
        // An unknown product, or one without givens, yields the text []; otherwise the givens
        // value is serialized by Gson.
        return givens == null ? "[]" : new Gson().toJson(givens);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void getGivensListForProduct(PluginResultHandler handler) {
        // Maps each identifier that has givens to its givens as a JSON tree; products without
        // givens are left out.
        JsonObject list = new JsonObject();
        List<Map<String, Object>> products = (List<Map<String, Object>>) IxlavikCache.get().get("products");
        for (Map<String, Object> product : products) {
            if (product.get("givens") != null) {
                list.add((String) product.get("identifier"), new Gson().toJsonTree(product.get("givens")));
            }
        }
        handler.onHandlePluginResult(new PluginResult(Status.OK, list));
    }

    /**
     * Bought activation products are in the database; a China Mobile product also counts when the
     * billing SDK has its billing index activated.
     */
    @Override
    public boolean isProductPurchased(String identifier) {
        // The local database answers first, so a recorded activation needs no SDK query.
        if (database.contains(identifier)) {
            return true;
        }
        Map<String, Object> product = findProduct(identifier);
        // For each configured method, a plugin that is a CmccPaymentAbstract is asked about the
        // product's own cmCode; an unknown product has no cmCode, so only the database counts for
        // it.
        for (PaymentMethod method : PluginManager.getInstance(null).getPaymentMethods()) {
            PaymentInterface plugin = pluginOf(method);
            String cmCode = (String) paramsFor(method, product).get("cmCode");
            if (plugin instanceof CmccPaymentAbstract && cmCode != null
                    && ((CmccPaymentAbstract) plugin).getActivateFlag(cmCode)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void showRedeemView(Activity activity, PluginResultHandler handler) {
        // role and server stay null on this path and are sent to the backend as such.
        showRedeemView(activity, null, null, handler);
    }

    /**
     * A dialog with a code field; its OK asks the backend for the code.
     */
    @Override
    public void showRedeemView(final Activity activity, final String role, final String server,
                               final PluginResultHandler handler) {
        // Built on the main looper because this method may be called from the api thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(activity);
                input.setHint("请输入兑换码");
                // setCancelable(false) keeps back and outside touches from closing the dialog, so
                // every close comes from a button and is reported to the handler.
                new AlertDialog.Builder(activity)
                        .setTitle("兑换码")
                        .setView(input)
                        .setCancelable(false)
                        .setPositiveButton("兑换", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Trimmed, so a code of only spaces becomes empty and redeem
                                // refuses it.
                                final String code = input.getText().toString().trim();
                                // The request blocks, so it is moved off the main thread onto
                                // RequestExecutor's pool; the handler is then called on that pool
                                // thread.
                                RequestExecutor.getThreadPoolExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        redeem(code, role, server, handler);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.onHandlePluginResult(new PluginResult(Status.CANCEL, "canceled"));
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void getRedeemResult(Activity activity, PluginResultHandler handler, String redeemCode) {
        // Unlike the dialog path, the blocking request runs on the calling thread, with no role or
        // server.
        redeem(redeemCode, null, null, handler);
    }

    /**
     * OK with the identifier of the product the code gives; an empty code is refused here.
     */
    private void redeem(String code, String role, String server, PluginResultHandler handler) {
        if (TextUtils.isEmpty(code)) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, "redeem code is empty"));
            return;
        }
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("code", code);
        params.put("role", role);
        params.put("server_id", server);
        params.put("user_id", userId);
        Object answer = RequestExecutor.makeBlockRequest("POST", "redeem", params, -1, JsonObject.class);
        // Any answer that is not a JsonObject is taken to be a ServerError, and its message is
        // reported.
        if (!(answer instanceof JsonObject)) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, ((ServerError) answer).message));
            return;
        }
        // The answer must carry identifier; it is returned even when no local product has that
        // identifier.
        String identifier = ((JsonObject) answer).get("identifier").getAsString();
        Map<String, Object> product = findProduct(identifier);
        // Only leisure activation products are recorded, which makes isProductPurchased true for
        // them from now on.
        if (product != null && typeOf(product) == Ixlavik.Product.TYPE_LEISURE_ACTIVATION) {
            database.add(identifier);
        }
        handler.onHandlePluginResult(new PluginResult(Status.OK, identifier));
    }

    @Override
    public void setCustomVersion(String version) {
        customVersion = version;
    }

    @Override
    public void onResume(Activity activity) {
        // Fans out to every plugin registered as an OnResumeListener, in PluginManager's order;
        // onPause below does the same for pauses.
        for (PluginInterface plugin : PluginManager.getInstance(null).getPlugins(OnResumeListener.class)) {
            ((OnResumeListener) plugin).onResume(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        for (PluginInterface plugin : PluginManager.getInstance(null).getPlugins(OnPauseListener.class)) {
            ((OnPauseListener) plugin).onPause(activity);
        }
    }

    @Override
    public void getProductInfoByIdentifier(String identifier, PluginResultHandler handler) {
        Map<String, Object> product = findProduct(identifier);
        if (product == null) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, "product not found: " + identifier));
        } else {
            // The product map is serialized whole through Gson, so the handler receives every
            // settings field of it.
            handler.onHandlePluginResult(new PluginResult(Status.OK,
                    new Gson().toJsonTree(product).getAsJsonObject()));
        }
    }

    @Override
    public void purchaseProduct(Activity activity, String identifier, float cashValue, String desc,
                                String extraInfo, String serverId, int point, PluginResultHandler handler) {
        // A discount of 0 means none; a null method id lets chooseMethod pick, consulting mature
        // methods.
        purchase(activity, identifier, null, 0, cashValue, desc, extraInfo, serverId, null, point, handler);
    }

    @Override
    public void purchaseProduct(Activity activity, String identifier, int methodId, float discount,
                                PluginResultHandler handler) {
        // cashValue -1 means the settings price is used before the discount; for example a price
        // of 6 with discount 0.8 gives 4.8.
        purchase(activity, identifier, String.valueOf(methodId), discount, -1.0F, null, null, null, null, 0,
                handler);
    }

    @Override
    public void purchaseProduct(Activity activity, String identifier, float cashValue, String desc,
                                String extraInfo, String serverId, String roleId, int point,
                                PluginResultHandler handler) {
        purchase(activity, identifier, null, 0, cashValue, desc, extraInfo, serverId, roleId, point, handler);
    }

    @Override
    public void purchaseProduct(Activity activity, int methodId, String identifier, float cashValue,
                                String desc, String extraInfo, String serverId, PluginResultHandler handler) {
        // Fixed method id without a discount; mature methods are not consulted because an id is
        // given.
        purchase(activity, identifier, String.valueOf(methodId), 0, cashValue, desc, extraInfo, serverId, null,
                0, handler);
    }

    /**
     * Chooses the method, has the backend create the order and lets the method's plugin pay. A
     * leisure product reports only the end; an online charge reports CREATED_ORDER with the order,
     * before the payment or after its success as the plugin's create-order point says, and a
     * failure. A leisure product still pays when no order could be made; an online charge fails.
     */
    private void purchase(final Activity activity, final String identifier, String methodId, float discount,
                          float cashValue, String desc, String extraInfo, String serverId, String roleId,
                          int point, final PluginResultHandler handler) {
        Map<String, Object> product = findProduct(identifier);
        if (product == null) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, "product not found: " + identifier));
            return;
        }
        final int type = typeOf(product);
        // Only online charges need a backend order and send CREATED_ORDER; every other type
        // follows the leisure flow.
        final boolean online = type == Ixlavik.Product.TYPE_ONLINE_CHARGE;
        // Mature methods are fetched only when no method id was given, since chooseMethod ignores
        // them otherwise; the empty list keeps from_maturity false.
        List<String> mature = methodId == null ? BigDataManager.getInstance().getMatureMethods(context)
                : new ArrayList<String>();
        final PaymentMethod method = chooseMethod(methodId, product, mature);
        if (method == null) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, "payment not found"));
            return;
        }
        // Example: cashValue 0, a settings price of 10 and discount 0.5 give 5; cashValue 12
        // replaces the settings price, and a discount of 0 or less leaves the price unchanged.
        float price = cashValue > 0 ? cashValue : ((Number) product.get("price")).floatValue();
        if (discount > 0) {
            price *= discount;
        }
        // Starts from the method's own codes, then adds the common fields, so a common key
        // overwrites an own code of the same name.
        final HashMap<String, Object> params = paramsFor(method, product);
        params.put("context", activity);
        params.put("id", product.get("id"));
        params.put("pay_from", online ? Count.VALUE_PAY_FROM_LDB : Count.VALUE_CASUAL);
        params.put("name", product.get("name"));
        params.put("desc", desc != null ? desc : product.get("description"));
        params.put("price", price);
        // Every purchase asks to pay by SMS; isRepeat is the inverse of the flag from
        // setCharegeOnce.
        params.put("useSms", true);
        params.put("isRepeat", !chargeOnce);
        // True when the chosen method is in the mature list, which is empty whenever a method id
        // was passed.
        params.put("from_maturity", mature.contains(method.id));

        // The order carries the final price, after cashValue and discount, not the settings price.
        HashMap<String, Object> orderParams = new HashMap<String, Object>();
        orderParams.put("product_id", product.get("id"));
        orderParams.put("identifier", identifier);
        orderParams.put("price", price);
        orderParams.put("method_id", method.id);
        orderParams.put("extral_info", extraInfo);
        orderParams.put("server_id", serverId);
        orderParams.put("role_id", roleId);
        orderParams.put("point", point);
        orderParams.put("user_id", userId);
        orderParams.put("custom_version", customVersion);
        // The request blocks the calling thread, which the class expects to be Ixlavik's api
        // thread rather than the main thread.
        Object answer = RequestExecutor.makeBlockRequest("POST", "orders", orderParams, -1, JsonObject.class);
        // Any other answer counts as no order; in the leisure flow order then stays null.
        final JsonObject order = answer instanceof JsonObject ? (JsonObject) answer : null;
        if (order != null) {
            // The backend's order id and price are passed to the plugin alongside the local price.
            params.put("order.id", order.get("order_id").getAsString());
            params.put("order.price", order.get("price").getAsFloat());
        } else if (online) {
            handler.onHandlePluginResult(new PluginResult(Status.ERROR, String.valueOf(answer)));
            return;
        }

        final PaymentInterface plugin = pluginOf(method);
        // Decides when CREATED_ORDER is sent: PAY_AFTER_CREATED sends it right away, before pay,
        // and PAY_BEFORE_CREATED sends it only once the plugin reports OK.
        final int createOrderPoint = plugin.getCreateOrderPoint(method);
        if (online && createOrderPoint == Ixlavik.PAY_AFTER_CREATED) {
            // order is not null here, because an online charge without one has already returned.
            handler.onHandlePluginResult(new PluginResult(Status.CREATED_ORDER, order));
        }
        // Wraps the caller's handler: results other than OK pass straight through, and OK is
        // turned into the reports this flow owes.
        final PluginResultHandler end = new PluginResultHandler() {
            @Override
            public void onHandlePluginResult(PluginResult result) {
                if (result.getStatus() != Status.OK) {
                    handler.onHandlePluginResult(result);
                    return;
                }
                // Recorded before any report, so isProductPurchased is already true when the
                // handler hears of the success.
                if (type == Ixlavik.Product.TYPE_LEISURE_ACTIVATION) {
                    database.add(identifier);
                }
                if (!online) {
                    // Leisure success is reported as OK with the backend order when there is one,
                    // otherwise with the plugin's own result.
                    handler.onHandlePluginResult(order != null ? new PluginResult(Status.OK, order) : result);
                } else if (createOrderPoint == Ixlavik.PAY_BEFORE_CREATED) {
                    handler.onHandlePluginResult(new PluginResult(Status.CREATED_ORDER, order));
                }
            }
        };
        // Focus wiring, payingPlugin and pay all run on the main thread in this order, so the
        // plugin gets focus changes from its first screen on.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                watchWindowFocus(activity);
                payingPlugin = plugin;
                plugin.pay(params, end);
            }
        });
    }

    /**
     * The paying plugin learns when the activity's window gains or loses focus.
     */
    private void watchWindowFocus(final Activity activity) {
        // A null activity is ignored, and the activity that already has the listener gets no
        // second one.
        if (activity == null || activity == focusActivity) {
            return;
        }
        focusActivity = activity;
        activity.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        // Goes to the current payingPlugin, which stays set after its payment
                        // ends, so it keeps getting focus changes until another plugin pays.
                        if (payingPlugin != null) {
                            payingPlugin.onWindowFocusChanged(activity, hasFocus);
                        }
                    }
                });
    }

    @Override
    public void setCharegeOnce(boolean chargeOnce) {
        this.chargeOnce = chargeOnce;
    }

    @Override
    public void onUserLogin() {
        // Refreshed from the cache so later orders and redeems carry the newly signed-in user's
        // id.
        userId = (String) IxlavikCache.get().get("user_id");
    }
}
