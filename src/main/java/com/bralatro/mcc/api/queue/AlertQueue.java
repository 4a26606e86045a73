/*
 * Holds alert events in one process-wide table keyed by the uid of each alert's start data
 * collection, and keeps the table across restarts in a serialized private file. add admits an
 * alert only when collection is allowed and the table is under its size limit. locationUpdated
 * offers each new location fix to every stored alert, and processQueue later moves alerts whose
 * end is old enough into EventQueue, removing them here. saveQueue and loadQueue carry the whole
 * table between memory and disk, and getInstance loads it once on first use.
 */
package com.bralatro.mcc.api.queue;

import android.content.Context;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.RamChecker;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

public class AlertQueue {
   // Alert Queue
   // Stores Hashtable<String,AlertEvent>
   // uid,AlertEvent
   
   private static String EVENT_QUEUE_FILENAME = "alert_queue.ser";
   /**
    * add uses 2000 as the ceiling normally and 400 on a device that RamChecker reports as low on
    * RAM.
    */
   public static final int QUEUE_SIZE_LIMIT = 2000;
   public static final int QUEUE_SIZE_LIMIT_LOW_MEM = 400;
   private static AlertQueue mInstance;
   /**
    * loadQueue replaces this table wholesale, so outside references to the old table stop seeing
    * changes.
    */
   private Hashtable<String,AlertEvent> mAlerts = new Hashtable<String,AlertEvent>();
   
   /**
    * Protected so that callers normally go through getInstance, which loads the saved table before
    * handing out the instance.
    */
   protected AlertQueue() {}
   
   public static final synchronized AlertQueue getInstance(Context context) {
      if (mInstance == null) {
         mInstance = new AlertQueue();
         mInstance.loadQueue(context);
      }
      
      return mInstance;
   }
   
   public static String getEventQueueFilename() {
      return EVENT_QUEUE_FILENAME;
   }
   
   /**
    * The file exists only after a save of a non-empty queue, because saving an empty queue deletes
    * it.
    */
   public static boolean queueExists(Context context) {
      return FileTools.privateFileExists(context, getEventQueueFilename());
   }
   
   public synchronized boolean isEmpty() {
      return mAlerts.isEmpty();
   }
   
   public synchronized int size() {
      return mAlerts.size();
   }
   
   public synchronized void clear() {
      mAlerts.clear();
   }
   
   public synchronized boolean add(Context context, AlertEvent ad) {
      BralatroTelephonyManager tm = BralatroTelephonyManager.getInstance(context);
      
      // The permission check comes first, so a disallowed alert is refused even when the queue has
      // room.
      if (!tm.isCollectionAllowed()) {
         BralatroLogger.getInstance().log(this.getClass().getName(), "Collection is not allowed in the current SIM/settings configuration. Not adding a new alert event to the queue.");
         return false;
      }
      
      BralatroLogger.getInstance().log(this.getClass().getName(), "Adding a new alert event to the queue.");
      
      int queueLimit = QUEUE_SIZE_LIMIT;
      if (RamChecker.isLowRamDevice(context)) {
         queueLimit = QUEUE_SIZE_LIMIT_LOW_MEM;
      }
      
      // The strict comparison lets the table reach exactly the limit. For example, a low-RAM
      // device holding 399 alerts accepts one more, reaching 400, and refuses the next.
      if (mAlerts.size() < queueLimit) {
         String uid;
         
         try {
            // An existing entry with the same uid is replaced. If getting the uid or building the
            // stored AlertEvent throws, the exception is swallowed and the method still returns
            // true without storing anything.
            uid = ad.getStartDataCollection().getUid();
            mAlerts.put(uid,new AlertEvent(ad));
            BralatroTools.log(this.getClass().getName(), "Added alert event " + uid + " to the alert queue.");
         } catch (Exception e) {}
         return true;
      } else {
         BralatroTools.log(this.getClass().getName(), "Alert queue full!");
         return false;
      }
   }
   
   // ### Queue Management ###
   
   // Saving/Loading to file
   
