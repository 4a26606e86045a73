package com.bralatro.datalogger.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Forwards every broadcast it receives to HttpIntentService, copying the extras. The action is
 * logged but not checked.
 */
public class HttpReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			BralatroTools.log(getClass().getName(), "onReceive:" + intent.getAction());
			
			// Explicitly specify that HttpIntentService will handle the intent.
			Intent serviceIntent = new Intent(context, HttpIntentService.class);
			
			// Pass the original intent's extras to the service as the service's extras.
			serviceIntent.putExtras(intent);
			
			// Start the service.
	    	context.startService(serviceIntent);
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
}
