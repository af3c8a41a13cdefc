/*
 * Base for service logic with default answers: START_STICKY asks Android to restart the service
 * after it is killed, a null onBind allows no binding, and a false onUnbind requests no onRebind.
 */
package com.welvaren.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Does the work of a Service that hands it each of its lifecycle calls.
 */
public abstract class ServiceHandler {

	public ServiceHandler(Service service) {
	}

	public void onCreate() {
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	public boolean onUnbind(Intent intent) {
		return false;
	}

	public void onDestroy() {
	}
}
