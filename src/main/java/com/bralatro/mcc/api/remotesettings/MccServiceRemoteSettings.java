/*
 * Keeps one process-wide table of remotely pushed settings, keyed by lowercase "domain/name"
 * strings, and persists it to a private file between runs. getInstance builds the instance once
 * and loads the saved table. xmlRequestString builds the list of keys to ask a server for.
 * parseSettingsXml merges the server's reply into the table, then re-checks ranges, broadcasts
 * ACTION_REMOTE_SETTINGS_UPDATED and saves. Every read and write goes through the same key form,
 * the lowercased getDomain() value plus "/" plus the lowercased setting name, so a maintainer
 * adding a setting must keep that form when building keys by hand.
 */
package com.bralatro.mcc.api.remotesettings;

import android.content.Context;
import android.content.Intent;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Singleton holding the Mcc Remote Settings.
 */
public class MccServiceRemoteSettings implements Serializable
{	
	/**
	 * Fixed so that a saved instance of this class stays readable after unrelated edits to the
	 * class; only the Hashtable in mSettings is written to disk, though, not this object.
	 */
	private static final long serialVersionUID = 8368525626146122630L;
	
	/**
	 * This action is broadcast when the remote settings have been changed.
	 */
	public static final String ACTION_REMOTE_SETTINGS_UPDATED = "com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION";
	
	/**
	 * The domain used for all the api remote settings keys.
	 * Unless the App Type is empty, "api" or "mcc", the domain is prefixed
	 * with the App Type.
	 */
	public static String SETTINGS_KEY_DOMAIN = "MccApi";
	
	/**
	 * Name of the private file that load reads and save writes; both resolve it through
	 * getSettingsFilename.
	 */
	private static String SETTINGS_FILENAME = "remote_settings.ser";
	
	/**
	 * The single shared instance; getInstance creates it lazily and reset swaps it, and both are
	 * synchronized on the class.
	 */
	private static MccServiceRemoteSettings mInstance = null;
	
	// Data Monitoring Settings
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_DATA_MONITOR_ENABLED = "DataMonitorEnabled";
	/**
	 * Accepted only between 3,600,000 and 86,400,000 ms (one hour to one day) by validateSettings;
	 * values outside that range are dropped.
	 */
	public static final String KEY_DATA_MONITOR_INTERVAL = "DataMonitor/Interval";
	// -------------------------------------------------------------------------------------------------

	
	// Auto Alert Settings
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_COLLECT_AUTO_ALERTS_ENABLED = "AutoAlertsEnabled";
	public static final String KEY_GPS_FOR_AUTO_ALERTS_ENABLED = "GpsForAutoAlertsEnabled";
	/**
	 * Accepted from 0 up to 1,800,000 ms (thirty minutes).
	 */
	public static final String KEY_AUTO_ALERT_MINIMUM_DURATION = "AutoAlert/MinimumDuration";
	// -------------------------------------------------------------------------------------------------

	// Send Command Settings
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_SETTINGS_CHECK_INTERVAL = "SettingsCheckInterval";
	
	/**
	 * The scheduled script is null-checked in validateSettings, while the on-demand script below
	 * is requested but never checked, so any value for it is kept.
	 */
	public static final String KEY_SCHEDULED_TEST_SCRIPT = "TestScript";
	public static final String KEY_ON_DEMAND_TEST_SCRIPT = "OnDemandTestScript";
	
	/**
	 * Its key text differs from the constant name, so the server must send "HTTPTestsList" for
	 * this setting.
	 */
	public static final String KEY_BROWSER_TEST_SCRIPT = "HTTPTestsList";
		
	public static final String KEY_CALL_TEST = "CallTest";
	// -------------------------------------------------------------------------------------------------
	
	
	// Background Events
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_HEARTBEAT_ENABLED = "Heartbeat/Enabled";
	// Heartbeat interval in millis
	public static final String KEY_HEARTBEAT_INTERVAL = "Heartbeat/Interval";
	// Heartbeat interval in millis while the screen is on
	public static final String KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = "Heartbeat/IntervalWhileScreenOn";
	public static final String KEY_HEARTBEAT_WAKEUP_DURATION = "Heartbeat/WakeupDuration";
	public static final String KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED = "Heartbeat/TakeSignalPointEnabled";
	public static final String KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT = "Heartbeat/GpsRefreshTimeout";
	public static final String KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = "Heartbeat/LocationAccuracyThreshold";
	public static final String KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD = "Heartbeat/LocationAgeThreshold";
	public static final String KEY_HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD = "Heartbeat/CellChangeAgeThreshold";
	/**
	 * Checked in validateSettings but absent from XML_REQUEST_KEYS, so it only arrives if the
	 * server sends it unasked or it is listed among the external keys.
	 */
	public static final String KEY_COLLECT_CELL_CHANGES = "CollectCellChanges";
	
