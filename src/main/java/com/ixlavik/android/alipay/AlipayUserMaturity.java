/*
 * Decides whether the user counts as "mature" for Alipay. It stores the server's XML profile in
 * BasicConfig, Base64-encoded under "ali_maturity_info", with its save time under
 * "ali_maturity_time". getMaturityFromServer() starts MaturityFetchTask only when nothing is
 * stored yet. getFlagForServer() stores only successful replies. isMaturity() parses the stored
 * XML into the cached UserAlipayInfo on demand, then compares it with the server's
 * "alipay_maturity_config" or with a built-in default rule. When parsing fails, or a non-mature
 * record is more than 30 days old, both keys are removed so a later start fetches again.
 */
package com.ixlavik.android.alipay;

import android.content.Context;
import android.text.TextUtils;

import com.ixlavik.lib.bigdata.PayUserMaturity;
import com.ixlavik.lib.internal.IxlavikCache;
import com.ixlavik.lib.internal.RequestExecutor;
import com.ixlavik.lib.internal.ServerError;
import com.ixlavik.lib.utils.AppUtils;
import com.ixlavik.lib.utils.BasicConfig;
import com.ixlavik.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

public class AlipayUserMaturity implements PayUserMaturity{
	private static final String TAG = "AlipayUserMaturity";
	private UserAlipayInfo userInfo;

	private static byte[] lock = new byte[1];

	public String getFlagForLocal() {
		String local = BasicConfig.getString("ali_maturity_info");
	
		if(TextUtils.isEmpty(local))
			return null;
		
		// Returns the decoded XML, or null when nothing is stored.
		return new String(Base64Util.decode(local));
	}

	public String getFlagForServer(Context context) {
		String serverInfo = MaturityRequest.fetch(context);
		// Only replies containing the success marker replace the stored copy. Other replies are
		// still returned but are not stored.
		if(!TextUtils.isEmpty(serverInfo) && serverInfo != null) {
			if(serverInfo.contains("<is_success>T</is_success>")) {
				//覆盖成功的本地
				BasicConfig.putString("ali_maturity_info", Base64Util.encode(serverInfo.getBytes()));
				BasicConfig.putLong("ali_maturity_time", System.currentTimeMillis());
				// The stored copy is parsed only when there is no parsed profile yet. If parsing
				// fails, both keys are cleared.
				if(userInfo == null || !userInfo.isParsed) {
					try {
						userInfo = new UserAlipayInfo(getFlagForLocal());
						LogUtil.d(TAG, userInfo.toString());
					} catch (Exception e) {
						e.printStackTrace();
						BasicConfig.remove("ali_maturity_info");
						BasicConfig.remove("ali_maturity_time");
					}
				}
			}
		}
		
		return serverInfo;
	}

	private void uploadLocalFlag() {
		String localInfo = getFlagForLocal();
		if(localInfo != null) {
			LogUtil.d(TAG, "local alipay:" + localInfo);
			HashMap<String, Object> datas = new HashMap<String, Object>();
			// Sends the decoded XML as "alixml" in a blocking POST. The result is only logged.
			datas.put("alixml", localInfo);
			try {
				Object result = RequestExecutor.makeBlockRequest("POST", 
						"user_alipay_mark", datas, -1, null);
		
				if(result != null && !(result instanceof ServerError)) {
					if(result instanceof String) {
						LogUtil.d(TAG, "uploadStatistics:" + result);
					}
				} else {
					LogUtil.d(TAG, "uploadStatistics error");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean isMaturity(Context context) {
		if(userInfo == null || !userInfo.isParsed) {
			try {
				// When nothing is stored, the constructor returns without throwing, leaving
				// isParsed false and every field null.
				userInfo = new UserAlipayInfo(getFlagForLocal());
			} catch (Exception e) {
				e.printStackTrace();
				BasicConfig.remove("ali_maturity_info");
				BasicConfig.remove("ali_maturity_time");
				return false;
			}
		}

		// Each config key names a public field of UserAlipayInfo, read by reflection, and each
		// value is a comma-wrapped list. For example, key "pay_flag" with value ",1,2," matches a
		// user value "1", because ",1," is found.
		HashMap<String, Object> serverConfig = (HashMap<String, Object>) IxlavikCache.get().getPaymentConfig("alipay_maturity_config");

		LogUtil.d(TAG, "server config:" + serverConfig);
		LogUtil.d(TAG, "user data:" + userInfo.toString());

		boolean isMaturity = false;
		
		if(serverConfig != null && !serverConfig.isEmpty()) {
			//拿服务器的配置和用户数据比较
			String serverConfigValue, userData;

			Iterator<String> it = serverConfig.keySet().iterator();
			
			while(it.hasNext()) {
				String key = it.next();
				try {
					// A key with no matching field ends the check as not mature.
					userData = (String) UserAlipayInfo.class.getDeclaredField(key).get(userInfo);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.e(TAG, key + " config error");
					isMaturity = false;
					break;
				}
				
				serverConfigValue = (String) serverConfig.get(key);
				LogUtil.d(TAG, "compare-----" + key + ", userData:" + userData + ",serverConfigValue:" + serverConfigValue);
				// A null user value is skipped as a match. A single mismatch stops the loop.
				// Maturity needs at least one key and a match on every key.
				if(userData != null && serverConfigValue.indexOf("," + userData + ",") == -1) {
					//有一个不匹配，就没有成熟度
					isMaturity = false;
					break;
				}
				isMaturity = true;
			}

			if(!isMaturity) {
				// 30 days is 2592000000 ms, and the "l" suffix keeps this arithmetic in long.
				if (System.currentTimeMillis() - BasicConfig.getLong("ali_maturity_time") > (30 * 24 * 60 * 60 * 1000l)){
					BasicConfig.remove("ali_maturity_info");
					BasicConfig.remove("ali_maturity_time");
				}
			}
		} else {
			//默认成熟度
			LogUtil.d(TAG, "use default alipay maturity config ");
			// With no server config, the user is mature only when pay_flag and sign_kj_flag are
			// "1", the ability level is A1 or A2, and the six-month game count flag is 低, 中 or 高.
			if("1".equals(userInfo.pay_flag)
					&& "1".equals(userInfo.sign_kj_flag)
					&& ("A2".equals(userInfo.mob_pay_ability_level)
							|| "A1".equals(userInfo.mob_pay_ability_level))
					&& ("低".equals(userInfo.pay_suc_cnt_game_6_m_flag)
							|| "中".equals(userInfo.pay_suc_cnt_game_6_m_flag)
							|| "高".equals(userInfo.pay_suc_cnt_game_6_m_flag)))
				isMaturity = true;
			else
				isMaturity = false;
		}
		
		return isMaturity;
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public void getMaturityFromServer(Context context) {
		// Fetches only when no profile is stored and Alipay is available, so a stored profile is
		// never refreshed from here.
		if(BasicConfig.getString("ali_maturity_info") == null && AppUtils.isAlipayAvailable(context)) {
			LogUtil.d(TAG, "from server get user alipay maturity info");
			RequestExecutor.getThreadPoolExecutor().execute(new MaturityFetchTask(this, context));
		}
	}
}
