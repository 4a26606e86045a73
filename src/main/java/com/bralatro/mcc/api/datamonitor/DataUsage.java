/*
 * Accumulates statistics for one kind of network connection: time connected, time available, time
 * disabled, and bytes sent and received, which can also be split per app uid. Paired start and
 * stop methods work the same way. A start records a mark, which is either a time or a byte-counter
 * reading from BralatroTrafficStats. A stop adds the difference to a running total and clears the
 * time mark. Starting and stopping a connection also opens and closes counters in a uid-keyed
 * table of PackageDataUsage, when per-app monitoring is on in MccServiceSettings. Totals leave as
 * XML fragments or as a binary form that fromByteArray reads back.
 */
package com.bralatro.mcc.api.datamonitor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroStorable;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The start and stop methods are synchronized on the instance; the getters, the XML methods and
 * the package-table methods are not.
 */
public class DataUsage implements Serializable, BralatroStorable {
	
	public static final int STREAMING_MEDIA = 1013;
	/**
	 * Connection type codes matched against mConnectionType and against the networkTypeId
	 * arguments of connectionStart and connectionStop; a NETWORK_NO_DATA connection records time
	 * but never bytes.
	 */
	public static int NETWORK_TYPE_MOBILE = 999483, NETWORK_TYPE_WIFI = 12345, NETWORK_NO_DATA = 999998;
	
	/**
	 * Table key skipped when per-app counting intervals are opened and closed.
	 */
	public static final int OS_SERVICES = 99999;
	
	private static final long serialVersionUID = -4860333428145684814L;
	
	/**
	 * Subtype names indexed by the numeric mobile subtype codes listed beside each entry, so index
	 * 13 gives LTE; only codes 0 to 15 have a name here.
	 */
	public static final String[] NETWORK_TYPES = {
		"UNKNOWN",	// NETWORK_TYPE_UNKNOWN  = 0;
		"GPRS",		// NETWORK_TYPE_GPRS     = 1;
		"EDGE",		// NETWORK_TYPE_EDGE     = 2;
		"UMTS",		// NETWORK_TYPE_UMTS     = 3;
		"CDMA",		// NETWORK_TYPE_CDMA     = 4;
		"EVDO_0",	// NETWORK_TYPE_EVDO_0   = 5;
		"EVDO_A",	// NETWORK_TYPE_EVDO_A   = 6;
		"1xRTT",	// NETWORK_TYPE_1xRTT    = 7;
		"HSDPA",	// NETWORK_TYPE_HSDPA    = 8;
		"HSUPA",	// NETWORK_TYPE_HSUPA    = 9;
		"HSPA",		// NETWORK_TYPE_HSPA     = 10;
		"IDEN",		// NETWORK_TYPE_IDEN     = 11;
		"EVDO_B",	// NETWORK_TYPE_EVDO_B   = 12;
		"LTE",		// NETWORK_TYPE_LTE	     = 13;
		"EHRPD",	// NETWORK_TYPE_EHRPD    = 14;
		"HSPAP"		// NETWORK_TYPE_HSPAP    = 15;
		};
	
	/**
	 * Each StartTime field marks an open interval and is 0 when none is open; each matching Total
	 * field sums closed intervals in whatever time unit the callers pass in.
	 */
	public long mTotalConnectionTime;
	public long mConnectionStartTime;
	public long mTotalAvailabilityTime;
	public long mAvailabilityStartTime;
	public long mTotalDisabledTime;
	public long mDisabledStartTime;
	public int mConnectionType;
	public String mSubTypeName;
	/**
	 * Running byte totals over closed connection intervals; getTotalDownload and getTotalUpload
	 * report a negative total as 0.
	 */
	public long mTotalDownloadAmount = 0;
	public long mTotalUploadAmount = 0;
	/**
	 * Counter readings taken at connectionStart: for Wi-Fi, total minus mobile bytes; for other
	 * data types, the mobile counters alone. connectionStop does not clear them.
	 */
	public long mDownloadStartAmount;
	public long mUploadStartAmount;
	
	/**
	 * Per-app counters keyed by uid; null until startPackageDataUsages builds it with monitoring
	 * on, and set back to null whenever monitoring is found off.
	 */
	Hashtable<Integer, PackageDataUsage> mPackageDataUsages = null;
	
