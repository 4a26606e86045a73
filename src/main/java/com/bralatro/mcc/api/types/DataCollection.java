package com.bralatro.mcc.api.types;

import android.location.Location;
import android.location.LocationManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Permissions;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Enumeration;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class represents a container for any piece of information collected by the MCC API i.e. location, signal strength etc.
 * It contains a number of predefined key values i.e. "imei"
 * 
 * These key values must be used when putting values to a DataCollection instance.
 * 
 */
public class DataCollection implements Serializable {
	
	/**
	 * Every stored value must itself be Serializable, or writing this object fails. Keep this
	 * value unchanged so that previously serialized instances can still be read.
	 */
	private static final long serialVersionUID = -2682324231645049343L;
	
	/** The key for this value is Integer, and is used to denote what event type is being performed */	
	public static final String EVENT_TYPE_ID = "event_type_id";
	
	/** The key for this value is String, and is used to denote what event type is being performed */	
	public static final String EVENT_TYPE = "event_type";
	
	/** The key for this value is Integer, and is used to denote what event subtype is being performed */
	public static final String EVENT_SUBTYPE_ID = "event_subtype_id";
	
	/** The key for this value is String, and is used to denote what event subtype is being performed */
	public static final String EVENT_SUBTYPE = "event_subtype";
	
	/** The key for this value is String, the uid of the event */
	public static final String EVENT_UID = "uid";
	
	/** The key for this value is String, and is used to denote what reference uid is linked if any */
	public static final String LINKED_EVENT_UID = "linked_event_uid";
	
	/** The key for this value is String, and is used to denote what registration id is linked if any */
	public static final String REGISTRATION_ID = "registration_id";
	
	/** The key for this value is PermissionsList, and is used to denote what permissions are enabled for the current session */
	public static final String PERMISSIONS_GRANTED = "event_permissions";
	
	/** The key for this value is Boolean, and is used to denote if the device is roaming */
	public static final String IS_ROAMING = "is_roaming";
	
	/** The key for this value is Boolean, set by setIsIndoors */
	public static final String IS_INDOORS = "is_indoors";
	
	/** The key for this value is long, and is used to denote the user selected time  */
	public static final String USER_UTC_TIME = "user_utc_time";
	
	/** The key for this value is Long, the time at which the uid was last generated */
	public static final String TIME_STAMP = "time_stamp";
	
	/** The key for this value is String, derived from the time at which the uid was last generated */
	public static final String TIME_STAMP_STRING = "time_stamp_string";

	/** The key for this value is Integer, and represents the timezone offset at the time the uid was last generated */
	public static final String TIME_STAMP_ZONE = "time_stamp_zone";
	
	/** The key for this value is String, identifies the device */
	public static final String DEVICE_ID = "device_id"; 
	
	/** The key for this value is String, unique to the device */
	public static final String IMEI = "imei";
	
	/** The key for this value is String, unique to the sim card used */
	public static final String SIM_SERIAL_NUMBER = "sim_serial_number";
	
	/** The key for this value is String, unique to the subscriber */
	public static final String SUBSCRIBER_ID = "subscriber_id";
	
	/** The key for this value is String, unique to the subscriber */
	public static final String MSISDN = "msisdn";
	
	/** The key for this value is String, the locale of the device */
	public static final String DEVICE_LOCALE = "device_locale";
	
	/** The key for this value is String, the language of the device */
	public static final String DEVICE_LANGUAGE = "device_language";
	
	/** The key for this value is String, denoting the device manufacturer */
	public static final String BUILD_MANUFACTURER = "build_manufacturer";
	
	/** The key for this value is String, denoting the device model */
	public static final String BUILD_MODEL = "build_model";
	
	/**
	 * Not listed in JSON_MAPPING, so a value under this key never appears in toJsonString output.
	 */
	public static final String APP_OPERATOR = "app_operator";
	
	public static final String APP_PLATFORM = "app_platform";
	
	public static final String APP_VERSION = "app_version";
	
	public static final String DEVICE_CPU_USAGE = "device_cpu_usage";
	
	public static final String DEVICE_FREE_MEMORY = "device_free_memory";
	
	public static final String DEVICE_TOTAL_MEMORY = "device_total_memory";
	
	public static final String DEVICE_FREE_INTERNAL_STORAGE = "device_free_internal_storage";
	
	public static final String DEVICE_TOTAL_INTERNAL_STORAGE = "device_total_internal_storage";
	
	/** The key for this value is String, denotes the network operator id */
	public static final String OPERATOR_ID = "network_operator_id";
	
	/** The key for this value is String, denotes the network operator name */
	public static final String OPERATOR_NAME = "network_operator_name";
	
	/** The key for this value is String, denotes the network operator country iso */
	public static final String OPERATOR_COUNTRY_ISO = "network_operator_country_iso";
	
	/** The key for this value is String, denotes the sim operator id */
	public static final String SIM_OPERATOR_ID = "sim_operator_id";
	
	/** The key for this value is String, denotes the sim operator name */
	public static final String SIM_OPERATOR_NAME = "sim_operator_name";
	
	/** The key for this value is String, denotes the sim operator country iso */
	public static final String SIM_OPERATOR_COUNTRY_ISO = "sim_operator_country_iso";

	/** The key for this value is String, denotes the current sim state */
	public static final String SIM_STATE = "sim_state";	
	
	/** The key for this value is String, denotes the battery charge level*/
	public static final String BATTERY_LEVEL = "battery_level";
	
	/** The key for this value is String, denotes the battery status */
	public static final String BATTERY_STATUS = "battery_status";	
	
	public static final String[] JSON_BATTERY_STATUSES = {"FULL","FULL_AC","FULL_USB","CHARGING","CHARGING_AC","CHARGING_USB","DISCHARGING"};		
	
	/** The key for this value is String, denotes the battery plugged status */
	public static final String BATTERY_PLUGGED = "battery_plugged";
	
	/** The key for this value is Boolean, denotes the gps settings on or off */
	public static final String GPS_HARDWARE_ENABLED = "gps_hardware_enabled";
	
	/** The key for this value is Boolean, denotes the network location settings on or off */
	public static final String NETWORK_LOCATION_ENABLED = "network_location_enabled";
	
	/** The key for this value is String, denotes the android version */
	public static final String ANDROID_VERSION = "os_version";
	
	/** The key for this value is Long, denotes the actual gps location fix time  */
	public static final String GPS_LOCATION_FIX_TIME = "gps_location_fix_time";
	
	/** The key for this value is Integer, denotes the gps location accuracy (metres) */	
	public static final String GPS_LOCATION_ACCURACY = "gps_location_accuracy";
	
	/** The key for this value is Double, denotes the gps location latitude */	
	public static final String GPS_LOCATION_LAT = "gps_location_lat";
	
	/** The key for this value is Double, denotes the gps location longitude */	
	public static final String GPS_LOCATION_LON = "gps_location_lon";
	
	/** The key for this value is Integer, denotes the gps location altitude in metres */	
	public static final String GPS_LOCATION_ALT = "gps_location_alt";
	
	/** The key for this value is Integer, denotes the gps location speed in metres per second */	
	public static final String GPS_LOCATION_SPEED = "gps_location_speed";
	
	/** The key for this value is Integer, denotes the gps location bearing in degrees */	
	public static final String GPS_LOCATION_BEARING = "gps_location_bearing";
	
	/** The key for this value is Long, denotes the actual network location fix time */
	public static final String NETWORK_LOCATION_FIX_TIME = "network_location_fix_time";
	
	/** The key for this value is Integer, denotes the network location accuracy (metres) */	
	public static final String NETWORK_LOCATION_ACCURACY = "network_location_accuracy";
	
	/** The key for this value is Double, denotes the network location latitude */	
	public static final String NETWORK_LOCATION_LAT = "network_location_lat";
	
	/** The key for this value is Double, denotes the network location longitude */	
	public static final String NETWORK_LOCATION_LON = "network_location_lon";
	
	/** The key for this value is String, denotes the cell technology (e.g. lte, umts) */
	public static final String CELL_LOCATION_TYPE = "cell_location_type";
	
	/** The key for this value is Integer, denotes the cell id */
	public static final String CELL_LOCATION_GSM_CID = "cell_location_gsm_cid";
	
	/** The key for this value is Integer, denotes the location area code */
	public static final String CELL_LOCATION_GSM_LAC = "cell_location_gsm_lac";
	
	/** The key for this value is Integer, denotes lte tac */
	public static final String CELL_LOCATION_GSM_TAC = "cell_location_gsm_tac";
	
	/** The key for this value is Integer, denotes umts rnc */
	public static final String CELL_LOCATION_GSM_RNC = "cell_location_gsm_rnc";
	
	/** The key for this value is Integer, denotes umts psc */
	public static final String CELL_LOCATION_GSM_PSC = "cell_location_gsm_psc";
	
	/** The key for this value is Integer, denotes cell mcc */
	public static final String CELL_LOCATION_GSM_MCC = "cell_location_gsm_mcc";
	
	/** The key for this value is Integer, denotes cell mnc */
	public static final String CELL_LOCATION_GSM_MNC = "cell_location_gsm_mnc";
	
	/** Denotes time of last cell location update */
	public static final String CELL_LOCATION_TIME = "cell_location_time";
	
	/** The key for this value is NeighbouringCellList, denotes the cell neighbours data */
	public static final String CELL_NEIGHBOURS = "cell_neighbours";

	/** The key for this value is Integer, denotes the ARFCN value */
	public static final String CELL_LOCATION_GSM_ARFCN = "cell_location_gsm_arfcn";

	/** The key for this value is Integer, denotes the BSIC value */
	public static final String CELL_LOCATION_GSM_BSIC = "cell_location_gsm_bsic";

	/** The key for this value is Integer, denotes the Physical Cell ID */
	public static final String CELL_LOCATION_GSM_PCI = "cell_location_gsm_pci";

	/** The key for this value is Integer, denotes the Routing Area Code */
	public static final String CELL_LOCATION_GSM_RAC = "cell_location_gsm_rac";

	/** The key for this value is Integer, denotes the Received Signal Strength Indicator */
	public static final String CELL_LOCATION_GSM_RSSI = "cell_location_gsm_rssi";
	
	/** The key for this value is Integer, denotes the signal strength for the associated cell location data */
	public static final String SIGNAL_STRENGTH = "signal_strength";

	/** Denotes the LTE RSRP for the associated cell location data */
	public static final String SIGNAL_LTE_RSRP = "signal_lte_rsrp";
	
	/** Denotes the LTE RSRQ for the associated cell location data */
	public static final String SIGNAL_LTE_RSRQ = "signal_lte_rsrq";
	
	/** Denotes the LTE CQI for the associated cell location data */
	public static final String SIGNAL_LTE_CQI = "signal_lte_cqi";
	
	/** Denotes the LTE RSSNR for the associated cell location data */
	public static final String SIGNAL_LTE_RSSNR = "signal_lte_rssnr";
	
	/** Denotes the GSM bit error rate (rxqual) for the associated cell location data */
	public static final String SIGNAL_GSM_BIT_ERROR_RATE = "signal_gsm_bit_error_rate";
	
	/** Denotes the Ec/No for the associated cell location data */
	public static final String SIGNAL_GSM_ECNO = "signal_gsm_ecno";

	/** Denotes the state of the device radio WiFi */
	public static final String WIFI_DATA_STATE = "wifi_data_state";
	
	/** Denotes the availability of WiFi data */
	public static final String WIFI_DATA_AVAILABLE = "wifi_data_available";
	
	/** Denotes the state of the device radio Mobile Data */
	public static final String MOBILE_DATA_STATE = "mobile_data_state";
	
	/** The key for this value is String, denotes the data connection technology */
	public static final String NETWORK_TYPE = "network_type";
	
	/** Denotes the Mobile Data subtype */
	public static final String MOBILE_DATA_SUBTYPE = "mobile_data_subtype";
	
	/** Denotes the availability of Mobile Data */
	public static final String MOBILE_DATA_AVAILABLE = "mobile_data_available";
	
	/** The key for this value is String, denotes the APN name for the current Mobile Data connection */
	public static final String MOBILE_DATA_APN_NAME  = "mobile_data_apn_name";
	
	/** The key for this value is String, denotes the APN for the current Mobile Data connection */
	public static final String MOBILE_DATA_APN = "mobile_data_apn";
	
	/** The key for this value is String, denotes the mcc for the current Mobile Data connection */
	public static final String MOBILE_DATA_APN_MCC = "mobile_data_apn_mcc";
	
