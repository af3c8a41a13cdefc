/*
 * Forwards every broadcast it gets to one PushReceiver made with this receiver; the boot-completed
 * test shows such a broadcast arriving there.
 */
package com.welvaren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvaren.push.PushReceiver;

/**
 * The SDK's receiver: boot and the SDK's own broadcast, handed to PushReceiver.
 */
public class SdkReceiver extends BroadcastReceiver {

	private final PushReceiver handler = new PushReceiver(this);

	@Override
	public void onReceive(Context context, Intent intent) {
		handler.onReceive(context, intent);
	}
}