	public DataUsage(int connectionType, String subTypeName){
		mConnectionType = connectionType;
		mSubTypeName = subTypeName;
	}
	
	/**
	 * Restores state written by toByteArray; a null array leaves every field at its default.
	 */
	public DataUsage(byte[] data){
		fromByteArray(data);
	}
	
	/**
	 * Copies every field; the package table is rebuilt and each entry passes through the
	 * PackageDataUsage copy constructor, so the two tables hold distinct entry objects.
	 */
	public DataUsage(DataUsage source){
		this.mTotalConnectionTime = source.mTotalConnectionTime;
		this.mConnectionStartTime = source.mConnectionStartTime;
		this.mTotalAvailabilityTime = source.mTotalAvailabilityTime;
		this.mAvailabilityStartTime = source.mAvailabilityStartTime;
		this.mTotalDisabledTime = source.mTotalDisabledTime;
		this.mDisabledStartTime = source.mDisabledStartTime;
		this.mConnectionType = source.mConnectionType;
		this.mSubTypeName = source.mSubTypeName;
		this.mTotalDownloadAmount = source.mTotalDownloadAmount;
		this.mTotalUploadAmount = source.mTotalUploadAmount;
		this.mDownloadStartAmount = source.mDownloadStartAmount;
		this.mUploadStartAmount = source.mUploadStartAmount;
		if(source.mPackageDataUsages != null){
			this.mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();
			Enumeration<Integer> enumerator = source.mPackageDataUsages.keys();
			while(enumerator.hasMoreElements()){
				Integer key = enumerator.nextElement();
				PackageDataUsage packageDataUsage = source.mPackageDataUsages.get(key);
				this.mPackageDataUsages.put(key, new PackageDataUsage(packageDataUsage));
			}
		}
	}
	
	/**
	 * Opens an interval only when none is open, so a repeated start keeps the first time and byte
	 * marks. Wi-Fi bytes are total minus mobile: with 5000 total and 2000 mobile received, the
	 * download mark is 3000. For NETWORK_NO_DATA only the time is marked and per-app counters are
	 * not started; any other type uses the mobile counters.
	 */
	synchronized public void connectionStart(long time, Context context, int networkTypeId){
		if (mConnectionStartTime == 0){
			mConnectionStartTime = time;
			
			if (networkTypeId == NETWORK_TYPE_WIFI){
				long totalDownloadBytes = BralatroTrafficStats.getTotalRxBytes();
				long totalMobileDownloadBytes = BralatroTrafficStats.getMobileRxBytes();
				long totalUploadBytes = BralatroTrafficStats.getTotalTxBytes();
				long totalMobileUploadBytes = BralatroTrafficStats.getMobileTxBytes();
				
				mDownloadStartAmount = totalDownloadBytes - totalMobileDownloadBytes;
				mUploadStartAmount = totalUploadBytes - totalMobileUploadBytes;
				
				startPackageDataUsages(context);
			} else if (networkTypeId != NETWORK_NO_DATA){
				mDownloadStartAmount = BralatroTrafficStats.getMobileRxBytes();
				mUploadStartAmount = BralatroTrafficStats.getMobileTxBytes();
				
				startPackageDataUsages(context);
			}
		}
	}
	
	/**
	 * Time is added only when a start is open and the stop time is later; bytes are added only for
	 * Wi-Fi or mobile. Continuing the Wi-Fi example, a stop reading of 9000 total and 2500 mobile
	 * gives 6500, so 6500 - 3000 = 3500 bytes join the download total.
	 */
	synchronized public void connectionStop(long time, int networkTypeId){
		if (time > 0 && mConnectionStartTime > 0){
			if (mConnectionStartTime < time){
				mTotalConnectionTime += time - mConnectionStartTime;

				if (networkTypeId == NETWORK_TYPE_WIFI){
					long totalDownloadBytes = BralatroTrafficStats.getTotalRxBytes();
					long totalMobileDownloadBytes = BralatroTrafficStats.getMobileRxBytes();
					long totalUploadBytes = BralatroTrafficStats.getTotalTxBytes();
					long totalMobileUploadBytes = BralatroTrafficStats.getMobileTxBytes();
					
					mTotalDownloadAmount += (totalDownloadBytes - totalMobileDownloadBytes) - mDownloadStartAmount;
					mTotalUploadAmount += (totalUploadBytes - totalMobileUploadBytes) - mUploadStartAmount;
					stopPackageDataUsages();
				} else if (networkTypeId == NETWORK_TYPE_MOBILE){
					long totalMobileDownloadBytes = BralatroTrafficStats.getMobileRxBytes();
					long totalMobileUploadBytes = BralatroTrafficStats.getMobileTxBytes();
					
					mTotalDownloadAmount += totalMobileDownloadBytes - mDownloadStartAmount;
					mTotalUploadAmount += totalMobileUploadBytes - mUploadStartAmount;
					stopPackageDataUsages();
				}
			}
		}
		// Cleared in every case, including a stop with no start or an earlier stop time, so the
		// next connectionStart can open a fresh interval.
		mConnectionStartTime = 0;
	}
	