	public static final String KEY_SLEEP_ON_LOW_BATTERY = "SleepOnLowBattery";
	/**
	 * Percentage kept only between 0 and 100.
	 */
	public static final String KEY_SLEEP_ON_LOW_BATTERY_LEVEL = "Sleep/BatteryLevel";
	public static final String KEY_SLEEP_AT_NIGHT = "SleepAtNight";
	/**
	 * Both sleep hours are kept only between 0 and 23; a value of 24 is removed and readers fall
	 * back to their default.
	 */
	public static final String KEY_SLEEP_AT_NIGHT_OFF_HOUR = "Sleep/OffHour";
	public static final String KEY_SLEEP_AT_NIGHT_ON_HOUR = "Sleep/OnHour";

	/**
	 * Null-checked as a string setting; the format of the list is left to its readers.
	 */
	public static final String KEY_BLACKLISTED_DEVICE_LIST = "Blacklist/Devices";
	// -------------------------------------------------------------------------------------------------
	
	
	// Call Monitor Settings
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_COLLECT_CALL_EVENTS_ENABLED = "CallEventsEnabled";
	public static final String KEY_CLASSIFY_CALL_SETUP_FAILURE = "ClassifyCallSetupFailure";
	public static final String KEY_COLLECT_DIALLED_NUMBERS = "CollectDialledNumbers";
	/**
	 * Checked with the same routine as the other flags.
	 */
	public static final String KEY_OPERATOR_SUPPORTS_VOLTE = "Operator/SupportsVolte";

    public static final String KEY_ENABLE_CALL_SERVICE_TRACKING = "CallServiceTrackingEnabled";
    public static final String KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING = "DroppedCallServiceTrackingEnabled";
	public static final String KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING = "AutoAlertTrackingEnabled";
	// -------------------------------------------------------------------------------------------------
    
	
	// SMS
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_ENABLE_SMS_MONITOR = "SmsMonitorEnabled";
    public static final String KEY_SMS_MONITOR_MESSAGE_TYPES = "SmsMonitorMessageTypes";
    public static final String KEY_ROAMING_MONITOR_ENABLED = "RoamingMonitor/Enabled";
    public static final String KEY_ROAMING_OPERATOR_SMS_NUMBERS = "RoamingOperatorSmsNumbers";
	// -------------------------------------------------------------------------------------------------
	
	// Call MOS Testing
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_CALL_MOS_TESTING_START_DELAY = "Call/MosTestingStartDelay";
	/**
	 * All the MOS timing values are in milliseconds; the sample interval must lie between 30,000
	 * and 3,600,000.
	 */
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL = "Call/MosTestingInterval";
	public static final String KEY_CALL_MOS_TESTING_ENABLED = "Call/MosTestingEnabled";
	public static final String KEY_CALL_MOS_TESTING_URL = "Call/MosTestingUrl";
	public static final String KEY_CALL_MOS_TESTING_MAX_DURATION = "Call/MosTestingMaxDuration";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS = "Call/MosTestingSampleMaxPings";
	public static final String KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME = "Call/MosTestingSampleMaxTime";
	public static final String KEY_CALL_MOS_TESTING_INTER_PING_DELAY = "Call/MosTestingInterPingDelay";
	// -------------------------------------------------------------------------------------------------
	
	// Data Sending
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_DATA_SENDING_INTERVAL = "DataSendingInterval";
	public static final String KEY_COLLECT_WIFI_HOTSPOTS = "CollectWifiHotspots";
	public static final String KEY_OPERATOR_WIFI_NAME = "OperatorWifiName";
	public static final String KEY_CHECK_FOR_SELFCARE_MESSAGES = "CheckForSelfcareMessages";

	// -------------------------------------------------------------------------------------------------

