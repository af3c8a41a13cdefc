/*
 * Collects device and network details and reports them to a push server over signed HTTP GET
 * requests, and stores the server-assigned app uid in shared preferences. Each request follows the
 * same path: gather fields into a JSONObject, URL-encode its text, hash that text with the time in
 * seconds and a fixed key to form the flag, then send act, time, flag and data as query
 * parameters. RequestAppUid saves the context and app id in static fields that other code in the
 * package can read. sendLog uses its own address and key and nests the event under its name.
 */
package com.welvaren.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvelor.push.manager.PushManager;
import com.welvaren.push.xutils.HttpUtils;
import com.welvaren.push.xutils.http.RequestParams;
import com.welvaren.push.xutils.http.client.HttpRequest.HttpMethod;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理设备信息，以及通信 <br>
 */
public class InfoManager {

	/**
	 * Sent as sdkver by UpdateUserInfo and as sdkVersion by sendLog.
	 */
	private static String PUSHVERSION = "1.0.0.0";
	private static String serverAddr = "http://push.example/cloud.php";
	private static String serverLogAddr = "http://push.example/cloud.php";
	private static final String key = "YOUR_SIGN_KEY";
	private static final String sendLogKey = "YOUR_LOG_SIGN_KEY";
	/**
	 * Shared static state, read and returned by RequestAppUid; nothing in this class assigns it.
	 */
	static String APPUID = null;
	static Context ctx;
	private static String AppId;

	private static Timer requestTimer = null;

