/*
 * Runs an Alipay payment for a request map. pay() stores the request's source and ids, sends click
 * events, and picks the static companyIndex from a company config cached in shared preferences. If
 * that cache is missing or older than a week, it hands the work to CompanyConfigTask on the thread
 * pool. Otherwise processPay() builds the quoted order string, signs it with the RSA key for
 * companyIndex, and starts PayRunnable on its own thread. Results go to the resultHandler stored
 * by pay(), either directly on a signing failure or through doCallBack(). pay() must run first,
 * because getOrderInfo() and processPay() read payFrom, payId and methodId.
 */
package com.ixlavik.android.alipay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ixlavik.android.Ixlavik;
import com.ixlavik.lib.bean.PaymentMethod;
import com.ixlavik.lib.bigdata.BigDataManager;
import com.ixlavik.lib.config.IxlavikConfig;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.internal.RequestExecutor;
import com.ixlavik.lib.internal.ResourceManager;
import com.ixlavik.lib.plugin.PluginResult;
import com.ixlavik.lib.plugin.PluginResultHandler;
import com.ixlavik.lib.plugin.interfaces.AbstractPaymentPlugin;
import com.ixlavik.lib.plugin.interfaces.OnAppInitListener;
import com.ixlavik.lib.statistics.Count;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.LogUtil;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;

public class AlipayPlugin extends AbstractPaymentPlugin implements OnAppInitListener {

	private static final String TAG = "AlipayV2Plugin";
	private static final int CREATE_ORDER_POINT = Ixlavik.PAY_BEFORE_CREATED;
	/**
	 * Static, so it is shared by every instance. It is the index into AlipayConfig.partnerIds,
	 * sellerIds and rsaPrivateKeys, so the partner, seller and signing key always come from the
	 * same slot. It is set to 0 when the cached config cannot be parsed.
	 */
	public static int companyIndex = 0;

	PluginResultHandler resultHandler;
	private ResourceManager resourceManager;

	/**
	 * Every pay() call overwrites these three from the request map, and getOrderInfo() and the
	 * event reports read them afterwards.
	 */
	String payFrom = "";
	String payId = "";
	String methodId = "";
	/**
	 * This is only assigned when the request contains "from_maturity", so a request without that
	 * key keeps the value from the previous call.
	 */
	boolean fromMaturity = false;

	Handler callbackHandler = new PluginHandler(this);
	
	@Override
	protected void onInitialize(Context context) {}

	/**
	 * A null or empty key returns null without asking resourceManager.
	 */
	public String getString(String key){
		if (!TextUtils.isEmpty(key))
			return resourceManager.getString(key);
		return null;
	}

	private String getOrderInfo(HashMap<String, Object> data){

		// Only requests from sources other than LDB and LDMEMBER get a prefix, and only when the
		// id does not start with "DD". For example, "1234" becomes "pk_1234", while "DD1234" stays
		// unchanged.
		String outTradeNo = (String) data.get("order.id");
		if(!payFrom.equals(Count.VALUE_PAY_FROM_LDB) && !payFrom.equals(Count.VALUE_PAY_FROM_LDMEMBER)){
			if(!outTradeNo.startsWith("DD"))
					outTradeNo = "pk_" + outTradeNo;
		}

		String itemName = (String) data.get("name");
		String itemDesc = (String) data.get("desc");

		// "price" is always unboxed, and "order.price" overrides it when that key is present.
		float price = (Float) data.get("price");
		if(data.containsKey("order.price")){
			price = (Float) data.get("order.price");
		}

		String alipaycallback;

		// Environments 3 and 4 choose the development notify address. LDB and LDMEMBER payments
		// use fixed coin-service addresses, and all other sources build the address from
		// apiBaseUrl.
		if(payFrom.equals(Count.VALUE_PAY_FROM_LDB) || payFrom.equals(Count.VALUE_PAY_FROM_LDMEMBER)){
			if(IxlavikConfig.serverEnvironment == 3 || IxlavikConfig.serverEnvironment == 4) {
				alipaycallback = "http://coins-dev.example:8819/alipay_notify_v2";
			} else {
				alipaycallback = "http://coins.example/alipay_notify_v2";

			}

			LogUtil.d(TAG, "alipay from ldb callback url=" + alipaycallback);

		}else{

			/** 小额支付宝回调地址 */
			if(IxlavikConfig.serverEnvironment == 3 || IxlavikConfig.serverEnvironment == 4) {
				alipaycallback = IxlavikConfig.apiBaseUrl.substring(0, IxlavikConfig.apiBaseUrl.length() -1) + ":8819/ali_min_callback";
			} else {
				// This switches https to http and removes ":443". The base must already end in
				// "/", since the path is appended with no separator.
				alipaycallback = IxlavikConfig.apiBaseUrl.replace("https", "http").replace(":443", "") + "ali_min_callback";
			}

		}

		if(IxlavikConfig.debugLog){
			Log.i("AlipayPlugin", "alipay callback url=" + alipaycallback);
		}

		// Each value is wrapped in double quotes, and pairs are joined with "&". This exact string
		// is what gets signed, so the key order and quoting must not change. total_fee uses
		// Float.toString, so 6f is sent as "6.0".
		String orderInfo = "partner=" + "\"" + AlipayConfig.partnerIds[companyIndex] + "\"";
		orderInfo += "&" + "seller_id=" + "\"" + AlipayConfig.sellerIds[companyIndex] + "\"";
		orderInfo += "&" + "out_trade_no=" + "\"" + outTradeNo + "\"";
		orderInfo += "&" + "subject=" + "\"" + itemName + "\"";
		orderInfo += "&" + "body=" + "\"" + itemDesc + "\"";
		orderInfo += "&" + "total_fee="  + "\"" + price + "\"";
		orderInfo += "&" + "notify_url="  + "\"" + alipaycallback + "\"";
		orderInfo += "&" + "service=" + "\"mobile.securitypay.pay\"";
		orderInfo += "&" + "payment_type=" + "\"1\"";
		orderInfo += "&" + "_input_charset=" + "\"utf-8\"";
		orderInfo += "&" + "it_b_pay=" + "\"30m\"";

		LogUtil.d(TAG, "===>orderinfo=" + orderInfo);

		return orderInfo;

	}

