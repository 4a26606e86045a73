/*
 * Keeps a persistent, app-wide table of callback request XML strings keyed by uid, so they can be
 * sent in batches. getInstance creates the one instance and fills it from a private file. add
 * stores each request's XML, and getCallbackRequestsXml wraps up to SEND_MAX_CALLBACKS of them in
 * one document along with their uids. removeUids drops the listed uids, and save writes the table
 * back or deletes the file when the table is empty. All instance methods lock the instance, so
 * these steps never interleave.
 */
package com.bralatro.datalogger.ui.callback;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class CallbackRequestQueue {
	
	// Serialized queue file name
	private static String CALLBACK_QUEUE_FILENAME = "callback_requests_queue.ser";

	// Limits
	public static final int QUEUE_SIZE_LIMIT = 100;
	public static final int SEND_MAX_CALLBACKS = 100; // send up to 100 at a time
	
	// Contains the XML for each callback request, keyed by uid
	private Hashtable<String, String> mCallbacks = new Hashtable<String, String>();
	
	private static CallbackRequestQueue mInstance = null;

	/**
	 * The Context is used only on the first call, to load the saved table; later calls return the
	 * same instance.
	 */
	public static synchronized CallbackRequestQueue getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new CallbackRequestQueue();
            mInstance.load(c);
        }
        return mInstance;	
	}

	protected CallbackRequestQueue() {
		
	}

	public static String getQueueFilename() {
		return CALLBACK_QUEUE_FILENAME;
	}

	public synchronized boolean isEmpty() {
		return mCallbacks.isEmpty();
	}

	public synchronized int size() {
		return mCallbacks.size();
	}
	
	public synchronized void clear() {
		mCallbacks.clear();
	}

	/**
	 * @param callback
	 * @return The callback request xml string, null if failed
	 */
	public synchronized String add(Context c, CallbackRequest callback) {
		try {
			String xml = callback.toXmlString(c);
			if (mCallbacks.size() < QUEUE_SIZE_LIMIT) {
				String uid = callback.getUid();
				mCallbacks.put(uid, xml);
				BralatroTools.log(getClass().getName(), "Added callback "+uid+" to the callback requests queue.");
			} else {
				BralatroTools.log(this.getClass().getName(), "Event queue full!");
			}
			return xml;
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
		return null;
	}
	
	public synchronized void save(Context c) {
		// Deleting the file when the table is empty keeps queueExists false until something is
		// saved again.
		if (isEmpty()) {
			FileTools.deletePrivateFile(c, getQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(c, getQueueFilename(), mCallbacks, true);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	}
	
	public static boolean queueExists(Context c) {
		return FileTools.privateFileExists(c, getQueueFilename());
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void load(Context c) {
		try {
			if (FileTools.privateFileExists(c, getQueueFilename())) {
				Object object = FileTools.loadObjectFromPrivateFile(c, getQueueFilename());
				if (object == null) {
					mCallbacks = new Hashtable<String, String>();
				} else {
					// The cast checks only for Hashtable itself; any other stored class raises
					// ClassCastException, and the queue then starts empty without logging.
					mCallbacks = (Hashtable<String, String>)object;
				}
			} else {
				mCallbacks = new Hashtable<String, String>();
			}
		} catch (java.lang.ClassCastException e) {
			mCallbacks = new Hashtable<String, String>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mCallbacks = new Hashtable<String, String>();
		}
	}

	/**
	 * Returns the table's own key view, so later adds and removes show through it.
	 */
	public synchronized Set<String> uidsSet() {
		return mCallbacks.keySet();
	}

	public synchronized Enumeration<String> uids() {
        return mCallbacks.keys();
	}

	public synchronized void removeUids(ArrayList<String> uids) {
        for (String uid : uids) {
        	mCallbacks.remove(uid);
        }
	}

	public synchronized String getRouteXml(String uid) {
		return mCallbacks.get(uid);
	}

	public synchronized CallbackRequestQueueString getCallbackRequestsXml() {
		CallbackRequestQueueString callbacks = new CallbackRequestQueueString("text/xml");
		
		StringBuffer s = new StringBuffer();
		
		s.append("<callback_requests>");

		// Hashtable key order is unspecified, so which entries make up a batch is not fixed. With
		// an empty table the result is just the opening and closing tags, with no uids.
		Enumeration<String> keys = mCallbacks.keys();
		
		int count = 0;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String xml = mCallbacks.get(key);
			s.append(xml);
			callbacks.addUid(key);
			++count;
			if (count == SEND_MAX_CALLBACKS) {
				break;
			}
		}
		
		s.append("</callback_requests>");
		
		callbacks.setString(s.toString());
		return callbacks;
	}
	
}
