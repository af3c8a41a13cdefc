/*
 * Base for receiver logic: the constructor ignores its receiver and onReceive does nothing, so a
 * subclass supplies all behaviour.
 */
package com.welvaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Does the work of a BroadcastReceiver that hands it each broadcast.
 */
public abstract class ReceiverHandler {

	public ReceiverHandler(BroadcastReceiver receiver) {
	}

	public void onReceive(Context context, Intent intent) {
	}
}
