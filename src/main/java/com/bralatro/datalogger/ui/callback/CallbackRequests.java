/*
 * Holds at most three CallbackRequest objects keyed by uid, evicts the oldest by timestamp when a
 * fourth arrives, and saves the whole table to a private file. getInstance loads the table once.
 * getSortedUids orders uids by timestamp, both for eviction and for callers. setStatus changes
 * request states and returns whether anything changed. All instance methods lock the instance.
 */
package com.bralatro.datalogger.ui.callback;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Only keeps 3 callback requests stored at a time, favouring the most recent while throwing out the oldest.
 *
 */
public class CallbackRequests {
	
	public static final String CALLBACK_REQUESTS_UPDATED_ACTION = "com.bralatro.datalogger.callback.CALLBACK_REQUESTS_UPDATED_ACTION";

	private static final String CALLBACK_REQUESTS_FILENAME = "callback_requests.ser";
	
	private Hashtable<String, CallbackRequest> mCallbackRequests = new Hashtable<String, CallbackRequest>();
	
	private static CallbackRequests mInstance = null;

	public final synchronized static CallbackRequests getInstance(Context c) {
		if (mInstance == null) {
			mInstance = new CallbackRequests();
			mInstance.loadCallbackRequests(c);
		}
        return mInstance;	
	}

	protected CallbackRequests() {
		
	}

	public synchronized boolean isEmpty() {
		return mCallbackRequests.isEmpty();
	}

	public synchronized int size() {
		return mCallbackRequests.size();
	}
	
	public synchronized void clear() {
		mCallbackRequests.clear();
	}
	
	public synchronized CallbackRequest get(String uid) {
		return mCallbackRequests.get(uid);
	}
	
	/**
	 * Builds the order by insertion: each uid goes before the first listed entry that the
	 * comparison matches, otherwise at the end. With asc true the result comes out newest first,
	 * so timestamps 5 then 10 give [10, 5]. With asc false it comes out oldest first, so 10 then 5
	 * give [5, 10]. On equal timestamps, the uid seen later is placed ahead.
	 */
	public synchronized ArrayList<String> getSortedUids(boolean asc) {
		
		ArrayList<String> uids = new ArrayList<String>();
		ArrayList<Long> timestamps = new ArrayList<Long>();

		try {
			Enumeration<String> keys = mCallbackRequests.keys();
			
			while (keys.hasMoreElements()) {
				String uid = keys.nextElement();
				CallbackRequest callback = mCallbackRequests.get(uid);
				if (callback != null) {
					long timestamp = callback.getTimestamp();
					if (uids.isEmpty()) {
						uids.add(uid);
						timestamps.add(timestamp);
					} else {
						boolean added = false;
						
						for (int i=0; i<uids.size(); ++i) {
							long existingTimestamp = timestamps.get(i);
							if ((asc && existingTimestamp <= timestamp) || (!asc && existingTimestamp >= timestamp)) {
								uids.add(i, uid);
								timestamps.add(i, timestamp);
								added = true;
								break;
							}
						}
						
						if (!added) {
							uids.add(uid);
							timestamps.add(timestamp);
						}
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}

		return uids;
	}
	
	/**
	 * @param callback
	 * @return true
	 */
	public synchronized boolean add(CallbackRequest callback) {
		// getSortedUids(false) puts the oldest first, so index 0 is the one removed. Example: with
		// requests stored at timestamps 1, 2 and 3, adding a new one evicts the request at 1.
		if (mCallbackRequests.size() == 3) {
			// find the oldest callback request and remove it
			ArrayList<String> uids = getSortedUids(false);
			mCallbackRequests.remove(uids.get(0));
		}
		
		mCallbackRequests.put(callback.getUid(), callback);

		return true;
	}
	
	/**
	 * Returns true if at least one listed request changed state. A null or empty list, unknown
	 * uids, or requests already in that state all give false.
	 */
	public synchronized boolean setStatus(int status, ArrayList<String> uids) {
		boolean updated = false;
		
		if (uids == null) return false;
		
		for (String u : uids) {
			CallbackRequest callback = mCallbackRequests.get(u);
			if (callback != null) {
				if (callback.getState() != status) {
					callback.setState(status);
					updated = true;
				}
			}
		}
		
		return updated;
	}
	
	public synchronized boolean setStatus(int status, String uid) {
		CallbackRequest callback = mCallbackRequests.get(uid);
		
		if (callback != null) {
			if (callback.getState() != status) {
				callback.setState(status);
				return true;
			}
		}
		
		return false;

	}
	
	/**
	 * Writes the table even when it is empty, unlike the queue's save, which deletes its file.
	 */
	public synchronized void saveCallbackRequests(Context c) {
		try {
			FileTools.saveObjectToPrivateFile(c, CALLBACK_REQUESTS_FILENAME, mCallbackRequests, true);
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void loadCallbackRequests(Context c) {
		try {
			if (FileTools.privateFileExists(c, CALLBACK_REQUESTS_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(c, CALLBACK_REQUESTS_FILENAME);
				if (object == null) {
					mCallbackRequests = new Hashtable<String, CallbackRequest>();		
				} else {
					// The cast is unchecked; a stored object of another class raises
					// ClassCastException, and the table then starts empty without logging.
					mCallbackRequests = (Hashtable<String, CallbackRequest>)object;
				}
			} else {
				mCallbackRequests = new Hashtable<String, CallbackRequest>();
			}
		} catch (java.lang.ClassCastException e) {
			mCallbackRequests = new Hashtable<String, CallbackRequest>();
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
			mCallbackRequests = new Hashtable<String, CallbackRequest>();
		}
	}
	
	@Override
	public synchronized String toString() {
		StringBuilder sb = new StringBuilder();
		
		Enumeration<String> keys = mCallbackRequests.keys();
		
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			CallbackRequest callback = mCallbackRequests.get(key);
			// Appends one line per stored request, in Hashtable key order.
			sb.append(callback.toString() + "\n");
		}
		
		return sb.toString();

	}

}