	// Data Session Monitor
	// -------------------------------------------------------------------------------------------------
	public static final String KEY_ENABLE_DATA_SESSION_MONITOR = "DataSessionMonitorEnabled";
	/**
	 * The download and upload limits below are checked only as strings, so their numeric form is
	 * not range-checked here.
	 */
	public static final String KEY_DATA_SESSION_USE_CELLULAR_ONLY = "DataSessionUseCellularOnly";
	public static final String KEY_DATA_SESSION_PACKAGE_NAMES = "DataSessionMonitorPackageNames";
	public static final String KEY_DATA_SESSION_LIMIT_DOWNLOAD_DURATION = "DataSessionMonitorLimitDownloadDuration";
	public static final String KEY_DATA_SESSION_LIMIT_UPLOAD_DURATION = "DataSessionMonitorLimitUploadDuration";
	public static final String KEY_DATA_SESSION_LIMIT_DOWNLOAD_SIZE = "DataSessionMonitorLimitDownloadSize";
	public static final String KEY_DATA_SESSION_LIMIT_UPLOAD_SIZE = "DataSessionMonitorLimitUploadSize";
	public static final String KEY_DATA_SESSION_LIMIT_DOWNLOAD_SPEED = "DataSessionMonitorLimitDownloadSpeed";
	public static final String KEY_DATA_SESSION_LIMIT_UPLOAD_SPEED = "DataSessionMonitorLimitUploadSpeed";
    // -------------------------------------------------------------------------------------------------
	/*
	 * Speed Test
	 */
	// -------------------------------------------------------------------------------------------------
    public static final String KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION = "Speedtest/DownloadSampleDuration";
    /**
     * Kept as a string; its format is parsed elsewhere.
     */
    public static final String KEY_SPEEDTEST_SERVERS = "Speedtest/Servers";
    public static final String KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION = "Speedtest/UploadSampleDuration";
    public static final String KEY_SPEEDTEST_STOP_ON_ERROR = "Speedtest/StopOnError";
    /**
     * Kept between 0 and 104,857,600 (100 × 1024 × 1024).
     */
    public static final String KEY_SPEEDTEST_MAX_UPLOAD = "Speedtest/MaxUploadSize";
	// -------------------------------------------------------------------------------------------------

    public static final String KEY_BROADCAST_MESSAGE_ENABLED = "BroadcastMessage/Enabled";
    /**
     * Kept between 60,000 ms and 2,592,000,000 ms (thirty days).
     */
    public static final String KEY_BROADCAST_MESSAGE_INTERVAL = "BroadcastMessage/Interval";

	public static final String KEY_VIDEOTEST_DOWNLOAD_URL = "VideoTestDownloadUrl";
	/**
	 * Requested from the server but absent from validateSettings, like the duration key below, so
	 * any value sent is kept.
	 */
	public static final String KEY_YOUTUBE_TEST_URL = "YouTubeTest/Url";
	public static final String KEY_YOUTUBE_TEST_DURATION = "YouTubeTest/Duration";
	public static final String KEY_VIDEOTEST_SERVERS = "Videotest/Servers";
	public static final String KEY_VIDEO_STREAMING_TEST_SERVERS = "VideoStreamingTest/Servers";

	/**
	 * Kept between 0 and 100.
	 */
	public static final String KEY_COVERAGE_CHECKER_TRANSPARENCY = "CoverageChecker/Transparency";
	// Urls for 2g, 3g, 4g coverage checks
	public static final String KEY_COVERAGE_CHECKER_2G_URL = "CoverageChecker/2g/Url";
	public static final String KEY_COVERAGE_CHECKER_3G_URL = "CoverageChecker/3g/Url";
	public static final String KEY_COVERAGE_CHECKER_4G_URL = "CoverageChecker/4g/Url";
	/**
	 * Kept as a string, so its list format is parsed by its readers.
	 */
	public static final String KEY_COVERAGE_CHECKER_TECH = "CoverageChecker/Technologies";

	/**
	 * Kept between 0 and 86,400,000 ms; the accuracy limit below is kept between 0 and 100,000.
	 */
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_AGE = "ReportProblem/MinimumLocationAge";
	public static final String KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY = "ReportProblem/MinimumLocationAccuracy";
    
