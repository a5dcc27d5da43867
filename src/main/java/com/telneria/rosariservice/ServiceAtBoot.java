/*
 * Starts the rosariservice service whenever this receiver gets a broadcast, without checking the
 * intent's action.
 */
package com.telneria.rosariservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ServiceAtBoot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent myIntent = new Intent(context, rosariservice.class);
		
		context.startService(myIntent);
	}
}
