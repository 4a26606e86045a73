/*
 * Holds events waiting to be sent. Each event is stored as the JSON text of a DataCollection keyed
 * by its uid, in one process-wide table persisted as a serialized Hashtable of strings.
 * getInstance first merges any legacy file of DataCollection objects into the JSON queue file and
 * only then loads that file. Events arrive through add, either as one DataCollection or as the
 * start/end pair of an AlertEvent such as AlertQueue.processQueue forwards. toJsonEventQueueString
 * renders the oldest events as one JSON array and records the uids it used, and removeUids deletes
 * entries by uid. In debug mode, each added event is also written to its own file on a background
 * thread.
 */
package com.bralatro.mcc.api.queue;

import android.content.Context;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import org.json.JSONObject;

public class EventQueue {
   // JSON String Event Queue
   // Stores Hashtable<String,String>
   // uid,EventData JSON String
   
   private static String EVENT_QUEUE_FILENAME = "event_queue.ser";
   /**
    * Current queue file holding uid-to-JSON-text pairs.
    */
   private static String JSON_EVENT_QUEUE_FILENAME = "json_event_queue.ser";
   public static final int QUEUE_SIZE_LIMIT = 2000;
   public static final int MAX_SEND_EVENTS = 500;
   /**
    * Upper bound on files kept per event folder before the oldest are deleted.
    */
   public static final int MAX_LOG_FILES = 500;
   private static EventQueue mInstance;
   /**
    * loadQueue replaces this table wholesale.
    */
   private Hashtable<String,String> mEvents = new Hashtable<String,String>();
   
   protected EventQueue() {}
   
   /**
    * Retrieve the single shared instance of this class. When called,
    * a new instance will be created on the first call. The context must be passed
    * as we need it to write the queue to disk if we need to upgrade it to the 
    * latest format.
    * 
    * @param context
    * @return The single shared instance of this class.
    */
   public static synchronized EventQueue getInstance(Context context) {
      if (mInstance == null) {
         mInstance = new EventQueue();
         // Conversion must run first, because it writes the converted events into the JSON file.
         // Loading first would leave them out of memory, and the next saveQueue would overwrite
         // them.
         mInstance.convertLegacyEventQueue(context);
         mInstance.loadQueue(context);
      }
      
      return mInstance;
   }
   
   public static String getLegacyEventQueueFilename() {
      return EVENT_QUEUE_FILENAME;
   }
   
   public static String getJsonEventQueueFilename() {
      return JSON_EVENT_QUEUE_FILENAME;
   }
   
   /**
    * The file exists only after a save of a non-empty queue, or after a legacy conversion, because
    * saving an empty queue deletes it.
    */
   public static boolean queueExists(Context context) {
      return FileTools.privateFileExists(context, getJsonEventQueueFilename());
   }
   
   public synchronized boolean isEmpty() {
      return mEvents.isEmpty();
   }
   
   public synchronized int size() {
      return mEvents.size();
   }
   
   public synchronized void clear() {
      mEvents.clear();
   }
   
   /**
    * With no context, add still queues the event but never writes a debug file.
    */
   public synchronized boolean add(DataCollection collection) {
      return add(null, collection);
   }
   
   public synchronized boolean add(Context context, DataCollection collection) {
      
      // The size is checked before collection permission. A full queue therefore logs "Event queue
      // full!" even when collection would also be refused.
      if (mEvents.size() < QUEUE_SIZE_LIMIT) {
         
         BralatroTelephonyManager tm = BralatroTelephonyManager.getInstance(context);
         
         if (!tm.isCollectionAllowed()) {
            BralatroLogger.getInstance().log(this.getClass().getName(), "Collection is not allowed in the current SIM/settings configuration. Not adding a new event to the queue.");
            return false;
         }
         
         BralatroLogger.getInstance().log(this.getClass().getName(), "Adding a new event to the queue.");
         String uid = collection.getUid();
         // An event with a uid already queued replaces the earlier text.
         mEvents.put(uid, collection.toJsonString());
         
         BralatroTools.log(this.getClass().getName(), "dataCollection: " + collection.toJsonString());

         BralatroTools.log(this.getClass().getName(), "Added event report " + uid + " to the event queue.");
         
         // A debug copy needs both the debug flag and a non-null context.
         if (MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
            logDataCollection(context, collection);
         }
         
         return true;
      } else {
         BralatroTools.log(this.getClass().getName(), "Event queue full!");
         return false;
      }
   }

