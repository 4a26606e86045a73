/*
 * Keeps a process-wide store of Wi-Fi hotspots seen over time, keyed by BSSID and capped at 100
 * entries, plus a cache of open hotspots from the latest scan. getInstance creates the single
 * instance and loads the stored table from a private file. addWifiHotspot merges new sightings and
 * evicts the least recently seen entry when the store is full. saveCollection writes the table
 * back, or deletes the file when the table is empty. The scan cache is filled from WifiManager
 * whenever a suggestion is requested while it is null or empty, and a configured operator name
 * outranks signal strength when picking a hotspot.
 */
package com.bralatro.mcc.api.wifimanager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;

public class WifiHotspots implements Serializable {
	
	private static final long serialVersionUID = -6404338687159901310L;
	
	/**
	 * Set only by getInstance, which is synchronized on the class so concurrent first calls still
	 * build a single instance.
	 */
	private static WifiHotspots mInstance = null;

	private static String WIFI_COLLECTION_FILENAME = "detected_wifi_hotspots.ser";
	
	/**
	 * Stored hotspots keyed by BSSID, held to at most 100 entries by addWifiHotspot; this is the
	 * table written to and read from the private file.
	 */
	private Hashtable<String, WifiHotspot> mWifiDataCollection = new Hashtable<String, WifiHotspot>();

    /**
     * Open hotspots from the latest scan, keyed by BSSID; the suggestion methods refill it only
     * when it is null or empty.
     */
    private Hashtable<String, WifiHotspot> mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();

	protected WifiHotspots() {}
	