	// List of keys included in the settings request
	// -------------------------------------------------------------------------------------------------
	public static final String[] XML_REQUEST_KEYS = {
		KEY_DATA_MONITOR_ENABLED,
		KEY_DATA_MONITOR_INTERVAL,
		KEY_COLLECT_AUTO_ALERTS_ENABLED,
		KEY_GPS_FOR_AUTO_ALERTS_ENABLED,
		KEY_SLEEP_ON_LOW_BATTERY,
		KEY_SLEEP_ON_LOW_BATTERY_LEVEL,
		KEY_SLEEP_AT_NIGHT,
		KEY_SLEEP_AT_NIGHT_OFF_HOUR,
		KEY_SLEEP_AT_NIGHT_ON_HOUR,
		KEY_COLLECT_DIALLED_NUMBERS,
		KEY_DATA_SENDING_INTERVAL,
		KEY_SETTINGS_CHECK_INTERVAL,
		KEY_OPERATOR_WIFI_NAME,
		KEY_COLLECT_WIFI_HOTSPOTS,
		KEY_CHECK_FOR_SELFCARE_MESSAGES,
		KEY_BROWSER_TEST_SCRIPT,
		KEY_VIDEOTEST_DOWNLOAD_URL,
		KEY_COLLECT_CALL_EVENTS_ENABLED,
		KEY_CLASSIFY_CALL_SETUP_FAILURE,
		KEY_ENABLE_CALL_SERVICE_TRACKING,
		KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING,
		KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING,
		KEY_ENABLE_SMS_MONITOR,
		KEY_SMS_MONITOR_MESSAGE_TYPES,
		KEY_ENABLE_DATA_SESSION_MONITOR,
		KEY_DATA_SESSION_USE_CELLULAR_ONLY,
	    KEY_DATA_SESSION_PACKAGE_NAMES,
		KEY_DATA_SESSION_LIMIT_DOWNLOAD_DURATION,
		KEY_DATA_SESSION_LIMIT_UPLOAD_DURATION,
		KEY_DATA_SESSION_LIMIT_DOWNLOAD_SIZE,
	    KEY_DATA_SESSION_LIMIT_UPLOAD_SIZE,
	    KEY_DATA_SESSION_LIMIT_DOWNLOAD_SPEED,
	    KEY_DATA_SESSION_LIMIT_UPLOAD_SPEED,
	    KEY_ROAMING_MONITOR_ENABLED,
	    KEY_ROAMING_OPERATOR_SMS_NUMBERS,
	    KEY_SCHEDULED_TEST_SCRIPT,
	    KEY_ON_DEMAND_TEST_SCRIPT,
	    KEY_CALL_TEST,
		KEY_HEARTBEAT_ENABLED,
		KEY_HEARTBEAT_INTERVAL,
		KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON,
		KEY_HEARTBEAT_WAKEUP_DURATION,
		KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED,
		KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT,
		KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD,
		KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD,
		KEY_HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD,
		KEY_AUTO_ALERT_MINIMUM_DURATION,
		KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION,
		KEY_SPEEDTEST_SERVERS,
		KEY_SPEEDTEST_STOP_ON_ERROR,
        KEY_SPEEDTEST_MAX_UPLOAD,
        KEY_OPERATOR_SUPPORTS_VOLTE,
        KEY_BROADCAST_MESSAGE_ENABLED,
        KEY_BROADCAST_MESSAGE_INTERVAL,
        KEY_YOUTUBE_TEST_URL,
		KEY_YOUTUBE_TEST_DURATION,
        KEY_VIDEOTEST_SERVERS,
        KEY_VIDEO_STREAMING_TEST_SERVERS,
		KEY_CALL_MOS_TESTING_ENABLED,
		KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL,
		KEY_CALL_MOS_TESTING_URL,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS,
		KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME,
		KEY_CALL_MOS_TESTING_MAX_DURATION,
		KEY_CALL_MOS_TESTING_START_DELAY,
		KEY_CALL_MOS_TESTING_INTER_PING_DELAY,
		KEY_COVERAGE_CHECKER_2G_URL,
		KEY_COVERAGE_CHECKER_3G_URL,
		KEY_COVERAGE_CHECKER_4G_URL,
		KEY_COVERAGE_CHECKER_TRANSPARENCY,
		KEY_COVERAGE_CHECKER_TECH,
		KEY_REPORT_PROBLEM_MIN_LOCATION_AGE,
		KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY,
		KEY_BLACKLISTED_DEVICE_LIST,
	};	
	// -------------------------------------------------------------------------------------------------
	
	private long mLastUpdate = 0;
	
	/**
	 * Extra key names supplied by callers and appended to the server request; null until
	 * setExternalSettingsKeys is given a non-null list.
	 */
	private ArrayList<String> mExternalSettingsKeys = null;
	/**
	 * All settings by full lowercase key, including keys from other domains if the server returns
	 * them; this is the only state written to disk.
	 */
	private Hashtable<String, Setting> mSettings;
	
	/**
	 * The context argument is not used here; the table starts empty, so this validation pass has
	 * nothing to remove.
	 */
	protected MccServiceRemoteSettings(Context context)
	{
		mSettings = new Hashtable<String, Setting>();
		validateSettings();
	}
	
	/**
	 * Callers share one instance; the context only matters on the first call, which loads the
	 * saved file.
	 */
	public static synchronized MccServiceRemoteSettings getInstance(Context context)
	{
		if (mInstance == null)
		{
			// Assigned before load so the field is set even if load fails; load catches its own
			// exceptions.
			mInstance = new MccServiceRemoteSettings(context);
			// Only this path reads the saved file, so an instance created by reset starts empty
			// until the next server update.
			mInstance.load(context);
		}
		
		return mInstance;
	}
	
	/**
	 * Replaces the instance with an empty one without loading the file; callers holding the old
	 * instance keep reading its old table, and later getInstance calls return the new one without
	 * loading.
	 */
	public static synchronized void reset(Context context)
	{
		// mLastUpdate also returns to 0 with the new instance.
		mInstance = new MccServiceRemoteSettings(context);
	}
	