   /**
    * Save the alert queue to disk.
    * 
    * @param context
    */
   public synchronized void saveQueue(Context context) {
      // An empty queue deletes the file instead of writing an empty table, which keeps queueExists
      // false.
      if (isEmpty()) {
         FileTools.deletePrivateFile(context, getEventQueueFilename());
      } else {
         try {
            FileTools.saveObjectToPrivateFile(context, getEventQueueFilename(), mAlerts, true);
         } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
         }
      }
   }
   
   /**
    * Load the alert queue from disk.
    * 
    * @param context
    */
   public synchronized void loadQueue(Context context) {
      // Every path leaves a non-null table, and a failed read silently drops the saved alerts. The
      // generic cast is unchecked, so a ClassCastException here means only that the object was not
      // a Hashtable. Wrong element types would surface later, at use.
      try {
         if (FileTools.privateFileExists(context, getEventQueueFilename())) {
            Object obj = FileTools.loadObjectFromPrivateFile(context, getEventQueueFilename());
            if (obj==null) {
               mAlerts = new Hashtable<String,AlertEvent>();
            } else {
               mAlerts = (Hashtable<String,AlertEvent>) obj;
            }
         } else {
            mAlerts = new Hashtable<String,AlertEvent>();
         }
      } catch (ClassCastException cce) {
         mAlerts = new Hashtable<String,AlertEvent>();
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
         mAlerts = new Hashtable<String,AlertEvent>();
      }
   }
   
   public synchronized Set<String> uidsSet() {
      // Hashtable.keySet is a live view, so later additions and removals show through it.
      return mAlerts.keySet();
   }
   
   public synchronized Enumeration<String> uids() {
      return mAlerts.keys();
   }
   
   public synchronized void removeUids(ArrayList<String> uids) {
      // Iterating a null list throws, and the catch turns that into a no-op. Uids not present are
      // simply skipped.
      try {
         for (String uid : uids) {
            mAlerts.remove(uid);
         }
      } catch (Exception e) {}
   }
   
   public synchronized AlertEvent getAlert(String uid) {
      return mAlerts.get(uid);
   }
   
   /**
    * Both updateStartLocation and updateEndLocation are called for every alert, even when the
    * first one succeeds. The result is true when at least one call on any alert reported a change.
    */
   public boolean locationUpdated(Location location) {
      boolean locationUpdated = false;
      
      try {
         Enumeration<String> alertsIterator = mAlerts.keys();
         String uid;
         AlertEvent alertEvent;
         int updateCount = 0;
         
         while (alertsIterator.hasMoreElements()) {
            uid = alertsIterator.nextElement();
            alertEvent = mAlerts.get(uid);
            
            if (alertEvent.updateStartLocation(location)) {
               updateCount++;
               BralatroTools.log(this.getClass().getName(), "Updated start location for AlertEvent " + uid);
            }
            
            if (alertEvent.updateEndLocation(location)) {
               updateCount++;
               BralatroTools.log(this.getClass().getName(), "Updated end location for AlertEvent " + uid);
            }
         }
         
         if (updateCount > 0) {
            locationUpdated = true;
         }
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
      }
      
      return locationUpdated;
   }
   
   
   /**
    * Sends all good alerts to the event queue.
    * 
    * @param context
    * @param eventQueue
    * @return True if at least one good alert was sent to the event queue.
    */
   public boolean processQueue(Context context, EventQueue eventQueue) {
      
      boolean goodAlertExistsAndSent = false;
      
      try {
         long currentTime = BralatroTools.currentTimeMillis();
         Enumeration<String> alertUids = mAlerts.keys();
         String uid;
         AlertEvent alertEvent;
         
         while (alertUids.hasMoreElements()) {
            uid = alertUids.nextElement();
            alertEvent = mAlerts.get(uid);
            
            // With threshold T, an alert ending at time E is forwarded only once now exceeds E +
            // 2T. The 2L keeps the multiplication in long arithmetic.
            if (currentTime - alertEvent.getEndTime() > MccServiceSettings.ALERT_LOCATION_AGE_THRESHOLD * 2L) {
               // Send alert
               BralatroTools.log(this.getClass().getName(), "Adding good alert " + uid + " to event send queue");
               // The alert is removed from this queue after the call whatever add returns, so an
               // alert refused by the event queue, whether because it is full or because
               // collection is disallowed, is not kept here.
               eventQueue.add(context, alertEvent);
               goodAlertExistsAndSent = true;
               
               mAlerts.remove(uid);
            }
         }
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
      }
      
      return goodAlertExistsAndSent;
   }
}
