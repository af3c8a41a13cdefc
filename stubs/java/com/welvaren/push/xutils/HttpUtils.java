// Stand-in for the bundled xUtils HTTP client, which no registry serves: a real
// GET over HttpURLConnection on a background thread, with only the members the SDK calls.
package com.welvaren.push.xutils;

import com.welvaren.push.xutils.exception.HttpException;
import com.welvaren.push.xutils.http.RequestParams;
import com.welvaren.push.xutils.http.ResponseInfo;
import com.welvaren.push.xutils.http.callback.RequestCallBack;
import com.welvaren.push.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {

	/** This stand-in keeps no response cache: every request goes to the server. */
	public void configCurrentHttpCacheExpiry(long expiry) {
	}

	public void send(final HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		// Callbacks run on this new thread, whereas xUtils delivers them on the main thread;
		// onLoading is never called here.
		new Thread("xutils-http") {
			public void run() {
				callBack.onStart();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url + params.query()).openConnection();
					conn.setRequestMethod(method.name());
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					String body = in == null ? "" : read(in);
					if (code < 400) {
						callBack.onSuccess(new ResponseInfo<String>(body));
					} else {
						callBack.onFailure(new HttpException(code + " " + conn.getResponseMessage()), body);
					}
				} catch (IOException e) {
					callBack.onFailure(new HttpException(e), e.getMessage());
				}
			}
		}.start();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = input.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			return new String(body.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
