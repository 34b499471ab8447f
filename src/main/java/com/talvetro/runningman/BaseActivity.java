/*
 * Bridges a Unity game to an Android platform SDK. Unity-side code calls the public methods on
 * this activity, which forward to static calls on the SDK's Skynet class, and many SDK results are
 * sent back through sendUnityMessage to one Unity object. initSkyNetSDK should run first: it posts
 * initialization to the main-thread handler, and the resulting onSdkInitializeCompleted callback
 * loads the asset config and registers this activity with the SDK. Image sharing passes raw bytes
 * through ScreenShotCompress, which downscales to at most 640 pixels wide and re-encodes as JPEG
 * before the SDK gets them. Static helpers read telephony state by reflection to classify the SIM
 * operator and check the network country, while lifecycle overrides forward resume and pause to
 * the SDK and the back key is redirected to the game.
 */
package com.talvetro.runningman;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talvetro.runningman360.R;
import com.skynet.android.Skynet;
import com.skynet.android.SkynetActivityInfo;
import com.skynet.android.SkynetNotice;
import com.skynet.android.SkynetSettings;
import com.skynet.android.SkynetUser;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.util.EncodingUtils;

@SuppressLint("NewApi")
public class BaseActivity extends UnityPlayerActivity {
	
	/**
	 * Tag used by skyNetLog; replaced by the name passed to initSkyNetSDK.
	 */
	String m_gameName = "RunningMan";
	/**
	 * Gates skyNetLog; false until initSkyNetSDK sets it, so nothing is logged before
	 * initialization.
	 */
	boolean m_isDebug ;
	public static void sendUnityMessage(String type, String data)
	{
		// Delivers data to the Unity GameObject named SkyNetSDKController, calling its method
		// named by type with data as the single string argument; the scene must contain that
		// object for any callback from this class to arrive.
		UnityPlayer.UnitySendMessage("SkyNetSDKController",
				type, data);
	}
	
	/**
	 * Return values of getsimCardType; SIM_TYPE_UNKNOWN covers a missing permission, a SIM that is
	 * not ready, no readable operator string, or a string matching none of the known codes.
	 */
	public static final int SIM_TYPE_CMCC = 1;
	public static final int SIM_TYPE_UNICOM = 2;
	public static final int SIM_TYPE_TELECOM = 3;
	public static final int SIM_TYPE_UNKNOWN = -1;
	
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; posting
	 * through it moves SDK and UI work onto the main thread even when the caller runs on another
	 * thread.
	 */
	protected Handler mainThreadHandler = new Handler();//主线程handler

	public void initSkyNetSDK(final String key, final String secret, String gameName,boolean isDebug) 
	{
		Log.e(gameName, "key :"+key);
		// The debug flag and tag are stored before the first skyNetLog call so that call already
		// honors them.
		m_isDebug = isDebug;
		m_gameName = gameName;
		skyNetLog("initSkyNetSDK() called!");
		// Initialization is deferred to the main thread; login and init-complete events then
		// arrive at skynetInterface.
		mainThreadHandler.post(new Runnable() 
		{
			public void run() {
				com.skynet.android.qihoo.Skynet.initialize(BaseActivity.this,
						new SkynetSettings( key,  secret), skynetInterface, true);
			}
		});
	}
	
	public void showExit()
	{
		// On confirm, Unity is told onLogout before the activity finishes; cancel leaves the game
		// running unchanged.
		com.skynet.android.qihoo.Skynet.showExit(
				BaseActivity.this,
				new Skynet.ExitCallback() {
					@Override
					public void onExitConfirmed() {
						// 退出游戏
						sendUnityMessage("onLogout", "");
						BaseActivity.this.finish();
					}

					@Override
					public void onExitCanceled() {
						// 取消退出游戏
					}
				});
	}
	