	/**
	 * Measured against BralatroTools.currentTimeMillis, so the result only makes sense if
	 * connectionStart was given times from that clock; 0 when no interval is open.
	 */
	public long getCurrentElapsedTime(){
		if (mConnectionStartTime > 0){
			return BralatroTools.currentTimeMillis() - mConnectionStartTime;
		}
		return 0;
	}
	
	/**
	 * Same open and close pattern as the connection methods, for time only; a start while an
	 * interval is open is ignored.
	 */
	synchronized public void availabilityStart(long time){
		if (mAvailabilityStartTime == 0) {
			mAvailabilityStartTime = time;
		}
	}
	
	/**
	 * A stop with no open start, or with a time not after the start, adds nothing but still clears
	 * the mark.
	 */
	synchronized public void availabilityStop(long time){
		if (time > 0 && mAvailabilityStartTime > 0){
			if (mAvailabilityStartTime < time){
				mTotalAvailabilityTime += (time - mAvailabilityStartTime);
			}
		}
		mAvailabilityStartTime = 0;
	}
	
	/**
	 * Disabled time follows the same pattern; only mobile XML output reports this total.
	 */
	synchronized public void disabledStart(long time){
		if (mDisabledStartTime == 0) {
			mDisabledStartTime = time;
		}
	}
	
	synchronized public void disabledStop(long time){
		if (time > 0 && mDisabledStartTime > 0){
			if (mDisabledStartTime < time){
				mTotalDisabledTime += (time - mDisabledStartTime);
			}
		}
		mDisabledStartTime = 0;
	}
	
	/**
	 * Bytes received since the last start mark, derived as in connectionStop but without touching
	 * the total. The type comes from mConnectionType, and any type other than Wi-Fi reads the
	 * mobile counter. The marks survive connectionStop, so after a stop this still measures from
	 * the last start.
	 */
	public long getCurrentElapsedDownload(){
		if (mConnectionType == NETWORK_TYPE_WIFI){
			long totalDownloadBytes = BralatroTrafficStats.getTotalRxBytes();
			long totalMobileDownloadBytes = BralatroTrafficStats.getMobileRxBytes();
			long totalDownloadFromAppStart = totalDownloadBytes - totalMobileDownloadBytes;
			long downloadStart = getStartDownload();
			return totalDownloadFromAppStart - downloadStart;
		} else {
			long totalDownloadFromAppStart = BralatroTrafficStats.getMobileRxBytes();
			long downloadStart = getStartDownload();
			return totalDownloadFromAppStart - downloadStart;
		}
	}
	
	/**
	 * Transmit-side counterpart of getCurrentElapsedDownload.
	 */
	public long getCurrentElapsedUpload(){
		if (mConnectionType == NETWORK_TYPE_WIFI){
			long totalUploadBytes = BralatroTrafficStats.getTotalTxBytes();
			long totalMobileUploadBytes = BralatroTrafficStats.getMobileTxBytes();
			long totalUploadFromAppStart = totalUploadBytes - totalMobileUploadBytes;
			long uploadStart = getStartUpload();
			return totalUploadFromAppStart - uploadStart;
		} else {
			long totalUploadFromAppStart = BralatroTrafficStats.getMobileTxBytes();
			long uploadStart = getStartUpload();
			return totalUploadFromAppStart - uploadStart;
		}
	}
	