	/**
	 * Computes the key prefix at each call, so a change of app type or of SETTINGS_KEY_DOMAIN
	 * changes which stored keys the getters find.
	 */
	public static String getDomain()
	{
		String appType = MccServiceSettings.getAppType();
		// App type null, "api" or "mcc" in any case gives "MccApi"; for example "MCC" also gives
		// "MccApi".
		if(appType == null || appType.equalsIgnoreCase("api") || appType.equalsIgnoreCase("mcc"))
		{
			return SETTINGS_KEY_DOMAIN;
		}
		else
		{
			// App type "Foo" gives "Foo/MccApi", which keys then lowercase to "foo/mccapi/".
			return appType+"/"+SETTINGS_KEY_DOMAIN;
		}
	}
	
	/**
	 * Single access point for the file name used by load and save.
	 */
	private static String getSettingsFilename()
	{
		return SETTINGS_FILENAME;
	}
	
	/**
	 * Passing null keeps any list set earlier.
	 */
	@SuppressWarnings("unchecked")
	public void setExternalSettingsKeys(ArrayList<String> externalSettingsKeys)
	{
		if (externalSettingsKeys != null)
		{
			// ArrayList.clone makes a shallow copy, so later adds or removes on the caller's list
			// do not change the request.
			mExternalSettingsKeys = (ArrayList<String>)externalSettingsKeys.clone();
		}
	}
	
