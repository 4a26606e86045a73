package com.bralatro.mcc.api.queue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton queue of outgoing SMS texts keyed by uid, saved to a private file and sent to one
 * fixed address. A message leaves the queue only when its sent broadcast reports RESULT_OK.
 */
public class SmsQueue {

	/* Singleton instance */
	private static SmsQueue mInstance = null;

	/* File to load and save the queue to */
	private static String SMS_QUEUE_FILENAME = "sms_queue.ser";

	/* The SMS destination address to deliver resultant SMS messages to */
	private static String DESTINATION_ADDRESS = "+441632960000";
	
	/* Constants */
	private static final String SMS_SENT_ACTION = "com.bralatro.mcc.api.queue.SMS_SENT_ACTION";

	/* Member variables */
	private BroadcastReceiver mBroadcastReceiver = null;

	/* Per-instance token attached to this queue's sent intents, so only those results are acted upon */
	private final String mSentToken = Long.toHexString(new SecureRandom().nextLong());

	/**
	 * Returns the singleton instance of the SMS Queue.
	 * 
	 * @param context the application context.
	 * @return the singleton instance of the SMS Queue.
	 */
	public static final synchronized SmsQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new SmsQueue(context);
			mInstance.loadQueue(context);
		}
		return mInstance;
	}

	/**
	 * Constructor.
	 * 
	 * @param context the application context.
	 */
	protected SmsQueue(Context context) {
		/**
		 * This broadcast receiver will receive the status from the SMS sent method.
		 * It will either remove the uid of the SMS from the queue after a successful delivery,
		 * or leave it as is (there it will be picked up by the next sendQueue call).
		 */
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context receivedContext, Intent intent) {
				try {
					// Each instance draws a fresh random token, so results for intents sent by an
					// earlier instance are ignored and those messages stay queued for resending.
					if ( !mSentToken.equals(intent.getStringExtra("token")) ) {
						return;
					}
					if ( getResultCode() == Activity.RESULT_OK ) {
						String uid = intent.getStringExtra("uid");
						if ( uid != null ) {
							BralatroTools.log(getClass().getName(), "SMS " + uid + " sent successfully, removing from SMS queue.");
							// The message is removed from both tables and the file is rewritten,
							// so it is not sent again after a restart.
							mMessages.remove(uid);
							mMessagesSending.remove(uid);
							saveQueue(context);
						}
					} else {
						String uid = intent.getStringExtra("uid");
						BralatroTools.log(getClass().getName(), "SMS " + uid + " send failed, leaving on SMS queue.");
						// Only the in-transit mark is dropped, so the next sendQueue retries the
						// message. A null uid makes Hashtable.remove throw, and the empty catch
						// absorbs it.
						mMessagesSending.remove(uid);
					}
				} catch ( Exception e ) {
				}
			}
		};
		// The receiver is bound to this context, so shutdown must be given a context that can
		// unregister it.
		context.registerReceiver(mBroadcastReceiver, new IntentFilter(SMS_SENT_ACTION));
	}

	/**
	 * The Hashtable of messages, the keys are the uids and the values are the message texts.
	 */
	private Hashtable<String, String> mMessages = new Hashtable<String, String>();

	/**
	 * The Hashtable of messages which are in the process of being sent (in transit),
	 * the keys are the uids so that we're not trying to resend a message which is still in the process of being sent.
	 */
	private Hashtable<String, String> mMessagesSending = new Hashtable<String, String>();

	/**
	 * Returns the set SMS queue filename.
	 * 
	 * @return the set SMS queue filename.
	 */
	public static String getSmsQueueFilename() {
		return SMS_QUEUE_FILENAME;
	}

	/**
	 * @return whether the queue is empty.
	 */
	public synchronized boolean isEmpty() {
		return mMessages.isEmpty();
	}

	/**
	 * @return the number of items in the queue.
	 */
	public synchronized int size() {
		return mMessages.size();
	}

	/**
	 * Clears the queue.
	 */
	public synchronized void clear() {
		// Only the in-memory table is emptied. In-transit marks and the file stay as they are
		// until saveQueue runs.
		mMessages.clear();
	}

	/**
	 * Adds a message to the queue.
	 * 
	 * @param message the SMS message contents.
	 */
	public synchronized void add(String message) {
		try {
			// The uid is the current time in milliseconds, e.g. "1700000000000", moved forward
			// while already taken so a second add in the same millisecond does not replace the
			// first. A null message makes put throw and is dropped. Nothing is written to the
			// file here.
			long time = System.currentTimeMillis();
			while (mMessages.containsKey("" + time)) {
				time++;
			}
			String uid = "" + time;
			mMessages.put(uid, message);
			BralatroTools.log(getClass().getName(), "Added message '" + message + "' ("+ uid + ") to SMS queue.");
		} catch ( Exception e ) {
		}
	}

	/**
	 * Returns the destination address for resultant SMS deliveries.
	 * 
	 * @return the destination address for resultant SMS deliveries.
	 */
	public synchronized String getDestinationAddress() {
		return DESTINATION_ADDRESS;
	}

	/**
	 * Loads the queue from a private file.
	 * 
	 * @param context the application context.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void loadQueue(Context context) {
		try {
			// A missing file, a null object, a non-Hashtable object or a read error all leave an
			// empty queue. Only the read error is logged.
			if (FileTools.privateFileExists(context, getSmsQueueFilename())) {
				Object obj = FileTools.loadObjectFromPrivateFile(context, getSmsQueueFilename());
				if (obj == null) {
					mMessages = new Hashtable<String, String>();
				} else {
					mMessages = (Hashtable<String, String>) obj;
				}
			} else {
				mMessages = new Hashtable<String, String>();
			}
		} catch (ClassCastException e1) {
			mMessages = new Hashtable<String, String>();
		} catch (Exception e1) {
			BralatroTools.logException(getClass().getName(), e1);
			mMessages = new Hashtable<String, String>();
		}
	}

	/**
	 * Saves the queue to a private file, or deletes the file if the queue is empty.
	 * 
	 * @param context the application context.
	 */
	public synchronized void saveQueue(Context context) {
		// An empty queue deletes the file rather than writing an empty table, so a missing file
		// means nothing is pending.
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getSmsQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getSmsQueueFilename(), mMessages, true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}

	/**
	 * Send any messages in the queue.
	 * 
	 * @param context the application context.
	 */
	public synchronized void sendQueue(Context context) {
		// A failed send of one message clears its in-transit mark and the loop goes on; any other
		// exception stops the loop.
		try {
			SmsManager sms = SmsManager.getDefault();

			/* Take a copy of the uids */
			ArrayList<String> uids = new ArrayList<String>();
			for (Enumeration<String> en = mMessages.keys(); en.hasMoreElements();) {
				uids.add(en.nextElement());
			}

			/* Iterate through the uids and send the messages */
			for (int i = 0; i < uids.size(); i++) {
				String uid = uids.get(i);
				String message = mMessages.get(uid);
				
				/* Have we started to send this message yet? */
				if ( mMessagesSending.containsKey(uid) == false ) {
					try {
					mMessagesSending.put(uid, message);
					
					BralatroTools.logWarning(getClass().getName(), "Sending SMS " + uid + " ...");
					
					Intent smsSentIntent = new Intent(SMS_SENT_ACTION);
			        // Limits the broadcast to this app's own receivers.
			        smsSentIntent.setPackage(context.getPackageName());
			        smsSentIntent.putExtra("uid", uid);
			        smsSentIntent.putExtra("token", mSentToken);
			        /* A request code per uid keeps each message's pending intent (and its extras) distinct */
			        PendingIntent sentPI = PendingIntent.getBroadcast(context, uid.hashCode(), smsSentIntent, 0);
			        sms.sendTextMessage(getDestinationAddress(), null, message, sentPI, null);
					} catch (Exception e) {
						mMessagesSending.remove(uid);
						BralatroTools.logException(getClass().getName(), e);
					}
				} else {
					BralatroTools.logWarning(getClass().getName(), "Already attempting to send message " + uid);
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Unregister the broadcast receiver.
	 */
	public void shutdown(Context context) {
		// The singleton field is not cleared, so getInstance keeps returning this instance after
		// shutdown.
		try {
			if ( mBroadcastReceiver != null ) {
				context.unregisterReceiver(mBroadcastReceiver);
			}
		} catch ( Exception e ) {
		}
	}
}