	/** The key for this value is String, denotes the mnc for the current Mobile Data connection */
	public static final String MOBILE_DATA_APN_MNC = "mobile_data_apn_mnc";

	/** Denotes the current state of wifi calling */
	public static final String IS_WIFI_CALLING_ACTIVE = "is_wifi_calling_active";
	
	public static final String CONNECTED = "connected";
	
	public static final String DISCONNECTED = "disconnected";
	
	/** The key for this value is String, denotes the current state of service
	 * <ul>
	 * <li>in_service</li>
	 * <li>out_of_service</li>
	 * <li>emergency_only</li>
	 * <li>telephony_off</li>
	 * </ul>
	 */
	public static final String SERVICE_STATE = "service_state";
	
	public static final String SERVICE_STATE_IN_SERVICE = "in_service";
	
	public static final String SERVICE_STATE_OUT_OF_SERVICE = "out_of_service";
	
	public static final String SERVICE_STATE_EMERGENCY_ONLY = "emergency_only";
	
	public static final String SERVICE_STATE_TELEPHONY_OFF = "telephony_off";

	/** The key for this value is String, denotes the current state of a call
	 * <ul>
	 * <li>idle</li>
	 * <li>ringing</li>
	 * <li>off_hook</li>
	 * </ul>
	 */
	public static final String CALL_STATE = "call_state";
	
	public static final String CALL_STATE_IDLE = "idle";
	
	public static final String CALL_STATE_RINGING = "ringing";
	
	public static final String CALL_STATE_OFF_HOOK = "off_hook";
	
	/** The key for this value is Boolean, denoting if the device screen is on */
	public static final String SCREEN_ON = "screen_on";
	
	/** Denotes if the device data roaming is enabled or disabled */
	public static final String DATA_ROAMING_SETTING = "data_roaming_setting";
	
	/** Denotes the device preferred network mode */
	public static final String PREFERRED_NETWORK_MODE_SETTING = "preferred_network_mode";
	
	/** The key for this value is Boolean, denotes if the device has gps capability */
	public static final String DEVICE_HAS_GPS_CAPABILITY = "has_gps_capability";
	
	/** The key for this value is Boolean, denotes if the device has network location capability */
	public static final String DEVICE_HAS_NETWORK_LOCATION_CAPABILITY = "has_network_location_capability";
	
	/** Denotes the signal strength level */
	public static final String SIGNAL_STRENGTH_LEVEL = "signal_strength_level";
	
	/** Denotes the signal strength bars */
	public static final String SIGNAL_STRENGTH_BARS = "signal_strength_bars";
	
	/** The key for this value is Boolean, denotes if the service is roaming */
	public static final String SERVICE_IS_ROAMING = "service_is_roaming";
	
	/** The key for this value is String, denotes the service operator id */
	public static final String SERVICE_OPERATOR_ID = "service_operator_id";
	
	/** The key for this value is String, denotes the service operator name
	 */
	public static final String SERVICE_OPERATOR_NAME = "service_operator_name";
	
	/** The key for this value is String, denotes the incoming number of a call */
	public static final String CALL_INCOMING_NUMBER = "incoming_number";
	
	/** The key for this value is String, denotes the outgoing number of a call */
	public static final String CALL_OUTGOING_NUMBER = "outgoing_number";
	
	/** Denotes the call cause code*/
	public static final String CALL_CAUSE_CODE = "call_cause_code";
	 
	/** Denotes the modem cause code*/
	public static final String MODEM_ERROR_CODE = "modem_error_code";
	
	/** Denotes the redial attempts*/
	public static final String REDIAL_ATTEMPTS = "redial_attempts";	
	
	/**
	 * Not listed in JSON_MAPPING, so a value under this key never appears in toJsonString output.
	 */
	public static final String DROPPED_CALL_DURATION = "dropped_call_duration";
	
	public static final String LAST_CALL_FAILURE_TYPE = "last_call_failure_type";
	
	/** Denotes max download speed of the speed test */	
	public static final String DATA_DOWNLOAD_MAX = "download_max";
	
	/** Denotes average download speed of the speed test */	
	public static final String DATA_DOWNLOAD_AVG = "download_avg";
	
	/** Denotes total data downloaded during speed test */	
	public static final String DATA_DOWNLOAD_SIZE = "download_size";
	
	/** Denotes total time to download speed test */	
	public static final String DATA_DOWNLOAD_DURATION = "download_duration";
	
	/** Denotes error code of the download speed test */	
	public static final String DATA_DOWNLOAD_ERROR_CODE = "download_error_code";
	
	/** Denotes max upload speed of the speed test */	
	public static final String DATA_UPLOAD_MAX = "upload_max";
	
	/** Denotes average upload speed of the speed test */	
	public static final String DATA_UPLOAD_AVG = "upload_avg";
	
	/** Denotes total data uploaded during speed test */	
	public static final String DATA_UPLOAD_SIZE = "upload_size";
	
	/** Denotes total time to upload speed test */	
	public static final String DATA_UPLOAD_DURATION = "upload_duration";
	
	/** Denotes error code of the upload speed test */	
	public static final String DATA_UPLOAD_ERROR_CODE = "upload_error_code";
	
	/** Denotes the url of the download speed test */	
	public static final String DATA_DOWNLOAD_URL = "download_url";
	
	/** Denotes the multi thread download option of the download speed test */	
	public static final String DATA_DOWNLOAD_MULTITHREADED = "download_multithreaded";
	
	/** Denotes the url of the upload speed test */	
	public static final String DATA_UPLOAD_URL = "upload_url";
	
	/** Denotes the url of the ping test of the speed test */	
	public static final String DATA_PING_URL = "data_ping_url";
	
	/** Denotes ping time of the speed test */	
	public static final String DATA_PING_TIME = "data_ping_time";
	
	/** Denotes ping jitter of the speed test */	
	public static final String DATA_PING_JITTER = "data_ping_jitter";
	
	/** Denotes error code of the ping test during speed test */	
	public static final String DATA_PING_ERROR_CODE = "ping_error_code";
	
	/** Denotes max data speed of HTTP download aspect of the speed test */	
	public static final String AGCOM_DATA_DOWNLOAD_MAX = "agcom_download_max"; //Agcom
	
	/** Denotes average data speed of HTTP download aspect of the speed test */	
	public static final String AGCOM_DATA_DOWNLOAD_AVG = "agcom_download_avg"; //Agcom
	
	/** Denotes total size of data downloaded in HTTP download aspect of the speed test */	
	public static final String AGCOM_DATA_DOWNLOAD_SIZE = "agcom_download_size"; //Agcom
	
	/** Denotes total time to download in HTTP download aspect of the speed test */	
	public static final String AGCOM_DATA_DOWNLOAD_DURATION = "agcom_download_duration"; //Agcom
	
	/** Denotes max data speed of FTP upload aspect of the speed test */	
	public static final String AGCOM_DATA_UPLOAD_MAX = "agcom_upload_max"; //Agcom
	
	/** Denotes average data speed of FTP upload aspect of the speed test */	
	public static final String AGCOM_DATA_UPLOAD_AVG = "agcom_upload_avg"; //Agcom
	
	/** Denotes total size of data uploaded in FTP aspect of the speed test */	
	public static final String AGCOM_DATA_UPLOAD_SIZE = "agcom_upload_size"; //Agcom
	
	/** Denotes total time to upload in FTP upload aspect of the speed test */	
	public static final String AGCOM_DATA_UPLOAD_DURATION = "agcom_upload_duration"; //Agcom
	
	/** Denotes ping time in the ping latency aspect of the speed test */	
	public static final String AGCOM_DATA_PING_TIME = "agcom_data_ping_time"; //Agcom
	
	/** Denotes ping jitter in the ping latency aspect of the speed test */	
	public static final String AGCOM_DATA_PING_JITTER = "agcom_data_ping_jitter"; //Agcom
	
	/** Denotes average data speed of the page load aspect of the speed test */	
	public static final String AGCOM_DATA_PAGELOAD_AVG = "agcom_page_load_avg"; //Agcom
	
	/** Denotes total size of data downloaded in the page load aspect of the speed test */	
	public static final String AGCOM_DATA_PAGELOAD_SIZE = "agcom_page_load_size"; //Agcom
	
	/** Denotes total time of the page load aspect of the speed test */	
	public static final String AGCOM_DATA_PAGELOAD_DURATION = "agcom_page_load_duration"; //Agcom
	
	
	// ----------------------
	//
	//     JSON Constants
	//
	// ----------------------
	
