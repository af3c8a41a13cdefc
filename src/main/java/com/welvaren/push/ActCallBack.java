/*
 * Logs the body or the failure message of a fire-and-forget cloud request, prefixed with the act
 * it was built with; nothing else reacts to the answer.
 */
package com.welvaren.push;

import android.util.Log;

import com.welvaren.push.xutils.exception.HttpException;
import com.welvaren.push.xutils.http.ResponseInfo;
import com.welvaren.push.xutils.http.callback.RequestCallBack;

/**
 * The answer of InfoManager's act=store and act=log requests, logged.
 */
class ActCallBack extends RequestCallBack<String> {

	private final String act;

	ActCallBack(String act) {
		this.act = act;
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		Log.i("PUSH SDK", act + " answer : " + responseInfo.result);
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		Log.i("PUSH SDK", act + " failed : " + msg);
	}
}
