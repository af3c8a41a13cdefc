// Stand-in for xUtils' RequestCallBack: what HttpUtils.send reports, on its own thread.
package com.welvaren.push.xutils.http.callback;

import com.welvaren.push.xutils.exception.HttpException;
import com.welvaren.push.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public void onLoading(long total, long current, boolean isUploading) {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