		public static final String JSON_EVENT_TYPE = "json_event_type";
		public static final String JSON_EVENT_UID = "json_uid";
		/**
		 * Only this key is listed in JSON_MAPPING, not BATTERY_STATUS, so only this one becomes
		 * "battery_status" in the JSON.
		 */
		public static final String JSON_BATTERY_STATUS = "json_battery_status";
		// Mobile data
		public static final String JSON_MOBILE_DATA_STATE = "json_mobile_data_state";
		// wifi
		public static final String JSON_WIFI_STATE = "json_wifi_state";
		/**
		 * A WifiScanList under this key is written as a top-level "wifi_in_range" array, and an
		 * empty list is left out.
		 */
		public static final String JSON_WIFI_HOTSPOTS = "json_wifi_hotspots";
		public static final String JSON_WIFI_TYPE = "json_wifi_type";
		/**
		 * The value is expected as the text of a JSON object carrying a "key" member, which
		 * toJsonString uses as the top-level name.
		 */
		public static final String JSON_VENDOR_BESPOKE = "json_vendor_bespoke";
		// Event markers
		public static final String JSON_AUTO_TYPE = "json_auto_event_type";
		public static final String JSON_AUTO_DURATION = "json_auto_duration";
		public static final String JSON_AUTO_LINKED_EVENT_UID = "json_auto_linked_uid";
		public static final String JSON_MARKED_TYPE = "json_marked_event_type";
		// Network change
		public static final String JSON_NETWORK_CHANGE_TYPE = "json_network_change_type";
		// video test
		public static final String JSON_VIDEO_TEST_SETUP_TIME = "json_video_test_setup_time";
		public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN = "json_video_test_download_speed_min";
		public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG = "json_video_test_download_speed_avg";
		public static final String JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX = "json_video_test_download_speed_max";
		public static final String JSON_VIDEO_TEST_TOTAL_DOWNLOADED = "json_video_test_total_downloaded";
		public static final String JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION = "json_video_test_total_download_duration";
		/**
		 * Stored as the text of a JSON array and parsed in toJsonString. Other value types are
		 * dropped.
		 */
		public static final String JSON_VIDEO_TEST_TESTS = "json_video_test_tests";
		public static final String JSON_VIDEO_TEST_DOWNLOAD_POINTS = "json_video_test_download_points";
		public static final String JSON_VIDEO_TEST_URL = "json_video_test_url";
		public static final String JSON_VIDEO_TEST_ERROR_CODE = "json_video_test_error_code";
		// youtube test
		public static final String JSON_YOUTUBE_TEST_SETUP_TIME = "json_youtube_test_setup_time";
		public static final String JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME = "json_youtube_test_initial_buffer_time";
		public static final String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME = "json_youtube_test_total_buffering_time";
		public static final String JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE = "json_youtube_test_initial_buffer_size";
		public static final String JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE = "json_youtube_test_total_buffering_size";
		public static final String JSON_YOUTUBE_TEST_REBUFFER_COUNT = "json_youtube_test_rebuffer_count";
		public static final String JSON_YOUTUBE_TEST_URL = "json_youtube_test_url";
		public static final String JSON_YOUTUBE_TEST_DURATION = "json_youtube_test_duration";
		public static final String JSON_YOUTUBE_TEST_ERROR_CODE = "json_youtube_test_error_code";
		// videostream_v2 test
		public static final String JSON_VIDEO_TEST_V2_SETUP_TIME = "json_videostream_test_setup_time";
		public static final String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME = "json_videostream_test_initial_buffer_time";
		public static final String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME = "json_videostream_test_total_buffering_time";
		public static final String JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE = "json_videostream_test_initial_buffer_size";
		public static final String JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE = "json_videostream_test_total_buffering_size";
		public static final String JSON_VIDEO_TEST_V2_REBUFFER_COUNT = "json_videostream_test_rebuffer_count";
		public static final String JSON_VIDEO_TEST_V2_URL = "json_videostream_test_url";
		public static final String JSON_VIDEO_TEST_V2_DURATION = "json_videostream_test_duration";
		public static final String JSON_VIDEO_TEST_V2_ERROR_CODE = "json_videostream_test_error_code";
		public static final String JSON_VIDEO_TEST_V2_RESOLUTION = "json_videostream_resolution";
		// speed test
		public static final String JSON_SPEEDTEST_TYPE = "json_speedtest_event_type";
		/**
		 * Stored as the text of a JSON array and parsed in toJsonString. Other value types are
		 * dropped.
		 */
		public static final String JSON_DATA_DOWNLOAD_POINTS = "json_data_download_points";
		public static final String JSON_DATA_UPLOAD_POINTS = "json_data_upload_points";
		// speed test ag
		public static final String JSON_SPEEDTESTAG_TYPE = "json_speedtestag_event_type";
		// data session
		public static final String JSON_DATA_SESSION_PACKAGE = "json_data_session_package";
		public static final String JSON_DATA_SESSION_DOWNLOAD_SPEED = "json_data_session_download_speed";
		public static final String JSON_DATA_SESSION_UPLOAD_SPEED = "json_data_session_upload_speed";
		public static final String JSON_DATA_SESSION_DOWNLOAD_SIZE = "json_data_session_download_size";
		public static final String JSON_DATA_SESSION_UPLOAD_SIZE = "json_data_session_upload_size";
		public static final String JSON_DATA_SESSION_DOWNLOAD_DURATION = "json_data_session_download_duration";
		public static final String JSON_DATA_SESSION_UPLOAD_DURATION = "json_data_session_upload_duration";
		// email test
		public static final String JSON_EMAIL_TEST_HOST_NAME = "json_email_test_host_name";
		public static final String JSON_EMAIL_TEST_HOST_PORT = "json_email_test_host_port";
		public static final String JSON_EMAIL_TEST_IS_SECURE = "json_email_test_is_secure";
		public static final String JSON_EMAIL_TEST_EMAIL_SIZE = "json_email_test_email_size";
		public static final String JSON_EMAIL_TEST_EMAIL_FROM = "json_email_test_email_from";
		public static final String JSON_EMAIL_TEST_EMAIL_TO = "json_email_test_email_to";
		public static final String JSON_EMAIL_TEST_PING_TIME = "json_email_test_ping_time";
		public static final String JSON_EMAIL_TEST_TOTAL_SEND_TIME = "json_email_test_total_send_time";
		public static final String JSON_EMAIL_TEST_ERROR_CODE = "json_email_test_error_code";
		// browser test
		public static final String JSON_BROWSER_TEST_RESULTS = "json_browser_test_results";
		// call
		public static final String JSON_CALL_TYPE = "json_call_type";
		public static final String JSON_CALL_DURATION = "json_call_duration";
		public static final String JSON_CALL_LINKED_EVENT_UID = "json_call_linked_uid";
		public static final String JSON_CALL_INCOMING_NUMBER = "json_call_incoming_number";
		public static final String JSON_CALL_OUTGOING_NUMBER = "json_call_outgoing_number";
		public static final String JSON_CALL_LTE_RETURN_TIME = "json_call_lte_return_time";
		public static final String JSON_CALL_CSFB_TIME = "json_call_csfb_time";
		public static final String JSON_CALL_SERVICE_TRACKER_POINTS = "json_call_service_tracker_points";
		public static final String JSON_CALL_IS_WIFI_CALL = "json_is_wifi_call";
		// cdcall
		public static final String JSON_CDCALL_MSISDN = "json_cdcall_msisdn";
		public static final String JSON_CDCALL_DURATION = "json_cdcall_duration";
		public static final String JSON_CDCALL_FAILURE = "json_cdcall_failure";
		public static final String JSON_CDCALL_FAILURE_TYPE = "json_cdcall_failure_type";
		public static final String JSON_CDCALL_CONNECTION_TIME = "json_cdcall_connection_time";
		public static final String JSON_CDCALL_SETUP_TIME = "json_cdcall_setup_time";
		public static final String JSON_CDCALL_DISCONNECT_CAUSE_CODE = "json_cdcall_disconnection_cause_code";
		public static final String JSON_CDCALL_CSFB_TIME = "json_cdcall_csfb_time";
		public static final String JSON_CDCALL_LTE_RETURN_TIME = "json_cdcall_lte_return_time";
		public static final String JSON_CDCALL_IS_WIFI_CALL = "json_cdcall_is_wifi_call";
		public static final String JSON_CDCALL_LINKED_EVENT_UID = "json_cdcall_linked_event_uid";
		// sms
		public static final String JSON_SMS_MESSAGE = "json_sms_message";
		public static final String JSON_SMS_ORIGINATING_NUMBER = "json_sms_originating_number";
		public static final String JSON_SMS_SERVICE_CENTRE_TIMESTAMP = "json_sms_service_centre_timestamp";
		public static final String JSON_SMS_STATUS = "json_sms_status";
		public static final String JSON_SMS_SEND_TIME = "json_sms_send_time";
		public static final String JSON_SMS_SMSC_DELIVERY_TIME = "json_sms_smsc_delivery_time";
		public static final String JSON_SMS_ERROR_CODE = "json_sms_error_code";
	
		// smstest
		public static final String JSON_SMS_TEST_MESSAGE = "json_sms_test_message";
		public static final String JSON_SMS_TEST_ORIGINATING_NUMBER = "json_sms_test_originating_number";
		public static final String JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP = "json_sms_test_service_centre_timestamp";
		public static final String JSON_SMS_TEST_STATUS = "json_sms_test_status";
		public static final String JSON_SMS_TEST_SEND_TIME = "json_sms_test_send_time";
		public static final String JSON_SMS_TEST_SMSC_DELIVERY_TIME = "json_sms_test_smsc_delivery_time";
		public static final String JSON_SMS_TEST_ERROR_CODE = "json_sms_test_error_code";
		// testgroups
		public static final String JSON_TEST_GROUP_UIDS = "json_test_group_uids";
		public static final String JSON_TEST_GROUP_TYPE = "json_test_group_type";
		//Quest testgroups
		public static final String JSON_QUEST_TEST_GROUP_UIDS = "json_quest_test_group_uids";
		public static final String JSON_QUEST_TEST_GROUP_TYPE = "json_quest_test_group_type";
		public static final String JSON_QUEST_TEST_GROUP_QUEST_ID = "json_quest_test_group_quest_id";
		public static final String JSON_QUEST_TEST_GROUP_DEBUG = "json_quest_test_group_debug";
		public static final String JSON_QUEST_TEST_GROUP_ROUTE_UID = "json_quest_test_group_route_uid";
		public static final String JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS = "json_quest_test_group_route_waypoints";
		// data experience test
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_SETUP_TIME = "json_dataexperience_test_setup_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_50KB_TIME = "json_dataexperience_test_download_50kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_100KB_TIME = "json_dataexperience_test_download_100k_downloadb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_250KB_TIME = "json_dataexperience_test_download_250kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_500KB_TIME = "json_dataexperience_test_download_500kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_1MB_TIME = "json_dataexperience_test_download_1mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_2MB_TIME = "json_dataexperience_test_download_2mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_4MB_TIME = "json_dataexperience_test_download_4mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_8MB_TIME = "json_dataexperience_test_download_8mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_16MB_TIME = "json_dataexperience_test_download_16mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_ERROR = "json_dataexperience_test_download_error";
		public static final String JSON_DATAEXPERIENCE_TEST_DOWNLOAD_URL = "json_dataexperience_test_download_url";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_50KB_TIME = "json_dataexperience_test_upload_50kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_250KB_TIME = "json_dataexperience_test_upload_250kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_500KB_TIME = "json_dataexperience_test_upload_500kb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_1MB_TIME = "json_dataexperience_test_upload_1mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_2MB_TIME = "json_dataexperience_test_upload_2mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_4MB_TIME = "json_dataexperience_test_upload_4mb_time";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_ERROR = "json_dataexperience_test_upload_error";
		public static final String JSON_DATAEXPERIENCE_TEST_UPLOAD_URL = "json_dataexperience_test_upload_url";
		public static final String JSON_DATAEXPERIENCE_TEST_PING_LATENCY = "json_dataexperience_test_ping_latency";
		public static final String JSON_DATAEXPERIENCE_TEST_PING_JITTER = "json_dataexperience_test_ping_jitter";
		public static final String JSON_DATAEXPERIENCE_TEST_PING_PACKET_LOSS = "json_dataexperience_test_ping_packet_loss";
		public static final String JSON_DATAEXPERIENCE_TEST_PING_ERROR = "json_dataexperience_test_ping_error";
		public static final String JSON_DATAEXPERIENCE_TEST_PING_URL = "json_dataexperience_test_ping_url";

		// Questionnaire
		public static final String QUESTIONNAIRE_DATA = "questionnairedata";
		
		// ----------------------
		
		public static final String MESSAGE = "message";
		public static final String QUESTIONNAIRE_TYPE = "type";
		public static final String QUESTIONNAIRE_RATING = "rating";
		public static final String QUESTIONNAIRE_REASON = "reason";
		public static final String QUESTIONNAIRE_COMMENT = "comment";
		
		public static final String QUESTIONNAIRE_TYPE_RATE_APP = "rate_app";
		public static final String QUESTIONNAIRE_TYPE_RATE_COVERAGE = "rate_coverage";
		public static final String QUESTIONNAIRE_TYPE_RATE_OPERATOR = "rate_operator";
		
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_NO_COVERAGE = "no_coverage";
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_SLOW_DATA_SPEED = "slow_data_speed";
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_POOR_COVERAGE = "poor_indoor_coverage";
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_DROPPED_CALLS = "dropped_calls";
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_POOR_CALL_QUALITY = "poor_call_quality";
		public static final String QUESTIONNAIRE_RATE_OPERATOR_REASON_OTHER = "other";
		
		/**
		 * These values index EVENT_TYPES, so they must stay 0 to 20 and in the same order as that
		 * array.
		 */
		public static final int EVENT_TYPE_NONE = 0;
		public static final int EVENT_TYPE_ALERT_START = 1;
		public static final int EVENT_TYPE_ALERT_END = 2;
		public static final int EVENT_TYPE_UNHAPPY_FACE = 3;
		public static final int EVENT_TYPE_CHECK_STATUS = 4;
		public static final int EVENT_TYPE_MANUAL_REPORT = 5;
		public static final int EVENT_TYPE_DRIVE_TEST = 6;
		public static final int EVENT_TYPE_CALL = 7;
		public static final int EVENT_TYPE_SMS = 8;
		public static final int EVENT_TYPE_NETWORK_CHANGE = 9;
		public static final int EVENT_TYPE_DATA_SESSION = 10;
		public static final int EVENT_TYPE_SMS_TEST = 11;
		public static final int EVENT_TYPE_EMAIL_TEST = 12;
		public static final int EVENT_TYPE_TEST_GROUP = 13;
		public static final int EVENT_TYPE_VIDEO_TEST = 14;
		public static final int EVENT_TYPE_QUEST_TEST_GROUP = 15;
		public static final int EVENT_TYPE_YOUTUBE_TEST = 16;
		public static final int EVENT_TYPE_VIDEO_TEST_V2 = 17;
		public static final int EVENT_TYPE_QUESTIONNAIRE = 18;
		public static final int EVENT_TYPE_CD_CALL_TEST = 19;
		public static final int EVENT_TYPE_DATA_EXPERIENCE_TEST = 20;
	
