/*
 * Keeps the app's list of broadcast messages and the highest message id seen, as a lazily created
 * singleton that loads both from two private files on first use. Every instance method is
 * synchronized on the singleton, so the refresh thread adding and saving does not interleave with
 * other callers reading or removing. Changes live only in memory until save writes both values
 * back. The highest id is kept apart from the list, so removing messages does not lower it and
 * removed messages are not fetched again.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

public class BroadcastMessages {

	// Settings
    private static final String BROADCAST_MESSAGES_FILENAME = "broadcast_messages.ser";
    private static final String BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME = "highest_broadcast_message_id.ser";
	
	// Singleton
	private static BroadcastMessages mInstance = null;
	
	// Broadcast messages
	private long mHighestBroadcastMessageId = 0;
	private ArrayList<BroadcastMessage> mBroadcastMessages;
	
	// Construct
	protected BroadcastMessages() {
        mBroadcastMessages = new ArrayList<BroadcastMessage>();
	}
	
	/**
	 * Synchronized on the class so that two first callers cannot create and load two separate
	 * stores.
	 */
	public static final synchronized BroadcastMessages getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new BroadcastMessages();
			mInstance.load(context);
		}
		
		return mInstance;
	}

    public synchronized boolean isEmpty() {
        return mBroadcastMessages.isEmpty();
    }

    public synchronized int size() {
        return mBroadcastMessages.size();
    }

    /**
     * Also resets the highest id to 0, so the next refresh treats every id above 0 as new. Nothing
     * is written until save is called.
     */
    public synchronized void clear() {
        mBroadcastMessages.clear();
        mHighestBroadcastMessageId = 0;
    }

    /**
     * A position out of range gives null instead of throwing.
     */
    public synchronized BroadcastMessage get(int position) {
        try {
            return mBroadcastMessages.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized BroadcastMessage remove(int position) {
        try {
            BroadcastMessage b = mBroadcastMessages.get(position);
            mBroadcastMessages.remove(position);
            return b;
        } catch (Exception e) {
            return null;
        }
    }
	
	public synchronized boolean add(BroadcastMessage broadcastMessage) {
		if(broadcastMessage == null) {
			return false;
		}
		
		// The highest id is only ever raised. For example, with a highest of 7, adding id 4 leaves
		// it at 7.
		if(broadcastMessage.getId() > mHighestBroadcastMessageId) {
			mHighestBroadcastMessageId = broadcastMessage.getId();
		}
		
		// Stores a copy made by the copy constructor, so later changes to the caller's object do
		// not reach the list.
		mBroadcastMessages.add(new BroadcastMessage(broadcastMessage));

		return true;
	}

    public synchronized void setDisplayed(int position, boolean displayed) {
        try {
            mBroadcastMessages.get(position).setDisplayed(displayed);
        } catch (Exception e) {
        }
    }

    public synchronized void removeDisplayedMessages() {
        try {
            for(int i = 0; i < mBroadcastMessages.size(); i++) {
                if(mBroadcastMessages.get(i).hasBeenDisplayed()) {
                    mBroadcastMessages.remove(i);
                    // Steps back because remove shifts the next element into index i, which would
                    // otherwise be skipped.
                    i--;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Get the highest message ID that the client has seen
     * @return the highest message ID
     */
    public synchronized long getHighestMessageId() { return mHighestBroadcastMessageId;	}
	
	public synchronized void save(Context context) {
		try {
			FileTools.saveObjectToPrivateFile(context, BROADCAST_MESSAGES_FILENAME, mBroadcastMessages, true);
            FileTools.saveObjectToPrivateFile(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME, mHighestBroadcastMessageId, true);
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void load(Context context) {
		try {
			if (FileTools.privateFileExists(context, BROADCAST_MESSAGES_FILENAME)) {
				Object object = FileTools.loadObjectFromPrivateFile(context, BROADCAST_MESSAGES_FILENAME);
				if (object == null) {
					mBroadcastMessages = new ArrayList<BroadcastMessage>();
				} else {
					mBroadcastMessages = (ArrayList<BroadcastMessage>) object;
				}
			} else {
				mBroadcastMessages = new ArrayList<BroadcastMessage>();
			}

            if (FileTools.privateFileExists(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME)) {
                Object object = FileTools.loadObjectFromPrivateFile(context, BROADCAST_MESSAGES_HIGHEST_MESSAGE_ID_FILENAME);
                if (object == null) {
                    // A missing id file gives -1, but a file holding null gives 0. So on a first
                    // run a message with id 0 is new, while after a null read it is not.
                    mHighestBroadcastMessageId = 0l;
                } else {
                    mHighestBroadcastMessageId = (Long) object;
                }
            } else {
                mHighestBroadcastMessageId = -1l;
            }
		} catch (ClassCastException e) {
			// A file holding some other type resets both values to 0 without logging. Any other
			// failure is logged and resets them the same way.
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
            mHighestBroadcastMessageId = 0l;
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			mBroadcastMessages = new ArrayList<BroadcastMessage>();
            mHighestBroadcastMessageId = 0l;
		}
	}
	
}