	/**
	 * Builds the table on first use, then opens a counting interval on every entry except the
	 * OS_SERVICES key. With monitoring off the table is dropped, so later XML has no per-app
	 * section. Any exception is swallowed, leaving the table as far as it got.
	 */
	public void startPackageDataUsages(Context context) {
		try {
			if(MccServiceSettings.getMonitorAppDataUsage()){
				if (mPackageDataUsages == null) {
					initPackageDataUsages(context);
				}
				Set<Integer> packageUids = mPackageDataUsages.keySet();
				for (Integer uid : packageUids) {
					// skip os services
					if(uid == OS_SERVICES){
						continue;
					}
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
					packageDataUsage.connectionStart();
				}
			} else {
				if (mPackageDataUsages != null) {
					mPackageDataUsages.clear();
					mPackageDataUsages = null;
				}
			}
		} catch (Exception e) {}
	}

	/**
	 * Fills a new table from three sources in order: installed applications, running processes,
	 * then running services. Within a source only the first entry per uid is kept, and a uid
	 * already in the table is never replaced, so a shared uid keeps the name from the earliest
	 * source. Entries that fail isValid are left out. An exception ends the build, keeping the
	 * entries added so far.
	 */
	public void initPackageDataUsages(Context context) {
		try {
			// Replaces any existing table, discarding its counters.
			mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();
			
			// add streaming media usage first
			PackageDataUsage streamingPackageDataUsage = mPackageDataUsages.get(STREAMING_MEDIA);
			if (streamingPackageDataUsage == null) {
				// The streaming media entry is added only when that package resolves to a positive
				// uid.
				int uid = BralatroTrafficStats.getUidForPackage(context, "com.streaming.media");
				if (uid > 0) {
					PackageDataUsage newPackageDataUsage = new PackageDataUsage("com.streaming.media", "Streaming media", uid);
					if (newPackageDataUsage.isValid()) {
						mPackageDataUsages.put(uid, newPackageDataUsage);
					}
				}
			}
			
			// create hashtable and populate with applications and assign a name
			// step 1: get installed packages
			PackageManager packageManager = context.getPackageManager();
			// Flag 0 requests no extra data; only uid, package name and label are read below.
			List<ApplicationInfo> installedApplications = packageManager.getInstalledApplications(0);
			if(installedApplications != null && installedApplications.size() > 0){
				// step 2: collect packages by uid
				Hashtable<Integer, PackageInformation> knownApplications = new Hashtable<Integer, PackageInformation>();
				for (ApplicationInfo applicationInfo : installedApplications) {		
					if(applicationInfo != null && applicationInfo.packageName != null){
						PackageInformation packageInformation = new PackageInformation();
						int uid = applicationInfo.uid;
						if(!knownApplications.containsKey(uid)){
							String packageName = applicationInfo.packageName;
							// Text from the first colon on is dropped, so a name such as
							// app:remote is stored as app.
							if(packageName.indexOf(':') != -1){
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							packageInformation.setPackgeName(packageName);
							packageInformation.setAppName(applicationInfo.loadLabel(packageManager).toString());
							knownApplications.put(uid, packageInformation);
						}
					}
				}
				// step 3: add them here
				Set<Integer> uids = knownApplications.keySet();
				for (Integer uid : uids){
					String packageName = knownApplications.get(uid).getPackgeName();
					String appName = knownApplications.get(uid).getAppName();
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
					if (packageDataUsage == null) {
						PackageDataUsage newPackageDataUsage = new PackageDataUsage(packageName, appName, uid);
						if (newPackageDataUsage.isValid()) {
							mPackageDataUsages.put(uid, newPackageDataUsage);
						}
					}
				}
			}
			
			// now do the running apps!
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
			if(runningAppProcesses != null && runningAppProcesses.size() > 0){
				// step 2: collect processes by uid
				Hashtable<Integer, PackageInformation> knownApplications = new Hashtable<Integer, PackageInformation>();
				for (ActivityManager.RunningAppProcessInfo runningProcessInfo : runningAppProcesses) {		
					if(runningProcessInfo != null && runningProcessInfo.processName != null){
						PackageInformation packageInformation = new PackageInformation();
						int uid = runningProcessInfo.uid;
						if(!knownApplications.containsKey(uid)){
							String packageName = runningProcessInfo.processName;
							// A process name can carry a colon suffix for a secondary process;
							// cutting it leaves the package name that getApplicationInfo is
							// queried with below.
							if(packageName.indexOf(':') != -1){
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							packageInformation.setPackgeName(packageName);
							try{
								// If the lookup throws, the name becomes UNKNOWN; a null label
								// leaves the default empty name.
								ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
								CharSequence label = packageManager.getApplicationLabel(applicationInfo);
								if(label != null){
									packageInformation.setAppName(label.toString());
								}
							} catch (Exception e){packageInformation.setAppName("UNKNOWN");}
							knownApplications.put(uid, packageInformation);
						}
					}
				}
				// step 3: add them here
				Set<Integer> uids = knownApplications.keySet();
				for (Integer uid : uids){
					String packageName = knownApplications.get(uid).getPackgeName();
					String appName = knownApplications.get(uid).getAppName();
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
					if (packageDataUsage == null) {
						PackageDataUsage newPackageDataUsage = new PackageDataUsage(packageName, appName, uid);
						if (newPackageDataUsage.isValid()) {
							mPackageDataUsages.put(uid, newPackageDataUsage);
						}
					}
				}
			}
			
			// now the services
			List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(100);
			// At most 100 services were requested above; they are grouped by uid exactly as the
			// processes were, using each service's process name.
			if(serviceInfos != null && serviceInfos.size() > 0){
				// step 2: collect services by uid
				Hashtable<Integer, PackageInformation> knownApplications = new Hashtable<Integer, PackageInformation>();
				for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceInfos) {		
					if(runningServiceInfo != null && runningServiceInfo.process != null){
						PackageInformation packageInformation = new PackageInformation();
						int uid = runningServiceInfo.uid;
						if(!knownApplications.containsKey(uid)){
							String packageName = runningServiceInfo.process;
							if(packageName.indexOf(':') != -1){
								packageName = packageName.substring(0, packageName.indexOf(':'));
							}
							packageInformation.setPackgeName(packageName);
							try{
								ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
								CharSequence label = packageManager.getApplicationLabel(applicationInfo);
								if(label != null){
									packageInformation.setAppName(label.toString());
								}
							} catch (Exception e){packageInformation.setAppName("UNKNOWN");}
							knownApplications.put(uid, packageInformation);
						}
					}
				}
				// step 3: add them here
				Set<Integer> uids = knownApplications.keySet();
				for (Integer uid : uids){
					String packageName = knownApplications.get(uid).getPackgeName();
					String appName = knownApplications.get(uid).getAppName();
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
					if (packageDataUsage == null) {
						PackageDataUsage newPackageDataUsage = new PackageDataUsage(packageName, appName, uid);
						if (newPackageDataUsage.isValid()) {
							mPackageDataUsages.put(uid, newPackageDataUsage);
						}
					}
				}
			}
						
		} catch (Exception e) {}
	}

	/**
	 * Closes the counting interval on every entry except OS_SERVICES. Unlike
	 * startPackageDataUsages, it never builds the table and does not catch exceptions. With
	 * monitoring off it drops the table.
	 */
	public void stopPackageDataUsages() {
		if(MccServiceSettings.getMonitorAppDataUsage()){
			if (mPackageDataUsages != null) {
				Set<Integer> packageUids = mPackageDataUsages.keySet();
				for (Integer uid : packageUids) {
					// skip os services
					if(uid == OS_SERVICES){
						continue;
					}
					PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
					packageDataUsage.connectionEnded();
				}
			}
		} else {
			if (mPackageDataUsages != null) {
				mPackageDataUsages.clear();
				mPackageDataUsages = null;
			}
		}
	}
	
	/**
	 * Returns the stored connection type code, whatever type it is.
	 */
	public int getTypeMobile(){
		return mConnectionType;
	}
	
	public long getTotalConnectionTime(){
		return mTotalConnectionTime;
	}
	
	public long getTotalAvailabilityTime(){
		return mTotalAvailabilityTime;
	}
	
	public long getStartDownload(){
		return mDownloadStartAmount;
	}
	
	public long getStartUpload(){
		return mUploadStartAmount;
	}
	
	/**
	 * Negative totals are reported as 0 here and in getTotalUpload; the stored fields keep their
	 * real values.
	 */
	public long getTotalDownload(){
	    if (mTotalDownloadAmount < 0) return 0;
	    return mTotalDownloadAmount;
	}
	
	public long getTotalUpload(){
	    if (mTotalUploadAmount < 0) return 0;
	    return mTotalUploadAmount;
	}
	
	public long getTotalDisabledTime(){
		return mTotalDisabledTime;
	}
	
	public String getSubTypeName(){
		return mSubTypeName;
	}
	
    /**
     * The type attribute is NO_DATA, WIFI, or the subtype name for mobile. The return value of
     * addXMLDataConnection is not used, because that method writes straight into sb.
     */
    public String toXmlString(int methodUsed) {
        StringBuilder sb = new StringBuilder();
        // Only methodUsed values 0 and 1 produce output. Any other value returns an empty string.
        if (methodUsed == 0 || methodUsed == 1) {            
            sb.append("<data_connection type=\"");
	        if (mConnectionType  == NETWORK_NO_DATA){
	        	sb.append("NO_DATA");
	        	sb.append("\"");
	        	sb.append(">\n");
	        	addXMLDataConnection(sb, NETWORK_NO_DATA);
	        } else if (mConnectionType  == NETWORK_TYPE_WIFI){
	        	sb.append("WIFI");
	        	sb.append("\"");
	        	sb.append(">\n");
	        	addXMLDataConnection(sb, NETWORK_TYPE_WIFI);
	        } else if (mConnectionType  == NETWORK_TYPE_MOBILE){
	        	sb.append(getSubTypeName());
	        	sb.append("\"");
	        	sb.append(">\n");
	        	addXMLDataConnection(sb, NETWORK_TYPE_MOBILE);
	        }
	        sb.append("</data_connection>\n");
        }
        return sb.toString();
	}

    /**
     * Appends totals to sb and returns sb's text. NO_DATA gets only connection_time. Wi-Fi and
     * mobile add available time, upload and download, and mobile also adds disabled time.
     */
    public String addXMLDataConnection(StringBuilder sb, int connectionType) {
        sb.append("<connection_time>");
        sb.append(getTotalConnectionTime());
        sb.append("</connection_time>\n");
        if (connectionType != NETWORK_NO_DATA) {
            sb.append("<available_time>");
            sb.append(getTotalAvailabilityTime());
            sb.append("</available_time>\n");
            if (connectionType  == NETWORK_TYPE_MOBILE){
                sb.append("<disabled_time>");
                sb.append(getTotalDisabledTime());
                sb.append("</disabled_time>\n");
            } 
            sb.append("<total_upload>");
            sb.append(getTotalUpload());
            sb.append("</total_upload>\n");
            sb.append("<total_download>");
            sb.append(getTotalDownload());
            sb.append("</total_download>\n");
			// With no bytes in either direction the method returns an empty string, though the
			// elements already appended stay in sb.
			if (getTotalDownload() > 0 || getTotalUpload() > 0)
			{
			    // The package table exists only when app data monitoring was on during the connection
			    if (MccServiceSettings.getMonitorAppDataUsage() && mPackageDataUsages != null) {
					// Per-app totals are summed while each entry's XML is appended, including an
					// entry stored under the OS_SERVICES key if present.
					long packageDownload = 0;
					long packageUpload = 0;
					sb.append("<data_usage>\n");
					Set<Integer> packageUids = mPackageDataUsages.keySet();
					for (Integer uid : packageUids) {
						PackageDataUsage packageDataUsage = mPackageDataUsages.get(uid);
						packageDownload += packageDataUsage.getTotalDownloadAmount();
						packageUpload += packageDataUsage.getTotalUploadAmout();
						sb.append(packageDataUsage.toXMLString());
					}
					// whatever the packages do not account for goes to OS services
					PackageDataUsage osServices = new PackageDataUsage("com.android.os.services", "OS Services + others", 0);
					// The remainder goes to a separate OS services entry: 10000 bytes downloaded
					// with 7000 counted by apps leaves 3000. A negative remainder, when apps count
					// more than the total, becomes 0. The entry is written only when either
					// direction is positive.
					long tDownload = getTotalDownload() - packageDownload;
					long tUpload = getTotalUpload() - packageUpload;
					
					if(tDownload < 0){
						tDownload = 0;
					}
					if(tUpload < 0){
						tUpload = 0;
					}
					
					osServices.setTotalDownloadAmount(tDownload);
					osServices.setTotalUploadAmout(tUpload);
					if(tDownload > 0  || tUpload > 0){
						sb.append(osServices.toXMLString());
					}
					sb.append("</data_usage>\n");
				}
			} else {
				return "";
			}
        } 
        return sb.toString();
    }

	public String toString(){
	    return "Connection " + mConnectionType + " Started: " + mConnectionStartTime + " Elapsed: " + mTotalConnectionTime;
	}
	
	/**
	 * Layout: type int, subtype as a UTF string, ten longs in field order, then a package count
	 * and, per entry, uid, byte length and the entry's bytes; a null table writes count 0.
	 * fromByteArray must read in this order. On an exception, such as writeUTF given a null
	 * subtype name, the error is logged and null is returned.
	 */
	public byte[] toByteArray() {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeInt(mConnectionType);
			dataOutputStream.writeUTF(mSubTypeName);
			dataOutputStream.writeLong(mTotalConnectionTime);
			dataOutputStream.writeLong(mConnectionStartTime);
			dataOutputStream.writeLong(mTotalAvailabilityTime);
			dataOutputStream.writeLong(mAvailabilityStartTime);
			dataOutputStream.writeLong(mTotalDisabledTime);
			dataOutputStream.writeLong(mDisabledStartTime);
			dataOutputStream.writeLong(mTotalDownloadAmount);
			dataOutputStream.writeLong(mTotalUploadAmount);
			dataOutputStream.writeLong(mDownloadStartAmount);
			dataOutputStream.writeLong(mUploadStartAmount);
			if(mPackageDataUsages != null){
				Set<Integer> uidSet = mPackageDataUsages.keySet();
				dataOutputStream.writeInt(uidSet.size());
				for(Integer uid : uidSet){
					dataOutputStream.writeInt(uid);
					// The length prefix lets the reader take exactly this entry's bytes before the
					// next uid.
					byte[] usagesInBytes = mPackageDataUsages.get(uid).toByteArray();
					dataOutputStream.writeInt(usagesInBytes.length);
					dataOutputStream.write(usagesInBytes);
				}
			} else {
				dataOutputStream.writeInt(0);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
		return null;
	}

	/**
	 * Overwrites fields in the order toByteArray wrote them. On a read failure the error is
	 * logged; fields read before it keep their new values and the rest keep their old ones.
	 */
	public void fromByteArray(byte[] data) {
        if (data == null) return;        
        
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			mConnectionType = dataInputStream.readInt();
			mSubTypeName = dataInputStream.readUTF();
			mTotalConnectionTime = dataInputStream.readLong();
			mConnectionStartTime = dataInputStream.readLong();
			mTotalAvailabilityTime = dataInputStream.readLong();
			mAvailabilityStartTime = dataInputStream.readLong();
			mTotalDisabledTime = dataInputStream.readLong();
			mDisabledStartTime = dataInputStream.readLong();
			mTotalDownloadAmount = dataInputStream.readLong();
			mTotalUploadAmount = dataInputStream.readLong();
			mDownloadStartAmount = dataInputStream.readLong();
			mUploadStartAmount = dataInputStream.readLong();
			int size = dataInputStream.readInt();
			// Even a count of 0 leaves an empty, non-null table, so the XML per-app section can
			// appear after a restore.
			mPackageDataUsages = new Hashtable<Integer, PackageDataUsage>();
			for(int i = 0; i < size; i++){
				Integer uid = dataInputStream.readInt();
				int usageDataSize = dataInputStream.readInt();
				byte[] usageDataBytes = new byte[usageDataSize];
				dataInputStream.read(usageDataBytes);
				// Each entry is decoded from its own slice by the PackageDataUsage byte-array
				// constructor.
				PackageDataUsage packageDataUsage = new PackageDataUsage(usageDataBytes);
				mPackageDataUsages.put(uid, packageDataUsage);
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
    /** utility class for holding app name on pkg name */
    private class PackageInformation {
    	/**
    	 * Both names default to empty, so a process whose label lookup returns null keeps an empty
    	 * app name.
    	 */
    	private String packageName	= "";
    	private String applicationName	= "";
    	
    	public String getPackgeName() {
    		return packageName;
    	}
    	public void setPackgeName(String packgeName) {
    		this.packageName = packgeName;
    	}
    	public String getAppName() {
    		return applicationName;
    	}
    	public void setAppName(String appName) {
    		this.applicationName = appName;
    	}
    }
}