		/**
		 * These values index EVENT_SUBTYPES, so they must stay 0 to 33 and in the same order as
		 * that array.
		 */
		public static final int EVENT_SUBTYPE_NONE = 0;
		public static final int EVENT_SUBTYPE_DROPPED_CALL = 1;
		public static final int EVENT_SUBTYPE_NO_DATA = 2;
		public static final int EVENT_SUBTYPE_NO_SERVICE = 3;
		public static final int EVENT_SUBTYPE_EMERGENCY_SERVICE = 4;
		public static final int EVENT_SUBTYPE_BAD_QUALITY = 5;
		public static final int EVENT_SUBTYPE_SLOW_DATA = 6;
		public static final int EVENT_SUBTYPE_USER_SPECIFIED = 7;
		public static final int EVENT_SUBTYPE_ROAMING = 8;
		public static final int EVENT_SUBTYPE_TELEPHONY_OFF = 9;
		public static final int EVENT_SUBTYPE_SPEED_TEST = 10;
		public static final int EVENT_SUBTYPE_DRIVE_TEST = 11;
		public static final int EVENT_SUBTYPE_CALL = 12;
		public static final int EVENT_SUBTYPE_PROBLEM_CALL = 13;
		public static final int EVENT_SUBTYPE_SPAM = 14;
		public static final int EVENT_SUBTYPE_FRAUD = 15;
		public static final int EVENT_SUBTYPE_SPEED_TEST_AGCOM = 16;
		public static final int EVENT_SUBTYPE_WIFI_CONNECTED = 17;
		public static final int EVENT_SUBTYPE_BROWSER_TEST = 18;  
		public static final int EVENT_SUBTYPE_CALL_SETUP_FAILURE = 19;  
		public static final int EVENT_SUBTYPE_SERVICE_TRACKER = 20;  
		public static final int EVENT_SUBTYPE_NETWORK_MNC_CHANGE = 21;
		public static final int EVENT_SUBTYPE_FIRST_ROAMING_INTERNET = 22;
		public static final int EVENT_SUBTYPE_NETWORK_CELL_CHANGE = 23;
		public static final int EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE = 24;
		public static final int EVENT_SUBTYPE_DATA_SESSION = 25;
		public static final int EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND = 26;
		public static final int EVENT_SUBTYPE_TEST_GROUP_SCHEDULED = 27;
		public static final int EVENT_SUBTYPE_RINGING_CALL = 28;
		public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_POI = 29;
		public static final int EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI = 30;
		public static final int EVENT_SUBTYPE_QUESTIONNAIRE_RATE_APP = 31;
		public static final int EVENT_SUBTYPE_QUESTIONNAIRE_RATE_COVERAGE = 32;
		public static final int EVENT_SUBTYPE_QUESTIONNAIRE_RATE_OPERATOR = 33;

		
		/**
		 * The app questionnaire reasons for the operator rating
		 *
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface QuestionnaireOperatorReason{
		}


		/**
		 * Position n must hold the name for event type constant n, because setEventType reads it
		 * by index.
		 */
		public static final String EVENT_TYPES[] = {"unknown", "alert_start", "alert_end", "unhappy_face", "check_status", "manual_report", "drive_test", "call", "sms", "network_change", "data_session", "smstest", "emailtest", "testgroup", "videotest", "quest_testgroup", "youtubetest", "videotest_v2", "questionnaire", "cdcalltest", "dataexperiencetest"};
		
		/**
		 * Position n must hold the name for event subtype constant n, because setEventType reads
		 * it by index.
		 */
		public static final String EVENT_SUBTYPES[] = {"unknown", "dropped_call", "no_data", "no_service", "emergency_service", "bad_quality", "slow_data", "user_specified", "roaming", "telephony_off", "speed_test", "drive_test", "call", "problem_call", "spam", "fraud", "speed_test", "wifi_connected", "httppageload", "call_setup_fail", "service_tracker", "mnc_change", "first_roaming_internet", "cell_change", "signal_change", "data_session", "on_demand", "scheduled", "ringing_call", "poi", "roi", "rate_app", "rate_coverage", "rate_operator"};
		
		public static final String JSON_AUTO_TYPES[] = {"NO_DATA_START", "NO_DATA_END", "NO_SERVICE_START", "NO_SERVICE_END", "ROAMING_START", "ROAMING_END", "EMERGENCY_SERVICE_START", "EMERGENCY_SERVICE_END"};
		
		public static final String JSON_MARKED_TYPES[] = {"DROPPED_CALL", "NO_DATA", "NO_SERVICE", "BAD_QUALITY", "SLOW_DATA", "USER_SPECIFIED", "CALL_SETUP_FAIL"};
		
		public static final String JSON_CALL_TYPES[] = {"CALL_START", "CALL_END_SUCCESS", "CALL_END_DROPPED", "CALL_SETUP_FAIL", "CALL_END_PROBLEM"};
		