	/**
	 * Listener registered at initialization: a login forwards the user ID to Unity as onLogin, and
	 * init completion loads the config and registers this activity with the SDK.
	 */
	private Skynet.SkynetInterface skynetInterface = new Skynet.SkynetInterface() {
		@Override
		// 登录完成后，通过 SkynetUser 类型的参数获取用户信息
		public void onUserLoggedIn(SkynetUser user) {
			skyNetLog("onUserLoggedIn!!");
			sendUnityMessage("onLogin", user.userID);
		}
		
		@Override
		// SDK 初始化完成
		public void onSdkInitializeCompleted() {
			//加载文件
			stringGameGlobalConfig = getFromAssets("gameGlobalConfig.txt");
			com.skynet.android.qihoo.Skynet.setCurrentActivity(BaseActivity.this);
		}
	};
	
	
	
	/**
	 * 购买道具
	 * @param productId
	 */
	public void purchaseProduct(String productId)
	{
		// The purchase outcome arrives later in purchaseCallback, not as a return value.
		showToast("Get product::" + productId+"++");
		com.skynet.android.qihoo.Skynet.purchaseProduct(this, productId, purchaseCallback);
	}
	
	/**
	 * 道具是否购买
	 * @param productId
	 * @return
	 */
	public boolean isProductPurchased(String productId)
	{
		return com.skynet.android.qihoo.Skynet.isProductPurchased(productId);
	}
	/**
	 * 购买道具的回调
	 */
	private Skynet.PurchaseCallback purchaseCallback = new Skynet.PurchaseCallback() {

		// Both outcomes reach Unity with only the product ID; the SDK's failure message is not
		// forwarded.
		@Override
		/**
		 * 购买成功
		 */
		public void onPurchaseSucceeded(String productID) 
		{
			sendUnityMessage("OnPurchasedSuccess", productID);
		}

		@Override
		public void onPurchaseFailed(String productID, String message) 
		{
			sendUnityMessage("OnPurchasedFail", productID);
		}
	};
	
	/**
	 * 获取道具的赠送道具列表
	 */
	public void getGivenListForProduct()
	{
		com.skynet.android.qihoo.Skynet.getGivensListForProduct(new Skynet.SkynetCallBack() {
			
			@Override
			public void onSucceeded(String data) {
			}
			
			@Override
			public void onFailed(String data) {
			}
		});
	}
	
	/**
	 * 获取道具的赠送道具
	 * @param productID
	 * @return
	 */
	public String getGivensForProduct(String productID)
	{
		return com.skynet.android.qihoo.Skynet.getGivensForProduct(productID);
	}
	
	/**
	 * 兑换码功能开放接口
	 */
	public void showRedeemView()
	{
		// Redeem outcomes go to Unity: the redeemed product identifier on success, the error text
		// on failure.
		com.skynet.android.qihoo.Skynet.showRedeemView(BaseActivity.this, new Skynet.RedeemListener() {
			@Override
					public void onRedeemSucceed(String productIdentifier) {
						sendUnityMessage("OnRedeemSuccess", productIdentifier);
					}

					@Override
					public void onRedeemFail(String error) {
						sendUnityMessage("OnRedeemFail", error);
					}
			 	});
		 }
	 
	/**
	 * 是否是运营商渠道
	 * @return
	 */
	public boolean isOperaterVersion()
	{
		return com.skynet.android.qihoo.Skynet.isOperaterVersion();
	}
	
	/**
	 * 是否只是360
	 * @return
	 */
	public boolean is360Only()
	{
		// Fixed answer, independent of SDK state.
		return true;
	}
	
	/**
	 * 声音是否开启
	 * @return
	 */
	public boolean isSoundEnable()
	{
		// Any sound status other than off counts as enabled.
		return com.skynet.android.qihoo.Skynet.getSoundStatus() != Skynet.SOUND_STATUS_OFF;
	}
	
	/**
	 * 关于我们
	 */
	public void showAboutUs()
	{
		com.skynet.android.qihoo.Skynet.showAboutPage();
	}
	
