/*
 * Parses the getDid answer and, only when its code is 0, stores its appuid in InfoManager.APPUID
 * and records it through RecordAppUid, where CheckAppIdInfo later reads it back.
 */
package com.welvaren.push;

import android.util.Log;

import com.welvaren.push.xutils.exception.HttpException;
import com.welvaren.push.xutils.http.ResponseInfo;
import com.welvaren.push.xutils.http.callback.RequestCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * InfoManager.RequestAppUid's answer (act=getDid): records the appuid it gives.
 */
class AppUidCallBack extends RequestCallBack<String> {

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		Log.i("PUSH SDK", "getDid answer : " + responseInfo.result);
		try {
			JSONObject result = new JSONObject(responseInfo.result);
			// Any other code leaves APPUID unchanged; a body that is not JSON, or lacks code or
			// appuid, goes to both logs instead.
			if (result.getInt("code") == 0) {
				InfoManager.APPUID = result.getString("appuid");
				InfoManager.RecordAppUid(InfoManager.ctx, InfoManager.APPUID);
			}
		} catch (JSONException e) {
			Log.i("PUSH SDK", "getDid answer error : " + e);
			FLog.e(e);
		}
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		Log.i("PUSH SDK", "getDid failed : " + msg);
	}
}
