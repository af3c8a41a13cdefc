/*
 * Wraps a BroadcastReceiver and only logs each broadcast it receives, taking no other action on
 * the intent.
 */
package com.welvaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushReceiver extends ReceiverHandler  implements NoProguard{

	public PushReceiver(BroadcastReceiver receiver) {
		super(receiver);
	}
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("push", "BootCompletedReceiver, onReceive");
	}
}