    /**
     * Joins a 10-digit MMddHHmmss stamp with a random int, which may carry a minus sign, and keeps
     * the first 15 characters. For example, "0612153045" + "-123456789" gives "0612153045-1234".
     */
    public static String getOutTradeNo(){
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
        String dataString = format.format(date);

        Random random = new Random();
        int result = random.nextInt();

        return (dataString + result).substring(0,15);
    }

	@Override
	public boolean shouldFilter(HashMap<String, Object> data) {
		// Returning true removes this method from the offer whenever the Alipay app is not
		// available.
		if (!AppUtils.isAlipayAvailable(IxlavikCache.get().getApplicationContext())){
			return true;
		}
		return false;
	}


	@Override
	public void pay(HashMap<String, Object> data, final PluginResultHandler resultHandler){

		payFrom = (String) data.get("pay_from");
		payId = (String) data.get("id");
		methodId = (String) data.get("methodid");

		LogUtil.d(TAG, "alipay pay_from = " + payFrom);

		if(payFrom.equals(Count.VALUE_CASUAL)){
			/** 应用内支付宝小额点击上报 */
			Count.onActionReportEvent(payId, Count.ALIPAY_CLICK, payFrom, methodId);
		}
		if(payFrom.equals(Count.VALUE_PAY_FROM_LDB)){
			/** 乐斗币支付宝入口点击量 */
			Count.onActionReportEvent(payId, Count.ALIPAY_PAY_FROM_LDB_ENTER, payFrom, methodId);
		}

		if(payFrom.equals(Count.VALUE_PAY_FROM_LDMEMBER)){
			Count.onActionReportEvent(payId, Count.ALIPAY_PAY_FROM_LDMEMBER_ENTER, payFrom, methodId);
		}

		if(data.containsKey("from_maturity")) {
			fromMaturity = (Boolean) data.get("from_maturity");
		}

		if(fromMaturity) {
			Count.onActionReportEvent(payId, Count.ALIPAY_MAT_CLICK, payFrom, methodId);
		}

		LogUtil.d(TAG, "===>alipay_mini pay!!!");

		Activity activity = (Activity) data.get("context");
		this.resultHandler = resultHandler;

		// The default time is now, so a cached company with no stored time counts as fresh. For
		// example, an update 8 days ago gives 691200000 ms, which is more than the 604800000 ms
		// limit, so the config is fetched again.
		SharedPreferences sp = IxlavikCache.get().getApplicationContext().getSharedPreferences("s_company_mini_config", Context.MODE_PRIVATE);
		final String aliminiConfigInfo = sp.getString("company", null);
		final long configUpdateTime = sp.getLong("time",
				System.currentTimeMillis());
		final long curTime = System.currentTimeMillis();

		final long aweek = 7 * 24 * 60 * 60 * 1000L;

	    if (aliminiConfigInfo == null || (curTime - configUpdateTime) > aweek) {
    		//没有本地缓存或缓存已过期
    		RequestExecutor.getThreadPoolExecutor().execute(new CompanyConfigTask(AlipayPlugin.this, sp, activity, data));
	    }else{
	    	try {
				JSONObject jsonObject = new JSONObject(aliminiConfigInfo);
				// optInt gives 0 when "company" is absent. A missing "result" object leads to an
				// exception in the chain, which the catch below turns into index 0.
				companyIndex = jsonObject.optJSONObject("result").optInt("company");
			} catch (Exception e) {
				companyIndex = 0;
				e.printStackTrace();
			}
	    	processPay(activity, data);
	    }

	}

