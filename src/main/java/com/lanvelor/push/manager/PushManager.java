/*
 * Reads the host app's identity for the push service: the APPID manifest meta-data, the appuid
 * that InfoManager keeps, and the package's versionName. GetAppId also stores its result in the
 * static APPID field, so code that later reads APPID sees the last value found.
 */
package com.lanvelor.push.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.welvaren.push.InfoManager;

/**
 * What the push service reads of the host app: its push id, its recorded
 * appuid and its version.
 */
public class PushManager {

	public static String APPID;

	public static boolean isEmpty(String str) {
		// Blank strings and the literal text "null" in any case count as empty; that text is
		// compared untrimmed, so " null" is not empty.
		return str == null || str.trim().length() == 0 || "null".equalsIgnoreCase(str);
	}

	/** The APPID meta-data of the app's manifest (aapt keeps a number as an int). */
	public static String GetAppId(Context context) {
		try {
			Object appId = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.get("APPID");
			APPID = appId == null ? null : String.valueOf(appId);
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("PUSH SDK", "GetAppId : " + e);
		}
		// If the lookup fails, APPID keeps whatever an earlier call stored, and that value is
		// returned.
		return APPID;
	}

	public static String GetAppUid(Context context) {
		// Before an appuid is recorded this gives null (see InfoManagerTest).
		return InfoManager.CheckAppIdInfo(context);
	}

	public static String GetGameVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i("PUSH SDK", "GetGameVersion : " + e);
			return null;
		}
	}
}