	public void showToast (String toastInfo)
	{
		// Posted to the main thread because Toast needs a looper thread; this lets SDK callbacks
		// and Unity calls use it from any thread.
		mainThreadHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, toastInfo, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * 提交分数
	 * @param score
	 * @param leaderID
	 */
	public void reportScore(int score, String leaderID)
	{
		com.skynet.android.qihoo.Skynet.reportScore(score, leaderID);
	}
	
	/**
	 * 显示360的登记界面
	 */
	public void showRegistInfoPage()
	{
		// Results only surface as toasts; Unity is not notified.
		com.skynet.android.qihoo.Skynet.showRegistInfoPage(this, new Skynet.RegistInfoCallback() {
			
			@Override
			public void onSucceeded() {
				showToast("登记成功");
			}
			
			@Override
			public void onFailed() {
				showToast("登记失败");
			}
			
			@Override
			public void onCancel() {
				showToast("取消登记");
			}
		});
	}
	
	public void getActivityInfo_2()
	{
		com.skynet.android.qihoo.Skynet.getActivityInfo(new Skynet.OnActivityInfoCallBack() {
			
			@Override
			public void onSucceeded(boolean existsActivity, SkynetActivityInfo activityInfo) {
				// Whichever branch runs, the activity info, a fixed text, or the error string ends
				// up in the same dialog through its toString.
				if (existsActivity)
				{
					showSinaUsersDialog(activityInfo);
				}
				else {
					showSinaUsersDialog("existsActivity = false");
				}
			}
			
			@Override
			public void onFailed(String error) {
				showSinaUsersDialog(error);
			}
		});
	}
	
	/**
	 * 显示360的活动排行榜界面
	 */
	public void showActivityRankPage()
	{
		com.skynet.android.qihoo.Skynet.showRankPage(this, new Skynet.RankCallback() {
			@Override
			public void onDismiss() {
				showToast("界面关闭");
			}
		});
	}
	
	/**
	 * 显示登录接口
	 */
	public void showLoginView()
	{
		// Passes the fixed string extra_ to the SDK; on login the whole bundle, rendered by
		// toString, is sent to Unity under ShowLoginViewOnUserLoggedIn.
		com.skynet.android.qihoo.Skynet.showLoginView(this, "extra_", new Skynet.LoginListener() {
			
			@Override
			public void onUserLoggedIn(Bundle bundle) {
				showToast("onUserLoggedIn, bundle=" + bundle.toString());
				sendUnityMessage("ShowLoginViewOnUserLoggedIn", bundle.toString());
				Log.e("RunningMan", "onUserLoggedIn + bundle = " + bundle.toString());
			}
			
			@Override
			public void onLoginCanceled() {
				showToast("onLoginCanceled");
				Log.e("RunningMan", "onLoginCanceled + bundle = " );
			}
		});
	}

	public void showGuidePage()
	{
		com.skynet.android.qihoo.Skynet.showGuidePage();
	}
	
	public void showFeedbackPage()
	{
		com.skynet.android.qihoo.Skynet.showFeedbackPage();
	}
	
	public void cleanSnsToken()
	{
		com.skynet.android.qihoo.Skynet.clearSnsToken(3);
		com.skynet.android.qihoo.Skynet.clearSnsToken(1);
		com.skynet.android.qihoo.Skynet.clearSnsToken(2);
	}
	
	
	public void getSinaFriends(int para)
	{
		// The int is handed to the SDK unchanged; users found are shown in a dialog, failures as a
		// toast.
		com.skynet.android.qihoo.Skynet.getSinaFriends(this, para, new Skynet.SinaCallback() {
			public void onSinaUsersGot(Skynet.SinaUsers users) {
				showSinaUsersDialog(users);
			}

			public void onFailed(String msg) {
				showToast("onFailed, msg=" + msg);
			}
		});
	}
	
	public void getSinaFollowers(int para)
	{
		com.skynet.android.qihoo.Skynet.getSinaFollowers(this, para, new Skynet.SinaCallback() {
			
			@Override
			public void onSinaUsersGot(Skynet.SinaUsers users) {
				showSinaUsersDialog(users);
			}
			
			@Override
			public void onFailed(String msg) {
				showToast("onFailed, msg=" + msg);
			}
		});
	}
	
	public void showNoticeDialog()
	{
		com.skynet.android.qihoo.Skynet.getNoticeContent(new Skynet.OnNoticeCallBack() {
			
			@Override
			public void onSucceeded(List<SkynetNotice> noticList) {
				showToast("onSucceeded, msg=" + noticList.toString());
				
				// The notice list is shown with its default toString; a failing show is swallowed
				// so the callback returns normally.
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
				builder.setPositiveButton("确认", null);
				builder.setMessage(noticList.toString());
				try {
					builder.show();
				} catch (Exception ignore) {
					// do nothing.
				}
			}
			
			@Override
			public void onFailed(String error) {
				showToast("onFailed, msg=" + error);
			}
		});
	}
	
	public void getSinaBilateral(int nPage)
	{
		com.skynet.android.qihoo.Skynet.getSinaBilateral(this, nPage, new Skynet.SinaCallback() {
			public void onSinaUsersGot(Skynet.SinaUsers users) {
				showSinaUsersDialog(users);
			}

			public void onFailed(String msg) {
				showToast("onFailed, msg=" + msg);
			}
		});
	}
	
	//weixin
	/**
	 * 判断开启的微信version是否支持分享
	 * @return
	 */
	public boolean isWeixinTimelineSupported()
	{
		return com.skynet.android.qihoo.Skynet.isWeixinTimelineSupported();
	}

	public void sendWeixinText(String fieldText, String msgDescription, String msgTitle, int msgShareType)
	{
		// Empty text returns without sending anything.
		if (fieldText.length() <= 0) {
			return;
		}
		// Maps the caller's share type: 1 becomes 2 and every other value becomes 1, e.g.
		// msgShareType 0 sends mShareType 1.
		int mShareType = 1;
		if (msgShareType == 1)
		{
			mShareType = 2;
		}
		
		Skynet.WeixinMessage msg = new Skynet.WeixinMessage();

		// Type 1 is used for text here, 2 for images in sendWeixinImage.
		msg.msgType = 1;
		msg.fieldText = fieldText;
		msg.msgDescription = msgDescription;
		msg.msgTitle = msgTitle;
		msg.msgShareType = mShareType;
		com.skynet.android.qihoo.Skynet.sendWeixinMessage(msg);
	}
	
	public void sendWeixinImage(byte[] bytes, String msgDescription, String msgTitle, int msgShareType)
	{
		Skynet.WeixinMessage msg = new Skynet.WeixinMessage();
		msg.msgType = 2;
		
		int mShareType = 1;
		if (msgShareType == 1)
		{
			mShareType = 2;
		}
		msg.msgShareType = mShareType;
		
		// Downscaled to at most 640 pixels wide; bytes that do not decode give null and the share
		// is dropped with a log entry.
		byte[] mByte = ScreenShotCompress(bytes,640);
		if (mByte == null)
		{
			skyNetLog("ScreenShotCompress Error! return value:Null!");
			return ;
		}

		msg.image = mByte;
		msg.msgDescription = msgDescription;
		msg.msgTitle = msgTitle;
		
		com.skynet.android.qihoo.Skynet.sendWeixinMessage(msg);
	}
	
	public void sendWeixinWithTemplete()
	{
		Skynet.WeixinMessage msg = new Skynet.WeixinMessage();

		// Relies on the SDK's default template, so no text or image fields are set.
		msg.msgShareType = 1;
		msg.isUserDefaultModule = true;
		com.skynet.android.qihoo.Skynet.sendWeixinMessage(msg, new Skynet.CallBack() {
			
			@Override
			public void onSucceeded() {
				showToast("分享成功");
			}
			
			@Override
			public void onFailed(String error) {
				showToast("分享失败");
			}
		});
	}
	
	
	
	
	public void sendQQImage(byte[] bytes, String msgDescription, String msgTitle)
	{
		Skynet.QQShareMessage msg = new Skynet.QQShareMessage();
		msg.msgType = 5;
		
		byte[] mByte = ScreenShotCompress(bytes,640);
		if (mByte == null)
		{
			skyNetLog("ScreenShotCompress Error! return value:Null!");
			return ;
		}

		msg.msgImage = mByte;
		msg.msgSummary = msgDescription;
		msg.msgTitle = msgTitle;
		msg.msgTargetUrl = "";
		msg.msgAppName = this.getApplicationInfo().name;
		com.skynet.android.qihoo.Skynet.sendQQShareMessage(this, msg);
	}
	
	
	public void postSnSMessageBytes(int msgType, String strMessage, byte[] bytes)
	{
		// Null bytes are rejected before ScreenShotCompress, which would throw on bytes.length.
		if (bytes == null) 
		{
			skyNetLog("Unity Pass Bytes Is Null!");
			return;
		}
		byte[] btImagebytes = ScreenShotCompress(bytes,640);
				
		if (btImagebytes == null) 
		{
			skyNetLog("ScreenShotCompress Error! return value:Null!");
			return;
		}

		// msgType 2 selects SNS type 3; any other value selects 1.
		int snsType = 1;
		if (msgType == 2)
		{
			snsType = 3;
		}
		com.skynet.android.qihoo.Skynet.postSnsMsg(this, snsType, strMessage, btImagebytes,
				new Skynet.PostSnsCallback() {
					public void onPostSnsSuccess() // 发布成功回调
					{
						showToast("分享成功");
					}

					public void onPostSnsFailed(String errorMsg) // 发布失败回调,errorMsg
																	// 具体错误信息
					{
						showToast("分享失败");
					}
				});
	}
	
	public void postSnSMessageWithTemplete(String[] messageType, String[] content, byte[] bytes)
	{
		if (bytes == null) 
		{
			skyNetLog("Unity Pass Bytes Is Null!");
			return;
		}
		byte[] btImagebytes = ScreenShotCompress(bytes,640);
				
		if (btImagebytes == null) 
		{
			skyNetLog("ScreenShotCompress Error! return value:Null!");
			return;
		}
		
		// Template variant: the message text is null and both arrays are passed to the SDK
		// unchanged, with SNS type fixed at 1.
		com.skynet.android.qihoo.Skynet.postSnsMsg(this, 1, null, btImagebytes, messageType, content,
				new Skynet.PostSnsCallback() {
					public void onPostSnsSuccess() // 发布成功回调
					{
						showToast("分享成功");
					}

					public void onPostSnsFailed(String errorMsg) // 发布失败回调,errorMsg
																	// 具体错误信息
					{
						showToast("分享失败");
					}
				});
	}

	/**
	 * Decodes the bytes, scales proportionally so the width is at most standardWidth, and
	 * re-encodes as JPEG quality 90; returns null when the bytes do not decode. Example: 1280x720
	 * with standardWidth 640 gives scal 0.5 and a 640x360 JPEG, while 480x800 keeps its size but
	 * is still re-encoded.
	 */
	public byte[] ScreenShotCompress(byte[] bytes,int standardWidth)
	{
		byte[] btImagebytes = null;
		float scal = 1;
		// A null array throws here; callers that can receive null check before calling.
		Bitmap map = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (map == null) 
		{
			btImagebytes = null;
		}
		else 
		{
			if (map.getWidth() < standardWidth) 
			{
				scal = 1;
			}
			else {
				// Float division before scaling; integer division would give 0 for any width above
				// standardWidth.
				scal = (float)standardWidth/(float)map.getWidth();
			}
			
			// The int cast truncates: 1000x333 scaled by 0.64 gives 640x213.
			map = Bitmap.createScaledBitmap(map, 
					(int)(map.getWidth() * scal), (int)(map.getHeight() * scal), true);
		    
		    //以质量 90 压缩为 JPEG
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			map.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			btImagebytes = baos.toByteArray();
			
		}
		
		return btImagebytes;
	}
	
	/**
	 * Reads a whole file into memory, sized by available(); any exception yields null after the
	 * stack trace is printed.
	 */
	public byte[] readFileData(String path) {
		byte[] mbitmapbyte = null;
		try {
			FileInputStream inputStream = new FileInputStream(path);
			int size = inputStream.available();
			mbitmapbyte = new byte[size];
			inputStream.read(mbitmapbyte);
			
			skyNetLog("Screen Shot:Size:"+mbitmapbyte.length);
			inputStream.close();
		} catch (Exception exception) {
			mbitmapbyte = null;
			exception.printStackTrace();
		}
		return mbitmapbyte;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The SDK hears of resume and pause after the superclass has run its own lifecycle
		// handling.
		com.skynet.android.qihoo.Skynet.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.skynet.android.qihoo.Skynet.onPause(this);
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Shared by several callbacks; content must be non-null because toString is called on it, and
	 * exceptions from show are swallowed.
	 */
	private void showSinaUsersDialog(Object content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
		builder.setPositiveButton("确认", null);
		builder.setMessage(content.toString());
		try {
			builder.show();
		} catch (Exception ignore) {
			// do nothing.
		}
	}
	
	public void skyNetLog(String strlog)
	{
		// Info-level logging happens only when debug was enabled through initSkyNetSDK.
		if (m_isDebug) 
		{
			Log.i(m_gameName,strlog);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void _TestCall(String toastInfo) 
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		//通知栏标题
		Notification mNotification = new Notification(R.drawable.gc_user_center,"我的通知栏标题", System.currentTimeMillis());
		//点击该通知后要跳转的Activity
        Intent notificationIntent = new Intent(this, MyActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		//设置通知栏显示内容
		Context context = getApplicationContext();
		mNotification = Notification.Builder.recoverBuilder(context, mNotification).setContentTitle("我的通知栏标展开标题").setContentText("我的通知栏展开详细内容").setContentIntent(contentIntent).build();

		// Posted under ID 1, so a repeated call replaces the earlier notification.
		mNotificationManager.notify(1, mNotification);
	}
	
	public void TestCall(String toastInfo)
	{
		// Round-trips the argument to Unity with _haha appended, e.g. abc comes back as abc_haha
		// under OnTestCall.
		sendUnityMessage("OnTestCall", toastInfo+"_haha");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and forwarded to Unity as ShowExit, so the activity does not
		// close by itself; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			sendUnityMessage("ShowExit", "");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 应用商店 是否需要 渠道授权
	 * @return
	 */
	public boolean isAuthorized()
	{
		// Calls the base com.skynet.android.Skynet class directly, unlike the other wrappers here.
		return Skynet.isAuthorized();
	}
	
	public void CallPhoneNum(final String phoneNum)
	{
		// Empty numbers are ignored; ACTION_DIAL opens the dialer with the number filled in rather
		// than placing the call.
		if (phoneNum.isEmpty()) 
		{
			return;
		}
		
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:"+phoneNum));    
				startActivity(intent);
			}
		});
		
	}
	/**
	 * 获取渠道ID
	 * @return
	 */
	public String getChannelId()
	{
		return com.skynet.android.qihoo.Skynet.getChannelId();
	}
	/**
	 * 获取当月账单
	 */
	public void getPredictPayment()
	{
		mainThreadHandler.post(new Runnable() {
			
			@Override
			public void run() {
				// The request starts on the main thread; its result data reaches Unity
				// asynchronously.
				com.skynet.android.qihoo.Skynet.getPredictPayment(null, new Skynet.SkynetCallBack() {
						@Override
						public void onSucceeded(String data) 
						{
							sendUnityMessage("OnGetPredictPaymentSuccess", data);
						}
						@Override
						public void onFailed(String data) 
						{
							sendUnityMessage("OnGetPredictPaymentSuccess", data);
						}
					});
			}
		});
		
	}
	/**
	 * 获取sim卡的类型 -1-未知，1-中国移动，2-中国联通，3-中国电信
	 * @return -1未知
	 */
	public int getSimCardType()
	{
		return getsimCardType(this);
	}
	/**
	 * 获取用户所在地
	 * @return 用户所在地是否是中国
	 */
	public boolean getUserLocation()
	{
		return getUserLocation(this);
	}
	
	
	
	/**
     * 判断用户所在地
     * @param ctx
     *
     * @return 用户所在地是否是中国
     */
    public static boolean getUserLocation(Context ctx) {
        // String.valueOf turns a null result into the text null, so a missing country compares
        // unequal to cn and yields false instead of throwing.
        String netCountry = String.valueOf(invokeTelephonyManagerMethod("getNetworkCountryIso",
                ctx));

        return netCountry.equalsIgnoreCase("cn");
    }
    
    
    /**
     * 获取sim卡的类型
     * @param context
     *
     * @return 1-中国移动，2-中国联通，3-中国电信, -1-未知
     */
    public static int getsimCardType(Context context) {
    	int simCardType = SIM_TYPE_UNKNOWN;

        // Without READ_PHONE_STATE the telephony calls are skipped and unknown is returned.
        if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            return simCardType;
        }

        // Unboxing assumes getSimState returns an Integer; a reflection failure surfaces as a
        // RuntimeException from the helper.
        int simState = (Integer) invokeTelephonyManagerMethod("getSimState", context);
        
        // SIM 卡就绪
        if (simState != TelephonyManager.SIM_STATE_READY) {
            return simCardType;
        }

        // Get sim card type
        String imsi = (String) invokeTelephonyManagerMethod("getSubscriberId", context);
        // Falls back from subscriber ID to network operator to SIM operator, keeping the first
        // non-empty string; all three empty means unknown.
        if (TextUtils.isEmpty(imsi)) {
            imsi = (String) invokeTelephonyManagerMethod("getNetworkOperator", context);
            if (TextUtils.isEmpty(imsi)) {
                imsi = (String) invokeTelephonyManagerMethod("getSimOperator", context);
                if (TextUtils.isEmpty(imsi)) {
                    return simCardType;
                }
            }
        }
        
        // Matching is by substring, so a code anywhere in the string counts; strings matching none
        // of the lists stay SIM_TYPE_UNKNOWN.
        if (imsi.contains("46000") || imsi.contains("46002") || imsi.contains("46007")) {
            simCardType = SIM_TYPE_CMCC;
        } else if (imsi.contains("46001") || imsi.contains("46006")) {
            simCardType = SIM_TYPE_UNICOM;
        } else if (imsi.contains("46003") || imsi.contains("46005")) {
            simCardType = SIM_TYPE_TELECOM;
        }

        return simCardType;
    }
    
    /**
     * Looks up getSystemService and the named no-argument method by reflection and calls it; any
     * failure is rethrown as an unchecked RuntimeException carrying only the message, so callers
     * get an exception rather than null.
     */
    private static Object invokeTelephonyManagerMethod(String methodName, Context cxt) {
        try {
            Method m = Context.class.getMethod("getSystemService", String.class);
            Object phone = m.invoke(cxt, Context.TELEPHONY_SERVICE);
            return phone.getClass().getMethod(methodName, (Class<?>[]) null).invoke(phone,
            		(Object[]) null);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }
    
    /**
     * Asks the package manager whether this app's own package holds the permission.
     */
    public static boolean checkPermission(Context context, String permissionName) {
        PackageManager localPackageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        return localPackageManager.checkPermission(permissionName, packageName) == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Cache for the asset config; empty means it is not loaded yet or the asset read failed.
     */
    String stringGameGlobalConfig = "";
    /**
     * 游戏全局配置
     * @return
     */
    public String getGameGlobalConfig()
    {
    	// Reloads whenever the cache is empty, so a missing or empty asset is re-read on every
    	// call.
    	if (stringGameGlobalConfig.length() <= 0) 
    	{
    		stringGameGlobalConfig = getFromAssets("gameGlobalConfig.txt");
		}
    	return stringGameGlobalConfig;
    }
    
  //从assets 文件夹中获取文件并读取数据
  	public String getFromAssets(String fileName){   
  		// Returns an empty string on any failure; otherwise reads the whole asset in one call
  		// sized by available() and decodes it as UTF-8.
  		String result = "";   
  	      try {   
  	       InputStream in = getResources().getAssets().open(fileName);   
  	            //获取文件的字节数   
  	         int length = in.available();   
  	           //创建byte数组   
  	            byte[]  buffer = new byte[length];   
  	          //将文件中的数据读到byte数组中   
  	           in.read(buffer);   
  	      
  	            in.close();
  	            result = EncodingUtils.getString(buffer, "UTF-8");
  	       }   catch (Exception e) { 
  	           e.printStackTrace();   
  	                      }   
  		return result;
  	}
}