	final void processPay(Activity ctx, HashMap<String, Object> pData) {
		try {
			LogUtil.d(TAG, "company :" + companyIndex);
			String orderInfo = getOrderInfo(pData);
			String sign_type = getSignType();
			String sign = "";
			try {
				// Any exception from signing or encoding, including a null signature from sign(),
				// goes to the failure path below.
				sign = URLEncoder.encode(sign(sign_type, orderInfo), "UTF-8");
			} catch (Exception e) {
				// The failure event depends on payFrom. When resultHandler is null, nothing is
				// reported and the method simply returns.
				if (resultHandler != null){
					if(payFrom.equals(Count.VALUE_PAY_FROM_LDB)){
						Count.onActionReportEvent(payId, Count.ALIPAY_PAY_FROM_LDB_FAIL, payFrom, methodId);
					}else if(payFrom.equals(Count.VALUE_PAY_FROM_LDMEMBER)){
						Count.onActionReportEvent(payId, Count.ALIPAY_PAY_FROM_LDMEMBER_FAIL, payFrom, methodId);
					}else
						Count.onActionReportEvent(payId, Count.ALIPAY_FAIL, payFrom, methodId);
					PluginResult result = new PluginResult(PluginResult.Status.ERROR, "sign error");
					resultHandler.onHandlePluginResult(result);
				}
				return;
			}
			// The sign_type pair is appended after the signature, so it is not part of the signed
			// content.
			final String beforeOrderinfo = orderInfo + "&sign=" + "\"" + sign + "\"" +
			"&"+ getSignType();
			LogUtil.d(TAG, "===>beforeOrderinfo:" + beforeOrderinfo);
			Runnable payRunnable = new PayRunnable(this, ctx, beforeOrderinfo);

			// Each payment gets its own thread, so processPay() returns as soon as the thread
			// starts.
			Thread payThread = new Thread(payRunnable);
			payThread.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String sign(String sign_type, String orderInfo){
		// Returns null when either input is empty, without signing anything.
		if (TextUtils.isEmpty(sign_type) || TextUtils.isEmpty(orderInfo)) {
			return null;
		}
		return RsaSigner.sign(orderInfo, AlipayConfig.rsaPrivateKeys[companyIndex]);

	}

	public String getSignType(){
		return "sign_type=\"RSA\"";
	}

	@Override
	public boolean isEnabled() {
		boolean rst = false;

		ClassLoader cLoader = this.getClass().getClassLoader();
		try {
			// The false argument loads the SDK's PayTask class without initializing it. Any
			// Throwable means the SDK is absent, and the plugin reports itself disabled.
			Class.forName("com.alipay.sdk.app.PayTask", false, cLoader);
			rst = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		LogUtil.d(TAG, "===>aliminipay isEnabled = " + rst);
		return rst;
	}

	@Override
	public void onAppInit(Activity activity) {
		LogUtil.d(TAG, "===>aliminipay onAppInit:" + android.os.Process.myPid());
		// Starts the maturity fetch and registers the checker under key "31".
		AlipayUserMaturity mAliUserMaturity = new AlipayUserMaturity();
		mAliUserMaturity.getMaturityFromServer(activity);
		BigDataManager.getInstance().registerMaturity("31", mAliUserMaturity);
	}

	@Override
	public int getCreateOrderPoint(PaymentMethod pm) {
		return CREATE_ORDER_POINT;
	}

	final void doCallBack(PluginResult.Status status, String resultStatus){
		// A null or empty resultStatus delivers nothing to the handler.
		if (resultHandler != null && !TextUtils.isEmpty(resultStatus)) {
			PluginResult result = new PluginResult(status, "resultStatus: " + resultStatus + " or sign error");
			resultHandler.onHandlePluginResult(result);
		}
	}

}
