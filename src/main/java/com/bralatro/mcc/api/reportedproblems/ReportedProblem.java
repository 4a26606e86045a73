/*
 * Models one user-reported network problem as a serializable record holding its identity, type,
 * delivery state, ticket state, ratings, a location flattened into primitives, and a conversation
 * of ReportedProblemMessage objects keyed by message id. Both constructors seed the conversation
 * with the user's own text through addMessage, which later operator replies also pass through.
 * addMessage assigns negative ids to user messages, strips a leading #TAG# prefix and applies
 * CLOSE or REOPEN to the ticket state. getMessageUids produces the order that toString,
 * getUnreadMessages and getLastUserMessageId walk.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.location.Location;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

public class ReportedProblem implements Serializable {

    private static final long serialVersionUID = 2664758890014626269L;

 	/**
 	 * Ticket states held in mTicketState; addMessage switches between them when a message carries
 	 * a #CLOSE# or #REOPEN# tag.
 	 */
 	public static final int REPORT_TICKET_OPEN = 0;
 	public static final int REPORT_TICKET_CLOSED = 1;

    /**
     * Delivery states held in mState, which starts at PROBLEM_QUEUED (0); this class only stores
     * them, through the constructor and setState.
     */
    public static final int PROBLEM_QUEUED = 0;
    public static final int PROBLEM_SENT = 1;
    public static final int REPORT_RECEIVED = 2;
    public static final int REPORT_READ = 3;
    public static final int REPORT_RECEIVED_EXTRA = 4;

	private String mUid;
    private int mState = 0;
    private long mTimestamp = 0;
    private int mProblemType = 0;
    private String mMessage = "";

    /**
     * The location is kept as primitive fields, and getLocation rebuilds a Location object from
     * them on each call.
     */
    private double mLocationLat;
    private double mLocationLon;
    private float mLocationAccuracy;
    private long mLocationTimeStamp;
    private String mLocationProvider;
    /**
     * Only setLocationString writes this; setLocation leaves it unchanged.
     */
    private String mLocationString;

 	private String mTag = null;
 	private String mExtras = null;
    private int mTicketState = 0;
    /**
     * -1 means unrated; a REOPEN tag resets both ratings back to this value.
     */
    private int mRating = -1;
    private int mRating2 = -1;

    /**
     * User messages have negative ids, assigned in addMessage, and other messages keep their own
     * ids; a key that is already present is never replaced.
     */
    private Hashtable<Long, ReportedProblemMessage> mReportedProblemMessages;

    /**
     * With a null DataCollection the uid stays null, the timestamp 0 and the text empty. The seed
     * message is still built, but addMessage does not store it because its text is empty.
     */
    public ReportedProblem(DataCollection dc) {
        if (dc != null) {
            mUid = dc.getUid();
            mMessage = dc.getString("message");
            mProblemType = dc.getInt("event_subtype_id");
            mTimestamp = dc.getLong("time_stamp");

            Location loc = dc.getBestLocation();
            setLocation(loc);
        }

        mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        ReportedProblemMessage m = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE, mMessage, mTimestamp);
        m.setIsUserMessage(true);
        addMessage(m);
    }

    /**
     * The text goes only into the seed message and mMessage is left null, so getUserMessage
     * returns null for problems built here.
     */
    public ReportedProblem(String uid, long timestamp, int problemType, String message, Location location) {
        mUid = uid;
        mTimestamp = timestamp;
        mProblemType = problemType;
        mMessage = null;
        mState = PROBLEM_QUEUED;

        setLocation(location);

        mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        ReportedProblemMessage m = new ReportedProblemMessage(ReportedProblemMessage.MESSAGE_TYPE_MESSAGE, message, timestamp);
        m.setIsUserMessage(true);
        addMessage(m);
    }

    /**
     * If setLocation never stored a location, the field defaults are used: zero coordinates and a
     * null provider. Any exception while building the Location yields null.
     */
    public Location getLocation() {
        Location loc = null;
        try {
            loc = new Location(mLocationProvider);
            loc.setLatitude(mLocationLat);
            loc.setLongitude(mLocationLon);
            loc.setAccuracy(mLocationAccuracy);
            loc.setTime(mLocationTimeStamp);
        } catch (Exception e) {
            loc = null;
        }

        return loc;
    }

    /**
     * A null location leaves the previously stored values untouched.
     */
    public void setLocation(Location location) {
        if (location != null) {
            mLocationLat = location.getLatitude();
            mLocationLon = location.getLongitude();
            mLocationAccuracy = location.getAccuracy();
            mLocationTimeStamp = location.getTime();
            mLocationProvider = location.getProvider();
        }
    }

    public String getUid() {
        return mUid;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public int getProblemType() {
        return mProblemType;
    }

    public void setProblemType(int problemType) {
        mProblemType = problemType;
    }

    public String getUserMessage() {
        return mMessage;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    /**
     * Returns true when the message was stored or its tag changed the ticket. A null message,
     * empty text or an id already in the table stores nothing.
     */
    public boolean addMessage(ReportedProblemMessage m) {
    	boolean changed = false;
    	
    	if (m == null) return changed;
    	
        if (mReportedProblemMessages == null) {
            mReportedProblemMessages = new Hashtable<Long, ReportedProblemMessage>();
        }
        
        // User message
        if (m.isUserMessage()) {
        	// The next user id is one below the lowest key, or -1 when no key is negative. For
        	// example, keys {-1, -2, 7} give -3. The id is set before the text check, so it is set
        	// even on a message that ends up not stored.
        	m.setMessageId(getLastUserMessageId()-1);
        }

        // Displayable message
    	if (m.getMessage() != null && m.getMessage().length() > 0) {
        	String finalMessage = m.getMessage();

    		// Find the tag #XYZ#
            if (finalMessage.charAt(0) == '#') {
            	// Seek past the first #
            	finalMessage = finalMessage.substring(1);
            	int index = finalMessage.indexOf('#');
            	if (index >= 0) {
            		String tag = finalMessage.substring(0, index);
            		if (tag.length() > 0) {
            			m.setTag(tag);
            			
		    			// Tags compare case-insensitively. Any other tag is recorded on the
		    			// message and changes nothing else.
		    			if (tag.equalsIgnoreCase("CLOSE")) {
		    				// CLOSE message
			            	setTicketState(REPORT_TICKET_CLOSED);
			            	changed = true;
		    			} else if (tag.equalsIgnoreCase("SPEEDTEST")) {
		    				// SPEEDTEST
		    				changed = true;
		    			} else if (tag.equalsIgnoreCase("REOPEN")) {
			    			// REOPEN message
			            	setTicketState(REPORT_TICKET_OPEN);
			            	setRating(-1);
			            	setRating2(-1);
			            	changed = true;
		    			}
            		}
                    
                    // Remove tag
                    finalMessage = finalMessage.substring(index+1);
                    m.setMessage(finalMessage);
            	}
            }

            // A control-only message such as "#CLOSE#" leaves empty text here, so it changes the
            // ticket but is not stored.
            if (finalMessage.length() > 0) {
	            // Re-adding a stored server message returns false unless its tag changed the
	            // ticket.
	            if (!mReportedProblemMessages.containsKey(m.getMessageId())) {
	            	mReportedProblemMessages.put(m.getMessageId(), m);
	            	
	                // Update the problem location from the message location
	                Location l = m.getLocation();
	                if (l != null) {
	                    setLocation(l);
	                }
	                changed = true;
	            }
            }
    	}
        
        return changed;
    }

    public ReportedProblemMessage getMessage(long messageUid) {
    	try {
	        if (mReportedProblemMessages == null) return null;
	
	        return mReportedProblemMessages.get(messageUid);
	    } catch (Exception e) {
	    	return null;
	    }
    }

    /**
     * Orders ids by the text "date-|id|" compared character by character, so 1500-1 comes before
     * 1500-2 and 1500-10 also comes before 1500-2. Returns null if the table is null or anything
     * throws.
     */
    public ArrayList<Long> getMessageUids() {
    	try {
	        if (mReportedProblemMessages == null) return null;
	
	        Hashtable<Long, String> hRet = new Hashtable<Long, String>();
	        Enumeration<Long> keys = mReportedProblemMessages.keys();
	        while (keys.hasMoreElements()) {
	        	Long messageUid = keys.nextElement();
                hRet.put(messageUid, mReportedProblemMessages.get(messageUid).getDate() + "-" + Math.abs(messageUid));
	        }
	
	        ArrayList<Map.Entry<Long, String>> mapValues = new ArrayList<Map.Entry<Long,String>>(hRet.entrySet());
	        Collections.sort(mapValues, new Comparator<Map.Entry<Long, String>>() {
	    		public int compare(Map.Entry<Long, String> entry1, Map.Entry<Long, String> entry2) {
	                String value1 = entry1.getValue();
	                String value2 = entry2.getValue();
	                return value1.compareTo(value2);
	    		}
	        });

	        ArrayList<Long> arr = new ArrayList<Long>();
	        for (Map.Entry<Long, String> e : mapValues) {
	        	arr.add(e.getKey());
	        }

	        return arr;
    	} catch (Exception e) {
    		return null;
    	}
    }

    /**
     * Returns true only if at least one message was still unread before the call.
     */
    public boolean setAllMessagesRead() {
    	boolean changed = false;
    	
        if (mReportedProblemMessages != null) {
            Enumeration<ReportedProblemMessage> e = mReportedProblemMessages.elements();
            while (e.hasMoreElements()) {
            	ReportedProblemMessage m = e.nextElement();
                if (m.isUnread()) {
                	changed = true;
                	m.setUnread(false);
                }
            }
        }
        
        return changed;
    }

    /**
     * Messages are listed in getMessageUids order, with a running index that starts at 0.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UID: " + mUid + " Date:" + BralatroTools.utcToTimestamp(mTimestamp) + "\n");
        sb.append("Type: " + mProblemType + " State: " + mState + "\n");
        sb.append("Ticket State: " + mTicketState + "\n");
        sb.append("-- Operator Messages --\n");
        if (mReportedProblemMessages == null) {
            sb.append("\nNo messages");
        } else {
        	ArrayList<Long> sortedKeys = getMessageUids();

        	int count = 0;
            for (Long messageUid : sortedKeys) {
            	ReportedProblemMessage m = mReportedProblemMessages.get(messageUid);
                sb.append("\nMessage: " + (count++) +
                		" ID:" + m.getMessageId() +
                		" Date:" + m.getDate() +
                		" Type:" + m.getType() +
                        " Subtype:" + m.getSubtype());
                sb.append("\n" + m.getMessage() + "\n");
            }
        }

        return sb.toString();
    }

    public int getTicketState() {
        return mTicketState;
    }

    public void setTicketState(int ticketState) {
        mTicketState = ticketState;
    }
    
    public boolean isClosed() {
    	return mTicketState == REPORT_TICKET_CLOSED;
    }

    /**
     * Counts only non-user messages; the user's own messages also start unread but are never
     * counted.
     */
    public int getUnreadMessages() {
        int unreadCount = 0;

        ArrayList<Long> sortedKeys = getMessageUids();
        for (Long messageUid : sortedKeys) {
        	ReportedProblemMessage m = mReportedProblemMessages.get(messageUid);
            if (m.isUnread() && (!m.isUserMessage())) {
                unreadCount++;
            }
        }

        return unreadCount;
    }

    /**
     * Returns the smallest key, or 0 when no key is negative. Because user ids count down from -1,
     * this is the most recently assigned user id.
     */
    public long getLastUserMessageId() {
    	long id = 0;
    	
    	ArrayList<Long> sortedKeys = getMessageUids();
        for (Long messageUid : sortedKeys) {
        	if (messageUid < id) {
        		id = messageUid;
        	}
        }
    	
    	return id;
    }

    public long getAge() {
        // Milliseconds since the problem timestamp, measured against the BralatroTools clock.
        return BralatroTools.currentTimeMillis()-mTimestamp;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int rating) {
        mRating = rating;
    }
    
 	public int getRating2() {
		return mRating2;
	}

	public void setRating2(int rating2) {
		mRating2 = rating2;
	}

	public String getLocationString() {
        return mLocationString;
    }

    public void setLocationString(String locationString) {
        mLocationString = locationString;
    }

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public String getExtras() {
		return mExtras;
	}

	public void setExtras(String extras) {
		mExtras = extras;
	}
}
