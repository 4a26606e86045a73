/*
 * Keeps one process-wide, file-backed outbox of user problem messages, stored as XML strings keyed
 * by event uid and date. getInstance creates the instance and loads the saved table once. add
 * stores a message's XML when collection is allowed and the cap is not reached. getMessagesXml
 * batches entries into one <messages> document and records their keys, which removeUids can later
 * drop, and save writes the table back. Every instance method synchronizes on the queue, so these
 * calls never interleave.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;

import com.bralatro.mcc.api.RamChecker;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class ReportedProblemMessageQueue {
	
	private static final String MESSAGE_QUEUE_FILENAME = "message_queue.ser";

    /**
     * Caps on the number of stored entries; add drops new messages once the table reaches the cap
     * chosen for the device.
     */
    private static final int QUEUE_SIZE_LIMIT = 1000;
    private static final int QUEUE_SIZE_LIMIT_LOW_MEM = 200;
    public static final int SEND_MAX_MESSAGES = 100;
	
	private static ReportedProblemMessageQueue mInstance;

	/**
	 * Maps "eventUid-date" to the message's XML; a second message with the same event uid and date
	 * replaces the first.
	 */
	private Hashtable<String,String> mMessages;

	protected ReportedProblemMessageQueue() {
		mMessages = new Hashtable<String,String>();
	}

	/**
	 * Only the Context passed on the first call is used to load the file; later calls ignore their
	 * argument.
	 */
	public static synchronized ReportedProblemMessageQueue getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblemMessageQueue();
			mInstance.load(context);
		}
		
		return mInstance;
	}

    public static boolean queueExists(Context context) {
        return FileTools.privateFileExists(context, getQueueFilename());
    }

	public synchronized boolean isEmpty() {
		return mMessages.isEmpty();
	}
	
	public synchronized int size() {
		return mMessages.size();
	}
	
	public synchronized void clear() {
		mMessages.clear();
	}
	
	/**
	 * Returns the XML even when the queue is full and nothing is stored, so a non-null result does
	 * not prove the message was queued. Returns null when collection is not allowed or building
	 * the entry throws.
	 */
	public synchronized String add(Context context, ReportedProblemMessage m) {
        if (!BralatroTelephonyManager.getInstance(context).isCollectionAllowed()) {
            BralatroLogger.getInstance().log(getClass().getName(), "Collection is not allowed in the current SIM/settings configuration. " +
                    "Not adding a new problem message to the queue.");
            return null;
        }
        BralatroLogger.getInstance().log(getClass().getName(), "Adding a new problem message to the queue.");
		try {
			String xml = m.toXmlString();

            // Upper limit for the queue
            int qSizeLimit = QUEUE_SIZE_LIMIT;
            if (RamChecker.isLowRamDevice(context)) {
                qSizeLimit = QUEUE_SIZE_LIMIT_LOW_MEM;
            }

            // Example: on a low-RAM device that already holds 200 entries, the new message is only
            // logged as not added.
            if (mMessages.size() < qSizeLimit) {
    			String key = m.getEventUid() + "-" + m.getDate();
    			mMessages.put(key, xml);

                BralatroTools.log(getClass().getName(), "Added message " + key + " to the message queue.");
            } else {
                BralatroTools.log(getClass().getName(), "Event queue full!");
            }
			
			return xml;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			return null;
		}
	}
	
	/**
	 * Deleting the file when the queue is empty keeps queueExists false for an empty queue.
	 */
	public synchronized void save(Context context) {
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, getQueueFilename());
		} else {
			try {
				FileTools.saveObjectToPrivateFile(context, getQueueFilename(), mMessages, true);
			} catch (Exception e) {
				BralatroTools.logException(this.getClass().getName(), e);
			}
		}
	}
	
	/**
	 * A missing file, a null object or an object that is not a Hashtable each leave an empty
	 * table. The cast is unchecked, so a Hashtable holding other element types passes this point.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, getQueueFilename())) {
				Object o = FileTools.loadObjectFromPrivateFile(context, getQueueFilename());
				if (o == null) {
					mMessages = new Hashtable<String, String>();
				} else {
					mMessages = (Hashtable<String, String>) o;					
				}
			} else {
				mMessages = new Hashtable<String, String>();
			}
		} catch (ClassCastException e) {
			mMessages = new Hashtable<String, String>();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mMessages = new Hashtable<String, String>();
		}
	}
	
	/**
	 * Returns the table's live key view, so later additions and removals show through it.
	 */
	public synchronized Set<String> uidsSet() {
		return mMessages.keySet();
	}
	
	public synchronized Enumeration<String> uids() {
		return mMessages.keys();
	}
	
	// Remove the supplied uids (IDs) from the message queue
	public synchronized void removeUids(ArrayList<String> list) {
		// Keys that are not present are ignored. Passing the keys recorded by getMessagesXml drops
		// that batch, but the file is not updated until save runs.
		for (String key : list) {
			mMessages.remove(key);
		}
	}
	
	// Return the XML contents of the message with the specified uid (ID)
	public synchronized String getMessageXml(String uid) {
		return mMessages.get(uid);
	}
	
	// Get a String of messages in XML (at most SEND_MAX_MESSAGES messages)
	public synchronized ReportedProblemMessageQueueString getMessagesXml() {
		// Entries come in Hashtable enumeration order, which is unspecified. With 250 entries only
		// the first 100 enumerated are included, and those keys are recorded in the returned
		// object. An empty queue gives "<messages></messages>" and no keys.
		ReportedProblemMessageQueueString mqString = new ReportedProblemMessageQueueString("text/xml");
		
		StringBuffer sb = new StringBuffer();
		sb.append("<messages>");
		
		Enumeration<String> e = mMessages.keys();
		int messageCount = 0;
		while (e.hasMoreElements()) {
			String messageUid = e.nextElement();
			// Add the message XML to the document
			sb.append(mMessages.get(messageUid));
			// Add the message to the message queue string uids
			mqString.addUid(messageUid);

			// Increment
			messageCount++;

			if (messageCount == SEND_MAX_MESSAGES) {
				break;
			}
		}
		
		sb.append("</messages>");
		
		mqString.setString(sb.toString());
		
		return mqString;
	}

	// Get the message queue filename
	public static String getQueueFilename() {
		return MESSAGE_QUEUE_FILENAME;
	}
}