	/**
	 * Removes stored values that fail the checks below, so the getters fall back to their defaults
	 * for them; it runs after construction, after loading and after each merged update.
	 */
	private void validateSettings()
	{
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_MONITOR_ENABLED);
		// 1 * 60 * 60 * 1000 is 3,600,000 and 24 * 60 * 60 * 1000 is 86,400,000; both fit in int.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_MONITOR_INTERVAL, 1 * 60 * 60 * 1000, 24 * 60 * 60 * 1000);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_COLLECT_AUTO_ALERTS_ENABLED);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_COLLECT_CALL_EVENTS_ENABLED);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_GPS_FOR_AUTO_ALERTS_ENABLED);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_SLEEP_AT_NIGHT);
		// A stored value of 0 means midnight and passes; 23 is the highest hour accepted.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SLEEP_AT_NIGHT_OFF_HOUR, 0, 23);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SLEEP_AT_NIGHT_ON_HOUR, 0, 23);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_SLEEP_ON_LOW_BATTERY);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SLEEP_ON_LOW_BATTERY_LEVEL, 0, 100);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_COLLECT_DIALLED_NUMBERS);
		// Both intervals run from 600,000 ms (ten minutes) to 172,800,000 ms (48 hours).
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SENDING_INTERVAL, 10 * 60 * 1000, 48 * 60 * 60 * 1000);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SETTINGS_CHECK_INTERVAL, 10 * 60 * 1000, 48 * 60 * 60 * 1000);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_OPERATOR_WIFI_NAME);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_COLLECT_WIFI_HOTSPOTS);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_COLLECT_CELL_CHANGES);
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_VIDEOTEST_DOWNLOAD_URL);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_CLASSIFY_CALL_SETUP_FAILURE);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ENABLE_CALL_SERVICE_TRACKING);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ENABLE_DROPPED_CALL_SERVICE_TRACKING);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ENABLE_AUTO_ALERT_SERVICE_TRACKING);
        //Data Session monitor
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ENABLE_DATA_SESSION_MONITOR);
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_USE_CELLULAR_ONLY);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_PACKAGE_NAMES);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_DOWNLOAD_DURATION);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_UPLOAD_DURATION);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_DOWNLOAD_SIZE);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_UPLOAD_SIZE);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_DOWNLOAD_SPEED);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_DATA_SESSION_LIMIT_UPLOAD_SPEED);
        // Roaming, test script and SMS monitor
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ROAMING_MONITOR_ENABLED);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_ROAMING_OPERATOR_SMS_NUMBERS);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_SCHEDULED_TEST_SCRIPT);
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_ENABLE_SMS_MONITOR);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_SMS_MONITOR_MESSAGE_TYPES);
		// Heartbeat
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_ENABLED);
		// The L suffix is needed because 30 * 24 * 60 * 60 * 1000 is 2,592,000,000, beyond int's
		// maximum of 2,147,483,647; without it the int product would wrap to a negative number and
		// reject every value.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_INTERVAL, 0, 30L * 24 * 60 * 60 * 1000);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_INTERVAL_WHILE_SCREEN_ON, 0, 30L * 24 * 60 * 60 * 1000);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_WAKEUP_DURATION, 0, 60 * 60 * 1000);
		validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_TAKE_SIGNAL_POINT_ENABLED);
		// Kept between 5,000 and 1,800,000 ms.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_GPS_REFRESH_TIMEOUT, 5 * 1000, 30 * 60 * 1000);
		// -1 is inside the accepted range, so it can be stored as a value, up to
		// Integer.MAX_VALUE.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_LOCATION_ACCURACY_THRESHOLD, -1, Integer.MAX_VALUE);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_HEARTBEAT_LOCATION_AGE_THRESHOLD, -1, Integer.MAX_VALUE);
        // Auto Alert Settings
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_AUTO_ALERT_MINIMUM_DURATION, 0, 30 * 60 * 1000);
        // Speed Test
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SPEEDTEST_DOWNLOAD_SAMPLE_DURATION, 0, 1 * 60 * 1000);
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SPEEDTEST_UPLOAD_SAMPLE_DURATION, 0, 1 * 60 * 1000);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_SPEEDTEST_SERVERS);
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_SPEEDTEST_STOP_ON_ERROR);
        // 100 * 1024 * 1024 is 104,857,600, still within int range.
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_SPEEDTEST_MAX_UPLOAD, 0, 100 * 1024 * 1024);
        // VOLTE
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_OPERATOR_SUPPORTS_VOLTE);
        // Broadcast message
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_BROADCAST_MESSAGE_ENABLED);
        // Same L suffix as the heartbeat limits, since thirty days in milliseconds exceeds int.
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_BROADCAST_MESSAGE_INTERVAL, 60 * 1000, 30L * 24 * 60 * 60 * 1000);
        // Video tests
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_VIDEOTEST_SERVERS);
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_VIDEO_STREAMING_TEST_SERVERS);
        // Call MOS testing
        validateBooleanSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_ENABLED);
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_INTERVAL, 30 * 1000, 60 * 60 * 1000);
        validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_URL);
        // Number of pings per sample, kept between 1 and 100.
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_PINGS, 1, 100);
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_SAMPLE_MAX_TIME, 10 * 1000, 2 * 60 * 1000);
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_MAX_DURATION, 10 * 1000, 120 * 60 * 1000);
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_START_DELAY, 0, 10 * 60 * 1000);
        validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_CALL_MOS_TESTING_INTER_PING_DELAY, 0, 60 * 1000);
        // Coverage checker
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_COVERAGE_CHECKER_2G_URL);
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_COVERAGE_CHECKER_3G_URL);
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_COVERAGE_CHECKER_4G_URL);
		// Kept between 0 and 100.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_COVERAGE_CHECKER_TRANSPARENCY, 0, 100);
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_COVERAGE_CHECKER_TECH);
		// Report problem
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_AGE, 0, 24 * 60 * 60 * 1000);
		// Kept between 0 and 100,000.
		validateLongSetting(MccServiceRemoteSettings.getDomain(), KEY_REPORT_PROBLEM_MIN_LOCATION_ACCURACY, 0, 100000);
		// Blacklisted devices
		validateStringSetting(MccServiceRemoteSettings.getDomain(), KEY_BLACKLISTED_DEVICE_LIST);
	}
	
	/**
	 * Builds the same lowercase "domain/name" key used by getSetting and removes the entry when
	 * its long value lies outside min..max inclusive; a missing key is left alone.
	 */
	private void validateLongSetting(String domain, String settingName, long min, long max)
	{
		// Example: domain "MccApi" and name "DataMonitor/Interval" give
		// "mccapi/datamonitor/interval".
		String key = domain.toLowerCase(Locale.US) + "/" + settingName.toLowerCase();
		if (mSettings.containsKey(key))
		{
			Setting setting = mSettings.get(key);
			long value = setting.getLongValue();
			
			// Both bounds are inclusive, so min and max themselves are kept.
			if (value < min || value > max)
			{
				// Removing rather than clamping means readers see the caller's default, not a
				// nearest valid value.
				mSettings.remove(key);
			}
		}
	}
	
	/**
	 * Drops an entry only when its value is null; an empty string is kept.
	 */
	private void validateStringSetting(String domain, String settingName)
	{
		String key = domain.toLowerCase(Locale.US) + "/" + settingName.toLowerCase();
		if (mSettings.containsKey(key))
		{
			Setting setting = mSettings.get(key);
			
			// A setting whose value is null would otherwise make getStringSetting return null even
			// though a caller's non-null default was given.
			if (setting.getValue() == null)
			{
				mSettings.remove(key);
			}
		}
	}
	
	private void validateBooleanSetting(String domain, String settingName)
	{
		String key = domain.toLowerCase(Locale.US) + "/" + settingName.toLowerCase();
		mSettings.containsKey(key);
	}
	
	/**
	 * Returns the Setting stored under the current domain, or null when the name is null or no
	 * entry matches.
	 */
	public Setting getSetting(String settingName)
	{
		Setting tempSetting = null;
		
		if (settingName != null && mSettings != null)
		{
			// The key is rebuilt from getDomain each time, so the same name can resolve to
			// different entries after the app type changes.
			String key = MccServiceRemoteSettings.getDomain().toLowerCase(Locale.US) + "/" + settingName.toLowerCase();
			
			// Scans a snapshot array of the keys and stops at the first exact match; the result
			// matches a direct lookup on the same key.
			Object[] temp = mSettings.keySet().toArray();
			
			for (int i = 0; i < temp.length; i++)
			{
				if (temp[i] != null && temp[i] instanceof String)
				{
					if ((((String)temp[i]).equals(key)))
					{
						tempSetting = mSettings.get(temp[i]);
						break;
					}
				}
			}
		}
		
		// Null signals a missing setting to the typed getters below, which then return their
		// defaults.
		return tempSetting;
	}

	/**
	 * Returns null when the setting is missing.
	 */
	public String getStringSetting(String settingName)
	{
		return getStringSetting(settingName, null);
	}
	
	/**
	 * Calls getSetting twice, so each call scans the key set twice.
	 */
	public String getStringSetting(String settingName, String nullValue)
	{
		// A stored Setting with a null value also returns null here rather than nullValue.
		return getSetting(settingName) != null ? getSetting(settingName).getValue() : nullValue;
	}
	
	/**
	 * Long.MAX_VALUE is the default when the setting is missing, so callers can test for it.
	 */
	public long getSettingLongValue(String settingName)
	{
		// A range-checked setting that was removed by validateSettings also lands here.
		return getSettingLongValue(settingName, Long.MAX_VALUE);
	}
		
	public long getSettingLongValue(String settingName, long nullValue)
	{
		// Delegates number conversion to the Setting object.
		return getSetting(settingName) != null ? getSetting(settingName).getLongValue() : nullValue;
	}
	
	public boolean getSettingBooleanValue(String settingName)
	{
		// Missing flags read as false.
		return getSettingBooleanValue(settingName, false);
	}
		
	public boolean getSettingBooleanValue(String settingName, boolean nullValue)
	{
		return getSetting(settingName) != null ? getSetting(settingName).getBooleanValue() : nullValue;
	}
	
	/**
	 * Builds a request listing every key in XML_REQUEST_KEYS and then any external keys, each
	 * prefixed by the current domain, for example
	 * "<keys><key>mccapi/datamonitorenabled</key>…</keys>".
	 */
	public String xmlRequestString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("<keys>");
		for (int i = 0; i < XML_REQUEST_KEYS.length; i ++)
		{
			// Both parts are lowercased with the US locale, matching the form used when replies
			// are stored.
			buffer.append("<key>"+getDomain().toLowerCase(Locale.US)+"/"+XML_REQUEST_KEYS[i].toLowerCase(Locale.US)+"</key>");
		}
		
		try
		{
			// In case external settings keys were set, send them as well
			if (mExternalSettingsKeys != null)
			{
				for (int i = 0; i < mExternalSettingsKeys.size(); i++)
				{
					// A null entry here throws, which ends the loop; keys already added stay in
					// the buffer and the closing tag is still written.
					String key = mExternalSettingsKeys.get(i).toLowerCase();
					// Empty names are skipped so no key is sent that is only the domain prefix.
					if (key.length() > 0)
					{
						buffer.append("<key>"+getDomain().toLowerCase(Locale.US)+"/"+key+"</key>");
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		
		// Written after the try block so the request is always closed, even when external keys
		// failed partway.
		buffer.append("</keys>");
		
		return buffer.toString();
	}
	
	/**
	 * Merges a server reply into the table and returns whether any entry was added or changed; a
	 * reply identical to the stored values returns false and triggers no broadcast or save.
	 */
	public boolean parseSettingsXml(Context context, String xml)
	{
		boolean updated = false;
		
		try
		{
			SettingsXmlParser parser = new SettingsXmlParser();
			// The parser's own key format is taken as is, apart from the lowercasing below, so
			// replies must use the same "domain/name" form that the getters build.
			Hashtable<String, Setting> result = parser.parse(xml);
		
			Enumeration<String> keys = result.keys();
			
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				Setting tempSetting = result.get(key);
				// Lowercasing before the lookup makes "MccApi/Heartbeat/Enabled" and
				// "mccapi/heartbeat/enabled" the same entry.
				key = key.toLowerCase(Locale.US);
				
				// Existing entries are replaced only when their value text differs, so a repeated
				// reply changes nothing.
				if (mSettings.containsKey(key))
				{
					String currentSettingValue = mSettings.get(key).getValue();	
					String newSettingValue = tempSetting.getValue();
					// Compares string values, so "10" and "010" count as different even if both
					// read as the same number.
					if (!currentSettingValue.equals(newSettingValue))
					{
						mSettings.put(key, tempSetting);
						updated = true;
					}
				}
				else
				{
					// Keys not seen before are added whatever their domain, so keys() and toString
					// also show them.
					mSettings.put(key, tempSetting);
					updated = true;
				}
			}
			
			// All four steps run only when something changed in this reply.
			if (updated)
			{
				mLastUpdate = System.currentTimeMillis();
				// Runs before the broadcast so receivers never read an out-of-range value that was
				// just merged; such values are removed and readers get defaults.
				validateSettings();
				
				Intent intent = new Intent(MccServiceRemoteSettings.ACTION_REMOTE_SETTINGS_UPDATED);	
				// Receivers learn only that settings changed and must re-read the values they need
				// through getInstance.
				context.sendBroadcast(intent);
								
				// Store updated values locally 
				save(context);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged rather than thrown, so callers learn of failure only through
			// the return value.
			BralatroTools.logException(getClass().getName(), e);
		}
		
		// True means at least one entry was added or replaced before any failure.
		return updated;
	}
	
    /**
     * Lists every stored key with the current domain prefix removed; keys from other domains are
     * returned whole, for example "other/x" stays "other/x" while "mccapi/sleepatnight" becomes
     * "sleepatnight".
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Enumeration<String> keys()
    {
    	// The trailing slash keeps a domain such as "mccapi" from matching a key under "mccapix/".
    	String domain = getDomain().toLowerCase(Locale.US)+"/";
    	Enumeration<String> tempEnum = mSettings.keys();
    	Vector tempVector = new Vector();
    	
    	while (tempEnum.hasMoreElements())
    	{
    		String key = tempEnum.nextElement();
    		// Only the current domain's prefix is stripped.
    		if (key.startsWith(domain))
    		{
    			key = key.substring(domain.length());
    		}
    		// Copied into a Vector so the returned Enumeration is separate from the live
    		// Hashtable.
    		tempVector.add(key);
    	}
    	
    	return tempVector.elements();
    }
	
    /**
     * Same as toString(false): entries separated by semicolons.
     */
    public String toString()
    {
    	return toString(false);
    }
    
	/**
	 * Joins each Setting's own text, ending each with a line separator when newLines is true or
	 * ";" otherwise; order follows the Hashtable and is not sorted.
	 */
	public String toString(boolean newLines)
	{
		StringBuffer buffer = new StringBuffer();
		
		try
		{
			Enumeration<String> keys = mSettings.keys();
			while (keys.hasMoreElements())
			{
				String key = keys.nextElement();
				Setting tempSetting = mSettings.get(key);
				
				// Each entry is followed by the separator, including the last, so the result ends
				// with ";" or a line break when the table is not empty.
				buffer.append(tempSetting.toString()+(newLines?System.getProperty("line.separator"):";"));
			}
		}
		catch (Exception e)
		{
		}
		
		return buffer.toString();
	}
	
	/**
	 * Zero until a reply changes something in this process, because the time is not stored in the
	 * saved file.
	 */
	public long getLastUpdateTime()
	{
		return mLastUpdate;
	}
	
	/**
	 * Replaces the empty table with the saved one when the file exists; every path through here
	 * ends with validateSettings, so stored values that no longer fit the current ranges are
	 * dropped on startup.
	 */
	@SuppressWarnings({ "unchecked", "deprecation" })
	private synchronized void load(Context context)
	{
		try
		{
			// No file yet, such as on first run, leaves the table empty.
			if (FileTools.privateFileExists(context, getSettingsFilename()))
			{
				Object loadedObject = FileTools.loadObjectFromPrivateFile(context, getSettingsFilename());
				if (loadedObject == null)
				{
					validateSettings();
				}
				else
				{
					// The cast is unchecked, so a Hashtable with other element types passes here
					// and only fails later where entries are read.
					mSettings = (Hashtable<String,Setting>)loadedObject;
					validateSettings();
				}
			}
		}
		catch (ClassCastException e)
		{
			// A saved object that is not a Hashtable leaves the current empty table in place.
			validateSettings();
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
			validateSettings();
		}
	}
	
	/**
	 * Writes only mSettings to the private file; parseSettingsXml calls it after each merged
	 * update, so the file holds the validated values.
	 */
	private synchronized void save(Context context)
	{
		try
		{
			// Failures are logged and the in-memory settings stay in use until the next successful
			// save.
			FileTools.saveObjectToPrivateFile(context, getSettingsFilename(), mSettings, true);
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