		/**
		 * Each row maps an internal key to a JSON name and an optional group object, and a null
		 * group puts the value at the top level. The same JSON name may appear in different
		 * groups, as "utc_timestamp" does at the top level and inside "gps_location".
		 */
		private static final String[][] JSON_MAPPING = {
				//{DATA_COLLECTION_STRING_PARAM, JSON_STRING_PARAM, JSON_GROUP(can be null)}
				{JSON_EVENT_UID,EVENT_UID,null},
				{REGISTRATION_ID,REGISTRATION_ID,null},
				{PERMISSIONS_GRANTED,"permissions",null},
				{IS_ROAMING,"is_roaming",null},
				{TIME_STAMP, "utc_timestamp", null},
				{TIME_STAMP_ZONE, "time_zone", null},
				{JSON_EVENT_TYPE, "event_type", null},			
				{SERVICE_STATE,"service_state",null},
				{CALL_STATE,"call_state",null},
				{OPERATOR_NAME,"operator_name",null},
				{BATTERY_LEVEL,"battery_level",null},
				{JSON_BATTERY_STATUS,"battery_status",null},
				{GPS_HARDWARE_ENABLED,"gps_enabled",null},
				{NETWORK_LOCATION_ENABLED,"network_location_enabled",null},
				{DEVICE_LANGUAGE,"language",null},
				{DEVICE_LOCALE,"locale",null},
				{SCREEN_ON,"is_screen_on",null},
				{IS_WIFI_CALLING_ACTIVE, "is_wifi_calling_active",null},
				{JSON_VENDOR_BESPOKE, "vendor_bespoke", null},
				// Mobile data
				{NETWORK_TYPE,"technology","mobile_data"},
				{JSON_MOBILE_DATA_STATE,"state","mobile_data"},
				{MOBILE_DATA_APN,"apn","mobile_data"},
				{MOBILE_DATA_APN_MCC,"apn_mcc","mobile_data"},
				{MOBILE_DATA_APN_MNC,"apn_mnc","mobile_data"},
				{MOBILE_DATA_APN_NAME,"apn_name","mobile_data"},
				{PREFERRED_NETWORK_MODE_SETTING,"preferred_network_mode","mobile_data"},
				{DATA_ROAMING_SETTING,"data_roaming_setting","mobile_data"},
				// Serving cell
				{CELL_LOCATION_GSM_CID,"cid","serving_cell"},
				{CELL_LOCATION_GSM_LAC,"lac","serving_cell"},
				{CELL_LOCATION_GSM_TAC,"tac","serving_cell"},
				{CELL_LOCATION_GSM_RNC,"rnc","serving_cell"},
				{CELL_LOCATION_GSM_PSC,"psc","serving_cell"},
				{CELL_LOCATION_GSM_MCC,"mcc","serving_cell"},
				{CELL_LOCATION_GSM_MNC,"mnc","serving_cell"},
				{CELL_LOCATION_TYPE,"technology","serving_cell"},
				{CELL_LOCATION_GSM_PCI,"pci","serving_cell"},
				{SIGNAL_STRENGTH,"signal","serving_cell"},
				{SIGNAL_LTE_CQI,"cqi","serving_cell"},
				{SIGNAL_LTE_RSRQ,"rsrq","serving_cell"},
				{SIGNAL_LTE_RSSNR,"snr","serving_cell"},
				{SIGNAL_GSM_BIT_ERROR_RATE,"rxqual","serving_cell"},
				{SIGNAL_GSM_ECNO,"ecno","serving_cell"},
				{CELL_LOCATION_GSM_ARFCN,"arfcn","serving_cell"},
				{CELL_NEIGHBOURS,"cell_neighbours",null},
				// GPS location
				{GPS_LOCATION_ACCURACY,"accuracy","gps_location"},
				{GPS_LOCATION_LAT,"latitude","gps_location"},
				{GPS_LOCATION_LON,"longitude","gps_location"},
				{GPS_LOCATION_ALT,"altitude","gps_location"},
				{GPS_LOCATION_SPEED,"speed","gps_location"},
				{GPS_LOCATION_BEARING,"bearing","gps_location"},
				{GPS_LOCATION_FIX_TIME,"utc_timestamp","gps_location"},
				// Network location
				{NETWORK_LOCATION_ACCURACY,"accuracy","network_location"},
				{NETWORK_LOCATION_LAT,"latitude","network_location"},
				{NETWORK_LOCATION_LON,"longitude","network_location"},
				{NETWORK_LOCATION_FIX_TIME,"utc_timestamp","network_location"},
				// Wifi
				{JSON_WIFI_STATE,"wifi_state",null},
				{JSON_WIFI_HOTSPOTS,"wifi_in_range",null},
				// Map event types manually
				// Auto
				{JSON_AUTO_TYPE,"type","event_auto"},
				{JSON_AUTO_DURATION,"duration","event_auto"},
				{JSON_AUTO_LINKED_EVENT_UID,"linked_event_uid","event_auto"},
				
				// SMS
				{JSON_SMS_MESSAGE, "message", "event_sms"},
				{JSON_SMS_ORIGINATING_NUMBER, "originating_number", "event_sms"},
				{JSON_SMS_SERVICE_CENTRE_TIMESTAMP, "service_centre_timestamp", "event_sms"},
				{JSON_SMS_STATUS, "status", "event_sms"},			
				{JSON_SMS_ERROR_CODE, "error_code", "event_sms"}, 			
				{JSON_SMS_SEND_TIME, "send_time", "event_sms"}, 			
				{JSON_SMS_SMSC_DELIVERY_TIME, "smsc_delivery_time", "event_sms"},
				
				// SMS TEST
				{JSON_SMS_TEST_MESSAGE, "message", "event_smstest"},
				{JSON_SMS_TEST_ORIGINATING_NUMBER, "originating_number", "event_smstest"},
				{JSON_SMS_TEST_SERVICE_CENTRE_TIMESTAMP, "service_centre_timestamp", "event_smstest"},
				{JSON_SMS_TEST_STATUS, "status", "event_smstest"},
				{JSON_SMS_TEST_ERROR_CODE, "error_code", "event_smstest"},
				{JSON_SMS_TEST_SEND_TIME, "send_time", "event_smstest"},
				{JSON_SMS_TEST_SMSC_DELIVERY_TIME, "smsc_delivery_time", "event_smstest"},
				
				// Network Change
				{JSON_NETWORK_CHANGE_TYPE,"type","event_network_change"},
				// Marked
				{JSON_MARKED_TYPE,"type","event_marked"},
				{MESSAGE,"comment","event_marked"},
				{IS_INDOORS, "is_indoors", "event_marked"},
				{USER_UTC_TIME, "user_utc_time", "event_marked"},
				
				// Wifi type
				{JSON_WIFI_TYPE,"type","event_wifi"},
				// Speedtest
				{JSON_SPEEDTEST_TYPE,"type","event_speedtest"},
				{DATA_DOWNLOAD_MAX, "downlink_rate_max", "event_speedtest"},
				{DATA_DOWNLOAD_AVG, "downlink_rate_avg", "event_speedtest"},
				{DATA_DOWNLOAD_SIZE, "total_downloaded", "event_speedtest"},
				{DATA_DOWNLOAD_DURATION, "total_download_duration", "event_speedtest"},
				
				{DATA_DOWNLOAD_ERROR_CODE, "download_error_code", "event_speedtest"},
				{JSON_DATA_DOWNLOAD_POINTS, "download_points", "event_speedtest"},
				
				{DATA_UPLOAD_AVG, "uplink_rate_avg", "event_speedtest"},
				{DATA_UPLOAD_MAX, "uplink_rate_max", "event_speedtest"},
				{DATA_UPLOAD_SIZE, "total_uploaded", "event_speedtest"},
				{DATA_UPLOAD_DURATION, "total_upload_duration", "event_speedtest"},
				
				{DATA_UPLOAD_ERROR_CODE, "upload_error_code", "event_speedtest"},
				{JSON_DATA_UPLOAD_POINTS, "upload_points", "event_speedtest"},

				{DATA_PING_TIME, "ping_time", "event_speedtest"},
				{DATA_PING_JITTER, "ping_jitter", "event_speedtest"},
				{DATA_DOWNLOAD_URL, "download_url", "event_speedtest"},
				{DATA_UPLOAD_URL, "upload_url", "event_speedtest"},
				{DATA_PING_URL, "ping_url", "event_speedtest"},
				{DATA_PING_ERROR_CODE, "ping_error_code", "event_speedtest"},

				{DATA_DOWNLOAD_MULTITHREADED, "download_multithreaded", "event_speedtest"},
				
				{JSON_DATA_SESSION_PACKAGE, "package", "event_data_session"},
				{JSON_DATA_SESSION_DOWNLOAD_SPEED, "download_speed", "event_data_session"},
				{JSON_DATA_SESSION_UPLOAD_SPEED, "upload_speed", "event_data_session"},
				{JSON_DATA_SESSION_DOWNLOAD_SIZE, "download_size", "event_data_session"},
				{JSON_DATA_SESSION_UPLOAD_SIZE, "upload_size", "event_data_session"},
				{JSON_DATA_SESSION_DOWNLOAD_DURATION, "download_duration", "event_data_session"},
				{JSON_DATA_SESSION_UPLOAD_DURATION, "upload_duration", "event_data_session"},
				
				{JSON_EMAIL_TEST_HOST_NAME, "hostname", "event_emailtest"},
				{JSON_EMAIL_TEST_HOST_PORT, "port", "event_emailtest"},
				{JSON_EMAIL_TEST_IS_SECURE, "secure", "event_emailtest"},
				{JSON_EMAIL_TEST_EMAIL_SIZE, "size", "event_emailtest"},
				{JSON_EMAIL_TEST_EMAIL_FROM, "email_from", "event_emailtest"},
				{JSON_EMAIL_TEST_EMAIL_TO, "email_to", "event_emailtest"},
				{JSON_EMAIL_TEST_PING_TIME, "ping_time", "event_emailtest"},
				{JSON_EMAIL_TEST_TOTAL_SEND_TIME, "total_time", "event_emailtest"},
				{JSON_EMAIL_TEST_ERROR_CODE, "error_code", "event_emailtest"},
				
				//Speedtest AG
				{JSON_SPEEDTESTAG_TYPE, "type", "event_speedtestag"},
				{AGCOM_DATA_DOWNLOAD_MAX, "http_download_rate", "event_speedtestag"},
				{AGCOM_DATA_DOWNLOAD_SIZE, "http_download_size", "event_speedtestag"},
				{AGCOM_DATA_DOWNLOAD_DURATION, "http_download_duration", "event_speedtestag"},
				
				{AGCOM_DATA_UPLOAD_AVG, "ftp_upload_rate", "event_speedtestag"},
				{AGCOM_DATA_UPLOAD_SIZE, "ftp_upload_size", "event_speedtestag"},
				{AGCOM_DATA_UPLOAD_DURATION, "ftp_upload_duration", "event_speedtestag"},
				
				{AGCOM_DATA_PING_TIME, "ping_time", "event_speedtestag"},
				{AGCOM_DATA_PING_JITTER, "ping_jitter", "event_speedtestag"},
				
				{AGCOM_DATA_PAGELOAD_AVG, "page_download_rate", "event_speedtestag"},
				{AGCOM_DATA_PAGELOAD_SIZE, "page_download_size", "event_speedtestag"},
				{AGCOM_DATA_PAGELOAD_DURATION, "page_download_time", "event_speedtestag"},
				
				// HttpPageLoad
				{JSON_BROWSER_TEST_RESULTS, "event_httppageload", null},
				
				// Call
				{JSON_CALL_TYPE,"type","event_call"},
				{JSON_CALL_DURATION,"duration","event_call"},
				{JSON_CALL_LINKED_EVENT_UID,"linked_event_uid","event_call"},
				{JSON_CALL_INCOMING_NUMBER, CALL_INCOMING_NUMBER, "event_call"},
				{JSON_CALL_OUTGOING_NUMBER, CALL_OUTGOING_NUMBER, "event_call"},
				{CALL_CAUSE_CODE, CALL_CAUSE_CODE, "event_call"},
				{MODEM_ERROR_CODE, MODEM_ERROR_CODE, "event_call"},
				{REDIAL_ATTEMPTS, REDIAL_ATTEMPTS, "event_call"},
				{JSON_CALL_CSFB_TIME, "csfb_time", "event_call"},
				{JSON_CALL_LTE_RETURN_TIME, "lte_return_time", "event_call"},
				{JSON_CALL_SERVICE_TRACKER_POINTS, "points", "event_call"},			
				{JSON_CALL_IS_WIFI_CALL, "is_wifi_call", "event_call"},			
				
				// Test groups
				{JSON_TEST_GROUP_UIDS, "uids", "event_testgroup"},			
				{JSON_TEST_GROUP_TYPE, "type", "event_testgroup"},
				// Quest Test groups
				{JSON_QUEST_TEST_GROUP_UIDS, "uids", "event_quest_testgroup"},			
				{JSON_QUEST_TEST_GROUP_TYPE, "type", "event_quest_testgroup"},
				
				{ JSON_QUEST_TEST_GROUP_QUEST_ID, "quest_id", "event_quest_testgroup" },
				{ JSON_QUEST_TEST_GROUP_DEBUG, "debug", "event_quest_testgroup" },
				{ JSON_QUEST_TEST_GROUP_ROUTE_UID, "route_uid", "event_quest_testgroup" },
				{ JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS, "waypoints", "event_quest_testgroup" },		
				
				// Video test
				{JSON_VIDEO_TEST_SETUP_TIME, "setup_time", "event_videostreamtest"},
				{JSON_VIDEO_TEST_DOWNLOAD_SPEED_MIN, "download_rate_min", "event_videostreamtest"},
				{JSON_VIDEO_TEST_DOWNLOAD_SPEED_AVG, "download_rate_avg", "event_videostreamtest"},
				{JSON_VIDEO_TEST_DOWNLOAD_SPEED_MAX, "download_rate_max", "event_videostreamtest"},
				{JSON_VIDEO_TEST_TOTAL_DOWNLOADED, "total_downloaded", "event_videostreamtest"},
				{JSON_VIDEO_TEST_TOTAL_DOWNLOAD_DURATION, "total_download_duration", "event_videostreamtest"},
				{JSON_VIDEO_TEST_TESTS, "tests", "event_videostreamtest"},
				{JSON_VIDEO_TEST_DOWNLOAD_POINTS, "download_points", "event_videostreamtest"},
				{JSON_VIDEO_TEST_URL, "url", "event_videostreamtest"},
				{JSON_VIDEO_TEST_ERROR_CODE, "error_code", "event_videostreamtest"},
				
				// Youtube test
				{JSON_YOUTUBE_TEST_SETUP_TIME, "setup_time", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_INITIAL_BUFFER_TIME, "initial_buffer_time", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_INITIAL_BUFFER_SIZE, "initial_buffer_size", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_TOTAL_BUFFERING_TIME, "total_buffering_time", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_TOTAL_BUFFERING_SIZE, "total_buffering_size", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_REBUFFER_COUNT, "rebuffer_count", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_URL, "url", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_ERROR_CODE, "error_code", "event_youtubetest"},
				{JSON_YOUTUBE_TEST_DURATION, "duration", "event_youtubetest"},
				
				// videostream_v2 test
				{JSON_VIDEO_TEST_V2_SETUP_TIME, "setup_time", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_INITIAL_BUFFER_TIME, "initial_buffer_time", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_INITIAL_BUFFER_SIZE, "initial_buffer_size", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_TIME, "total_buffering_time", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_TOTAL_BUFFERING_SIZE, "total_buffering_size", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_REBUFFER_COUNT, "rebuffer_count", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_URL, "url", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_ERROR_CODE, "error_code", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_DURATION, "duration", "event_videostreamtestv2"},
				{JSON_VIDEO_TEST_V2_RESOLUTION, "resolution", "event_videostreamtestv2"},

				// questionnaire
				{ QUESTIONNAIRE_TYPE, QUESTIONNAIRE_TYPE, "event_questionnaire" },
				{ QUESTIONNAIRE_DATA, QUESTIONNAIRE_DATA, "event_questionnaire" },
				
				// cdcall test
				{JSON_CDCALL_MSISDN, "msisdn", "event_cdcalltest"},
				{JSON_CDCALL_DURATION, "duration", "event_cdcalltest"},
				{JSON_CDCALL_FAILURE, "failure", "event_cdcalltest"},
				{JSON_CDCALL_FAILURE_TYPE, "failure_type", "event_cdcalltest"},
				{JSON_CDCALL_SETUP_TIME, "setup_time", "event_cdcalltest"},
				{JSON_CDCALL_CONNECTION_TIME, "connection_time", "event_cdcalltest"},
				{JSON_CDCALL_DISCONNECT_CAUSE_CODE, "disconnection_cause_code", "event_cdcalltest"},
				{JSON_CDCALL_CSFB_TIME, "csfb_time", "event_cdcalltest"},
				{JSON_CDCALL_LTE_RETURN_TIME, "lte_return_time", "event_cdcalltest"},
				{JSON_CDCALL_IS_WIFI_CALL, "is_wifi_call", "event_cdcalltest"},
				{JSON_CDCALL_LINKED_EVENT_UID, "linked_event_uid", "event_cdcalltest"},		

				// dataexperience test
				{JSON_DATAEXPERIENCE_TEST_DOWNLOAD_SETUP_TIME, "download_setup_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_50KB_TIME, "download_50kb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_100KB_TIME, "download_100kb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_250KB_TIME, "download_250kb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_500KB_TIME, "download_500kb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_1MB_TIME, "download_1mb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_2MB_TIME, "download_2mb_time", "event_dataexperiencetest"},		
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_4MB_TIME, "download_4mb_time", "event_dataexperiencetest"},	
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_8MB_TIME, "download_8mb_time", "event_dataexperiencetest"},	
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_16MB_TIME, "download_16mb_time", "event_dataexperiencetest"},	
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_ERROR, "download_error", "event_dataexperiencetest"},	
		                {JSON_DATAEXPERIENCE_TEST_DOWNLOAD_URL, "download_url", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_50KB_TIME, "upload_50kb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_250KB_TIME, "upload_250kb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_500KB_TIME, "upload_500kb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_1MB_TIME, "upload_1mb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_2MB_TIME, "upload_2mb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_4MB_TIME, "upload_4mb_time", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_ERROR, "upload_error", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_UPLOAD_URL, "upload_url", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_PING_LATENCY, "ping_latency", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_PING_JITTER, "ping_jitter", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_PING_PACKET_LOSS, "ping_packet_loss", "event_dataexperiencetest"},
		                {JSON_DATAEXPERIENCE_TEST_PING_ERROR, "ping_error", "event_dataexperiencetest"},
                		{JSON_DATAEXPERIENCE_TEST_PING_URL, "ping_url", "event_dataexperiencetest"}
				
		}; 
		
		/**
		 * ConcurrentHashMap rejects null keys and values with NullPointerException, which is why
		 * the put methods return early on null. get, remove, containsKey and the typed getters
		 * still throw on a null key.
		 */
		private ConcurrentHashMap<String, Object> mData = null;

		/**
		 * A new collection already holds a uid, a time stamp, a zone offset and a permission
		 * snapshot.
		 */
		public DataCollection() {
			
			mData = new ConcurrentHashMap<String, Object>();
			
			generateUid();
		}
		 
		/**
		 * The copy keeps the source's uid, time stamp and zone offset instead of generating new
		 * ones. A null source gives an empty collection with no uid at all, so getUid returns ""
		 * and getTimestamp returns -1.
		 */
		public DataCollection (DataCollection dataCollection) {
			
			mData = new ConcurrentHashMap<String, Object>();
			
			if (dataCollection == null) {
				return;
			}
			
			Set<String> set = dataCollection.keySet();
			
			for (String key : set) {
				
				Object value = dataCollection.get(key);
					     		
	     		// Only the types tested below are carried over. A value of any other type is not
	     		// put into the copy, for example a PermissionsList or an arbitrary object stored
	     		// through putObject.
	     		if (value instanceof String) {
	     			// Lists are copied through their own copy constructors, and JSON values are
	     			// re-parsed from their text. Boxed numbers and booleans are immutable, so they
	     			// are shared as they are.
	     			mData.put(key, new String((String)value));
	      		}
	      		else if (value instanceof Integer) {
	      			mData.put(key, (Integer)value);
	      		}
	      		else if (value instanceof Boolean) {
	      			mData.put(key, (Boolean)value);
	      		}
	      		else if (value instanceof Long) {
	      			mData.put(key, (Long)value);
	      		}
	      		else if (value instanceof Double) {
	      			mData.put(key, (Double)value);
	      		}
	      		else if (value instanceof Float) {
	      			mData.put(key, (Float)value);
	      		}
	      		else if (value instanceof NeighbouringCellList) {
	      			mData.put(key, new NeighbouringCellList((NeighbouringCellList)value));
	      		}
	      		else if (value instanceof WifiScanList) {
	      			mData.put(key, new WifiScanList((WifiScanList)value));
	      		}
	      		else if (value instanceof JSONObject) {
	      			// If re-parsing throws, the key is left out of the copy and copying goes on
	      			// with the next key.
	      			try {
						mData.put(key, new JSONObject(((JSONObject)value).toString()));
					} catch (Exception e) {
						//do nothing
					}
	      		}
	      		else if (value instanceof JSONArray) {
	      			try {
						mData.put(key, new JSONArray(((JSONArray)value).toString()));
					} catch (Exception e) {
						//do nothing
					}
	      		}
			}
		}
		
		/**
		 * Compare two locations and return which one is better
		 */
		public static int compareLocations(Location loc1, Location loc2) {
			// getBestLocation reads 0 as loc1, 1 as loc2 and any other result as neither.
			return BralatroLocationManager.compareLocations(loc1, loc2);
		}
		
		/**
		 * Compare two locations and return which one is better for navigation
		 */
		public static int compareLocationsForNavigation(Location loc1, Location loc2) {
			return BralatroLocationManager.compareLocationsForNavigation(loc1, loc2);
		}
		
		/*
		 * -------------------------------------------------------------------------------------------
		 * 
		 *   Functions derived from the map
		 * 
		 * -------------------------------------------------------------------------------------------
		 */
		
		/**
		 * Returns a Set view of the keys contained in this DataCollection.
		 */
		public Set<String> keySet() {
			// The cast to AbstractMap binds this call to AbstractMap.keySet, which returns a plain
			// Set. Without the cast, a Java 8 compile binds to ConcurrentHashMap.keySet returning
			// KeySetView, a type older Android runtimes lack. The Set is a live view, so removing
			// from it removes from the collection.
			return ((AbstractMap<String, Object>) mData).keySet();
		}
		
		/**
		 * Returns an enumeration of the keys in this DataCollection.
		 */
		public Enumeration<String> keys() {
			// The enumeration is weakly consistent and may reflect some or all concurrent changes.
			return mData.keys();
		}
		
		/**
		 * Tests if the specified key is in this DataCollection.
		 */
		public boolean containsKey(String key) {
			// A null key throws NullPointerException.
			return mData.containsKey(key);
		}
		
		/*
		 * -------------------------------------------------------------------------------------------
		 * 
		 *   Event type setters
		 * 
		 * -------------------------------------------------------------------------------------------
		 */
		
		public void setEventType(int type, int subtype) {
			
			// type must be 0 to 20 and subtype 0 to 33, the index ranges of EVENT_TYPES and
			// EVENT_SUBTYPES. An out-of-range type throws ArrayIndexOutOfBoundsException before
			// anything is written. An out-of-range subtype throws after the two type keys are
			// already stored. Keys written below are only ever added, never removed, so calling
			// this again with another type can leave JSON keys from the earlier type in place.
			mData.put(EVENT_TYPE, EVENT_TYPES[type]);
			mData.put(EVENT_TYPE_ID, type);
			
			mData.put(EVENT_SUBTYPE, EVENT_SUBTYPES[subtype]);
			mData.put(EVENT_SUBTYPE_ID, subtype);
			
			// Types with no branch here (none, check status, drive test and call) write no
			// JSON_EVENT_TYPE. The same holds for a manual report with an unlisted subtype. The
			// JSON then has no "event_type" unless one was set earlier.
			if (type == EVENT_TYPE_UNHAPPY_FACE) {
			
				mData.put(JSON_EVENT_TYPE, "marked");
				
				// Marked events
				if (subtype == EVENT_SUBTYPE_NO_SERVICE) {
					mData.put(JSON_MARKED_TYPE, "NO_SERVICE");
				}
				else if (subtype == EVENT_SUBTYPE_NO_DATA) {
					mData.put(JSON_MARKED_TYPE, "NO_DATA");
				}
				else if (subtype == EVENT_SUBTYPE_DROPPED_CALL) {
					mData.put(JSON_MARKED_TYPE, "DROPPED_CALL");
				}
				else if (subtype == EVENT_SUBTYPE_SLOW_DATA) {
					mData.put(JSON_MARKED_TYPE, "SLOW_DATA");
				}
				else if (subtype == EVENT_SUBTYPE_BAD_QUALITY) {
					mData.put(JSON_MARKED_TYPE, "BAD_QUALITY");
				}
				else if (subtype == EVENT_SUBTYPE_USER_SPECIFIED) {
					mData.put(JSON_MARKED_TYPE, "USER_SPECIFIED");
				}
				else if (subtype == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
					mData.put(JSON_MARKED_TYPE, "CALL_SETUP_FAIL");
				}

			} 
			else if (type == EVENT_TYPE_ALERT_START) {
				
				mData.put(JSON_EVENT_TYPE, "auto");
				
				// Automatic
				if (subtype == EVENT_SUBTYPE_NO_SERVICE) {
					mData.put(JSON_AUTO_TYPE, "NO_SERVICE_START");
				}
				else if (subtype == EVENT_SUBTYPE_NO_DATA) {
					mData.put(JSON_AUTO_TYPE, "NO_DATA_START");
				}
				else if (subtype == EVENT_SUBTYPE_ROAMING) {
					mData.put(JSON_AUTO_TYPE, "ROAMING_START");
				}
				else if (subtype == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
					mData.put(JSON_AUTO_TYPE, "EMERGENCY_SERVICE_START");
				}
				else if (subtype == EVENT_SUBTYPE_CALL) {
					// A call subtype replaces the "auto" written just above. A call start
					// therefore goes into the "event_call" group rather than "event_auto".
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "call_start");
				}
				else if (subtype == EVENT_SUBTYPE_RINGING_CALL) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "ringing_call_start");
				}
			}
			else if (type == EVENT_TYPE_ALERT_END) {
				
				mData.put(JSON_EVENT_TYPE, "auto");
				
				// Automatic
				if (subtype == EVENT_SUBTYPE_NO_SERVICE) {
					mData.put(JSON_AUTO_TYPE, "NO_SERVICE_END");
				}
				else if (subtype == EVENT_SUBTYPE_NO_DATA) {
					mData.put(JSON_AUTO_TYPE, "NO_DATA_END");
				}
				else if (subtype == EVENT_SUBTYPE_ROAMING) {
					mData.put(JSON_AUTO_TYPE, "ROAMING_END");
				}
				else if (subtype == EVENT_SUBTYPE_EMERGENCY_SERVICE) {
					mData.put(JSON_AUTO_TYPE, "EMERGENCY_SERVICE_END");
				}
				else if (subtype == EVENT_SUBTYPE_CALL) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "call_end_success");
				}
				else if (subtype == EVENT_SUBTYPE_CALL_SETUP_FAILURE) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "call_setup_fail");
				}
				else if (subtype == EVENT_SUBTYPE_PROBLEM_CALL) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "call_end_problem");
				}
				else if (subtype == EVENT_SUBTYPE_DROPPED_CALL) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "call_end_dropped");
				}
				else if (subtype == EVENT_SUBTYPE_RINGING_CALL) {
					mData.put(JSON_EVENT_TYPE, "call");
					mData.put(JSON_CALL_TYPE, "ringing_call_end_success");
				}
			}
			else if (type == EVENT_TYPE_MANUAL_REPORT) {
				if (subtype == EVENT_SUBTYPE_SPEED_TEST) {
					mData.put(JSON_EVENT_TYPE, "speedtest");
					mData.put(JSON_SPEEDTEST_TYPE, "SPEEDTEST");
				}
				else if (subtype == EVENT_SUBTYPE_SPEED_TEST_AGCOM) {
					mData.put(JSON_EVENT_TYPE, "speedtestag");
					mData.put(JSON_SPEEDTESTAG_TYPE, "SPEEDTESTAG");
				}
				else if (subtype == EVENT_SUBTYPE_WIFI_CONNECTED) {
					mData.put(JSON_EVENT_TYPE, "wifi");
					mData.put(JSON_WIFI_TYPE, "CONNECTED");
				}
				else if (subtype == EVENT_SUBTYPE_BROWSER_TEST) {
					mData.put(JSON_EVENT_TYPE, "httppageload");
				}
			}
			else if (type == EVENT_TYPE_SMS) {
				mData.put(JSON_EVENT_TYPE, "sms");
			}
			else if (type == EVENT_TYPE_SMS_TEST) {
				mData.put(JSON_EVENT_TYPE, "smstest");
			}
			else if (type == EVENT_TYPE_NETWORK_CHANGE) {
				mData.put(JSON_EVENT_TYPE, "network_change");
				
				if (subtype == EVENT_SUBTYPE_NETWORK_MNC_CHANGE) {
					mData.put(JSON_NETWORK_CHANGE_TYPE, "mnc_change");
				}
				else if (subtype == EVENT_SUBTYPE_NETWORK_CELL_CHANGE) {
					mData.put(JSON_NETWORK_CHANGE_TYPE, "cell_change");
				}
				else if (subtype == EVENT_SUBTYPE_NETWORK_SIGNAL_CHANGE) {
					mData.put(JSON_NETWORK_CHANGE_TYPE, "signal_change");
				}
				else if (subtype == EVENT_SUBTYPE_FIRST_ROAMING_INTERNET) {
					mData.put(JSON_NETWORK_CHANGE_TYPE, "first_roaming_internet");
				}
			}
			else if (type == EVENT_TYPE_DATA_SESSION) {
				mData.put(JSON_EVENT_TYPE, "data_session");
			}
			else if (type == EVENT_TYPE_EMAIL_TEST) {
				mData.put(JSON_EVENT_TYPE, "emailtest");
			}
			else if (type == EVENT_TYPE_TEST_GROUP) {
				mData.put(JSON_EVENT_TYPE, "testgroup");
				if (subtype == EVENT_SUBTYPE_TEST_GROUP_SCHEDULED) {
					mData.put(JSON_TEST_GROUP_TYPE, "scheduled");
				}
				else if (subtype == EVENT_SUBTYPE_TEST_GROUP_ON_DEMAND) {
					mData.put(JSON_TEST_GROUP_TYPE, "on_demand");
				}
			}
			else if (type == EVENT_TYPE_QUEST_TEST_GROUP) {
				mData.put(JSON_EVENT_TYPE, "quest_testgroup");
				if (subtype == EVENT_SUBTYPE_QUEST_TEST_GROUP_POI) {
					mData.put(JSON_QUEST_TEST_GROUP_TYPE, "poi");
				}
				else if (subtype == EVENT_SUBTYPE_QUEST_TEST_GROUP_ROI) {
					mData.put(JSON_QUEST_TEST_GROUP_TYPE, "roi");
				}
			}
			else if (type == EVENT_TYPE_VIDEO_TEST) {
				mData.put(JSON_EVENT_TYPE, "videostreamtest");
			}
			else if (type == EVENT_TYPE_YOUTUBE_TEST) {
				mData.put(JSON_EVENT_TYPE, "youtubetest");
			}
			else if (type == EVENT_TYPE_VIDEO_TEST_V2) {
				mData.put(JSON_EVENT_TYPE, "videostreamtestv2");
			}
			else if (type == EVENT_TYPE_QUESTIONNAIRE) {
				mData.put(JSON_EVENT_TYPE, "questionnaire");
			}
			else if (type == EVENT_TYPE_CD_CALL_TEST) {
			mData.put(JSON_EVENT_TYPE, "cdcalltest");
			}
			else if (type == EVENT_TYPE_DATA_EXPERIENCE_TEST) {
				mData.put(JSON_EVENT_TYPE, "dataexperiencetest");
			}
				
			
			// The uid is regenerated last, once every type key is in place.
			generateUid();
		}
		
		/**
		 * Stored without regenerating the uid.
		 */
		public void setIsIndoors(boolean isIndoors) {
			mData.put(IS_INDOORS, isIndoors);
		}

		/**
		 * Stored as a Long, and the uid is not regenerated.
		 */
		public void setUserUtcTime(long timestamp) {
			mData.put(USER_UTC_TIME, timestamp);
		}

		/*
		 * -------------------------------------------------------------------------------------------
		 * 
		 *   UID generation and retrieval
		 * 
		 * -------------------------------------------------------------------------------------------
		 */
		
		public void generateUid(){
			
			// Generate a uuid
			UUID uuid = UUID.randomUUID();
			
			// Get the time
			long time = BralatroTools.currentTimeMillis();
			
			// Each regeneration also refreshes the time stamp, its string form, the zone offset
			// and the permission snapshot. These keys therefore record the last change to the
			// collection, not its creation. Every put method whose flag is true, and every
			// one-flag-less put, comes through here.
			mData.put(TIME_STAMP, time);
			
			mData.put(TIME_STAMP_STRING, BralatroTools.utcToSafeTimestamp(time));
			
			// Generate uid
			int version = MccServiceSettings.getAppOperator();		
			
			// The uid is built from 32 bytes in big-endian order. Bytes 0 to 7 hold the time, 8 to
			// 11 the app operator value, and 12 to 27 the two halves of the random UUID. The last
			// 4 bytes stay zero. All 32 bytes, zeros included, are passed to the encoder, so
			// changing the buffer size or the layout changes the form of every uid.
			byte[] b = new byte[32];
			ByteBuffer bb = ByteBuffer.wrap(b);
			bb.putLong(time);
			bb.putInt(version);
			bb.putLong(uuid.getMostSignificantBits());
			bb.putLong(uuid.getLeastSignificantBits());
			
			String uid = BralatroTools.bytesToBase64(bb.array());
			
			// The offset is in milliseconds and includes daylight saving at that instant. For
			// example, a zone one hour ahead of UTC gives 7200000 while its summer time is in
			// force, and UTC gives 0.
			int timezone = TimeZone.getDefault().getOffset(time);
			
			// Add to object
			mData.put(TIME_STAMP_ZONE, timezone);
			// The same uid is stored under both keys. getUid reads EVENT_UID, but only
			// JSON_EVENT_UID is listed in JSON_MAPPING, and only it becomes "uid" in toJsonString
			// output. Writing just one of them would break either getUid or the JSON.
			mData.put(EVENT_UID, uid);
			mData.put(JSON_EVENT_UID, uid);
			
			//Set permissions
			PermissionsList permissions = Permissions.getPermissionsState();
			// The permission snapshot is taken again on every regeneration, so it reflects the
			// state at the last change.
			mData.put(PERMISSIONS_GRANTED, permissions);
		}
		
		public String getUid() {
			// Returns "" when no uid exists, as in a collection copied from null.
			return getString(EVENT_UID, "");
		}
		
		public void setAssociatedUid(String uid) {
			mData.put(LINKED_EVENT_UID, uid);
			
			// Only one of the two JSON link keys is written, and a call type wins when both type
			// keys exist. LINKED_EVENT_UID itself is not in JSON_MAPPING. If neither type key is
			// set yet, for example when this runs before setEventType, the link does not appear in
			// the JSON. The uid is not regenerated here.
			if (mData.get(JSON_CALL_TYPE) != null) {
				mData.put(JSON_CALL_LINKED_EVENT_UID, uid);
			} 
			else if (mData.get(JSON_AUTO_TYPE) != null) {
				mData.put(JSON_AUTO_LINKED_EVENT_UID, uid);
			}
		}
		
		/*
		 * -------------------------------------------------------------------------------------------
		 * 
		 *   Setters
		 * 
		 * -------------------------------------------------------------------------------------------
		 */
		
		public void setMessage(String message) {
			// A null or empty message is ignored and leaves the uid unchanged. A whitespace-only
			// message passes this check and is trimmed to an empty string, which toJsonString then
			// omits.
			if (message == null || message.length() == 0) {
				return;
			}
			
			mData.put(MESSAGE, message.trim());
			
			generateUid();
		}
		
		/** Sets the location using specified provider */
		public void setLocation(Location location, boolean generateUid) {
			
			if (location == null) {
				return;
			}
			
			try {
				// The provider decides which set of keys is filled. A location from any other
				// provider stores nothing and does not regenerate the uid. A null provider throws
				// here and is swallowed by the catch below.
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					
					mData.put(GPS_LOCATION_LAT, location.getLatitude());
					mData.put(GPS_LOCATION_LON, location.getLongitude());
					
					// Casts to int truncate toward zero, so an altitude of 87.9 becomes 87. A
					// missing altitude, bearing or accuracy is stored as 0.
					mData.put(GPS_LOCATION_ALT, location.hasAltitude() ? (int)location.getAltitude() : 0);
					
					int speed = 0;
					if (location.hasSpeed()) {
						speed = (int)location.getSpeed();
				    	// Speed is capped at Byte.MAX_VALUE, 127 m/s. A speed of 150.7 is
				    	// truncated to 150 and then capped to 127.
				    	if (speed > Byte.MAX_VALUE) {
				    		speed = Byte.MAX_VALUE;
				    	}
					}		    				
					mData.put(GPS_LOCATION_SPEED, speed);
					mData.put(GPS_LOCATION_BEARING, location.hasBearing() ? (int)location.getBearing() : 0);
					mData.put(GPS_LOCATION_ACCURACY, location.hasAccuracy() ? (int)location.getAccuracy() : 0);
					// getTime is the fix time in milliseconds since the epoch, UTC.
					mData.put(GPS_LOCATION_FIX_TIME, location.getTime());
					
					// The uid is regenerated only after every location field is stored.
					if (generateUid) {
						generateUid();
					}
				}
				else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {

					mData.put(NETWORK_LOCATION_LAT, location.getLatitude());
					mData.put(NETWORK_LOCATION_LON, location.getLongitude());					
					mData.put(NETWORK_LOCATION_ACCURACY, location.hasAccuracy() ? (int)location.getAccuracy() : 0);
					mData.put(NETWORK_LOCATION_FIX_TIME, location.getTime());
					
					if (generateUid) {
						generateUid();
					}
				}	
			} catch (Exception e) {
				// Any exception abandons the update, and fields already put before it stay in the
				// map.
				return;
			}
		}
		
		/** Clears the gps and network location fields from DataCollection object */
		public void clearLocation() {
			// Removes only the GPS and network location keys and does not regenerate the uid.
			try {
				mData.remove(NETWORK_LOCATION_LAT);
				mData.remove(NETWORK_LOCATION_LON);
				mData.remove(NETWORK_LOCATION_ACCURACY);
				mData.remove(NETWORK_LOCATION_FIX_TIME);
				
				mData.remove(GPS_LOCATION_LAT);
				mData.remove(GPS_LOCATION_LON);
				mData.remove(GPS_LOCATION_ACCURACY);
				mData.remove(GPS_LOCATION_FIX_TIME);
				mData.remove(GPS_LOCATION_SPEED);
				mData.remove(GPS_LOCATION_BEARING);
				mData.remove(GPS_LOCATION_ALT);
			} catch (Exception e) {
				
			}
		}
		
		/** Clears the cell location fields from DataCollection object */
		public void clearCellLocation() {
			// Signal and neighbour keys are removed along with the cell identity. The uid is not
			// regenerated.
			try {
				
				// GSM/UMTS			
				mData.remove(CELL_LOCATION_GSM_CID);				
				mData.remove(CELL_LOCATION_GSM_LAC);				
				mData.remove(CELL_LOCATION_GSM_TAC);				
				mData.remove(CELL_LOCATION_GSM_RNC);				
				mData.remove(CELL_LOCATION_GSM_PSC);				
				mData.remove(CELL_LOCATION_GSM_MCC);				
				mData.remove(CELL_LOCATION_GSM_MNC);			
				mData.remove(CELL_LOCATION_TYPE);

				// Signal strength			
				mData.remove(SIGNAL_STRENGTH);
				mData.remove(SIGNAL_LTE_CQI);
				mData.remove(SIGNAL_LTE_RSRQ);
				mData.remove(SIGNAL_LTE_RSSNR);
				mData.remove(SIGNAL_GSM_BIT_ERROR_RATE);
				mData.remove(SIGNAL_GSM_ECNO);

				// Neighbours
				mData.remove(CELL_NEIGHBOURS);
				mData.remove(CELL_LOCATION_GSM_ARFCN);
				mData.remove(CELL_LOCATION_GSM_BSIC);
				mData.remove(CELL_LOCATION_GSM_PCI);
				mData.remove(CELL_LOCATION_GSM_RNC);
				mData.remove(CELL_LOCATION_GSM_RAC);
				mData.remove(CELL_LOCATION_GSM_RSSI);

			} catch (Exception e) {
				
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putString(String key, String value) {
			// Every put without a flag regenerates the uid and time stamp. Use the three-argument
			// form with false to add data under the current uid. A null key or value is ignored
			// and leaves the uid unchanged.
			putString(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putString(String key, String value, boolean isChanged) {
			
			if (key == null || value == null) {
				return;
			}
			
			mData.put(key, value);
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putShort(String key, short value, boolean isChanged) {
			
			if (key == null) {
				return;
			}
			
			// The short is widened to Integer. This lets getInt read it and lets the copy
			// constructor, which has no Short branch, carry it over.
			mData.put(key, (int)value);
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putShort(String key, short value) {
			putShort(key, value, true);
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putInt(String key, int value) {
			putInt(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putInt(String key, int value, boolean isChanged) {
			
			if (key == null) {
				return;
			}
			
			mData.put(key, value);
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putLong(String key, long value) {
			putLong(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putLong(String key, long value, boolean isChanged) {
			
			if (key == null) {
				return;
			}
			
			mData.put(key, value);
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putBoolean(String key, boolean value) {
			putBoolean(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putBoolean(String key, boolean value, boolean generateUid) {
			
			if (key == null) {
				return;
			}
			
			mData.put(key, value);
			
			if (generateUid) {
				generateUid();
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putDouble(String key, double value) {
			putDouble(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putDouble(String key, double value, boolean isChanged) {
			
			if (key == null) {
				return;
			}
			
			mData.put(key, value);
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/** Puts a value into the map and regenerates the uid */
		public void putObject(String key, Object value) {
			putObject(key, value, true);
		}
		
		/** Puts a value into the map, regenerating the uid if requested */
		public void putObject(String key, Object value, boolean isChanged) {
			
			// A null key or value is ignored. Any object can be stored, but the copy constructor
			// carries over only the types it tests, and toJsonString writes unlisted types as they
			// are.
			if (key == null || value == null) {
				return;
			}
			
			mData.put(key, value);	
			
			if (isChanged) {
				generateUid();
			}
		}
		
		/**
		 * A null key throws NullPointerException, and an absent key gives null.
		 */
		public Object get(String key){
			return mData.get(key);
		}
		
		/**
		 * Removing a key does not regenerate the uid.
		 */
		public Object remove(String key){
			return mData.remove(key);
		}
		
		/*
		 * -------------------------------------------------------------------------------------------
		 * 
		 *   Getters
		 * 
		 * -------------------------------------------------------------------------------------------
		 */
		
		public long getLong(String key, long ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				// Any Number type is accepted and converted, so a Double 3.7 read as a long gives
				// 3. A value of another type, such as the String "5", returns ifNull.
				if (obj instanceof Number) {
					return ((Number)obj).longValue();
				}
			}	
			
			return ifNull;
		}
		
		/** Gets a value from the map */
		public long getLong(String key) {
			// The default 0 cannot be told apart from a stored 0. Use containsKey or the
			// two-argument form when that matters.
			return getLong(key, 0);
		}
		
		public int getInt(String key, int ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				if (obj instanceof Number) {
					// intValue keeps only the low 32 bits of a Long, so 4294967297L becomes 1.
					return ((Number)obj).intValue(); 
				}
			}
			
			return ifNull;
		}
		
		/** Gets a value from the map */
		public int getInt(String key) {
			return getInt(key, 0);
		}
		
		public float getFloat(String key, float ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).floatValue();
				}
			}	
			
			return ifNull;
		}
		
		/** Gets a value from the map */
		public float getFloat(String key) {
			return getFloat(key, 0);
		}
		
		public double getDouble(String key, double ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				if (obj instanceof Number) {
					return ((Number)obj).doubleValue();
				}
			}	
			
			return ifNull;
		}

		/** Gets a value from the map */	
		public double getDouble(String key) {
			return getDouble(key, 0);
		}
		
		public String getString(String key, String ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				// Non-String values are returned through toString, so Integer 310 gives "310" and
				// Boolean true gives "true".
				if (obj instanceof String) {
					return (String) obj;
				} else {
					return obj.toString();
				}
			}
			
			return ifNull;	
		}
		
		/** Gets a value from the map */
		public String getString(String key) {
			return getString(key, "");
		}
		
		public boolean getBoolean(String key, boolean ifNull) {
			Object obj = mData.get(key);
			
			if (obj != null) {
				// Only a Boolean counts. The String "true" returns ifNull.
				if (obj instanceof Boolean) {
					return ((Boolean)obj).booleanValue();
				}
			}	
			
			return ifNull;
		}
		
		/** Gets a value from the map */
		public boolean getBoolean(String key) {
			return getBoolean(key, false);
		}

		/** Gets the gps location stated in the DataCollection object */
		public synchronized Location getGpsLocation() {
			
			long time = getLong(GPS_LOCATION_FIX_TIME, 0);
			// Float.MAX_VALUE and Double.MAX_VALUE mark a missing key, so the matching setter is
			// skipped and the Location reports no such value. setLocation stores 0 for a value the
			// fix lacked, so a stored 0 is read back as a real 0, not as absent.
			float accuracy = getFloat(GPS_LOCATION_ACCURACY, Float.MAX_VALUE);
			float speed = getFloat(GPS_LOCATION_SPEED, Float.MAX_VALUE);
			double altitude = getDouble(GPS_LOCATION_ALT, Double.MAX_VALUE);
			float bearing = getFloat(GPS_LOCATION_BEARING, Float.MAX_VALUE);

			new Location(LocationManager.GPS_PROVIDER);
			Location location = new Location(LocationManager.GPS_PROVIDER);
			
			// Latitude, longitude and time default to 0 when absent. This method therefore returns
			// a Location, never null, even when no GPS fix was stored.
			location.setLatitude(getDouble(GPS_LOCATION_LAT, 0));
			location.setLongitude(getDouble(GPS_LOCATION_LON, 0));
			location.setTime(time);
			
			if (accuracy < Float.MAX_VALUE) {
				location.setAccuracy(accuracy);
			}
			
			if (speed < Float.MAX_VALUE) {
				location.setSpeed(speed);
			}
			
			if (altitude < Double.MAX_VALUE) {
				location.setAltitude(altitude);
			}
			
			if (bearing < Float.MAX_VALUE) {
				location.setBearing(bearing);
			}

			return location;
		}
		
		/** Gets the network location stated in the DataCollection object */
		public synchronized Location getNetworkLocation() {
			
			// Same sentinel rule as getGpsLocation. Latitude, longitude and time default to 0, and
			// a missing accuracy leaves the Location without one.
			long time = getLong(NETWORK_LOCATION_FIX_TIME, 0);
			float accuracy = getFloat(NETWORK_LOCATION_ACCURACY, Float.MAX_VALUE);
						
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(getDouble(NETWORK_LOCATION_LAT, 0));
			location.setLongitude(getDouble(NETWORK_LOCATION_LON, 0));
			location.setTime(time);
			
			if (accuracy < Float.MAX_VALUE) {
				location.setAccuracy(accuracy);
			}

			return location;
		}
		
		/**
		 * Builds both locations from the stored keys and returns the one compareLocations picks.
		 */
		public synchronized Location getBestLocation() {
			
			int compareTo;
			Location gps = null;
			Location network = null;
			
			// Any exception while building or comparing the locations is logged and gives null.
			try {
				gps = getGpsLocation();
				network = getNetworkLocation();
				compareTo = compareLocations(gps, network);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
				return null;
			}
			
			// A compare result of 0 selects the GPS location, 1 the network location, and any
			// other value gives null.
			if (compareTo == 0) {
				return gps;
			} else if (compareTo == 1) {
				return network;
			} else {
				return null;
			}
		}
		
		/**
		 * Same as getBestLocation, but the choice comes from compareLocationsForNavigation.
		 */
		public synchronized Location getBestLocationForNavigation() {
			
			int compareTo;
			Location gps = null;
			Location network = null;
			
			try {
				gps = getGpsLocation();
				network = getNetworkLocation();
				compareTo = compareLocationsForNavigation(gps, network);
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
				return null;
			}				
				
			// 0 selects the GPS location, 1 the network location, and anything else gives null.
			if (compareTo == 0) {
				return gps;
			} else if (compareTo == 1) {
				return network;
			} else {
				return null;
			}
		}
		
		public boolean hasCidLac() {
			
			// A missing or non-numeric cid or lac reads as -1. A value of 0 is treated as absent
			// as well.
			int cid = getInt(CELL_LOCATION_GSM_CID, -1);
			int lac = getInt(CELL_LOCATION_GSM_LAC, -1);
			
			
			// For LTE only the cid is required, since LTE cells carry a TAC rather than a LAC. The
			// type is matched ignoring case.
			if (getString(CELL_LOCATION_TYPE, "").equalsIgnoreCase("lte")) {
				if (cid > 0) {
					return true;
				}
				else {
					return false;
				}
			}
			
			if (cid > 0 && lac > 0) {
				return true;
			}
			else {
				return false;
			}
		}
		
		public int getCid() {
			// -1 means the key is missing or its value is not a number.
			return getInt(CELL_LOCATION_GSM_CID, -1);
		}

		public int getLac() {
			return getInt(CELL_LOCATION_GSM_LAC, -1);
		}
		
		public int getTac() {
			return getInt(CELL_LOCATION_GSM_TAC, -1);
		}
		
		public int getNetworkMcc() {
			return getInt(CELL_LOCATION_GSM_MCC, -1);
		}

		public int getNetworkMnc() {
			return getInt(CELL_LOCATION_GSM_MNC, -1);
		}

		public long getTimestamp() {
			// Returns -1 when the key is absent or not a number, for example in a collection
			// copied from null.
			return getLong(TIME_STAMP, -1);
		}

		@Deprecated
		public synchronized String getCsvHeaderFieldsString() {
			// Always returns an empty string.
			return "";
		}
		
		@Deprecated
		public synchronized String toCsvString() {
			// Always returns an empty string.
			return "";
		}

		/**
		 * Returns a JSON string object of the DataCollection object
		 */
		public synchronized String toJsonString() {
			return toJsonString(false);
		}

		public synchronized String toJsonString(boolean pretty) {

			// Create json object
			JSONObject jsonObject = new JSONObject();
			
			// Loop through values
			Set<String> loopkeys = ((AbstractMap<String, Object>) mData).keySet();
			// ConcurrentHashMap iteration is weakly consistent. Puts made by other threads during
			// this loop may or may not appear, but no ConcurrentModificationException is thrown.
			// This method is synchronized while the put methods are not, so writers are not
			// blocked.
			for (String key : loopkeys) {
				
				Object obj = mData.get(key);
				
				// Get JSON value required
				String keyJson = null;
				String mappedGroup = null;
				
				// JSON_MAPPING is scanned linearly for each key, and the first matching row wins.
				// A later row with the same first column is never used. Keys with no row are never
				// written to the JSON, for example IMEI, DEVICE_ID or BATTERY_STATUS.
				for (int i = 0; i < JSON_MAPPING.length; i++) {
					if (JSON_MAPPING[i][0].equals(key)) {
						keyJson = JSON_MAPPING[i][1];
						mappedGroup = JSON_MAPPING[i][2];
						break;
					}
				}
				
				if (obj == null || keyJson == null) {
					continue;
				}
						
				try {
					if (mappedGroup == null) {
						// Browser results must be stored as the text of a JSON array, and they go
						// at the top level under "event_httppageload". A non-String value is
						// dropped. Text that does not parse throws and is logged below.
						if (key.equals(JSON_BROWSER_TEST_RESULTS)) {
							if (obj instanceof String) {
								jsonObject.put(keyJson, new JSONArray((String)obj));
							}
							continue;
						}

						// -- vendor bespoke -- //
						// We set the first level of the JSON object using the "key" value defined by the vendor

						if (key.equals(JSON_VENDOR_BESPOKE)) {
							// The value must be the text of a JSON object whose "key" member names
							// the top-level entry, and that member is removed before nesting. For
							// example, {"key":"extra","a":1} becomes "extra":{"a":1}. A non-String
							// value is dropped.
							if (obj instanceof String) {
								JSONObject jsonExtra = new JSONObject((String)obj);
								String topLevelKeyValue = jsonExtra.optString("key");
								if (topLevelKeyValue.length() > 0) {
									jsonExtra.remove("key");
									jsonObject.put(topLevelKeyValue, jsonExtra);
								}
							}
							continue;
						}
						// -- vendor bespoke -- //

						if (obj instanceof String) {
							// Empty strings are omitted, so a key set to "" looks the same in the
							// JSON as a missing key.
							if (((String)obj).length() > 0) {
								jsonObject.put(keyJson, obj);
							}
						}
						else if (obj instanceof NeighbouringCellList) {
							
							// Empty lists are omitted rather than written as [].
							if (((NeighbouringCellList)obj).size() > 0) {
								jsonObject.put(keyJson, ((NeighbouringCellList)obj).toJsonArray());
							}
						}
						else if (obj instanceof WifiScanList) {
							
							if (((WifiScanList)obj).size() > 0) {
								jsonObject.put(keyJson, ((WifiScanList)obj).toJsonArray());
							}
						}
						else if (obj instanceof PermissionsList) {
							
							if (((PermissionsList)obj).size() > 0) {
								jsonObject.put(keyJson, ((PermissionsList)obj).toJsonArray());
							}
						}
						else {
							// Other values, such as Integer, Long, Double and Boolean, are written
							// as they are. A NaN or infinite Double makes put throw, and that key
							// is then logged and skipped.
							jsonObject.put(keyJson, obj);
						}
					}
					else {
						JSONObject groupJson;
						// Grouped keys are nested in an object named by the third column of the
						// mapping, created on the first key of that group. The object is created
						// before the value is checked. A group whose only values are empty strings
						// or non-String array values therefore still appears as {}.
						if (jsonObject.has(mappedGroup)) {
							groupJson = jsonObject.getJSONObject(mappedGroup);
						}
						else {
							groupJson = new JSONObject();
							jsonObject.put(mappedGroup, groupJson);
						}
						
						// These keys must be stored as the text of a JSON array and are parsed
						// into arrays. Any other value type is dropped. An empty string fails to
						// parse and is logged.
						if (key.equals(JSON_CALL_SERVICE_TRACKER_POINTS) ||
							key.equals(JSON_TEST_GROUP_UIDS) ||
							key.equals(JSON_QUEST_TEST_GROUP_UIDS) ||
							key.equals(JSON_VIDEO_TEST_TESTS) ||
							key.equals(JSON_DATA_DOWNLOAD_POINTS) ||
							key.equals(JSON_DATA_UPLOAD_POINTS) ||
							key.equals(JSON_VIDEO_TEST_DOWNLOAD_POINTS) ||
							key.equals(JSON_QUEST_TEST_GROUP_ROUTE_WAYPOINTS)) {
						
							if (obj instanceof String) {
								groupJson.put(keyJson, new JSONArray((String)obj));
							}
							continue;
						}
						
						// Two keys that map to the same name in one group overwrite each other.
						// Which one remains depends on the map's iteration order.
						if (obj instanceof String) {
							if (((String)obj).length() > 0) {
								groupJson.put(keyJson, obj);
							}
						}
						else {
							groupJson.put(keyJson, obj);
						} 
					}
				} catch (Exception e) {
					// A failure affects only this key, and the loop continues with the rest.
					BralatroTools.logException(getClass().getName(), e);
				}
			}
			
			if (pretty) {
				try {
					// toString(4) indents by four spaces and can throw JSONException. In that case
					// the compact form is returned instead.
					return jsonObject.toString(4);
				} catch (Exception e) {
					return jsonObject.toString();
				}
			}
			else {
				return jsonObject.toString();
			}
		}
		
		public boolean isInService() {
			String serviceState = getString(SERVICE_STATE, null);
			// The match is case-sensitive, unlike isInFlightMode.
			if (serviceState != null && serviceState.equals(SERVICE_STATE_IN_SERVICE)) {
				return true;
			} else {
				return false;
			}
		} 
		
		public int getSignal() {
			// -1 when no signal strength is stored or the value is not a number.
			return getInt(SIGNAL_STRENGTH, -1);
		}
		
		public String getNetworkType() {
			// Returns null, not "", when the key is absent.
			return getString(NETWORK_TYPE, null);
		}
		
		public int getNetworkTypeGeneration() {
			
			// Reads the cell technology, not NETWORK_TYPE. null gives 0, "lte" gives 4 and "umts"
			// gives 3. Every other value, including "" and "gsm", gives 2.
			String value = getString(DataCollection.CELL_LOCATION_TYPE, null);
			
			if (value == null) {
				return 0;
			}
			
			if (value.equalsIgnoreCase("lte")) {
				return 4;
			} else if (value.equalsIgnoreCase("umts")) {
				return 3;
			} else {
				return 2;
			}
		}
		
		public boolean isInFlightMode() {
			String serviceState = getString(SERVICE_STATE, null);
			if (serviceState != null) {
				// Matches "telephony_off" ignoring case.
				if (serviceState.equalsIgnoreCase(DataCollection.SERVICE_STATE_TELEPHONY_OFF)) {
					return true;
				}
			}
			
			return false;
		}
		
		public String getServiceState() {
			// Returns null, not "", when the key is absent.
			return getString(SERVICE_STATE, null);
		}
		
		
}
