/*
 * Forwards each Service lifecycle call to a PushClientService made with this service. Android's
 * own onCreate runs before the handler's, and its onDestroy runs after the handler's, so the
 * handler starts inside a fully set-up service and can clean up before teardown.
 */
package com.welvaren.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvaren.push.PushClientService;

/**
 * The service a host app starts; each notification's tap comes back to it.
 * It hands every lifecycle call to PushClientService.
 */
public class SdkService extends Service {

	private final PushClientService handler = new PushClientService(this);

	@Override
	public void onCreate() {
		super.onCreate();
		handler.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The handler's return value decides whether Android restarts the service after killing
		// it.
		return handler.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return handler.onBind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return handler.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		handler.onDestroy();
		super.onDestroy();
	}
}