	public synchronized static WifiHotspots getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new WifiHotspots();
			// Loading happens once per process; later calls return the same instance even when
			// given a different Context.
			mInstance.loadCollection(context);
		}
		return mInstance;
	}

	public static String getWifiCollectionFilename() {
		return WIFI_COLLECTION_FILENAME;
	}
	
	public static boolean collectionExists(Context context) {
		return FileTools.privateFileExists(context, getWifiCollectionFilename());
	}

    /*
     * Adds a detected hot spot to our collection.
     * If the collection is full (at 100 items) it finds the oldest entry and replaces it with this one.
     * If the collection is full and we can't clear any item, returns without adding the item.
     * If a hot spot's BSSID already exists, compare signal strength and accuracy and overwrite if better.
     */
	public void addWifiHotspot(WifiHotspot wifiHotspot) {
		int collectionSize = mWifiDataCollection.size();
		// A BSSID already stored never counts against the cap: the entry is either replaced or
		// left alone, and nothing is evicted.
		if (mWifiDataCollection.containsKey(wifiHotspot.getBssid())) {
			compareSignalStrength(wifiHotspot);
			return;
		}
		// Eviction runs only when the table holds exactly 100; the oldest sighting is dropped
		// before the new one is put.
		if(collectionSize == 100 && !clearOldestSpotEntry()) return;

		mWifiDataCollection.put(wifiHotspot.getBssid(), wifiHotspot);
	}
	
	private boolean clearOldestSpotEntry()
	{
		// Ascending order puts the smallest lastSeen, the oldest sighting, first; false comes back
		// when there was nothing to remove.
		ArrayList<String> sortedKeys = sortByTimestamp(true);
		if(sortedKeys.size() > 0){
			mWifiDataCollection.remove(sortedKeys.get(0));
			return true;
		}
		return false;
	}	
	
	/**
	 * Exposes the private sort so tests can check its order.
	 */
	public ArrayList<String> justForTest(final boolean ascending){
		return sortByTimestamp(ascending);
	}

	private ArrayList<String> sortByTimestamp(final boolean ascending)
	{
		ArrayList<String> keysSortedList = new ArrayList<String>();
		Hashtable<String, Long> keysValuesMap = new Hashtable<String, Long>();
	
		try
		{
			for (String uid : uidsSet())
			{
				WifiHotspot wifiHotspot = mWifiDataCollection.get(uid);
				// Keyed by the hotspot's own BSSID, which matches the table key for entries added
				// through addWifiHotspot.
				keysValuesMap.put(wifiHotspot.getBssid(), wifiHotspot.getLastSeen());
			}
	
			// convert to ArrayList
			ArrayList<Entry<String, Long>> list = new ArrayList<Entry<String, Long>>(keysValuesMap.entrySet());
	
			 // sort list based on comparator
	        Collections.sort(list, new Comparator<Entry<String, Long>>() {

	            @Override
	            public int compare(Entry<String, Long> o1, Entry<String, Long> o2) {

	                // Collections.sort is stable, so entries with equal lastSeen keep the order
	                // the Hashtable iteration produced, which has no fixed order.
	                if(ascending)
	                	return o1.getValue().compareTo(o2.getValue());
	                else
	                	return o2.getValue().compareTo(o1.getValue());
	            }
	        });
	        
            for (int i = 0; i < list.size(); i++) {
            	keysSortedList.add(list.get(i).getKey());
			}

            return keysSortedList;
		}
		catch(ClassCastException cce)
		{
			// The loaded table is cast without checking its contents, so a stored value of the
			// wrong type surfaces here and the caller gets null.
			cce.printStackTrace();
		}
		return null;
	}

	private void compareSignalStrength(WifiHotspot wifiHotspot) {
		WifiHotspot existing = mWifiDataCollection.get(wifiHotspot.getBssid());
		// compareSignalLevel is positive when the first RSSI is stronger, so the new sighting wins
		// only if its signal is at least as strong and its accuracy radius is no larger. Example:
		// existing -70 dBm at 20 m; new -65 dBm at 15 m replaces it, while new -65 dBm at 30 m
		// does not.
		if((WifiManager.compareSignalLevel(wifiHotspot.getSignalStrength(), existing.getSignalStrength()) >= 0) 
			&& isMoreAccurate(wifiHotspot, existing)) {
			mWifiDataCollection.put(wifiHotspot.getBssid(), wifiHotspot);
		}
	}
	
	private boolean isMoreAccurate(WifiHotspot wifiHotspot, WifiHotspot existing) {
		if (wifiHotspot.getLocation()==null) return false;
		if (existing.getLocation()==null) return true;
		// Accuracy is a radius in metres, so the smaller or equal value counts as more accurate.
		return wifiHotspot.getLocation().getAccuracy() <= existing.getLocation().getAccuracy();
	}
	
	public synchronized boolean isEmpty() {
		return mWifiDataCollection.isEmpty();
	}
	
	public synchronized boolean containsHotspot(String uid) {
		// A null key is rejected up front because Hashtable.containsKey throws on null.
		if (uid==null || isEmpty()) return false;
		boolean containsKey = false;
		try {
			containsKey = mWifiDataCollection.containsKey(uid);
		}
		catch(Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return containsKey;
	}

	public synchronized boolean existsInLatestScan(WifiHotspot wifiHotspot) {
   		if (mLatestWifiScanResults.isEmpty()) return false;
   		// Matches by BSSID only, so a hotspot from the store is found even though the cached
   		// instance is a different object.
   		if (mLatestWifiScanResults.containsKey(wifiHotspot.getBssid())) {
   	   		return true;
   	   	}
   		return false;
   	}

	public synchronized void saveCollection(Context context) {
		// An empty store deletes the file instead of writing an empty table, so the next load
		// starts fresh; write failures are ignored and the in-memory table is kept.
		if (isEmpty()) {
			FileTools.deletePrivateFile(context, WifiHotspots.getWifiCollectionFilename());
			return;
		}
		try {
			FileTools.saveObjectToPrivateFile(context, WifiHotspots.getWifiCollectionFilename(), mWifiDataCollection, true);
		}
		catch(Exception e) {}
	}
	
	@SuppressWarnings("unchecked")
	public synchronized void loadCollection(Context context)
	{
		try 
		{
			// A missing file, an unreadable file or a null object each leave an empty table rather
			// than null, so the other methods can use the table directly.
			if(FileTools.privateFileExists(context, WifiHotspots.getWifiCollectionFilename())) 
			{
				Object object = FileTools.loadObjectFromPrivateFile(context, WifiHotspots.getWifiCollectionFilename());
				// The cast checks only that the object is a Hashtable; its entries are checked
				// when they are read.
				if (object == null) 
					mWifiDataCollection = new Hashtable<String, WifiHotspot>();
				else 
					mWifiDataCollection = (Hashtable<String, WifiHotspot>) object;
			}
			else 
			{
				mWifiDataCollection = new Hashtable<String, WifiHotspot>();
			}
		}
		catch(ClassCastException cce)
		{
			// Not serialized Hashtable object
			mWifiDataCollection = new Hashtable<String, WifiHotspot>();
		}
		catch (Exception e) 
		{
			mWifiDataCollection = new Hashtable<String, WifiHotspot>();
		}
	}

    public Hashtable<String, WifiHotspot> getLatestWifiScanResults() {
        // Returns the live table, so changes made by the caller affect the cache directly.
        return mLatestWifiScanResults;
    }

	public void setLatestWifiScanResults(Hashtable<String, WifiHotspot> latestHotspots) {
		// Setting an empty or null table makes the next suggestion call read scan results again.
		this.mLatestWifiScanResults = latestHotspots;
	}

    public WifiHotspot suggestedHotspotFromLatestScan(MccService mccService) {
        WifiHotspot suggestedSpot = null;
        try
        {
            // Without ACCESS_WIFI_STATE the cache is not refilled, but whatever it already holds
            // is still ranked below.
            if (BralatroTools.checkSelfPermission(mccService, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                if(mLatestWifiScanResults==null || mLatestWifiScanResults.isEmpty()) {
                    mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
                    WifiManager wifiManager = (WifiManager)mccService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    Location bestLocation = mccService.getLocation();
                    List<ScanResult> wifiScanResults = wifiManager.getScanResults();
                    Hashtable<String, ScanResult> filteredResults = new Hashtable<String, ScanResult>();
                    for (ScanResult scanResult : wifiScanResults)
                    {
                        try
                        {
                            // Results are grouped by lowercased SSID and only the strongest level
                            // per name survives, so several access points of one network collapse
                            // to one; a result that throws while being grouped is skipped.
                            String ssidLower = scanResult.SSID.toLowerCase(Locale.getDefault());
                            if (filteredResults.containsKey(ssidLower))
                            {
                                ScanResult scanResultContains = filteredResults.get(ssidLower);
                                if (scanResultContains.level < scanResult.level)
                                {
                                    filteredResults.put(ssidLower, scanResult);
                                }
                            }
                            else
                            {
                                filteredResults.put(ssidLower, scanResult);
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    Set<String> ssidKeys = filteredResults.keySet();
                    for (String ssidKey : ssidKeys)
                    {
                        ScanResult scanResult = filteredResults.get(ssidKey);
                        WifiHotspot spot = new WifiHotspot(scanResult, bestLocation);

                        // The security filter runs after the per-name reduction, so if the
                        // strongest result for a name is secured, weaker open ones with that name
                        // are dropped too; only results mentioning neither WPA nor WEP are cached.
                        if (!scanResult.capabilities.contains("WPA") && !scanResult.capabilities.contains("WEP")) {
                            mLatestWifiScanResults.put(spot.getBssid(), spot);
                        }
                    }
                }
            }

            String operatorWifiName = MccServiceSettings.getOperatorWifiName(mccService);
            // A missing or empty setting becomes the literal "none", which is then treated as no
            // operator; a setting whose value is "none" behaves the same way.
            if (operatorWifiName==null || operatorWifiName.length()==0) operatorWifiName = "none";

            // Now get the closest (strongest signal)
            Set<String> hotspotKeys = mLatestWifiScanResults.keySet();
            for (String hotspotKey : hotspotKeys) {
                WifiHotspot spot = mLatestWifiScanResults.get(hotspotKey);
                if (suggestedSpot == null) {
                    suggestedSpot = spot;
                } else {
                    // Compares the 0 to 4 bar level, so hotspots in the same bar tie and the first
                    // one met in Hashtable order is kept.
                    if (spot.getSignaLevel() > suggestedSpot.getSignaLevel()) {
                        suggestedSpot = spot;
                    }
                }
            }

            // If we have a operator ssid name prefer a match to a stronger hotspot
            if (!operatorWifiName.equals("none")) {
                for (String hotspotKey : hotspotKeys) {
                    WifiHotspot spot = mLatestWifiScanResults.get(hotspotKey);
                    // A hotspot whose SSID contains the operator name, ignoring case, replaces a
                    // non-matching choice whatever the signals; among matching ones the higher raw
                    // RSSI wins. Example: operator name "OpX", open "Cafe" at -50 dBm and
                    // "OpX-Free" at -80 dBm gives "OpX-Free".
                    if (spot.getSsid().toLowerCase(Locale.getDefault()).contains(operatorWifiName.toLowerCase(Locale.getDefault()))) {
                        if (suggestedSpot == null) {
                            suggestedSpot = spot;
                        } else {
                            if (!suggestedSpot.getSsid().toLowerCase(Locale.getDefault()).contains(operatorWifiName.toLowerCase(Locale.getDefault()))) {
                                suggestedSpot = spot;
                            } else if (spot.getSignalStrength() > suggestedSpot.getSignalStrength()) {
                                suggestedSpot = spot;
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {}
        // Any exception is swallowed and the choice made so far is returned; the result is null
        // when the cache holds nothing.
        return suggestedSpot;
    }

    /**
     * Refills the cache the same way as suggestedHotspotFromLatestScan but without an outer catch,
     * so errors outside the per-result grouping reach the caller; every cached open hotspot is
     * returned in Hashtable order, unranked.
     */
    public ArrayList<WifiHotspot> suggestedHotspotsFromLatestScan(MccService mccService) {
        ArrayList<WifiHotspot> result = new ArrayList<WifiHotspot>();
        if (BralatroTools.checkSelfPermission(mccService, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            if(mLatestWifiScanResults==null || mLatestWifiScanResults.isEmpty()) {
                mLatestWifiScanResults = new Hashtable<String, WifiHotspot>();
                WifiManager wifiManager = (WifiManager)mccService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Location bestLocation = mccService.getLocation();
                List<ScanResult> wifiScanResults = wifiManager.getScanResults();
                Hashtable<String, ScanResult> filteredResults = new Hashtable<String, ScanResult>();
                for (ScanResult scanResult : wifiScanResults)
                {
                    try
                    {
                        String ssidLower = scanResult.SSID.toLowerCase(Locale.getDefault());
                        if (filteredResults.containsKey(ssidLower))
                        {
                            ScanResult scanResultContains = filteredResults.get(ssidLower);
                            if (scanResultContains.level < scanResult.level)
                            {
                                filteredResults.put(ssidLower, scanResult);
                            }
                        }
                        else
                        {
                            filteredResults.put(ssidLower, scanResult);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
                Set<String> ssidKeys = filteredResults.keySet();
                for (String ssidKey : ssidKeys)
                {
                    ScanResult scanResult = filteredResults.get(ssidKey);
                    WifiHotspot spot = new WifiHotspot(scanResult, bestLocation);

                    if (!scanResult.capabilities.contains("WPA") && !scanResult.capabilities.contains("WEP")) {
                        mLatestWifiScanResults.put(spot.getBssid(), spot);
                    }
                }
            }
        }

        String operatorWifiName = MccServiceSettings.getOperatorWifiName(mccService);
        if (operatorWifiName==null || operatorWifiName.length()==0) operatorWifiName = "none";

        // Return every open hotspot from the latest scan
        Set<String> hotspotKeys = mLatestWifiScanResults.keySet();
        for (String hotspotKey : hotspotKeys) {
            result.add(mLatestWifiScanResults.get(hotspotKey));
        }

        return result;
    }


	/**
	 * Returns up to hotspotsNumber stored hotspots whose SSID, compared case-insensitively, is
	 * neither in wifiHotspotsAlreadyInUse nor already picked. Entries are taken most recently seen
	 * first.
	 */
	public ArrayList<WifiHotspot> latestSeenHotspots(int hotspotsNumber, ArrayList<WifiHotspot> wifiHotspotsAlreadyInUse) {
		ArrayList<WifiHotspot> result = new ArrayList<>();
		// A null table or a failed sort gives an empty list; otherwise keys arrive newest lastSeen
		// first.
		ArrayList<String> sortedKeys = mWifiDataCollection == null ? null : sortByTimestamp(false);
		if (sortedKeys == null) return result;

		for (String wifiUid : sortedKeys) {
			WifiHotspot wifiHotspot = mWifiDataCollection.get(wifiUid);

			boolean enqueue = true;
			for (WifiHotspot hotSpotAlsoInUse : wifiHotspotsAlreadyInUse) {
				// Comparison is by SSID, not BSSID, so different access points sharing one network
				// name count as the same hotspot.
				if (hotSpotAlsoInUse.getSsid().equalsIgnoreCase(wifiHotspot.getSsid())) {
					enqueue = false;
					break;
				}
			}
			if (enqueue) {
				for (WifiHotspot hotSpotAlreadyAdded : result) {
					if (hotSpotAlreadyAdded.getSsid().equalsIgnoreCase(wifiHotspot.getSsid())) {
						enqueue = false;
						break;
					}
				}
				if (enqueue) {
					result.add(wifiHotspot);
				}
			}

			if(result.size() >= hotspotsNumber) break;
		}
		return result;
	}


	public synchronized Set<String> uidsSet() {
		// Returns the table's live key view; removing a key through it removes the stored hotspot.
		return mWifiDataCollection.keySet();
	}

	public synchronized WifiHotspot spotForKey(String uid) {
		// Returns null for a null key, an empty store or an unknown BSSID.
		return containsHotspot(uid) ? mWifiDataCollection.get(uid) : null;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Each hotspot's multi-line text is followed by an extra newline, leaving a blank line
		// between entries.
		for (String key : uidsSet()) {
			WifiHotspot wifiHotspot = this.mWifiDataCollection.get(key);
			builder.append(wifiHotspot.toString());
			builder.append("\n");
		}
		return builder.toString();
	}
}
