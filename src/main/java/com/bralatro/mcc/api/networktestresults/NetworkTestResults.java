/*
 * Keeps test results in one process-wide table keyed by the decimal text of each result's
 * timestamp, persisted as a serialized Hashtable in a private file. getInstance builds the single
 * instance and loads the file once. After that, addNetworkTestResult and deleteNetworkTestResult
 * change only memory until save writes the whole table back. getSortedKeys hands out keys in time
 * order for lookups through getNetworkTestResult.
 */
package com.bralatro.mcc.api.networktestresults;

import android.content.Context;

import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class NetworkTestResults {
   private static final String NETWORK_TEST_RESULTS_FILENAME = "network_test_results.ser";
   /**
    * Set only inside getInstance, under the class lock.
    */
   private static NetworkTestResults mInstance;
   /**
    * Null until load runs. getInstance calls load before returning a new instance, so any instance
    * made another way must be loaded before its other methods are used.
    */
   private Hashtable<String,NetworkTestResult> mNetworkTestResults;
   
   public static final synchronized NetworkTestResults getInstance(Context context) {
      if (mInstance == null) {
         mInstance = new NetworkTestResults();
         mInstance.load(context);
      }   
      return mInstance;
   }
   
   public synchronized void addNetworkTestResult(NetworkTestResult ntr) {
      if (ntr != null) {
         // Because the key is the timestamp text, a second result with the same timestamp replaces
         // the first. A null argument is ignored.
         mNetworkTestResults.put(Long.toString(ntr.getTimestamp()),ntr);
      }
   }
   
   public int size() {
      return mNetworkTestResults.size();
   }
   
   /**
    * 
    * @param newestFirst - true to put the newest timestamps first, false to put the oldest first
    * @return ArrayList<String> sorted array list of keys
    */
   public synchronized ArrayList<String> getSortedKeys(boolean newestFirst) {
      // Insertion sort on timestamp, with the two lists kept index-aligned. With newestFirst true,
      // timestamps 5, 9, 7 come back keyed as 9, 7, 5; with false, as 5, 7, 9.
      ArrayList<String> sortedKeys = new ArrayList<String>();
      ArrayList<Long> sortedTimestamps = new ArrayList<Long>();
      
      try {
      
         NetworkTestResult ntr;
         Enumeration<String> keys;
         String nextKey;
         long nextTimestamp;
         boolean added;
         
         keys = mNetworkTestResults.keys();
         
         while (keys.hasMoreElements()) {
            nextKey = keys.nextElement();
            ntr = mNetworkTestResults.get(nextKey);
            nextTimestamp = ntr.getTimestamp();
            
            // ### Sort based on timestamp ###
            
            if (sortedKeys.isEmpty()) {
               sortedKeys.add(nextKey);
               sortedTimestamps.add(nextTimestamp);
            } else {
               added = false;
               for (int index = 0; index < sortedKeys.size(); index++) {
                  long compareTimestamp = sortedTimestamps.get(index);
                  // The inclusive comparisons place a new key before any equal timestamp already
                  // placed, so keys with equal timestamps come out in reverse enumeration order.
                  if ((newestFirst && compareTimestamp <= nextTimestamp) ||
                        (!newestFirst && compareTimestamp >= nextTimestamp)) {
                     // Insert the key before the key we just compared
                     sortedKeys.add(index, nextKey);
                     sortedTimestamps.add(index, nextTimestamp);
                     added = true;
                     break;
                  }
               }
               if (!added) {
                  // Add key to end of list
                  sortedKeys.add(nextKey);
                  sortedTimestamps.add(nextTimestamp);
               }
            }
         }
      } catch (Exception e) {
         // If an exception interrupts the loop, the keys placed so far are still returned, already
         // in order.
         BralatroTools.logException(this.getClass().getName(), e);
      }
      
      return sortedKeys;
   }
   
   public NetworkTestResult getNetworkTestResult(String key) {
      return mNetworkTestResults.get(key);
   }

   /**
    * Hashtable.remove throws on a null key, and that exception is swallowed here, so deleting with
    * null does nothing.
    */
   public synchronized void deleteNetworkTestResult(String key) {
      try {
         mNetworkTestResults.remove(key);
      } catch (Exception e) {}
   }
   
   /**
    * Writes the entire table. A failure is only logged, and the in-memory table stays as it was.
    */
   public synchronized void save(Context context) {
      try {
         FileTools.saveObjectToPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME, mNetworkTestResults, true);
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
      }
   }
   
   /**
    * Every path leaves a non-null table. A missing file, a null read, a wrong type or a read error
    * each give an empty table that replaces whatever was in memory. The generic cast is unchecked,
    * so only an object that is not a Hashtable is caught here.
    */
   public synchronized void load(Context context) {
      try {
         if (FileTools.privateFileExists(context, NETWORK_TEST_RESULTS_FILENAME)) {
            Object o = FileTools.loadObjectFromPrivateFile(context, NETWORK_TEST_RESULTS_FILENAME);
            if (o == null) {
               mNetworkTestResults = new Hashtable<String,NetworkTestResult>();
            } else {
               mNetworkTestResults = (Hashtable<String,NetworkTestResult>) o;
            }
         } else {
            mNetworkTestResults = new Hashtable<String,NetworkTestResult>();
         }
      } catch (ClassCastException cce) {
         mNetworkTestResults = new Hashtable<String,NetworkTestResult>();
      } catch (Exception e) {
         BralatroTools.logException(this.getClass().getName(), e);
         mNetworkTestResults = new Hashtable<String,NetworkTestResult>();
      }
   }
}