	/**
	 * Writes to the same "UserInfo" file and "APPUID" key that CheckAppIdInfo reads, with
	 * MODE_MULTI_PROCESS so other processes of the app can see it; commit writes synchronously
	 * before returning.
	 */
	public static void RecordAppUid(Context context, String appuid) {
		Log.i("PUSH SDK", "Record appuid : " + appuid);
		SharedPreferences settings = context.getSharedPreferences("UserInfo",
				Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("APPUID", appuid);
		editor.commit();
	}

	public static String CheckAppIdInfo(Context context) {
		Log.i("PUSH SDK", "CheckAppIdInfo !");
		SharedPreferences settings = context.getSharedPreferences("UserInfo",
				Context.MODE_MULTI_PROCESS);
		// Returns null if RecordAppUid has never run for this app.
		String appuid = settings.getString("APPUID", null);
		Log.i("PUSH SDK", "Get appuid : " + appuid);
		return appuid;
	}

	public static String RequestAppUid(Context ctx, String appid, String uid) {
		// These statics are overwritten on every call, so the last caller's context and app id
		// win.
		InfoManager.ctx = ctx;
		InfoManager.AppId = appid;

		RequestParams requestParams = new RequestParams();
		long time = System.currentTimeMillis() / 1000;
		// The flag is md5 of appid, then seconds, then key, joined as text; with appid "A" and
		// time 100 the hashed string is "A100" followed by the key.
		String flag = md5(appid + time + key);

		requestParams.addQueryStringParameter("act",
				URLEncoder.encode("getDid"));
		requestParams.addQueryStringParameter("rectime",
				URLEncoder.encode("" + time));
		requestParams.addQueryStringParameter("appid",
				URLEncoder.encode(appid));
		requestParams.addQueryStringParameter("uid",
				URLEncoder.encode(uid));
		requestParams.addQueryStringParameter("flag",
				URLEncoder.encode(flag));

		HttpUtils httpUtils = new HttpUtils();

		httpUtils.configCurrentHttpCacheExpiry(100);
		httpUtils.send(HttpMethod.GET, serverAddr, requestParams,
				new AppUidCallBack());
		return APPUID;
	}

	public static void UpdateUserInfo(Context context, String appid, String uid,
                               String appuid, String appver, int cid, HashMap tags) {
		RequestParams requestParams = new RequestParams();
		long time = System.currentTimeMillis() / 1000;

		JSONObject jsonObject = new JSONObject();
		JSONObject tag = new JSONObject();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String did = telephonyManager.getDeviceId();
		// Falls back to a fixed string of zeros so the payload always carries a did.
		if (did == null) {
			did = "000000000000";
		}
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		if (tags != null) {
			for(Object name : tags.keySet()){    
		         String value = (String) tags.get(name);
				try {
					// A JSONException here skips only that tag; the loop continues with the rest.
					tag.put((String) name, value);
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
		}
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("ip", getLocalHostIp());
			jsonObject.put("did", did);

			// With an empty appuid the method returns before any request is sent, so uid, ip and
			// did collected above are discarded.
			if (PushManager.isEmpty(appuid))
				return;

			jsonObject.put("appuid", appuid);
			jsonObject.put("appver", appver);
			jsonObject.put("sdkver", PUSHVERSION);
			jsonObject.put("cid", cid);
			jsonObject.put("appid", appid);
			jsonObject.put("os", "android");
			jsonObject.put("osver", getSystemVersion());
			jsonObject.put("dev", getPhoneModel());
			jsonObject.put("screen", width + "*" + height);
			jsonObject.put("mno", getOperators(context));
			try {
				// When there is no active network, info is null and the exception is caught, so
				// "nm" is left out rather than failing the whole report.
				jsonObject.put("nm", info.getTypeName());
			} catch (Exception e) {

				e.printStackTrace();
			}
			if (tag != null) {
				jsonObject.put("tag", tag);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The flag must be computed over exactly the encoded JSON sent as data below; changing the
		// JSON after this line would make them differ.
		String flag = md5(URLEncoder.encode(jsonObject.toString()) + time
				+ key);
		Log.i("PUSH SDK", "json" + jsonObject.toString());
		Log.i("PUSH SDK", "flag" + URLEncoder.encode(jsonObject.toString()));

		requestParams.addQueryStringParameter("act",
				URLEncoder.encode("store"));
		Log.i("PUSH SDK", "act" + URLEncoder.encode("store"));
		requestParams.addQueryStringParameter("rectime",
				URLEncoder.encode("" + time));
		Log.i("PUSH SDK", "rectime" + URLEncoder.encode("" + time));
		requestParams.addQueryStringParameter("flag", URLEncoder.encode(flag));
		Log.i("PUSH SDK", "flag" + URLEncoder.encode(flag));
		requestParams.addQueryStringParameter("data",
				URLEncoder.encode(jsonObject.toString()));
		Log.i("PUSH SDK", "data" + URLEncoder.encode(jsonObject.toString()));

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(100);
		httpUtils.send(HttpMethod.GET, serverAddr, requestParams,
				new ActCallBack("store"));
	}

	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
	 * string if there is none or enumeration throws.
	 */
	public static String getLocalHostIp() {
		String ipaddress = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// 遍历所用的网络接口
			while (en.hasMoreElements()) {
				// 得到每一个网络接口绑定的所有ip
				NetworkInterface nif = en.nextElement();
				Enumeration<InetAddress> inet = nif.getInetAddresses();
				// 遍历每一个接口绑定的所有ip
				while (inet.hasMoreElements()) {
					InetAddress ip = inet.nextElement();
					if (!ip.isLoopbackAddress()
							&& InetAddressUtils.isIPv4Address(ip
									.getHostAddress())) {
						return ip.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			Log.e("PUSH SDK", "获取本地ip地址失败");
			e.printStackTrace();
		}
		return ipaddress;
	}

	public static String getOperators(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The carrier is chosen by IMSI prefix: 46000 and 46002 share one name, 46001, 46003 and
		// 46020 each have their own, and any other prefix or a missing IMSI gives null.
		String IMSI = telephonyManager.getSubscriberId();
		if (IMSI == null || IMSI.equals("")) {
			return null;
		}
		if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
			return "中国移动";
		} else if (IMSI.startsWith("46001")) {
			return "中国联通";
		} else if (IMSI.startsWith("46003")) {
			return "中国电信";
		} else if (IMSI.startsWith("46020")) {
			return "中国铁通";
		}
		return null;
	}

	public static String getPhoneModel() {
		return Build.MODEL;
	}

	public static String getSystemVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String md5(String string) {
		byte[] hash;
		try {
			// getBytes uses the platform default charset, so non-ASCII input hashes differently if
			// that charset differs.
			hash = MessageDigest.getInstance("MD5").digest(
					string.getBytes());
			StringBuffer hex = new StringBuffer("");
			for (int i = 0; i < hash.length; i++) {
				// Bytes are signed, so -1 becomes 255 and prints "ff"; values under 16 get a
				// leading zero, so 10 prints "0a" and every digest gives 32 hex characters.
				int c = hash[i];
				if (hash[i] < 0)
					c += 256;// convert to positive int
				if (c < 16)
					hex.append("0");
				hex.append(Integer.toHexString(c));
			}
			return hex.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable; callers then hash or send the text "null" as the
		// flag.
		return null;
	}

	public static void sendLog(Context context, String eventName,
			String messageId, String uid, String appuid) {
		// A null context or empty event name sends nothing.
		if (context == null || PushManager.isEmpty(eventName)) {
			return;
		}
		
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		RequestParams requestParams = new RequestParams();
		long time = System.currentTimeMillis() / 1000;
		JSONObject main = new JSONObject();
		JSONObject json = new JSONObject();
		JSONObject content = new JSONObject();
		JSONObject common = new JSONObject();
		try {

			content.put("appid", PushManager.APPID);
			// An empty appuid is reported as "0" instead of being omitted.
			content.put("appuid", PushManager.isEmpty(appuid) ? "0"
					: appuid);
			content.put("uid", uid);
			content.put("appVersion", 0);
			content.put("channelId", 0);
			// In org.json, put with a null value removes the key, so nickname, roleName and later
			// mno are absent from the output rather than set to null.
			content.put("nickname", null);
			content.put("roleLevel", 0);
			content.put("roleName", null);
			content.put("serverId", 0);
			content.put("eventTime", time);

			try {
				content.put("nm", info.getTypeName());
			} catch (Exception e) {
				content.put("nm", null);
				e.printStackTrace();
			}
			content.put("ip", getLocalHostIp());
			content.put("sdkVersion", PUSHVERSION);

			common.put("screen", width + "*" + height);
			common.put("os", "android");
			common.put("osVersion", getSystemVersion());
			common.put("eventId", 0);
			common.put("mno", null);
			common.put("deviceType", "android");
			common.put("gameId", PushManager.APPID);
			common.put("device", getPhoneModel());
			common.put("did", 0);
			common.put("areaId", 0);
			common.put("msgId", messageId);

			// Resulting shape is {"data": {eventName: content, "common": common}}, so the event
			// name itself is a JSON key.
			json.put(eventName, content);
			json.put("common", common);
			main.put("data", json);

		} catch (JSONException e) {
			e.printStackTrace();
			FLog.e(e);
		}
		// Signed with sendLogKey rather than key, and the time goes out as "time" instead of
		// "rectime" as in the other requests.
		String flag = md5(URLEncoder.encode(main.toString()) + time
				+ sendLogKey);
		Log.i("PUSH SDK", "main.tostring" + main.toString());
		requestParams.addQueryStringParameter("act", URLEncoder.encode("log"));
		Log.i("PUSH SDK", "act" + URLEncoder.encode("log"));
		requestParams
				.addQueryStringParameter("time", URLEncoder.encode("" + time));
		Log.i("PUSH SDK", "time" + URLEncoder.encode("" + time));
		requestParams.addQueryStringParameter("flag", URLEncoder.encode(flag));
		Log.i("PUSH SDK", "flag" + URLEncoder.encode(flag));
		requestParams.addQueryStringParameter("data",
				URLEncoder.encode(main.toString()));
		Log.i("PUSH SDK", "data" + URLEncoder.encode(main.toString()));

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configCurrentHttpCacheExpiry(100);
		// Sent to serverLogAddr; ActCallBack receives "log" to tell this request apart from
		// "store".
		httpUtils.send(HttpMethod.GET, serverLogAddr, requestParams,
				new ActCallBack("log"));
	}

}
