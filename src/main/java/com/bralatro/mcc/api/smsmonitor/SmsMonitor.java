package com.bralatro.mcc.api.smsmonitor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

/**
 * Records received SMS of the configured message types as SMS events (type 8) on the event
 * queue. The types come from MccServiceSettings.getSmsMonitorMessageTypeList and are SMS message
 * class names (SmsMessage.MessageClass: UNKNOWN, CLASS_0, CLASS_1, CLASS_2, CLASS_3), compared
 * ignoring case and surrounding spaces. With no types configured nothing is recorded.
 */
public class SmsMonitor {

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private MccService mService;
	private SmsBroadcastReceiver mBroadcastReceiver;

	public SmsMonitor(MccService service) {
		mService = service;
		mBroadcastReceiver = new SmsBroadcastReceiver();
	}

	public static boolean hasRequiredPermissions(Context context) {
		return BralatroTools.checkSelfPermission(context, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
	}

	public void start() {
		// Requiring BROADCAST_SMS limits senders to those holding that permission.
		mService.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_RECEIVED_ACTION),
				Manifest.permission.BROADCAST_SMS, null);
	}

	public void shutdown() {
		try {
			mService.unregisterReceiver(mBroadcastReceiver);
		} catch (Exception ex) {}
	}

	/**
	 * True when the class name is in the list.
	 */
	private static boolean isMonitoredType(String[] messageTypes, String messageClass) {
		for (int i = 0; i < messageTypes.length; i++) {
			if (messageTypes[i].trim().equalsIgnoreCase(messageClass)) {
				return true;
			}
		}
		return false;
	}

	private class SmsBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
					Bundle bundle = intent.getExtras();
					if (bundle != null) {

						String[] messageTypes = MccServiceSettings.getSmsMonitorMessageTypeList(mService);
						if (messageTypes == null || messageTypes.length == 0) {
							BralatroTools.logInfo(this.getClass().getName(), "No SMS monitor message types defined, ignoring SMS");
							return;
						}

						// Each PDU is one part of a multi-part SMS. Bodies are joined in order, and
						// the sender, service centre time and message class come from the first part.
						Object[] chunks = (Object[]) bundle.get("pdus");

						String originatingNumber = null;
						long serviceCenterTimestamp = 0;
						String messageClass = null;
						StringBuffer fullSmsMessage = new StringBuffer();

						for (int loop = 0; loop < chunks.length; loop++) {
							SmsMessage chunk = SmsMessage.createFromPdu((byte[]) chunks[loop]);

							if (messageClass == null) {
								originatingNumber = chunk.getOriginatingAddress();
								serviceCenterTimestamp = chunk.getTimestampMillis();
								messageClass = chunk.getMessageClass().name();
							}

							fullSmsMessage.append(chunk.getMessageBody());
						}

						BralatroTools.logInfo(this.getClass().getName(), "SMS received: class=" + messageClass + " num=" + originatingNumber + " time=" + serviceCenterTimestamp);

						if (!isMonitoredType(messageTypes, messageClass)) {
							BralatroTools.logInfo(this.getClass().getName(), "SMS message type " + messageClass + " is not monitored, ignoring SMS");
							return;
						}

						if (RegistrationManager.getInstance(mService).isRegistered()) {
							DataCollection newEvent = mService.getCurrentStateSnapshot();
							newEvent.setEventType(DataCollection.EVENT_TYPE_SMS, DataCollection.EVENT_SUBTYPE_NONE);

							newEvent.putString("json_sms_message", fullSmsMessage.toString());
							newEvent.putString("json_sms_originating_number", originatingNumber);
							newEvent.putLong("json_sms_service_centre_timestamp", serviceCenterTimestamp);

							// add the event to the queue
							EventQueue queue = EventQueue.getInstance(mService);
							queue.add(mService, newEvent);
							// save the queue to disk
							queue.saveQueue(mService);
						}
					}
				}
			} catch (Exception ex) {
				BralatroTools.logException(this.getClass().getName(), ex);
			}
		}
	}
}
