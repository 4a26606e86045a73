/*
 * Compares the serving network's MCC with the SIM's home MCC to detect roaming, and reacts by
 * queuing events and outgoing SMS texts. The constructor registers an SMS receiver, a receiver for
 * a self-addressed alarm action and a cell-location listener. Each cell change reads the network
 * operator code, keeps shared-preference flags for the last foreign MCC, and reports MCC/MNC
 * changes. While the user is roaming and no connection flag is stored, an alarm chain fires every
 * five minutes and runs an HTTP test on a background thread over mobile data; the first OK
 * response stores the flag, queues an event and queues an SMS. shutdown undoes the receiver and
 * listener registrations.
 */
package com.bralatro.mcc.api.roamingmonitor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.SmsQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.net.HttpURLConnection;
import java.net.URL;

public class RoamingMonitor {

	/**
	 * The PendingIntent and the test receiver share this private action, which ties each alarm to
	 * this instance's receiver.
	 */
	private final static String INTERNET_CONNECTIVITY_TEST_ACTION = "com.bralatro.mcc.api.roamingmonitor.INTERNET_CONNECTIVITY_TEST_ACTION";
	/**
	 * 5 × 60 × 1000 = 300000 ms, the gap between repeat tests scheduled by the alarm receiver.
	 */
	private final static long INTERNET_CONNECTIVITY_TEST_INTERVAL = 5 * 60 * 1000;

	private final static String KEY_LAST_SEEN_ROAMING_MCC = "last_seen_roaming_mcc";
	/**
	 * Only the presence of this key is checked; its value is the time of the successful test.
	 */
	private final static String KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED = "roaming_internet_connection_established";
	private final static String KEY_CURRENT_NETWORK_MCC = "current_network_mcc";
	/**
	 * Values already saved are read under this exact string, so changing it would leave them
	 * unread.
	 */
	private final static String KEY_CURRENT_NETWORK_MNC = "cuurent_network_mnc";

	private MccService mService;
	private SmsBroadcastReceiver mBroadcastReceiver;
	private IntentConnectivityTestAlarmBroadcastReceiver mInternetTestBroadcastReceiver;
	private PendingIntent mInternetConnectivityTestPendingIntent;
	
	/**
	 * Home MCC parsed from the SIM in the constructor; it stays 0 if that parse throws.
	 */
	private int mSimMcc = 0;
	/**
	 * Last reported network codes, restored from preferences so that a restart on the same network
	 * does not queue another change event.
	 */
	private int mCurrentNetworkMcc = 0;
	private int mCurrentNetworkMnc = 0;
	
