/*
 * Holds finished routes as XML strings keyed by route uid, in a single process-wide instance that
 * is loaded from a private file on first use and written back by save. add converts a Route to XML
 * and stores it if the queue is under its limit. getRoutesXml wraps up to SEND_MAX_ROUTES of them
 * in one <drivetests> document and records which uids it included. The caller can then drop
 * exactly those uids with removeUids and call save. Every instance method synchronizes on the
 * queue.
 */
package com.bralatro.mcc.api.routetracker;

import android.content.Context;

import com.bralatro.mcc.api.RamChecker;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class RouteTrackerQueue {

    /**
     * Maps a route uid to that route's XML; a repeated uid overwrites the earlier entry.
     */
    private Hashtable<String, String> mRoutes;

    private static RouteTrackerQueue mInstance = null;
    private static String EVENT_QUEUE_FILENAME = "routes_queue.ser";

    // Maximum number of routes sent per request.
    public static final int SEND_MAX_ROUTES = 100;

    /**
     * Capacity checked by add; RamChecker selects the lower limit on low-RAM devices.
     */
    public static final int QUEUE_SIZE_LIMIT = 100;
    public static final int QUEUE_SIZE_LIMIT_LOW_MEM = 20;


    protected RouteTrackerQueue() {
        mRoutes = new Hashtable<String, String>();
    }

    /**
     * The first call's context is used to load the saved queue; later calls return the same
     * instance and ignore their context.
     */
    public static synchronized RouteTrackerQueue getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RouteTrackerQueue();
            mInstance.load(context);
        }
        return mInstance;
    }

    public static String getQueueFilename() {
        return EVENT_QUEUE_FILENAME;
    }

    public static boolean queueExists(Context context) {
        return FileTools.privateFileExists(context, getQueueFilename());
    }

    public synchronized boolean isEmpty() {
        return mRoutes.isEmpty();
    }

    public synchronized int size() {
        return mRoutes.size();
    }

    public synchronized void clear() {
        mRoutes.clear();
    }

    /**
     * Returns the XML even when the queue was full and the route was not stored, and null only
     * when building it throws. The size check comes before the put, so a full queue also rejects a
     * uid that is already present.
     */
    public synchronized String add(Context context, Route route) {
        String routeXml = null;

        try {
            routeXml = route.toXmlString(context);

            int maxQueueSize;
            if (RamChecker.isLowRamDevice(context)) { maxQueueSize = QUEUE_SIZE_LIMIT_LOW_MEM; }
            else { maxQueueSize = QUEUE_SIZE_LIMIT; }

            if (mRoutes.size() < maxQueueSize) {
                String uid = route.getUid();
                mRoutes.put(uid, routeXml);
                BralatroTools.log(getClass().getName(),
                        "Added route " + uid + " to the route tracker queue.");
            } else {
                BralatroTools.log(getClass().getName(), "Event queue full!");
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            return null;
        }

        return routeXml;
    }

    public synchronized void save(Context context) {
        // An empty queue deletes the file, so a later load starts empty instead of reading old
        // routes.
        if (isEmpty()) {
            FileTools.deletePrivateFile(context, getQueueFilename());
        } else {
            try {
                FileTools.saveObjectToPrivateFile(context, getQueueFilename(), mRoutes, true);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public synchronized void load(Context context) {
        try {
            if (FileTools.privateFileExists(context, getQueueFilename())) {
                Object obj = FileTools.loadObjectFromPrivateFile(context, getQueueFilename());
                if (obj == null) {
                    mRoutes = new Hashtable<String, String>();
                } else {
                    // The unchecked cast only verifies that the object is a Hashtable; any other
                    // type raises ClassCastException and the queue starts empty.
                    mRoutes = (Hashtable<String, String>) obj;
                }
            } else {
                mRoutes = new Hashtable<String, String>();
            }
        } catch (ClassCastException cce) {
            mRoutes = new Hashtable<String, String>();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mRoutes = new Hashtable<String, String>();
        }
    }

    /**
     * Returns the table's live key view, so later removals show through it.
     */
    public synchronized Set<String> uidsSet() {
        return mRoutes.keySet();
    }

    public synchronized Enumeration<String> uids() {
        return mRoutes.keys();
    }

    public synchronized void removeUids(ArrayList<String> uidsToRemove) {
        for (String uid : uidsToRemove) {
            mRoutes.remove(uid);
        }
    }

    public synchronized String getRouteXml(String uid) {
        return mRoutes.get(uid);
    }

	/**
	 * Nothing is removed here. With more than SEND_MAX_ROUTES queued, the table's enumeration
	 * order decides which are taken: with 150 queued, 100 are included and their uids recorded,
	 * and all 150 stay until removeUids.
	 */
	public synchronized RouteTrackerQueueString getRoutesXml() {
		RouteTrackerQueueString results =
				new RouteTrackerQueueString("text/xml");

		// Append multiple drivetests to output
		StringBuffer output = new StringBuffer();
		output.append("<drivetests>");

		int count = 0;
		Enumeration<String> keys = mRoutes.keys();
		while (keys.hasMoreElements()) {
			String uid = keys.nextElement();
			output.append(mRoutes.get(uid));

			results.addUid(uid);

			count++;
			if (count == SEND_MAX_ROUTES) {
				break;
			}
		}

		output.append("</drivetests>");
		results.setString(output.toString());

		return results;
	}

}
