/*
 * Runs a long-lived push client inside a host Service. Each start command opens a ConnCtrl socket
 * and sends a get-message request built from the app id and app uid, and a timer sends heartbeats
 * to keep the link alive. Replies reach mOnReceiveListener, which either passes messages to
 * PushMessage or moves HOST/PORT after a redirect, while status callbacks drive reconnecting and
 * resending. PushMessage drops message ids it has already seen, then broadcasts payloads, shows
 * delayed messages through DelayMsgTask or PushDelayMsg, or posts a notification whose tap returns
 * to onStartCommand. Most state is static and shared with timer threads, so request must be built
 * before a connection reports the established state.
 */
package com.welvaren.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanvelor.push.manager.PushManager;
import com.welvaren.push.xutils.HttpUtils;
import com.welvaren.push.xutils.exception.HttpException;
import com.welvaren.push.xutils.http.RequestParams;
import com.welvaren.push.xutils.http.ResponseInfo;
import com.welvaren.push.xutils.http.callback.RequestCallBack;
import com.welvaren.push.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClientService extends ServiceHandler implements NoProguard {

	/**
	 * The get-message request, resent on every established connection and on a keep-alive change.
	 * It stays null until APPUID is known, either at start or after the HTTP lookup in
	 * requestAppuid.
	 */
	static PushRequest.RequestMessage request;
	/**
	 * Rebuilt by HeartBeatTask on every tick.
	 */
	static PushRequest.RequestMessage heartBeat;
	private static boolean flogFlag = false;
	Timer timer;
	Timer heartTimer;
	/**
	 * keepAliveFlag is derived in ChangeKeepAliveStatus as appKeepAliveFlag && keepAliveFlag2, and
	 * is compared with its previous value to decide whether to resend.
	 */
	static boolean keepAliveFlag = false;
	static boolean keepAliveFlag2 = true;
	static boolean appKeepAliveFlag = true;
	private static String family = null;
	/**
	 * Redirect replies overwrite HOST and PORT. Every later open, including the delayed one in
	 * Reconnection, then goes to the new server.
	 */
	static String HOST = "pushbox.example";
	static int PORT = 4800;
	/**
	 * Holds the raw "host:port" text from a RET_REDIRECT reply. reRouteAddr holds the one from
	 * RET_EXCEPTION_REDIRECT.
	 */
	static String subServerAddr = null;
	static String reRouteAddr = null;
	static String APPID;
	static String APPUID;
	static String gameVersion;
	/**
	 * The application context, set in onCreate. It is static so timer tasks and static helpers can
	 * reach it.
	 */
	static Context context;
	/**
	 * Semicolon-joined package names of all receivers for the SDK receiver action, plus this app's
	 * own package. An open_app message is shown only when one of its package names is a substring
	 * of this text.
	 */
	private static String localPkgName;
	/**
	 * Opened and closed again for each message that is checked for duplicates.
	 */
	private SQLiteDatabase db;
	ConnCtrl connCtrl = null;
	/**
	 * connState and lastState let onStatusChange ignore a repeated establish or reconnect report.
	 */
	int connState = 0;
	int lastState = -1;
	/**
	 * Defaults to 30 minutes in milliseconds. A get_message_interval pair in a reply replaces it,
	 * with a floor of 5 seconds.
	 */
	int PERIOD = 30 * 60 * 1000;
	/**
	 * A heartbeat is sent every 4 minutes after the timer is started.
	 */
	private int HEARTPERIOD = 4 * 60 * 1000;
	/**
	 * Reconnection waits 10 seconds before reopening the socket.
	 */
	private int reConnectPeriod = 10 * 1000;
	static String UID;
	
	static Timer requestTimer = null;
	Timer requestAppuidTimer = new Timer();
	
	private NotificationManager mNotificationManager;
	private Notification notification;
	private Service mService;
	
	/**
	 * Used as the notification id and incremented after each post, so a new notification never
	 * replaces an earlier one.
	 */
	private int NtfCount = 1;
    HashMap tag = new HashMap();
	private static String did;
	
	/**
	 * Mixed into the md5 signature sent with the app uid request.
	 */
	private static final String key = "SIGN_KEY_PLACEHOLDER";
	private static final String serverAddr = "http://push.example/cloud.php";
	
	public PushClientService(Service service) {
		super(service);
		mService = service;
	}
	
    /**
     * Builds a CMD_GET_MESSAGE request. The did is APPUID when isEmpty accepts it, and blank
     * otherwise. The app id always goes in as a key-value pair, and family only when it was set.
     */
    final PushRequest.RequestMessage BuildRequestCommon()
    {
		PushRequest.RequestMessage.Builder rcBuilder=PushRequest.RequestMessage.newBuilder();
		rcBuilder.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_GET_MESSAGE);
		rcBuilder.setVer(1);
		rcBuilder.setSdkVersion("Ver3.7");
		if(isEmpty(APPUID)){
			rcBuilder.setDid("");
		}else{
			rcBuilder.setDid(APPUID);
		}
		rcBuilder.addKvPair(Common.makeParameter("ssjjGames", APPID));
		if (!isEmpty(family)) {
			rcBuilder.addKvPair(Common.makeParameter("family", family));
		}

		return rcBuilder.build();
   }
    
	/**
	 * A heartbeat carries only the command and the version, with no ids.
	 */
	final PushRequest.RequestMessage BuildRequestHeartBeat()
    {
		PushRequest.RequestMessage.Builder rcBuilder=PushRequest.RequestMessage.newBuilder();
		rcBuilder.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_HEART_BEAT);
		rcBuilder.setVer(1);
		return rcBuilder.build();
 }

	// Recomputes the keep-alive flag and resends the request when it changed
	private void ChangeKeepAliveStatus() {
		// This branch runs only while appKeepAliveFlag is true, so the new keepAliveFlag equals
		// keepAliveFlag2. For example, if the last value was false and keepAliveFlag2 is true, the
		// value becomes true and the request is resent.
		if (!appKeepAliveFlag) {
			Log.i("PUSH SDK", "app is not keep alive , ignore change keepalive cmd!");
		} else {
			boolean lastFlag = keepAliveFlag;
			Log.i("PUSH SDK", "last flag is " + lastFlag);
			keepAliveFlag = appKeepAliveFlag && keepAliveFlag2;
			Log.i("PUSH SDK", "now flag is " + keepAliveFlag);
			if (keepAliveFlag != lastFlag) {
				Log.i("PUSH SDK", "keep alive status has been changed reconnect! ");
				// If the socket is not established, it is reopened before the send, using the
				// current HOST and PORT.
				if (connState == ConnCtrl.STATE_ESTABLISH) {
					connCtrl.send(request.toByteArray());
				} else {
					connCtrl.open(HOST, PORT, mOnstatusListener,
							mOnReceiveListener);
					connCtrl.send(request.toByteArray());
				}
			}
		}
	}
    
    /**
     * Returns null, so clients cannot bind. The service is driven only by start commands.
     */
    @Override
	public IBinder onBind(Intent intent) {
    	Log.i("SDK PUSH", "====OnBind====");
    	FLog.i("SDK PUSH", "====OnBind====");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("SDK PUSH", "====ON Create====");
		context = mService.getApplicationContext();
		// getDeviceId may return null, so a fixed fallback string is used in that case.
		did = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		if (did == null) {
			did = "000000000000";
		}
		// Computed once at create time. Packages installed later are not seen until the service is
		// created again.
		localPkgName = getPkgList(context) + ";" + mService.getPackageName();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A start intent carrying trigger_operation comes from a notification tap. Any other
		// intent carries configuration: flogFlag, family and uid.
		if (intent != null) {
			String openType = intent.getStringExtra("trigger_operation");
			if (!isEmpty(openType)) {
				Log.i("PUSH SDK", "openType " + openType);
				String msgId = intent.getStringExtra("msgId");
				// Logs the click against the message id before any activity is opened.
				InfoManager.sendLog(context, HandlerConstant.NAME_NOTIFY_CLICK, msgId, UID,
						APPUID);
				Intent openIt = null;
				// open_url opens the url with a VIEW intent. open_app uses the launch intent of
				// the package, which is null when nothing can launch it, and in that case no
				// activity starts.
				if (openType.equals("open_url")) {
					String urlString = intent.getStringExtra("url");
					openIt = new Intent("android.intent.action.VIEW",
							Uri.parse(urlString));
				} else if (openType.equals("open_app")) {
					Log.i("PUSH SDK", "openType " + openType);
					String packageName = intent.getStringExtra("package_name");
					openIt = context.getPackageManager().getLaunchIntentForPackage(
							packageName);
				}
				if (openIt != null) {
					// NEW_TASK is needed because the activity is started from a service context
					// rather than an activity.
					openIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					context.startActivity(openIt);
				}
			} else {
				flogFlag = intent.getBooleanExtra("flogFlag", false);
				FLog.init(context, flogFlag);
				family = intent.getStringExtra("family");
				UID = intent.getStringExtra("uid");
			}
		}
		Log.i("PUSH SDK", "====ON StartCommand====");
		// Every start command, including one from a notification tap, closes any existing
		// connection and opens a fresh one.
		if (connCtrl != null) {
			connCtrl.close();
		}
		connCtrl = new ConnCtrl();
		connCtrl.open(HOST, PORT, mOnstatusListener,
				mOnReceiveListener);

		// Tags are loaded before UpdateUserInfo, which receives them.
		InitTag();
		APPID = PushManager.GetAppId(context);
		APPUID = PushManager.GetAppUid(context);
		Log.i("PUSH SDK", "IN SERVICE GET UID : "+ UID +" , context:"+context);
		gameVersion = PushManager.GetGameVersion(context);
		// With a known APPUID, the client registers and sends at once. Otherwise requestAppuid
		// fetches the uid asynchronously and sends from its success callback.
		if (!isEmpty(APPUID)) {
			InfoManager.UpdateUserInfo(context, APPID, UID, APPUID, gameVersion, 0,tag);
			request = BuildRequestCommon();		
			connCtrl.send(request.toByteArray());
			Log.i("PUSH SDK", "request : " +request);
		} else {

			requestAppuid();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reacts to socket state reports. The return value is always true.
	 */
	ConnCtrl.OnStatusChangedListener mOnstatusListener = new ConnCtrl.OnStatusChangedListener() {
		@Override
		public boolean onStatusChange(int connId, int state) {
			boolean ret = true;
			Log.i("PUSH SDK", "connState : " + connState + ", lastState:"
					+ lastState);
			// While the connection is neither established nor reconnecting, a state that differs
			// from the last one is only recorded. No reconnect and no send happen on that report.
			if ((lastState != state)
					&& (connState != ConnCtrl.STATE_ESTABLISH)
					&& (connState != ConnCtrl.STATE_RECONNECTION)) {
				connState = state;
				lastState = connState;
			} else {
				// Once connState and lastState are both ESTABLISH, the callback returns before
				// even looking at the new state. The same holds for RECONNECTION, so a repeated
				// report never schedules a second reconnect or resend.
				if (connState == ConnCtrl.STATE_ESTABLISH) {
					if (lastState == ConnCtrl.STATE_ESTABLISH) {
						Log.v("check state",
								"Have established! Do not need to re connection!");
						FLog.v("check state",
								"Have established! Do not need to re connection!");
						return ret;
					}
				}

				if (connState == ConnCtrl.STATE_RECONNECTION) {
					if (lastState == ConnCtrl.STATE_RECONNECTION) {
						Log.v("check state",
								"Have re Action! Do not need to re connection!");
						FLog.v("check state",
								"Have re Action! Do not need to re connection!");
						return ret;
					}
				}

				// A reconnect report schedules a delayed reopen. An establish report restarts the
				// heartbeat timer and resends the get-message request.
				connState = state;
				switch (connState) {
				case ConnCtrl.STATE_RECONNECTION: {
					Reconnection();
				}
					break;
				case ConnCtrl.STATE_ESTABLISH:

					sendHeartBeat();
					connCtrl.send(request.toByteArray());
					// Setting lastState means that later reports stop at the early return above.
					lastState = ConnCtrl.STATE_ESTABLISH;
					break;
				}
			}

			return ret;
		}

		// Timeouts are ignored; reconnecting relies only on state reports.
		public void onTimeout() {
		}
	};

	/**
	 * Rebuilds tag from the "UserInfo" preferences. TAGNAME holds the tag names joined by
	 * semicolons, and each value is stored under its own name. For example, TAGNAME "a;b" gives
	 * {a: value of "a", b: value of "b"}, and a name with no stored value maps to null.
	 */
	final void InitTag() {

		if (tag != null) {
			tag = null;
		}
		tag = new HashMap();
		// MODE_MULTI_PROCESS makes the read pick up values that another process wrote to the same
		// preferences.
		SharedPreferences UserInfo = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
		String name = UserInfo.getString("TAGNAME", null);
		if(name != null){
			Log.i("PUSH SDK", "Get tag name list : "+name);
			String[] nameArray = name.split(";");
			int len = nameArray.length;
			for(int i=0;i<len;i++){
				String value = UserInfo.getString(nameArray[i], null);
				tag.put(nameArray[i], value);
			}

			Log.i("PUSH SDK", "Init tag complete Tag : "+tag);
		}else{
			Log.i("PUSH SDK", "Get tag name list error");
		}
	}

	/**
	 * Handles a successful reply. It first reads the key-value settings, then decides for each
	 * message whether to drop it, broadcast it, delay it or post it as a notification.
	 */
	final void PushMessage(PushResponse.ResponseMessage rspMessage) {
		Log.i("PUSH SDK", "response \n" + rspMessage);
		FLog.i("PUSH SDK", "response \n" + rspMessage);
		Log.i("PUSH SDK", "kv count " + rspMessage.getKvPairCount());
		for (int i = 0; i < rspMessage.getKvPairCount(); i++) {
			Type.Parameter para = rspMessage.getKvPair(i);
			// 下一次从server获取信息的时间间隔
			if (para.getKey().toStringUtf8().indexOf("get_message_interval") == 0) {
				// The value is in seconds. For example, "60" gives 60000 ms, while "3" gives 3000,
				// which is raised to the 5000 floor.
				PERIOD = Integer.parseInt(para.getVal().toStringUtf8()) * 1000;
				PERIOD = PERIOD <= 5 * 1000 ? 5000 : PERIOD;
				Log.i("PUSH SDK", "period is " + PERIOD);
			} else {
				Log.i("PUSH SDK", "para.key" + para.getKey().toString());
			}
		}

		int msgCount = rspMessage.getMsgCount();
		Log.i("PUSH SDK", "msg count " + rspMessage.getMsgCount());
		FLog.i("PUSH SDK", "msg count " + rspMessage.getMsgCount());
		for (int i = 0; i < msgCount; i++) {
			try {
				// Each message is JSON that needs id, title, description and trigger_operation. A
				// missing field throws JSONException, which the handler at the bottom catches, so
				// only that message is skipped.
				JSONObject json = new JSONObject(rspMessage.getMsg(i).toStringUtf8());
				String msgId = json.getString("id");
				String title = json.getString("title");
				String description = json.getString("description");
				String triggerOperation = json.getString("trigger_operation");

				//package_name 集合： package_name1;package_name2;....package_namen
				String pkgName = null;
				String openUrl = null;
				Log.i("PUSH SDK", "msgid : " + msgId);
				FLog.i("PUSH SDK", "msgid : " + msgId);
				String msgDir = null;
				// The id database goes to external storage when that directory exists, and
				// otherwise to the app's files directory.
				if (Environment.getExternalStorageDirectory().exists()) {
					msgDir = Environment.getExternalStorageDirectory()
							.toString() + "/welvaren/push/";
				} else {
					msgDir = context.getFilesDir().getAbsolutePath()
							+ "/welvaren/push/";
				}
				String address = msgDir + "msgid.db";
				
				try {
					 File file = new File(msgDir);
					 if(!file.exists()){
						 file.mkdirs();
					 }
				} catch (Exception e) {
					Log.i("SDK PUSH", "Mkdir Error : "+ e);
				}
				// Opened and closed separately for every message rather than once per reply.
				db = SQLiteDatabase.openOrCreateDatabase(address, null);
				String create_sql = "CREATE TABLE IF NOT EXISTS test_table(msgId text)";
				db.execSQL(create_sql);

				ContentValues values = new ContentValues();
				values.put("msgId", msgId);
				Log.i("PUSH SDK", "values : " + values);

				String sql = "select msgId from test_table where msgId = ?";
				Cursor cursor = db.rawQuery(sql, new String[] { msgId });
				if (cursor == null) {
					Log.i("PUSH SDK", "Msg cursor null");
					db.close();
					continue;
				}else if(cursor != null && cursor.getCount() != 0 && !msgId.equals("0")){
					Log.i("PUSH SDK", "Msg repeat");
					FLog.i("PUSH SDK", "Msg repeat");
					cursor.close();
					db.close();
					continue;
				} else {
					cursor.close();
					db.insert("test_table", null, values);
					db.close();
				}

				// trigger_operation is matched by prefix, so "open_url_x" is treated as open_url.
				if (triggerOperation.indexOf("open_url") == 0) {
					openUrl = json.getString("url");
				} else if (triggerOperation
						.indexOf("open_app") == 0) {
					// The trailing ";" makes a single name split the same way as a list of names.
					pkgName = json.getString("package_name") + ";";
				} else if (triggerOperation
						.indexOf("payload") == 0) {
					// A payload message is not shown. Its description is broadcast to the action
					// package + ".action." + APPID as payLoadMsg, and then the loop moves on.
					Intent payloadIntent = new Intent();
					String packageName = mService.getPackageName();
					String action = packageName+".action."+APPID;
					Log.i("PUSH SDK", "Get payload msg , set intent action : "+action);
					FLog.i("PUSH SDK", "Get payload msg , set intent action : "+action);
					payloadIntent.setAction(action);
					payloadIntent.putExtra("payLoadMsg", description);
					context.sendBroadcast(payloadIntent);
					InfoManager.sendLog(context, HandlerConstant.NAME_NOTIFY_RECEIVE, msgId, UID,
							APPUID);
					Log.i("PUSH SDK", "send payload intent by broadcast : "+payloadIntent);
					FLog.i("PUSH SDK", "send payload intent by broadcast : "+payloadIntent);
					continue;
				}
				// expire_time is in seconds since the epoch, so it is compared with the current
				// time divided by 1000. A message without it never expires.
				long expire_time = Long.MAX_VALUE;
				// 排除过期消息
				if (json.has("expire_time")) {
					expire_time = json.getLong("expire_time");
					long now_time = System.currentTimeMillis() / 1000;
					if (expire_time < now_time) {
						Log.i("PUSH SDK", "msg expired");
						FLog.i("PUSH SDK", "msg expired");
						continue;
					}
				}
				// 延迟通知
				if (json.has("show_time")) {
					Log.i("SDK PUSH", "Recive delay Msg id : " + msgId
							+ "  json : " + json);
					// show_time is in seconds and the interval is in milliseconds. A show_time
					// already in the past is shown at once through PushDelayMsg; otherwise a new
					// Timer per message fires DelayMsgTask after the interval. Either way the
					// normal notification path below is skipped.
					long interval = json.getLong("show_time") * 1000
							- System.currentTimeMillis();
					if (interval < 0) {
						PushDelayMsg(json);
						Log.i("SDK PUSH", "interval < 0 interval: "
								+ interval);
						FLog.i("SDK PUSH", "interval < 0 interval: "
								+ interval);
					} else {
						Timer delayTimer = new Timer();
						delayTimer.schedule(new DelayMsgTask(json), interval);
					}
					continue;
				}
				// The first listed package whose name appears anywhere in localPkgName becomes
				// pkgName. For example, "a.b;c.d;" with only c.d installed gives pkgName "c.d".
				boolean pkgFound = false;
				if (pkgName != null) {
					String pkgNameArray[] = pkgName.split(";");

					Log.i("PUSH SDK", "local package_name : " + localPkgName);
					FLog.i("PUSH SDK", "local package_name : " + localPkgName);
					for (int k = 0; k < pkgNameArray.length; k++) {
						if (localPkgName.contains(pkgNameArray[k])) {
							pkgFound = true;
							pkgName = pkgNameArray[k];
							break;
						}
					}

				}

				// A notification is posted when a listed package matched, or when there was no
				// package to check at all, as with open_url.
				if (pkgFound || isEmpty(pkgName)) {
					int iconId = 0;
					// Uses this app's own launcher icon, found by scanning the installed packages
					// for its package name.
					List<PackageInfo> packageList = mService
							.getPackageManager().getInstalledPackages(0);
					for (int j = 0; j < packageList.size(); j++) {
						PackageInfo packageInfo = packageList.get(j);
						if (packageInfo.packageName.equals(mService
								.getPackageName())) {
							iconId = packageInfo.applicationInfo.icon;
							break;
						}
					}

					// Line breaks sent as HTML tags become real newlines in the shown text.
					description = description.replace("<br />", "\n");

					// The notification is built with the legacy field API: it cancels itself on
					// tap and plays the default sound.
					notification = new Notification();
					notification.icon = iconId;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.tickerText = title + ":" + description;
					notification.when = System.currentTimeMillis();
					{
						Intent notifyIntent = new Intent();

						try {
							// The tap intent goes to a service class that is looked up by name. If
							// that class is absent, ClassNotFoundException skips this
							// notification.
							notifyIntent.setClass(context, Class.forName("com.welvaren.sdk.SdkService"));
							notifyIntent.putExtra("msgId", msgId);
							if (json.getString("trigger_operation")
									.indexOf("open_url") == 0) {
								Log.i("PUSH SDK", "OPEN URL");
								FLog.i("PUSH SDK", "OPEN URL");
								notifyIntent.putExtra(
										"trigger_operation",
										"open_url");
								notifyIntent.putExtra("url",
										openUrl);
							} else if (json.getString("trigger_operation")
									.indexOf("open_app") == 0) {
								Log.i("PUSH SDK", "OPEN APP");
								FLog.i("PUSH SDK", "OPEN APP");
								notifyIntent.putExtra(
										"trigger_operation",
										"open_app");
								notifyIntent.putExtra("package_name",
										pkgName);
								// An open_app message whose package name ends up blank is not
								// posted.
								if(isEmpty(pkgName)){
									continue;
								}
							}
							if (!isEmpty(msgId)) {
								InfoManager.sendLog(context, HandlerConstant.NAME_NOTIFY_RECEIVE,
										msgId, UID, APPUID);
								// The message id must parse as an int. It also serves as the
								// PendingIntent request code, so each message gets its own pending
								// intent.
								int requestCode = Integer.parseInt(msgId);

								PendingIntent contentIntent = null;
								// Only open_url and open_app get a tap action. Any other operation
								// posts a notification that does nothing when tapped.
								if ((notifyIntent != null)
										&& ((triggerOperation.equals("open_url")) || (triggerOperation
												.equals("open_app")))) {

									contentIntent = PendingIntent.getService(
											context, requestCode, notifyIntent,
											PendingIntent.FLAG_ONE_SHOT);
								}
								notification.setLatestEventInfo(context, title,
										description, contentIntent);
								mNotificationManager = (NotificationManager) mService
										.getSystemService(Context.NOTIFICATION_SERVICE);
								mNotificationManager.notify(NtfCount++, notification);
								Log.i("SDK PUSH", "Make notify");
								FLog.i("SDK PUSH", "Make notify");
							}

						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							FLog.e(e);
						}

					}

				} else {
					Log.i("PUSH SDK", " no such package package_name : "
							+ pkgName);
					FLog.i("PUSH SDK", " no such package package_name : "
							+ pkgName);
					continue;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				FLog.e(e);
			}
		}
	}

	/**
	 * Shows a message whose show_time was still ahead when it arrived, running on its own timer
	 * thread. It repeats the package matching and building of PushMessage but does no expiry or
	 * duplicate check, since PushMessage already stored the id.
	 */
	class DelayMsgTask extends TimerTask {

		JSONObject json = null;

		public DelayMsgTask(JSONObject json) {
			this.json = json;
		}

		public void run() {
			int iconId = 0;
			PackageInfo packInfo = null;
			String pkgName = null;
			String openUrl = null;

			try {
				String msgId = this.json.getString("id");
				String title = this.json.getString("title");
				String description = this.json.getString("description");
				String triggerOperation = this.json.getString("trigger_operation");

				if (triggerOperation.indexOf("open_url") == 0) {
					openUrl = this.json.getString("url");
				} else if (triggerOperation.indexOf("open_app") == 0) {
					pkgName = this.json.getString("package_name") + ";";
				}
				boolean pkgFound = false;
				if (pkgName != null) {
					String pkgNameArray[] = pkgName.split(";");

					for (int k = 0; k < pkgNameArray.length; k++) {
						if (localPkgName.contains(pkgNameArray[k])) {
							pkgFound = true;
							pkgName = pkgNameArray[k];
							break;
						}
					}

				}

				// The notification field is shared with PushMessage and PushDelayMsg, and this
				// runs on a timer thread.
				if (pkgFound || isEmpty(pkgName)) {
					List<PackageInfo> packageList = context
							.getPackageManager().getInstalledPackages(0);
					for (int j = 0; j < packageList.size(); j++) {
						packInfo = packageList.get(j);
						if (packInfo.packageName.equals(context.getPackageName())) {
							iconId = packageList.get(j).applicationInfo.icon;
							break;
						}
					}

					description = description.replace("<br />", "\n");

					notification = new Notification();
					notification.icon = iconId;
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.tickerText = title + ":" + description;
					notification.when = System.currentTimeMillis();

					Intent notifyIntent = new Intent();

					try {
						notifyIntent.setClass(context, Class.forName("com.welvaren.sdk.SdkService"));
						notifyIntent.putExtra("msgId", msgId);
						if (this.json.getString("trigger_operation")
								.indexOf("open_url") == 0) {
							notifyIntent.putExtra("trigger_operation",
									"open_url");
							notifyIntent.putExtra("url", openUrl);
						} else if (this.json
								.getString("trigger_operation")
								.indexOf("open_app") == 0) {
							notifyIntent.putExtra("trigger_operation",
									"open_app");
							notifyIntent.putExtra("package_name",
									pkgName);
							if(isEmpty(pkgName)){
								return;
							}
						}
						if (!isEmpty(msgId)) {
							InfoManager.sendLog(context, HandlerConstant.NAME_NOTIFY_RECEIVE,
									msgId, UID, APPUID);
							int requestCode = Integer.parseInt(msgId);

							PendingIntent contentIntent = null;
							if ((notifyIntent != null)
									&& (triggerOperation.equals("open_url") || (triggerOperation
											.equals("open_app")))) {

								contentIntent = PendingIntent.getService(
										context, requestCode, notifyIntent,
										PendingIntent.FLAG_ONE_SHOT);
							}
							notification.setLatestEventInfo(context, title,
									description, contentIntent);
						}

					} catch (ClassNotFoundException e) {
						e.printStackTrace();
						FLog.e(e);
					}

					// Posted with the next NtfCount id, the same way as the immediate path.
					mNotificationManager = (NotificationManager) mService
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.notify(NtfCount++, notification);

				} else {
					Log.i("PUSH SDK", " no such package package_name1 : "
							+ pkgName);
					FLog.i("PUSH SDK", " no such package package_name2 : "
							+ pkgName);
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				FLog.e(e);
			}

		}

	}
	
	/**
	 * Shows a delayed message at once when its show_time has already passed. It checks expiry
	 * again and looks the id up in the same database.
	 */
	protected void PushDelayMsg(JSONObject json) throws JSONException{

		int iconId = 0;
		PackageInfo packInfo = null;
		String pkgName = null;
		String openUrl = null;

		String msgId = json.getString("id");
		String title = json.getString("title");
		String description = json.getString("description");
		String triggerOperation = json.getString("trigger_operation");

		if (triggerOperation.indexOf("open_url") == 0) {
			openUrl = json.getString("url");
		} else if (triggerOperation.indexOf("open_app") == 0) {
			pkgName = json.getString("package_name") + ";";
		}
		
		// expire_time is again in seconds, so a message that expired between arrival and this call
		// is dropped.
		long expire_time = Long.MAX_VALUE;
		// 排除过期消息
		if (json.has("expire_time")) {
			expire_time = json.getLong("expire_time");
			long now_time = System.currentTimeMillis() / 1000;
			Log.i("test", "now : " + now_time);
			if (expire_time < now_time) {
				Log.i("SDK PUSH", " In delay msg \uff0cmsg expired");
				return;
			}
		}
		
		String msgDir = null;
		if (Environment.getExternalStorageDirectory().exists()) {
			msgDir = Environment.getExternalStorageDirectory()
					.toString() + "/welvaren/push/";
		} else {
			msgDir = context.getFilesDir().getAbsolutePath()
					+ "/welvaren/push/";
		}
		String address = msgDir + "msgid.db";
		
		try {
			 File file = new File(msgDir);
			 if(!file.exists()){
				 file.mkdirs();
			 }
		} catch (Exception e) {
			Log.i("SDK PUSH", "In delay Msg . Mkdir Error : "+ e);
		}
		db = SQLiteDatabase.openOrCreateDatabase(address, null);
		String create_sql = "CREATE TABLE IF NOT EXISTS test_table(msgId text)";
		db.execSQL(create_sql);

		ContentValues values = new ContentValues();
		values.put("msgId", msgId);

		String sql = "select msgId from test_table where msgId = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { msgId });
		if (cursor == null) {
			Log.i("PUSH SDK", "Msg cursor null");
			db.close();
			return;
		}else if(cursor != null && cursor.getCount() > 1 && !msgId.equals("0")){ // PushMessage has recorded this id once already
			Log.i("SDK PUSH", " In delay Msg . Msg repeat");
			cursor.close();
			db.close();
			return;
		} else {
			cursor.close();
			db.insert("test_table", null, values);
			db.close();
		}
		
		// Unlike the other paths, there is no found flag here. If no listed package matches,
		// pkgName keeps the whole joined list, such as "a.b;c.d;", and the notification is still
		// built.
		if (pkgName != null) {
			String pkgNameArray[] = pkgName.split(";");

			for (int k = 0; k < pkgNameArray.length; k++) {
				if (localPkgName.contains(pkgNameArray[k])) {
					pkgName = pkgNameArray[k];
					break;
				}
			}

		}

		// Uses the same own-package icon lookup as the other paths.
		List<PackageInfo> packageList = context
				.getPackageManager().getInstalledPackages(0);
		for (int j = 0; j < packageList.size(); j++) {
			packInfo = packageList.get(j);
			if (packInfo.packageName.equals(context.getPackageName())) {
				iconId = packageList.get(j).applicationInfo.icon;
				break;
			}
		}

		description = description.replace("<br />", "\n");

		notification = new Notification();
		notification.icon = iconId;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.tickerText = title + ":" + description;
		notification.when = System.currentTimeMillis();

		Intent notifyIntent = new Intent();

		try {
			notifyIntent.setClass(context, Class.forName("com.welvaren.sdk.SdkService"));
			notifyIntent.putExtra("msgId", msgId);
			if (json.getString("trigger_operation")
					.indexOf("open_url") == 0) {
				notifyIntent.putExtra("trigger_operation",
						"open_url");
				notifyIntent.putExtra("url", openUrl);
			} else if (json
					.getString("trigger_operation")
					.indexOf("open_app") == 0) {
				notifyIntent.putExtra("trigger_operation",
						"open_app");
				notifyIntent.putExtra("package_name",
						pkgName);
				if(isEmpty(pkgName)){
					return;
				}
			}
			if (!isEmpty(msgId)) {
				InfoManager.sendLog(context, HandlerConstant.NAME_NOTIFY_RECEIVE,
						msgId, UID, APPUID);
				int requestCode = Integer.parseInt(msgId);

				PendingIntent contentIntent = null;
				if ((notifyIntent != null)
						&& (triggerOperation.equals("open_url") || (triggerOperation
								.equals("open_app")))) {

					contentIntent = PendingIntent.getService(
							context, requestCode, notifyIntent,
							PendingIntent.FLAG_ONE_SHOT);
				}
				notification.setLatestEventInfo(context, title,
						description, contentIntent);
				mNotificationManager = (NotificationManager) mService
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(NtfCount++, notification);
			}

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			FLog.e(e);
		}
		
	}

	/**
	 * Schedules one reopen after reConnectPeriod on a new one-shot Timer. HOST and PORT are read
	 * when the timer fires, so a redirect that arrives in the meantime takes effect.
	 */
	final void Reconnection() {
		Log.i("PUSH SDK", "reconnection");
		FLog.i("PUSH SDK", "reconnection");
		new Timer().schedule(new TimerTask() {
			public void run() {
				Log.i("PUSH SDK", "reconnected");
				FLog.i("PUSH SDK", "reconnection");
				connCtrl.open(HOST, PORT, mOnstatusListener,
						mOnReceiveListener);
			}
		}, reConnectPeriod);
	}

	/**
	 * Parses each frame as a ResponseMessage and acts on its return code. Codes not listed here
	 * are ignored.
	 */
	ConnCtrl.OnReceiveListener mOnReceiveListener = new ConnCtrl.OnReceiveListener() {

		@Override
		public void onReceive(int connId, byte[] data, int len) {
			try {
				// Only the first len bytes of data form the message. A parse failure arrives as an
				// IOException and is logged below.
				PushResponse.ResponseMessage rspMessage = PushResponse.ResponseMessage.parser().parseFrom(data, 0, len);
				Log.i("PUSH SDK", "response code : "+rspMessage.getCode());
				switch (rspMessage.getCode()) {
				case RetCode.RET_SUCC: {
					// 处理回复
					PushMessage(rspMessage);
					Log.i("HeartBeat", "---------Relo  HeartBeat----------");
					// Each successful reply restarts the heartbeat timer, so heartbeats run 4
					// minutes after the last reply.
					sendHeartBeat();
				}
					break;
				case RetCode.RET_REDIRECT: {
					Log.v("PUSH SDK", "start timer");
					subServerAddr = rspMessage.getSubServerAddr();
					if (!isEmpty(subServerAddr)) {
						// Splits at the first colon. For example, "host:4801" sets HOST to "host"
						// and PORT to 4801. The socket keeps its peer until it is next opened.
						int pos = subServerAddr.indexOf(":");
						HOST = subServerAddr.substring(0, pos);
						PORT = Integer.parseInt(subServerAddr.substring(pos + 1));
					}

					Log.i("PUSH SDK", "Addr is : " + HOST + ","	+ PORT);

					ControlMessage ctlmsg = ControlMessage.getDefaultInstance();
					connCtrl.send(ctlmsg.toByteArray());
					break;
				}

				// The server asked to drop the link, so the socket is closed through ctrlClose.
				case RetCode.RET_EXCEPTION_DISCONNECT: {
					Log.i("ssjj", "the socket will be closed");
					connCtrl.ctrlClose();
					FLog.i("ssjj", "the socket will be closed");
					break;
				}

				// Same address handling as RET_REDIRECT, but the address is kept in reRouteAddr.
				case RetCode.RET_EXCEPTION_REDIRECT: {
					reRouteAddr = rspMessage.getSubServerAddr();
					if (!isEmpty(reRouteAddr)) {
						int repos = reRouteAddr.indexOf(":");
						HOST = reRouteAddr.substring(0, repos);
						PORT = Integer.parseInt(reRouteAddr.substring(repos + 1));
					}
					Log.i("PUSH SDK", "Addr is : " + HOST + "," + PORT);
					ControlMessage ctlmsg = ControlMessage.getDefaultInstance();
					connCtrl.send(ctlmsg.toByteArray());
					break;
				}

				default:
					break;

				}
			} catch (IOException e) {
				Log.i("exeception", e.getMessage());
				FLog.e(e);
			}
		}
	};

	/**
	 * Joins the package names of the matching receivers with ";" and adds no separator after the
	 * last one. An entry that throws is skipped.
	 */
	public static String getPkgList(Context context)
	{
		List<ResolveInfo> receiverList = getSsjjReceiverList(context);
		StringBuilder sb = new StringBuilder(2048);
		for(int i=0; i<receiverList.size(); i++)
		{
			try {
				ResolveInfo info = receiverList.get(i);
				sb.append(info.activityInfo.packageName);
				if(i!=receiverList.size()-1)
				{
					sb.append(";");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Finds every installed broadcast receiver for the SDK receiver action, from any package.
	 */
	public static List getSsjjReceiverList(Context context)
	{
		Intent intent = new Intent();
		intent.setAction("com.welvaren.sdk.action.SDK_RECEIVER");
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> receiverList = manager.queryBroadcastReceivers(intent, 0);
		return receiverList;
	}
	
	/**
	 * Treats null, whitespace-only text and the literal "null" in any case as empty. For example,
	 * "NULL" is empty but " x " is not.
	 */
	static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str);
	}

	/**
	 * Returning true asks the system to call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("SDK PUSH", "====ON UNBIND====");
		FLog.i("SDK PUSH", "====ON UNBIND====");
		return true;
	}

	/**
	 * Closes the socket and stops heartbeats. Nulling connCtrl makes any heartbeat tick that is
	 * still pending skip its send.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("PUSH SDK", "====onDestory====");
		if (connCtrl != null) {
			connCtrl.close();
			connCtrl = null;
		}
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}
	}
	
	
	
	/**
	 * Fetches the app uid over HTTP GET with the action, time, app id, user id and a signature.
	 * The method returns at once, so its return value is APPUID as it was before the reply; the
	 * new value is set only in onSuccess.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	final String requestAppuid(){
		RequestParams params = new RequestParams();
		long now_time = System.currentTimeMillis() / 1000;
		// The signature is the md5 of APPID, the current epoch seconds and key joined together.
		// The same seconds go out as rectime, so the server can recompute it.
		String flag = InfoManager.md5(APPID + now_time + key);
		params.addQueryStringParameter("act", URLEncoder.encode("getDid"));
		params.addQueryStringParameter("rectime", URLEncoder.encode("" + now_time));
		params.addQueryStringParameter("appid", URLEncoder.encode(APPID));
		params.addQueryStringParameter("uid", URLEncoder.encode(UID));
		params.addQueryStringParameter("flag", URLEncoder.encode(flag));
		HttpUtils http = new HttpUtils();
		// A 100 ms cache expiry keeps a cached answer from being reused on a later call.
		http.configCurrentHttpCacheExpiry(100);
		http.send(HttpMethod.GET, serverAddr, params, new RequestCallBack<String>() {
			@Override
			public void onStart() {
				Log.i("PUSH SDK", "Request Appuid onStart : ");				
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				Log.i("PUSH SDK", "Request Appuid onLoading : ");
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("PUSH SDK", "Request Appuid Success : " + responseInfo.result);
				try {
					JSONObject result = new JSONObject(responseInfo.result);
					int code = result.getInt("code");
					// Only code 0 counts as success. The client then stores APPUID, registers,
					// builds the request and sends it on the connection opened in onStartCommand.
					if(code == 0){
						APPUID = result.getString("appuid");
						Log.i("PUSH SDK", "Get APPUID : "+APPUID);
					    Log.i("PUSH SDK", "Call UpdateUserInfo!");
						InfoManager.UpdateUserInfo(context, APPID, UID, APPUID, gameVersion, 0,tag);
						request = BuildRequestCommon();		
						connCtrl.send(request.toByteArray());
					}
				} catch (JSONException e) {
					Log.i("PUSH SDK", "Request Appuid Json Error : "+e);
					FLog.e(e);
				}
					
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("PUSH SDK", "Request Appuid Error : "+error);
				
			}
		});
		return APPUID;
	}

	/**
	 * 发送心跳请求信息
	 * 
	 */
	final void sendHeartBeat() {
		Log.i("HeartBeat", "---------Start HeartBeat----------");

		// Any earlier heartbeat timer is cancelled first, so only one runs. The first beat comes
		// after HEARTPERIOD and then repeats every HEARTPERIOD.
		if (heartTimer != null) {
			heartTimer.cancel();
			heartTimer = null;
		}

		heartTimer = new Timer();
		heartTimer.schedule(new HeartBeatTask(), HEARTPERIOD, HEARTPERIOD);
	}

	/**
	 * Sends one heartbeat frame per tick on the heartbeat timer thread.
	 */
	class HeartBeatTask extends TimerTask {

		public HeartBeatTask() {
		}

		@Override
		public void run() {
			Log.i("HeartBeat", "---------Run HeartBeat----------");
			// connCtrl is null after onDestroy, so a tick that is still pending sends nothing.
			if (connCtrl != null) {
				heartBeat = BuildRequestHeartBeat();

				Log.i("HeartBeat", "---------heartBeat_Value:" + heartBeat
						+ "----------");
				connCtrl.send(heartBeat.toByteArray());
			}
		}

	}

}