	public RoamingMonitor(MccService service) {
		mService = service;
		
		// Retrieve the saved MCC/MNC values
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
		mCurrentNetworkMcc = sharedPrefs.getInt(KEY_CURRENT_NETWORK_MCC, 0);
		mCurrentNetworkMnc = sharedPrefs.getInt(KEY_CURRENT_NETWORK_MNC, 0);

		// Set up the SMS monitor
		mBroadcastReceiver = new SmsBroadcastReceiver();
		// Set up the Internet connectivity monitor
		mInternetTestBroadcastReceiver = new IntentConnectivityTestAlarmBroadcastReceiver();
        // Request code 0 and the same action make the receiver's reschedule build an equal
        // PendingIntent, so cancel() in startInternetConnectivityTesting also removes alarms set
        // from there.
        mInternetConnectivityTestPendingIntent = PendingIntent.getBroadcast(mService, 0,
                new Intent(INTERNET_CONNECTIVITY_TEST_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
		
        // Register the SMS receiver only if we have permission to receive SMS
        if (BralatroTools.checkSelfPermission(service, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
            // Requiring BROADCAST_SMS of the sender accepts the broadcast only from senders
            // holding that permission.
            mService.registerReceiver(mBroadcastReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"),
                    Manifest.permission.BROADCAST_SMS, null);
        }
        // Registered without any permission check, unlike the SMS receiver.
        mService.registerReceiver(mInternetTestBroadcastReceiver, new IntentFilter(INTERNET_CONNECTIVITY_TEST_ACTION));

        // Everything below shares one try, so if reading the SIM MCC throws, the cell listener is
        // not registered, no test is scheduled, and the failure is swallowed.
        try {
			// Read the home MCC from the SIM
			mSimMcc = Integer.parseInt(BralatroTools.getSimMccMnc(mService).getMcc());
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.OVERRIDE_SIMMCC > 0) {
				mSimMcc = MccServiceSettings.OVERRIDE_SIMMCC;
			}

			// Listen for cell location changes
			if (BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
				BralatroTools.checkSelfPermission(mService, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Needs a location permission; without one no cell changes arrive and this class
				// never detects roaming or network changes.
				BralatroNetworkTools.getTelephonyManager(mService).listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}
			
			// Start monitoring for Internet connectivity, if we are roaming and still waiting for a successful test
			startInternetConnectivityTesting();
			
		} catch (Exception ex) {
			
		}
	}

    /**
     * The same location check the constructor applies to the cell listener; RECEIVE_SMS is not
     * part of it.
     */
    public static boolean hasRequiredPermissions(Context context) {
        return (BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                BralatroTools.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
	
	/**
	 * Each unregister has its own try, so one failing, for example the SMS receiver when it was
	 * never registered, does not skip the others.
	 */
	public void shutdown() {
		try {
			mService.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex){}
		
		try {
			mService.unregisterReceiver(mInternetTestBroadcastReceiver);
		} catch (Exception ex){}
		
		try {
			BralatroNetworkTools.getTelephonyManager(mService).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception ex){}
	}
	
	/**
	 * Any previous test alarm will be cancelled and will also only retest if we have not yet
	 * established a connection.
	 */
	private void startInternetConnectivityTesting() {
		// Cancelling first leaves at most one pending first test, and each call, made from the
		// constructor and from every roaming cell change, moves it 10 s into the future.
		try {
			// Stop any existing test alarms
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mInternetConnectivityTestPendingIntent);
			
			// Schedule a test if roaming and not yet connected
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
            
			boolean userRoaming = MccServiceSettings.isUserRoaming(mService);
			boolean roamingInternetConnectionEstablished = sharedPrefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED);
			if (userRoaming && !roamingInternetConnectionEstablished) {
				long initialTriggerTime = SystemClock.elapsedRealtime() + 10000; // trigger the alarm after 10 seconds

                // API 23 and up uses an exact alarm that also fires in Doze, 19–22 an exact alarm,
                // and older levels set(), which is already exact there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialTriggerTime, mInternetConnectivityTestPendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialTriggerTime, mInternetConnectivityTestPendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialTriggerTime, mInternetConnectivityTestPendingIntent);
                }
			}
		} catch (Exception ex) {
            // Failures are ignored
		}
	}

	/**
	 * With debug mode on and both cell overrides positive, a synthetic GSM location replaces the
	 * reported one.
	 */
	private PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_CID > 0 && MccServiceSettings.OVERRIDE_LAC > 0) {
					GsmCellLocation gsmLocation = new GsmCellLocation();
					gsmLocation.setLacAndCid(MccServiceSettings.OVERRIDE_LAC, MccServiceSettings.OVERRIDE_CID);
					callbackCellLocationChanged(gsmLocation);
				} else {
					callbackCellLocationChanged(location);
				}
			} else {
				callbackCellLocationChanged(location);
			}
		}
	};

	/**
	 * Takes the MCC from the first three digits of the operator code and the MNC from the rest, so
	 * "310260" gives 310 and 260. An empty or short code throws, and the catch leaves all state
	 * unchanged.
	 */
	public synchronized void callbackCellLocationChanged(CellLocation location) {
		try {
            String networkOperator = BralatroNetworkTools.getTelephonyManager(mService).getNetworkOperator();
			
			// get the current mcc/mnc from the network operator
			int currentMcc = Integer.parseInt(networkOperator.substring(0, 3));
			int currentMnc = Integer.parseInt(networkOperator.substring(3));
			
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				if (MccServiceSettings.OVERRIDE_MCC > 0) {
					currentMcc = MccServiceSettings.OVERRIDE_MCC;
				}
				if (MccServiceSettings.OVERRIDE_MNC > 0) {
					currentMnc = MccServiceSettings.OVERRIDE_MNC;
				}
			}
			
			// A current MCC of 0 is never treated as roaming.
			if (currentMcc != 0 && currentMcc != mSimMcc) {
				// We're roaming
				
				// Start Internet connectivity testing
				startInternetConnectivityTesting();
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
				
				// Get the last foreign MCC we saved from sharedprefs
				int lastSeenRoamingMcc = -1;
				if (sharedPrefs.contains(KEY_LAST_SEEN_ROAMING_MCC)) {
					lastSeenRoamingMcc = sharedPrefs.getInt(KEY_LAST_SEEN_ROAMING_MCC, -1);
				}
				
				// If the new MCC does not equal the previous MCC
				if (currentMcc != lastSeenRoamingMcc) {
					// Save the new MCC
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putInt(KEY_LAST_SEEN_ROAMING_MCC, currentMcc);
					edit.commit();
					
					BralatroTools.log(this.getClass().getName(), "New foreign MCC detected ("+currentMcc+" != "+lastSeenRoamingMcc+"), sending SMS");
					sendSms("ARRIVAL");
				}
			} else if (mSimMcc == currentMcc) {
				// We're at home now!
				// Clear the roaming flags so the Internet connectivity test can run again next time
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
				if (sharedPrefs.contains(KEY_LAST_SEEN_ROAMING_MCC)) {
					BralatroTools.log(this.getClass().getName(), "Home MCC detected ("+mSimMcc+" == "+currentMcc+"), removing roaming flag");
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.remove(KEY_LAST_SEEN_ROAMING_MCC);
					edit.remove(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED);
					edit.commit();
				}
			}
			
			// A change in either positive code triggers a report. Example: stored 310/260 and a
			// new cell on 310/410 triggers it through the MNC. The new codes are saved before
			// queuing, so if queuing throws, that change is not reported again.
			if ((currentMnc > 0 && currentMnc != mCurrentNetworkMnc) ||
					(currentMcc > 0 && currentMcc != mCurrentNetworkMcc)) {
				
				BralatroTools.log(getClass().getName(), "New MNC detected ("+currentMnc+" != "+mCurrentNetworkMnc+"), queuing report");
				
				mCurrentNetworkMnc = currentMnc;
				mCurrentNetworkMcc = currentMcc;
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
				SharedPreferences.Editor e = prefs.edit();
				e.putInt(KEY_CURRENT_NETWORK_MCC, mCurrentNetworkMcc);
				e.putInt(KEY_CURRENT_NETWORK_MNC, mCurrentNetworkMnc);
				e.commit();
				
				// if the user is registered
				if (RegistrationManager.getInstance(mService).isRegistered()) {
					DataCollection newEvent = mService.getCurrentStateSnapshot();
					newEvent.setEventType(DataCollection.EVENT_TYPE_NETWORK_CHANGE, DataCollection.EVENT_SUBTYPE_NETWORK_MNC_CHANGE);
					// add the event to the queue
					EventQueue queue = EventQueue.getInstance(mService);
					queue.add(mService, newEvent);
					// save the queue to disk
					queue.saveQueue(mService);
				}
			}
			
		} catch (Exception ex){
            // Failures are ignored
		}
	}

	/**
	 * Adds the text to SmsQueue and saves that queue at once; nothing is sent from this method.
	 */
	private void sendSms(String type) {
		SmsQueue.getInstance(mService).add(type);
		SmsQueue.getInstance(mService).saveQueue(mService);
	}

	private class SmsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {

						// Get SMS numbers for the current network operator
						// and check if we parsed any
						String[] roamingSmsOperatorNumbers = MccServiceSettings.getRoamingSmsOperatorNumbers(mService);

						// only handle the SMS when roaming and operator numbers are defined
						if (MccServiceSettings.isUserRoaming(mService) && roamingSmsOperatorNumbers != null &&
								roamingSmsOperatorNumbers.length > 0){

							// "pdus" holds one PDU per part of a multipart message. The bodies are
							// appended in order, and the address, timestamp and service centre are
							// taken from the first part.
							Object[] chunks = (Object[]) bundle.get("pdus");

							// Concatenate the broadcast into a single SMS message.
							SmsMessage[] chunksCopy = new SmsMessage[chunks.length];

							String actualOriginatingNumber = null;
							long serviceCenterTimestamp = 0;
							String serviceCenterNumber = null;
							StringBuffer fullSmsMessage = new StringBuffer();

							for (int loop=0; loop<chunksCopy.length; loop++) {
								chunksCopy[loop] = SmsMessage.createFromPdu((byte[]) chunks[loop]);

								if (actualOriginatingNumber == null) {
									actualOriginatingNumber = chunksCopy[loop].getOriginatingAddress();
									serviceCenterTimestamp = chunksCopy[loop].getTimestampMillis();
									serviceCenterNumber = chunksCopy[loop].getServiceCenterAddress();
								}

								fullSmsMessage.append(chunksCopy[loop].getMessageBody());
							}

							String receivedSMS = "SMS: " + fullSmsMessage.toString() + " Num:" + actualOriginatingNumber + " serviceCenter=" + serviceCenterNumber + " time=" + serviceCenterTimestamp;
							BralatroTools.logInfo(this.getClass().getName(), receivedSMS);

							// Matches the originating address case-insensitively and exactly
							// against each trimmed, non-empty configured number, so "+44…" and
							// "0…" forms of one number do not match.
							for (int loop=0;loop<roamingSmsOperatorNumbers.length;loop++) {
								if (roamingSmsOperatorNumbers[loop].length() > 0) {
									if (actualOriginatingNumber.equalsIgnoreCase(roamingSmsOperatorNumbers[loop].trim())) {

										// create an event json object
										if (RegistrationManager.getInstance(mService).isRegistered()) {
											DataCollection newEvent = mService.getCurrentStateSnapshot();
											newEvent.setEventType(DataCollection.EVENT_TYPE_SMS, DataCollection.EVENT_SUBTYPE_NONE);

											newEvent.putString("json_sms_message", fullSmsMessage.toString());
											newEvent.putString("json_sms_originating_number", actualOriginatingNumber);
											newEvent.putLong("json_sms_service_centre_timestamp", serviceCenterTimestamp);

											// add the event to the queue
											EventQueue queue = EventQueue.getInstance(mService);
											queue.add(mService, newEvent);
											// save the queue to disk
											queue.saveQueue(mService);

											// send SMS
											sendSms("SMS " + actualOriginatingNumber + ";" + fullSmsMessage.toString());
										}

										// Returns on the first match even when the user is
										// unregistered, so one SMS yields at most one event.
										return;
									}
								}
							}
						} else {
							BralatroTools.logInfo(this.getClass().getName(), "No operator SMS numbers defined (or not roaming), ignoring SMS");
						}
					}
				}
			}catch (Exception ex){
				BralatroTools.logException(this.getClass().getName(), ex);
			}
		}
	}
	
	/**
	 * One thread per test. Only an HTTP 200 response counts; any other code, a timeout or an
	 * exception leaves the flag unset, so the alarm chain tries again later.
	 */
	private class InternetConnectivityTest extends Thread {
		private static final String TEST_URL = "http://www.google.com";
		
		@Override
		public void run() {
			HttpURLConnection connection = null;
			try {
				// Log the url we are going to test
				BralatroTools.log(getClass().getName(), "Testing internet connectivity: "+TEST_URL);
				
				// Open a new connection
				connection = (HttpURLConnection)new URL(TEST_URL).openConnection();
				connection.setConnectTimeout(10 * 1000);	// 10 seconds
				connection.setReadTimeout(10 * 1000);		// 10 seconds
				// Both headers ask caches not to answer, so a 200 reflects a real round trip over
				// the network.
				connection.setRequestProperty("Cache-Control", "no-cache");
				connection.setRequestProperty("Pragma", "no-cache");
				
				// Connect to the server
				connection.connect();
				
				// Get the response header
				int responseCode = connection.getResponseCode();
				String responseMessage = connection.getResponseMessage();
				
				// Log the response
				BralatroTools.log(getClass().getName(), "Response: "+responseCode+" ("+responseMessage+")");

				// Check if we got the response we were expecting
				if (responseCode == HttpURLConnection.HTTP_OK) {
					BralatroTools.log(getClass().getName(), "First internet connection established");

					// Save the fact that we have established a connection
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
					SharedPreferences.Editor edit = sharedPrefs.edit();
					// Once this key exists, both the alarm receiver and
					// startInternetConnectivityTesting stop scheduling tests.
					edit.putLong(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED, System.currentTimeMillis());
					edit.commit();

					// Create a new event and add it to our queue
					if (RegistrationManager.getInstance(mService).isRegistered()) {
						DataCollection newEvent = mService.getCurrentStateSnapshot();
						newEvent.setEventType(DataCollection.EVENT_TYPE_NETWORK_CHANGE, DataCollection.EVENT_SUBTYPE_FIRST_ROAMING_INTERNET);
						// add the event to the queue
						EventQueue queue = EventQueue.getInstance(mService);
						queue.add(mService, newEvent);
						// save the queue to disk
						queue.saveQueue(mService);

						// Send an SMS informing them of the first Internet connectivity test success
						sendSms("FIRST_INTERNET");
					}
				}
			} catch (Exception ex) {
			} finally {
				// Disconnect in finally releases the connection on success, on failure and on a
				// non-200 response.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
	
	/**
	 * Each firing ends the chain when the user is not roaming or the flag exists; otherwise it
	 * runs a test if on mobile data and always schedules the next firing. The test thread runs
	 * asynchronously, so a flag it writes is seen only at the next firing, which then stops the
	 * chain.
	 */
	private class IntentConnectivityTestAlarmBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BralatroTools.log(getClass().getName(), "onReceive: "+intent.getAction());
			
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mService);
            
			boolean userRoaming = MccServiceSettings.isUserRoaming(mService);
			boolean roamingInternetConnectionEstablished = sharedPrefs.contains(KEY_ROAMING_INTERNET_CONNECTION_ESTABLISHED);
			
			if (!userRoaming) {
				BralatroTools.log(getClass().getName(), "User is not roaming, stopping internet connectivity testing.");
			} else if (roamingInternetConnectionEstablished) {
				BralatroTools.log(getClass().getName(), "Internet connectivity test already passed, stopping internet connectivity testing.");
			} else {

                // only run the test over mobile data
                if (BralatroNetworkTools.isMobileDataConnected(context)) {
                    new InternetConnectivityTest().start();
                } else {
                    BralatroTools.log(getClass().getName(), "Wi-Fi connected, skipping internet connectivity test");
                }

				// Start the next update alarm
				AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
				long triggerTime = SystemClock.elapsedRealtime() + INTERNET_CONNECTIVITY_TEST_INTERVAL;
				// Inexact set() is used here, unlike the first trigger, so from API 19 the
				// five-minute spacing may drift. The PendingIntent equals the field, so cancel()
				// removes it.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, 
						PendingIntent.getBroadcast(mService, 0, new Intent(INTERNET_CONNECTIVITY_TEST_ACTION),
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
	}
}
