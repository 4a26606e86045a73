/*
 * Keeps one process-wide table of reported problems, keyed by event UID, together with the highest
 * server message ID seen, and stores both in two private files. getInstance creates the single
 * instance and loads both files once. Callers then add problems, change their states and attach
 * messages, and must call saveReportedProblems to write the changes back, because no mutator saves
 * on its own. Every instance method is synchronized, so the table and the message ID change under
 * one lock.
 */
package com.bralatro.mcc.api.reportedproblems;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class ReportedProblems {
	
	private static final String REPORTED_PROBLEMS_FILENAME = "reported_problems.ser";
	private static final String REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME = "highest_message_id.ser";
	
	/**
	 * Created lazily by getInstance; the Context passed on later calls is not used once this is
	 * set.
	 */
	private static ReportedProblems mInstance;
	
	private Hashtable<String, ReportedProblem> mReportedProblems;
	/**
	 * Watermark of message IDs; addMessage raises it only for non-user messages, and
	 * loadReportedProblems sets it to -1 when no ID file exists but to 0 when the file holds null
	 * or loading fails.
	 */
	private long mHighestMessageId = 0;
	
	/**
	 * Protected so that instances normally come from getInstance; the empty table made here is
	 * replaced by whatever loadReportedProblems reads.
	 */
	protected ReportedProblems() {
		mReportedProblems = new Hashtable<String, ReportedProblem>();
	}
	
	public static final synchronized ReportedProblems getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ReportedProblems();
			mInstance.loadReportedProblems(context);
		}
		return mInstance;
	}
	
	public synchronized boolean isEmpty() {
		return mReportedProblems.isEmpty();
	}
	
	public synchronized int size() {
		return mReportedProblems.size();
	}
	
	public synchronized void clear() {
		mReportedProblems.clear();
		// Both resets are in memory only until saveReportedProblems runs.
		mHighestMessageId = 0;
	}
	
	public synchronized ReportedProblem get(String eventUid) {
		try {
			return mReportedProblems.get(eventUid);
		} catch (Exception ex) {
			return null;
		}
	}
	
	/**
	 * Insertion sort over a parallel list of timestamps, O(n²) in the number of problems. Example
	 * with newestToOldest true and times 5, 9, 7 enumerated in that order: [5], then 9 goes before
	 * 5 because 5 <= 9, giving [9,5], then 7 goes before 5, giving [9,7,5]. On equal timestamps
	 * the later-enumerated entry goes first, and Hashtable enumeration order is unspecified. Any
	 * exception is logged and the partly built list is returned.
	 */
	public synchronized ArrayList<String> getSortedUids(boolean newestToOldest) {
		ArrayList<String> sortedUid = new ArrayList<String>();
		ArrayList<Long> sortedTimes = new ArrayList<Long>();

        try {

            Enumeration<String> uids = mReportedProblems.keys();
            while (uids.hasMoreElements()){
                String uid = uids.nextElement();
                ReportedProblem reportedProblem = mReportedProblems.get(uid);
                if (reportedProblem != null) {
                    long timestamp = reportedProblem.getTimestamp();
                    if (sortedUid.isEmpty()) {
                        sortedUid.add(uid);
                        sortedTimes.add(timestamp);
                    } else {
                        boolean added = false;
                        // sortedTimes stays index-aligned with sortedUid, so both lists must be
                        // inserted at the same position.
                        for (int loop=0;loop<sortedUid.size();loop++) {
                            long temp = sortedTimes.get(loop).longValue();
                            //insert before the first entry that belongs after this one in the requested order
                            if ((newestToOldest && temp <= timestamp) || (!newestToOldest && temp >= timestamp)) {
                                sortedUid.add(loop, uid);
                                sortedTimes.add(loop, timestamp);
                                added = true;
                                break;
                            }
                        }
                        // Reached when every existing entry belongs before this one, such as the
                        // oldest problem so far in newest-first order.
                        if (!added) {
                            sortedUid.add(uid);
                            sortedTimes.add(timestamp);
                        }
                    }
                }
            }

        } catch(Exception ex){
            BralatroTools.logException(this.getClass().getName(), ex);
        }

		return sortedUid;
	}
	
	/**
	 * Builds the problem from the "message", "event_subtype_id" and "time_stamp" fields and the
	 * best location; a stored problem with the same UID is replaced by the new object.
	 */
	public synchronized boolean add(DataCollection dataCollection) {
		if (dataCollection == null) return false;
		
		String uid = dataCollection.getUid();
		String message = dataCollection.getString("message");
		int eventSubtypeId = dataCollection.getInt("event_subtype_id");
		long timestamp = dataCollection.getLong("time_stamp");
		
		Location location = dataCollection.getBestLocation();
		mReportedProblems.put(uid, new ReportedProblem(uid, timestamp, eventSubtypeId, message, location));
		return true;
	}
	
	public synchronized boolean add(ReportedProblem reportedProblem) {
		if (reportedProblem == null) return false;
		
		mReportedProblems.put(reportedProblem.getUid(), reportedProblem);
		return true;
	}

	/**
	 * Returns true if at least one listed UID exists and had a different state; unknown UIDs are
	 * skipped and a null list gives false.
	 */
	public synchronized boolean setStatus(int reportedProblemState, ArrayList<String> reportedProblemEventUids) {
		boolean modified = false;
		
		if (reportedProblemEventUids == null) return modified;
		
		for (String eventUid:reportedProblemEventUids) {
			ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
			
			if (reportedProblem != null) {
				if (reportedProblem.getState() != reportedProblemState) {
					reportedProblem.setState(reportedProblemState);
					modified = true;
				}
			}
		}
		
		return modified;
	}
	
	/**
	 * Returns false both for an unknown UID and for a problem already in the requested state.
	 */
	public synchronized boolean setStatus(int reportedProblemState, String reportedProblemEventUid) {
		ReportedProblem reportedProblem = mReportedProblems.get(reportedProblemEventUid);
		
		if (reportedProblem != null) {
			if (reportedProblem.getState() != reportedProblemState) {
				reportedProblem.setState(reportedProblemState);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Writes the table first and then the ID; if the first write throws, the second is skipped,
	 * and the failure is only logged, so the caller cannot tell whether anything was saved.
	 */
	public synchronized void saveReportedProblems(Context context) {
		try {
			
			FileTools.saveObjectToPrivateFile(context, REPORTED_PROBLEMS_FILENAME, mReportedProblems, true);
			FileTools.saveObjectToPrivateFile(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME, mHighestMessageId, true);
			
		} catch (Exception ex) {
			BralatroTools.logException(this.getClass().getName(), ex);
		}
	}
	
	/**
	 * Replaces both fields from disk. A missing or null table file gives an empty table, and a
	 * missing ID file gives -1 while a null one gives 0. A ClassCastException from a file holding
	 * another type resets both without logging; any other exception is logged and resets both as
	 * well.
	 */
	public synchronized void loadReportedProblems(Context context) {
		try {
			if (FileTools.privateFileExists(context, REPORTED_PROBLEMS_FILENAME)) {
				
				Object rpObject = FileTools.loadObjectFromPrivateFile(context, REPORTED_PROBLEMS_FILENAME);
				
				if (rpObject == null) {
					mReportedProblems = new Hashtable<String, ReportedProblem>();
				} else {
					mReportedProblems = (Hashtable<String, ReportedProblem>)rpObject;
				}
				
			} else {
				mReportedProblems = new Hashtable<String, ReportedProblem>();
			}
			
			if (FileTools.privateFileExists(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME)) {
				
				Object mhmObject = FileTools.loadObjectFromPrivateFile(context, REPORTED_PROBLEMS_HIGHEST_MESSAGE_ID_FILENAME);
				
				if (mhmObject == null) {
					mHighestMessageId = 0;
				} else {
					mHighestMessageId = (Long)mhmObject;
				}
				
			} else {
				mHighestMessageId = -1;
			}
			
		} catch (ClassCastException cex) {
			mReportedProblems = new Hashtable<String, ReportedProblem>();
			mHighestMessageId = 0;
		} catch (Exception ex) {
			BralatroTools.logException(this.getClass().getName(), ex);
			mReportedProblems = new Hashtable<String, ReportedProblem>();
			mHighestMessageId = 0;
		}
	}
	
	/**
	 * The watermark is raised before the lookup, so a non-user message's ID counts even when its
	 * event UID is unknown. Example: watermark 10 and a server message with ID 12 for an unknown
	 * UID gives a watermark of 12 and a return value of false.
	 */
	public synchronized boolean addMessage(ReportedProblemMessage rpm) {		
		if (rpm == null) return false;
		
		String eventUid = rpm.getEventUid();
		
		if (rpm.getMessageId() > mHighestMessageId && !rpm.isUserMessage()) {
			mHighestMessageId = rpm.getMessageId();
		}
		
		ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
		
		if (reportedProblem != null) {
			return reportedProblem.addMessage(rpm);
		}
		
		return false;
	}

	public synchronized boolean setMessagesRead(String eventUid) {
		ReportedProblem reportedProblem = mReportedProblems.get(eventUid);
		
		if (reportedProblem != null) {
			return reportedProblem.setAllMessagesRead();
		}
		
		return false;
	}
	
	public synchronized long getHighestMessageId() {
		return mHighestMessageId;
	}
	
	/**
	 * Only raises the value: with 10 stored, a call with 8 keeps 10; setHighestMessageIdForced can
	 * lower it.
	 */
	public synchronized void setHighestMessageId(long messageId) {
		if (messageId > mHighestMessageId) {
			mHighestMessageId = messageId;
		}
	}
	
	public synchronized void setHighestMessageIdForced(long messageId) {
		mHighestMessageId = messageId;
	}
	
	/**
	 * Builds one line per problem from ReportedProblem.toString, in the table's enumeration order.
	 */
	@Override
	public synchronized String toString(){
		StringBuilder str = new StringBuilder();
		
		Enumeration<String> uids = mReportedProblems.keys();
		while (uids.hasMoreElements()) {
			String uid = uids.nextElement();
			ReportedProblem rp = mReportedProblems.get(uid);
			str.append(rp.toString() + "\n");
		}
		
		return str.toString();
	}
}