   /**
    * The work runs on a new thread, so the caller, which may be holding this queue's lock inside
    * add, returns without waiting for file I/O. Failures are only logged on that thread.
    */
   public void logDataCollection(final Context context, final DataCollection dataCollection) {
      Thread t = new Thread() {
         @Override
         public void run() {
            try {
               String eventType = dataCollection.getString("json_event_type");
               // An event without a type lands in the folder MCC/events/unknown.
               if (eventType == null) {
                  eventType = "unknown";
               }
               
               // The subtype comes from a type-specific key for the four listed types. For any
               // other type it stays empty.
               String subType = "";
               if (eventType.equals("auto")) {
                  subType = dataCollection.getString("json_auto_event_type");
               } else if (eventType.equals("call")) {
                  subType = dataCollection.getString("json_call_type");
               } else if (eventType.equals("marked")) {
                  subType = dataCollection.getString("json_marked_event_type");
               } else if (eventType.equals("network_change")) {
                  subType = dataCollection.getString("json_network_change_type");
               }
               
               String eventFolder = "MCC/events/misc";
               if (eventType != null) {
                  eventFolder = "MCC/events/" + eventType;
               }
               
               int totalMccLogFiles = SdCardTools.filesInDirectory(eventFolder);
               // Pruning happens before the new file is written. For example, 503 files means the
               // 3 oldest are deleted, leaving 500, and the write then brings the folder to 501.
               if (totalMccLogFiles > MAX_LOG_FILES) {
                  int filesToDelete = totalMccLogFiles - MAX_LOG_FILES;
                  for (int i=0;i<filesToDelete;i++) {
                     // Delete oldest file
                     String deleteFilePath = SdCardTools.deleteOldestFileInDirectory(eventFolder);
                     SdCardTools.registerFile(context, deleteFilePath);
                  }
               }
               
               // For example, type "call" with subtype "s" and time_stamp 123 is saved as
               // MCC/events/call/s_123.json.txt. With an empty subtype the name is just
               // 123.json.txt.
               String filename = subType + "_" + dataCollection.get("time_stamp") + ".json.txt";
               if (subType.length() == 0) {
                  filename = dataCollection.get("time_stamp") + ".json.txt";
               }
               
               String newFilePath = SdCardTools.savesBytesToFile(eventFolder, filename, dataCollection.toJsonString(true).getBytes());
               SdCardTools.registerFile(context, newFilePath);
            } catch (Exception e) {
               BralatroTools.logException(this.getClass().getName(), e);
            }
         }
      };
      t.start();
   }
   
   /**
    * Adds the start AlertEvent trigger to the report queue, followed by 
    * the end AlertEvent trigger.
    * 
    * @param alert
    * @return True if the alert was added to the queue.
    */
   public synchronized boolean add(AlertEvent alert) {
      return add(null, alert);
   }
   
