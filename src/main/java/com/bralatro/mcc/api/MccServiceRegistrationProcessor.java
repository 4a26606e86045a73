package com.bralatro.mcc.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;

/**
 * Runs the header enrichment check and then the registration check on its own thread. It reports
 * the outcome as a local broadcast whose errorCode extra is 0 on success or one of the ERROR_
 * codes.
 */
@Deprecated
public class MccServiceRegistrationProcessor extends Thread {

	public static final int ERROR_NO_REQUIRED_HE_MSISDN = 1001;
	public static final int ERROR_REGISTRATION_ERROR = 1002;
	public static final int ERROR_REGISTRATION_NETWORK_ERROR = 1003;
	public static final int ERROR_HE_NETWORK_ERROR = 1004;

	private MccService mService;
	private volatile boolean running = false;
	/*
	 * Allows the header enrichment check to be skipped.
	 * The default value is false, so this feature
	 * is turned off unless specified.
	 */
	private boolean mSkipHeaderEnrichmentCheck = false;
	
	public MccServiceRegistrationProcessor(MccService mccService) {
		mService = mccService;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void setSkipHeaderEnrichementCheck(boolean skip) {
		mSkipHeaderEnrichmentCheck = skip;
	}
	
	@Override
	public void run() {
		running = true;
		
		RegistrationManager manager = RegistrationManager.getInstance(mService);
		
		// With the check skipped, neither the header enrichment request nor its required-result
		// rule applies.
		if(!mSkipHeaderEnrichmentCheck)
		{
			boolean heMsisdnRequired = MccServiceSettings.getRegistrationRequiresHeMsisdn();
			boolean heReg = false;
			try {
				heReg = manager.performHeaderEnrichementCheck(mService);
			} catch (IOException e) {
				// Each result broadcast is sent only while running is still true. cancel()
				// therefore suppresses the report, but the network checks themselves still run to
				// completion.
				if (running) {
					Intent intent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
					intent.putExtra("errorCode", ERROR_HE_NETWORK_ERROR);
					BralatroTools.sendLocalBroadcast(mService, intent);
				}
				running = false;
				reinitService();
				return;
			}

			// A failed header enrichment check stops the run only when the settings require it;
			// otherwise registration goes ahead anyway.
			if(heMsisdnRequired && !heReg)
			{
				if(running)
				{
					Intent intent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_HEADER_ENRICHMENT_ERROR_ACTION");
					intent.putExtra("errorCode", ERROR_NO_REQUIRED_HE_MSISDN);
					BralatroTools.sendLocalBroadcast(mService, intent);
				}
	
				running = false;
				reinitService();
				return;
			}
		}
		
		try {
			manager.performRegistrationCheck(mService);
		} catch (IOException e) {
			if (running) {
				BralatroTools.logException(getClass().getName(), e);
				Intent intent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				intent.putExtra("errorCode", ERROR_REGISTRATION_NETWORK_ERROR);
				BralatroTools.sendLocalBroadcast(mService, intent);
			}
			running = false;
			reinitService();
			return;
		} catch (RegistrationException e) {
			if (running) {
				BralatroTools.logException(getClass().getName(), e);
				Intent intent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_ERROR_ACTION");
				intent.putExtra("errorCode", ERROR_REGISTRATION_ERROR);
				BralatroTools.sendLocalBroadcast(mService, intent);
			}
			running = false;
			reinitService();
			return;
		}
		// Update shared preferences that we have successfully updated the service
		SharedPreferences sharedPreferences = mService.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		sharedPreferencesEditor.putLong("registration_timestamp", Long.valueOf(System.currentTimeMillis()));
		sharedPreferencesEditor.commit();
		
		
		//Send confirmation that we have successfully updated.
		if (running) {
			Intent intent = new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_MANUAL_UPDATE_ACTION");
			intent.putExtra("errorCode", 0);
			BralatroTools.sendLocalBroadcast(mService, intent);
		}
		running = false;
		reinitService();
	}
	
	private void reinitService() {
		Handler handle = new Handler(Looper.getMainLooper());
		handle.post(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	/**
	 * Only clears the flag, so an in-progress check is not interrupted.
	 */
	public void cancel(){
		running = false;
	}
	
}
