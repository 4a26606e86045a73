/*
 * Keeps one process-wide queue of data usage reports, stored as XML strings keyed by report uid,
 * and mirrors it to a private file so pending reports survive a restart. getInstance creates the
 * instance and loads the file. addDataUsageReport converts a report to XML and saves the whole
 * table after each add. getDataReportsXml hands out a batch of at most ten reports along with
 * their uids; the caller removes them with removeUids and must then call save, because removal
 * only changes memory. All instance methods are synchronized on the instance.
 */
package com.bralatro.mcc.api.datamonitor;

import android.content.Context;

import com.bralatro.mcc.api.RamChecker;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

/**
 * Queue of data usage reports waiting to be sent, persisted to a private file.
 *
 */
public class DataMonitorQueue implements Serializable {

    private static final long serialVersionUID = -1221343999622317225L;

    private transient static DataMonitorQueue mInstance = null;

    /**
     * Name of the private file that holds the serialized uid-to-XML table.
     */
    private static String EVENT_QUEUE_FILENAME = "datamonitor_queue.ser";

    public static final int QUEUE_SIZE_LIMIT = 2000;
    public static final int QUEUE_SIZE_LIMIT_LOW_MEM = 400;

    public static final int SEND_MAX_REPORTS = 10;

    /**
     * Maps a report uid to that report's XML, so adding a report with a uid already present
     * replaces the earlier XML.
     */
    private Hashtable<String, String> mDataReports;

    protected DataMonitorQueue(Context context)  {
        mDataReports = new Hashtable<String, String>();
        load(context);
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot create two instances.
     */
    public static synchronized DataMonitorQueue getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new DataMonitorQueue(context);
            mInstance.load(context);
        }

        return mInstance;
    }

    public static String getReportQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    /**
     * Returns the size of the queue
     * 
     * @return int
     * </br>The size
     */
    public synchronized int size() {
        return mDataReports.size();
    }

    /**
     * Is the queue item list empty
     * 
     * @return boolean
     */
    public synchronized boolean isEmpty() {
        return mDataReports.isEmpty();
    }

    public synchronized void clear() {
        mDataReports.clear();
    }

    /**
     * Adds a data usage report to the current queue.
     * 
     * @param dataUsageReport instance of a DataUsageReport
     * @param context Android context
     */
    public synchronized void addDataUsageReport(DataUsageReport dataUsageReport, Context context) {
        // When collection is not allowed, the report is dropped without being queued or saved.
        if(!BralatroTelephonyManager.getInstance(context).isCollectionAllowed()){
            BralatroLogger.getInstance().log(getClass().getName(), "Collection is not allowed in the current SIM/settings configuration. Not adding a new data usage report to the queue.");
            return;
        }

        BralatroLogger.getInstance().log(getClass().getName(), "Adding a new data usage report to the queue.");

        // Low-RAM devices get the smaller limit of 400 entries instead of 2000.
        int queueLimit = QUEUE_SIZE_LIMIT;
        if (RamChecker.isLowRamDevice(context)) {
            queueLimit = QUEUE_SIZE_LIMIT_LOW_MEM;
        }

        // The test is strictly greater, so a report still goes in at exactly the limit. For
        // example, with 2000 entries the add succeeds and leaves 2001, and the next add is
        // discarded.
        if(mDataReports.size() > queueLimit) {
            BralatroLogger.getInstance().log(getClass().getName(), String.format("Maximum queue size of %s reached. Not adding and discarding data report instead", String.valueOf(queueLimit)));
        } else {
            mDataReports.put(dataUsageReport.getUid(),dataUsageReport.toXmlString(dataUsageReport.getUid()));
            save(context);
        }
    }

    /**
     * Save the queue to a file
     * 
     * @param c Android context
     */
    public synchronized void save(Context c) {
        // An empty queue removes the file instead of writing an empty table.
        if (isEmpty()) {
            FileTools.deletePrivateFile(c, getReportQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(c, getReportQueueFilename(), mDataReports, true);
            } catch (Exception e) {
                // Ignore failed saves
            }
        }
    }

    /**
     * Delete the current queue from the hardware 
     * 
     * @param c The Android context
     */
    public synchronized void deleteDataMonitorQueue(Context c) {
        FileTools.deletePrivateFile(c, getReportQueueFilename());
    }

    /**
     * Load the queue from a file
     * @param c Android context
     */
    public synchronized void load(Context c) {
        try {
            // A missing file or a null load leaves an empty table. An exception leaves the current
            // table unchanged, which is the empty one when called from the constructor.
            if (FileTools.privateFileExists(c, getReportQueueFilename())) {
                Object queueObj = FileTools.loadObjectFromPrivateFile(c, getReportQueueFilename());
                if(queueObj == null) {
                    mDataReports = new Hashtable<String, String>();
                } else {
                    mDataReports = (Hashtable<String, String>)queueObj;
                }
            } else {
                mDataReports = new Hashtable<String, String>();
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Returns the table's own key view, not a copy, so later changes to the queue show through it.
     */
    public synchronized Set<String> uidsSet() {
        return mDataReports.keySet();
    }

    public synchronized Enumeration<String> uids() {
        return mDataReports.keys();
    }

    public synchronized String getDataUsageReport(String uid) {
        return mDataReports.get(uid);
    }

    public synchronized void removeUids(ArrayList<String> uids) {
        for(String uid : uids) {
            mDataReports.remove(uid);
        }
    }

    public synchronized DataMonitorQueueString getDataReportsXml() {
        // Hashtable enumeration has no defined order, so which ten reports go out first is not
        // fixed. With 25 queued, ten are concatenated and their uids recorded. With none queued,
        // the string is empty and no uids are recorded.
        DataMonitorQueueString dataMonitorQueueString = new DataMonitorQueueString("text/xml");
        StringBuffer sb = new StringBuffer();
        int reportsAdded = 0;
        Enumeration<String> keys = mDataReports.keys();
        while(keys.hasMoreElements()) {
            String uid = keys.nextElement();
            sb.append(mDataReports.get(uid));
            dataMonitorQueueString.addUid(uid);

            reportsAdded++;
            if(reportsAdded==SEND_MAX_REPORTS) {
                break;
            }
        }

        dataMonitorQueueString.setString(sb.toString());

        return dataMonitorQueueString;
    }

    

}