   /**
    * The limit check and the permission check work as in add for a DataCollection.
    */
   public synchronized boolean add(Context context, AlertEvent alert) {
      
      if (mEvents.size() < QUEUE_SIZE_LIMIT) {
         
         BralatroTelephonyManager tm = BralatroTelephonyManager.getInstance(context);
         
         if (!tm.isCollectionAllowed()) {
            BralatroLogger.getInstance().log(this.getClass().getName(), "Collection is not allowed in the current SIM/settings configuration. Not adding a new alert event to the queue.");
            return false;
         }
         
         BralatroLogger.getInstance().log(this.getClass().getName(), "Adding a new alert event to the queue.");
         DataCollection startDc = alert.getStartDataCollection();
         DataCollection endDc = alert.getEndDataCollection();
         String uid = null;
         // If the call type is call_setup_fail, only the
         // end trigger is added to the queue.
         if (endDc.getString("json_call_type")!=null && endDc.getString("json_call_type").equals("call_setup_fail")) {
            uid = endDc.getUid();
            mEvents.put(uid, endDc.toJsonString());
            BralatroTools.log(this.getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");
            
            if (MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
               logDataCollection(context, endDc);
            }
         } else {
            uid = startDc.getUid();
            mEvents.put(uid, startDc.toJsonString());
            BralatroTools.log(this.getClass().getName(), "Added alert_start event report " + uid + " to the event queue.");
            uid = endDc.getUid();
            mEvents.put(uid, endDc.toJsonString());
            BralatroTools.log(this.getClass().getName(), "Added alert_end event report " + uid + " to the event queue.");
            
            if (MccServiceSettings.DEBUG_MODE_ENABLED && context != null) {
               logDataCollection(context, startDc);
               logDataCollection(context, endDc);
            }
         }
         
         return true;
      } else {
         BralatroTools.log(this.getClass().getName(), "Event queue full!");
         return false;
      }
   }
   
   // ### Queue Management ###
   
   // Saving/Loading to file
   
   /**
    * Save the event queue to disk.
    * 
    * @param context
    */
   public synchronized void saveQueue(Context context) {
      // An empty queue deletes the file rather than saving an empty table.
      if (isEmpty()) {
         FileTools.deletePrivateFile(context, getJsonEventQueueFilename());
      } else {
         try {            
            // Hashtable<String,String> is serializable
            FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), mEvents, true);
         } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
         }
      }
   }
   
   /**
    * Load the event queue from disk.
    * 
    * @param context
    */
   public synchronized void loadQueue(Context context) {
      // Every path leaves a non-null table, and a failed read drops the saved events. The
      // unchecked cast catches only a non-Hashtable object.
      try {
         if (FileTools.privateFileExists(context, getJsonEventQueueFilename())) {
            Object obj = FileTools.loadObjectFromPrivateFile(context, getJsonEventQueueFilename());
            if (obj==null) {
               mEvents = new Hashtable<String,String>();
            } else {
               mEvents = (Hashtable<String,String>) obj;
            }
         } else {
            mEvents = new Hashtable<String,String>();
         }
      } catch (ClassCastException cce) {
         mEvents = new Hashtable<String,String>();
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
         mEvents = new Hashtable<String,String>();
      }
   }
   
   public synchronized Set<String> uidsSet() {
      return mEvents.keySet();
   }
   
   public synchronized Enumeration<String> uids() {
      return mEvents.keys();
   }
   
   public synchronized void removeUids(ArrayList<String> uids) {
      // There is no catch here, so a null list throws to the caller. Uids not present are skipped.
      for (String uid : uids) {
         mEvents.remove(uid);
      }
   }
   
   /**
    * Converts this EventQueue into a JSON string format. If maxEvents is > 0, then it
    * will only add maxEvents to the JSON string. The uids of the events in the string
    * are added to the EventQueueString object.
    * 
    * @param maxEvents
    * @return EventQueueString
    */
   public synchronized EventQueueString toJsonEventQueueString(int maxEvents) {
      // Sort events chronologically
      ArrayList<String> sortedUids = new ArrayList<String>();
      // Timestamps are kept in a list aligned by index with sortedUids, so both lists are inserted
      // at the same position.
      ArrayList<Long> sortedTimestamps = new ArrayList<Long>();
      
      Enumeration<String> unsortedUids = mEvents.keys();
      // Once an event is inserted, the labeled continue moves to the next uid and skips the append
      // at the end of the list.
      addNextUid:
      while (unsortedUids.hasMoreElements()) {
         String nextUid = unsortedUids.nextElement();
         String data = mEvents.get(nextUid);
         JSONObject json;
         long timestamp;
         // Text that fails to parse or lacks utc_timestamp throws and skips the event. It is then
         // neither rendered nor recorded, so it stays in the queue.
         try {
            json = new JSONObject(data);
            timestamp = json.getLong("utc_timestamp");
            for (int i=0; i<sortedTimestamps.size(); i++) {
               // The strict comparison puts a new event after any equal timestamps, giving
               // ascending order. For example, timestamps 30, 10, 20 come out as 10, 20, 30.
               if (sortedTimestamps.get(i) > timestamp) {
                  sortedTimestamps.add(i, timestamp);
                  sortedUids.add(i, nextUid);
                  continue addNextUid;
               }
            }
            sortedTimestamps.add(timestamp);
            sortedUids.add(nextUid);
         } catch (Exception e) {}
      }
      
      EventQueueString eventJsonString = new EventQueueString("text/plain");
      StringBuilder sb = new StringBuilder();
      
      String uid;
      String data;
      
      sb.append('[');
      
      int count = 0;
      for (int i=0; i<sortedUids.size(); i++) {
         uid = sortedUids.get(i);
         data = mEvents.get(uid);
         if (data != null) {
            eventJsonString.addUid(uid);
               
            // Commas go only between entries, so zero events give the text [].
            if (count > 0) {
               sb.append(',');
            }
            
            sb.append(data);
            
            count++;
         }
         
         // A maxEvents of zero or less means no limit. For example, maxEvents 2 with five events
         // renders the two oldest and records exactly those two uids.
         if (maxEvents > 0 && count >= maxEvents) {
            break;
         }
      }
      sb.append(']');
      eventJsonString.setString(sb.toString());

      return eventJsonString;
   }
   
   /**
    * Converts the legacy event queue to the JSON string queue.
    * Legacy queue = Hashtable<String,DataCollection>
    * 
    * @param context
    */
   @SuppressWarnings("unchecked")
   private synchronized void convertLegacyEventQueue(Context context) {
      // Runs once per process from getInstance, before loadQueue.
      try {
         Hashtable<String,String> jsonEvents = new Hashtable<String,String>();
         Hashtable<String,DataCollection> legacyEvents = new Hashtable<String,DataCollection>();
         
         // Retrieve the legacy events
         try {
            // Without a legacy file there is nothing to convert, and the JSON file is left
            // untouched.
            if (!FileTools.privateFileExists(context, getLegacyEventQueueFilename())) {
               // No legacy queue file exists
               return;
            }
            
            BralatroTools.log(this.getClass().getName(), "Converting legacy events to JSON ...");
            Object obj = FileTools.loadObjectFromPrivateFile(context, getLegacyEventQueueFilename());
            // A null read, a wrong type or a read error all leave an empty table, which causes the
            // legacy file to be deleted below.
            if (obj==null) {
               legacyEvents = new Hashtable<String,DataCollection>();
            } else {
               legacyEvents = (Hashtable<String,DataCollection>) obj;
            }
         } catch (ClassCastException cce) {
            legacyEvents = new Hashtable<String,DataCollection>();
         } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
            legacyEvents = new Hashtable<String,DataCollection>();
         }
         
         if (legacyEvents.size() <= 0) {
            // No legacy events to convert; delete the legacy event queue file
            FileTools.deletePrivateFile(context, getLegacyEventQueueFilename());
            return;
         }
         
         // Convert each DataCollection to its JSON string
         try {
            Set<String> uids = legacyEvents.keySet();
            DataCollection dataCollection;
            
            // Each DataCollection becomes its JSON text under the same uid.
            for (String uid : uids) {
               dataCollection = legacyEvents.get(uid);
               jsonEvents.put(uid, dataCollection.toJsonString());
            }
            
            // A retry after a failed conversion keeps the events queued in the meantime
            if (FileTools.privateFileExists(context, getJsonEventQueueFilename())) {
               // putAll runs after conversion, so when a uid appears in both, the entry already in
               // the JSON file wins.
               jsonEvents.putAll((Hashtable<String,String>) FileTools.loadObjectFromPrivateFile(context, getJsonEventQueueFilename()));
            }
            
            // Hashtable<String,String> is serializable
            FileTools.saveObjectToPrivateFile(context, getJsonEventQueueFilename(), jsonEvents, true);
            
            // Delete the legacy event queue file
            FileTools.deletePrivateFile(context, getLegacyEventQueueFilename());
            
            // The legacy file is deleted only after the save succeeds. If anything before that
            // throws, the legacy file remains and the next first call to getInstance converts it
            // again.
            BralatroTools.log(this.getClass().getName(), "Converted " + legacyEvents.size() + " legacy events to JSON");
         } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
         }
      } catch (Exception e) {}
   }
}
