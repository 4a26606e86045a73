/*
 * Keeps the SDK's process-wide configuration in static fields and hands it out to the rest of the
 * service. updateSettings fills the fields from the service's manifest meta-data, turns on debug
 * mode when a matching debugger package is installed, and then calls refreshSharedSettings, which
 * layers user choices and test overrides from the default shared preferences on top. Most getters
 * that take a Context ask the remote settings singleton first when ENABLE_REMOTE_SETTINGS is set
 * and fall back to the local field. The URL builders join BASE_URL, a collection path and an
 * endpoint under the scheme and host switches. The rest covers SIM, roaming, sleep and battery
 * checks and a few identifiers kept in the SDK's own preference file.
 */
package com.bralatro.mcc.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroMobileCountryNetworkCode;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.DeprecationLevel;
import kotlin.ReplaceWith;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is static, so one set of values is shared by all callers in the process.
 * updateSettings has to run before operator codes, BASE_URL or the feature flags reflect the
 * manifest; until then the field initializers below are what every getter and URL builder sees.
 */
public class MccServiceSettings {

    /**
     * Names the SDK's private preference file. It is separate from the default preferences that
     * refreshSharedSettings reads, and it holds the installation id, a stored IMSI, the MSISDN and
     * the last registration timestamp.
     */
    public static final String SHARED_PREFERENCES_NAME = "com.bralatro.mcc.sdk.SHARED_PREFERNCES";

    @Deprecated public static boolean LOG_TO_FILE = true;
    public static final long LOCATION_UPDATE_INTERVAL_ON_DEMAND = -1L*60L*1000L;   // One minute, negative
    /**
     * Default of 60000 ms; updateSettings does not change it.
     */
    public static long LOCATION_REFRESH_DURATION = 60*1000;

    /**
     * Default of 3600000 ms (one hour). updateSettings replaces it only with a manifest value of
     * at least 600000 ms, and getDataSendingIntervalDefault returns a remote value ahead of it.
     */
    private static long SEND_DATA_INTERVAL = 3600*1000;
    /**
     * 3*3600*1000 = 10800000 ms. It has the same 600000 ms floor in updateSettings, and
     * getSettingsCheckDefault lets a remote value override it in the same way.
     */
    private static long CHECK_SETTINGS_INTERVAL = 3*3600*1000;
    /**
     * updateSettings passes the current value as the default when it reads
     * "data_monitor_interval", so a missing entry keeps one hour (3600000 ms).
     * getDataMonitorInterval prefers a remote value.
     */
    public static long DATA_REPORT_INTERVAL = 1*3600*1000;
    /**
     * Byte thresholds of 1024. Each data session getter returns one of these local values when no
     * matching remote setting exists.
     */
    private static long DATA_SESSION_MONITOR_DOWNLOAD_SIZE_THRESHOLD = 1*1024;
    private static long DATA_SESSION_MONITOR_UPLOAD_SIZE_THRESHOLD = 1*1024;
    /**
     * A speed threshold of 0 is returned as-is when no remote value is set.
     */
    private static long DATA_SESSION_MONITOR_DOWNLOAD_SPEED_THRESHOLD = 0;
    private static long DATA_SESSION_MONITOR_UPLOAD_SPEED_THRESHOLD = 0;
    /**
     * Duration thresholds in milliseconds, 1000 each by default.
     */
    private static long DATA_SESSION_MONITOR_DURATION_DOWNLOAD_THRESHOLD = 1*1000;
    private static long DATA_SESSION_MONITOR_DURATION_UPLOAD_THRESHOLD = 1*1000;
    private static boolean DATA_SESSION_MONITOR_USE_CELLULAR_ONLY = true;
    /**
     * Minimum speed test sample lengths of 250 ms. getDownloadMinimumSampleDuration and
     * getUploadMinimumSampleDuration return them when the remote settings lack
     * "Speedtest/DownloadSampleDuration" or "Speedtest/UploadSampleDuration".
     */
    private static long DOWNLOAD_MINIMUM_SAMPLE_DURATION = 250;
    private static long UPLOAD_MINIMUM_SAMPLE_DURATION = 250;

    public static long YOUTUBE_TEST_DURATION = 30*1000;

    /**
     * Preference keys a test screen can write in the default shared preferences.
     * refreshSharedSettings reads the numeric ones with getString and cleans them before parsing.
     * A value stored with another type makes getString throw inside that key's own guard, which
     * resets the override to 0.
     */
    public static final String PREFERENCE_KEY_OVERRIDE_LAT = "override_lat";
    public static final String PREFERENCE_KEY_OVERRIDE_LON = "override_lon";
    public static final String PREFERENCE_KEY_OVERRIDE_ACCUARCY = "override_accuracy";
    public static final String PREFERENCE_KEY_OVERRIDE_AGE = "override_age";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMCC = "override_simmcc";
    public static final String PREFERENCE_KEY_OVERRIDE_SIMMNC = "override_simmnc";
    public static final String PREFERENCE_KEY_OVERRIDE_MCC = "override_mcc";
    public static final String PREFERENCE_KEY_OVERRIDE_MNC = "override_mnc";
    public static final String PREFERENCE_KEY_USE_MCCCOLLECTDEV = "use_mcccollectdev";
    public static final String PREFERENCE_KEY_USE_BRALATRO_SERVER = "use_bralatro_server";
    public static final String PREFERENCE_KEY_OVERRIDE_TECHNOLOGY = "override_technology";
    public static final String PREFERENCE_KEY_OVERRIDE_CID = "override_cid";
    public static final String PREFERENCE_KEY_OVERRIDE_LAC = "override_lac";
    public static final String PREFERENCE_KEY_OVERRIDE_SERVICE_STATE = "override_service_state";
    public static final String PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH = "override_signal_strength";
    /**
     * The key text differs from the constant's name. The value is stored and read as a boolean.
     */
    public static final String PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS = "override_location_null";
    /**
     * Unlike the override keys, a missing entry restores the default of true rather than keeping
     * the last value.
     */
    public static final String ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY = "mccapi_enable_scheduled_background_tests";

    /**
     * A value of 0 (or null for the strings) means no override. refreshSharedSettings resets each
     * of these fields when its preference key is missing, so deleting the preference clears the
     * override. The SIM and roaming checks here apply the MCC/MNC overrides only while
     * DEBUG_MODE_ENABLED is set.
     */
    public static double OVERRIDE_LAT = 0;
    public static double OVERRIDE_LON = 0;
    public static long OVERRIDE_AGE = 0;
    public static double OVERRIDE_ACCURACY = 0;
    public static boolean OVERRIDE_INVALIDATE_LOCATIONS = false;
    public static int OVERRIDE_MCC = 0;
    public static int OVERRIDE_MNC = 0;
    public static int OVERRIDE_SIMMCC = 0;
    public static int OVERRIDE_SIMMNC = 0;
    public static int OVERRIDE_TECHNOLOGY = 0;
    public static int OVERRIDE_CID = 0;
    public static int OVERRIDE_LAC = 0;
    public static int OVERRIDE_SIGNAL_STRENGTH = 0;
    public static String OVERRIDE_SERVICE_STATE = null;
    /**
     * Set only in updateSettings' debug stage from "debug_msisdn" and trimmed there. getMsisdn
     * returns it ahead of any stored number while debug mode is on.
     */
    public static String OVERRIDE_MSISDN = null;
    /**
     * In debug mode, switches the collection path in the URL builders from "mcccollect" to
     * "mcccollectdev".
     */
    public static boolean USE_MCCCOLLECTDEV = false;
    /**
     * Becomes true only in updateSettings, when a debugger package signed with this app's
     * certificate is installed. Nothing in this class sets it back to false.
     */
    public static boolean DEBUG_MODE_ENABLED = false;
    /**
     * In debug mode, makes most URL builders use a fixed host instead of BASE_URL and always use
     * https.
     */
    public static boolean USE_BRALATRO_SERVER = false;

    /**
     * Controlled by ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY. getScheduledTestScript
     * returns null whenever this is false.
     */
    public static boolean ENABLE_SCHEDULED_BACKGROUND_TESTS = true;

    /**
     * Stays 0 until updateSettings reads "app_operator". Values above 100000 switch getAppType to
     * "api" and make getAppVersionNumber return the fixed SDK version.
     */
    private static int APP_OPERATOR = 0;
    /**
     * Read from the manifest "app_type" and may be null. getAppType returns it whenever it is
     * non-empty.
     */
    private static String CUSTOM_APP_TYPE;
    /**
     * updateSettings stores an empty string, never null, when the manifest lacks "operator_name".
     */
    private static String OPERATOR_NAME = "MCC";
    private static String OPERATOR_CODE = "GENERIC";
    /**
     * A value of 0 means no home network is configured. updateSettings then forces
     * DISABLE_WITH_COMPETITOR_SIM to false, because no SIM could be judged a competitor's.
     */
    private static int OPERATOR_MCC = 0;
    /**
     * The MNCs accepted for OPERATOR_MCC, built from the comma list "operator_mncs" or the single
     * "operator_mnc". getOperatorMnc returns this array object itself, so writing into the
     * returned array changes every later SIM check.
     */
    private static int[] OPERATOR_MNC = {0};
    private static String BASE_URL = "primary-host.example";
    /**
     * Used only by headerEnrichmentCheckUrl. It falls back to BASE_URL when the manifest lacks
     * "he_base_url".
     */
    private static String HE_BASE_URL = "primary-host.example";
    /**
     * The collection path segment for release-mode URLs. It equals the literal "mcccollect" the
     * debug branches start from, and this class never reassigns it.
     */
    private static String MCC_COLLECT_BASE = "mcccollect";

    /**
     * The initializers of these flags hold only until updateSettings succeeds, and several
     * manifest defaults differ from them. For example, COLLECT_DIALLED_NUMBERS starts false but
     * becomes true when "collect_dialled_numbers" is missing, and SLEEP_AT_NIGHT starts true but
     * becomes false when "sleep_at_night" is missing.
     */
    private static boolean ENABLE_ANONYMOUS_REGISTRATION_OPTION = false;
    private static boolean DISABLE_WITH_COMPETITOR_SIM = false;
    private static boolean REGISTRATION_REQUIRES_HE_MSISDN = false;
    public static boolean DATA_SIM_COLLECTION_ONLY = false;
    public static boolean ALLOW_COMPETITOR_SIM = true;
    /**
     * Read only by the deprecated getCollectWhileRoaming getters.
     */
    private static boolean COLLECT_WHILE_ROAMING = true;
    private static boolean COLLECT_DIALLED_NUMBERS = false;
    /**
     * When false, isUserRoaming compares the network MCC with OPERATOR_MCC instead of the SIM's
     * MCC.
     */
    private static boolean USE_SIM_FOR_ROAMING_DETECTION = true;
    private static boolean USE_HTTP_ONLY = false;
    /**
     * Sets the scheme only for the three default speed test URLs, which ignore USE_HTTP_ONLY.
     */
    private static boolean USE_HTTPS_FOR_DEFAULT_SPEEDTEST = false;
    /**
     * Both the manifest and the "background_network_connection" preference write these two flags.
     * refreshSharedSettings runs last, so a stored preference wins. isCurrentDataConnectionValid
     * enforces them.
     */
    private static boolean SEND_DATA_OVER_WIFI_ONLY = false;
    private static boolean SEND_DATA_OVER_2G = true;
    /**
     * The "monitor_app_data" preference also overwrites this flag. getMonitorAppDataUsage(Context)
     * returns false on Android N and later whatever its value.
     */
    private static boolean MONITOR_APP_DATA_USAGE = true;
    private static boolean SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = false;
    private static boolean ENABLE_BATTERY_MONITOR = false;
    private static boolean ENABLE_ROAMING_MONITOR = false;
    private static boolean ENABLE_DATA_MONITOR = false;
    private static boolean ENABLE_DATA_SESSION_MONITOR = false;
    private static boolean ENABLE_SMS_MONITOR = false;
    private static boolean ENABLE_BROADCAST_MESSAGING = false;
    /**
     * getHttpSchedulerEnabled returns this flag directly, with no remote override.
     */
    private static boolean ENABLE_HTTP_SCHEDULER = true;
    private static boolean ENABLE_HEARTBEAT_SCHEDULER = false;
    private static boolean COLLECT_ONLY_OPERATOR_CELLS = true;

    @Deprecated public static boolean USE_BACKGROUND_SERVICE = true;

    /**
     * Forces getCollectDialledNumbers to false before any remote or manifest value is consulted.
     * setIncognitoMode changes it in memory only.
     */
    private static boolean ENABLE_INCOGNITO_MODE = false;

    private static String OPERATOR_WIFI_NAME = "";
    private static boolean USE_GPS_FOR_AUTO_ALERTS = true;
    public static boolean USE_ALTERNATE_SPEEDTEST_CALCULATION = true;
    private static boolean CLASSIFY_CALL_SETUP_FAILURE = true;
    private static boolean CHECK_FOR_SELFCARE_MESSAGES = false;

    /**
     * The sleep window runs from TURN_OFF to TURN_ON each day. The manifest sets only the hours
     * ("sleep_off_hour", "sleep_on_hour"), so the minutes keep their field values.
     */
    private static boolean SLEEP_AT_NIGHT = true;
    public static int TURN_ON_HOUR = 7;
    public static int TURN_ON_MINUTE = 0;
    public static int TURN_OFF_HOUR = 23;
    public static int TURN_OFF_MINUTE = 0;

    private static boolean SLEEP_ON_LOW_BATTERY = true;
    /**
     * Compared directly with the raw EXTRA_LEVEL from the battery broadcast in
     * isSleepingDueToBattery, unless "Sleep/BatteryLevel" is set remotely.
     */
    public static int BATTERY_SLEEP_LEVEL = 20;
    /**
     * From the manifest "disable_background_monitoring". When true, isMonitoringDisabled returns
     * true without looking at the user preference.
     */
    public static boolean BACKGROUND_MONITORING_DISABLED = false;
    private static boolean PERFORM_SILENT_REGISTRATION = false;
    private static boolean SILENT_REGISTRATION_REQUIRES_MSISDN = false;
    private static boolean USE_AVRO_TO_SEND_DATA = true;
    /**
     * Gates every remote settings lookup in this class. When false, each getter returns its local
     * field, and getters without one return null, 0, an empty array or a fixed default.
     */
    private static boolean ENABLE_REMOTE_SETTINGS = true;

    /**
     * Defaults for the call MOS test: 60000 ms between samples, a 20000 ms start delay, 30000 ms
     * and 20 pings per sample, 600000 ms in total and 1000 ms between pings. Each has a "Call/..."
     * remote override.
     */
    public static boolean CALL_MOS_TESTING_ENABLED = false;
    public static String CALL_MOS_TESTING_URL = "http://www.google.com";
    public static long CALL_MOS_TESTING_SAMPLE_INTERVAL = 1*60*1000;
    public static long CALL_MOS_TESTING_START_DELAY = 20*1000;
    public static long CALL_MOS_TESTING_SAMPLE_MAX_TIME = 30*1000;
    public static long CALL_MOS_TESTING_SAMPLE_MAX_PINGS = 20;
    public static long CALL_MOS_TESTING_MAX_DURATION = 10*60*1000;
    public static long CALL_MOS_TESTING_INTER_PING_DELAY = 1000;

    /**
     * 30*60*1000 = 1800000 ms, returned when the remote settings lack "BroadcastMessage/Interval".
     */
    public static long BROADCAST_MESSAGE_GET_INTERVAL = 30*60*1000;

    /**
     * May become null in updateSettings when the manifest lacks "pii_data". getPiiDataSetting maps
     * null to an empty string.
     */
    public static String PII_DATA = "";
    public static String PII_REGISTRATION_URL = "";
    /**
     * A comma-separated list from the manifest. getExternalSettingsKeys splits it without trimming
     * the entries.
     */
    private static String EXTERNAL_SETTINGS_KEYS = "";
    /**
     * A JSON object with a "devices" array. getDeviceBlacklist uses it only when the remote
     * settings lack "Blacklist/Devices".
     */
    public static String DEVICE_BLACKLIST_JSON;

    public static final int COVERAGE_TRANSPARENCY = 70;
    /**
     * coverageTileServerUrl compares the tech argument with these values by equality. A combined
     * value such as 3 matches none of them and gives a null URL.
     */
    public static final int COVERAGE_2G = 1;
    public static final int COVERAGE_3G = 2;
    public static final int COVERAGE_4G = 4;
    /**
     * Defaults of 300 for accuracy and 15*60*1000 = 900000 ms for age, used when the
     * "ReportProblem/..." remote values are missing.
     */
    public static long REPORT_PROBLEM_MIN_LOCATION_ACCURACY = 300l;
    public static long REPORT_PROBLEM_MIN_LOCATION_AGE = 15*60*1000;
    public static long ALERT_END_DELAY = 5000;

    public static long ALERT_DROPPED_CALL_THRESHOLD = 3000;
    /**
     * getAutoAlertMinimumDuration returns this 10000 ms value when "AutoAlert/MinimumDuration" is
     * not set remotely.
     */
    public static long ALERT_DURATION_THRESHOLD = 10000;
    public static long ALERT_PROBLEM_CALL_THRESHOLD = 15000;
    public static long ALERT_REDIAL_ATTEMPT_THRESHOLD = 20000;
    public static long ALERT_SERVICE_CHANGE_THRESHOLD = 5000;
    public static long ALERT_LOCATION_ACCURACY_THRESHOLD = 500;
    public static long ALERT_LOCATION_REFRESH_TIMEOUT = 60000;
    public static long ALERT_LOCATION_AGE_THRESHOLD = 300000;

    /**
     * A comma list from the manifest, possibly null. getSmsMonitorMessageTypeList splits it when
     * no remote list exists.
     */
    private static String SMS_MONITOR_MESSAGE_TYPES;

    private static boolean ENABLE_WIFI_MANAGER = false;
    private static boolean COLLECT_WIFI_HOTSPOTS = false;
    private static boolean COLLECT_CELL_CHANGES = false;

    /**
     * Heartbeat defaults. The interval is 3*3600*1000 = 10800000 ms, and the thresholds of 0 are
     * returned unchanged when the "Heartbeat/..." remote keys are missing.
     */
    public static boolean HEARTBEAT_TAKE_SERVICE_POINT_ENABLED = true;
    public static long HEARTBEAT_INTERVAL = 3*3600*1000;
    public static long HEARTBEAT_INTERVAL_WHILE_SCREEN_ON = 3*3600*1000;
    public static long HEARTBEAT_WAKEUP_DURATION = 0;
    public static long HEARTBEAT_LOCATION_AGE_THRESHOLD = 0;
    public static long HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD = 0;
    public static long HEARTBEAT_LOCATION_ACCURACY_THRESHOLD = 0;

    /**
     * updateSettings keeps this non-null by storing an empty string. Splitting "" by commas gives
     * a one-element array holding an empty string.
     */
    private static String ROAMING_SMS_OPERATOR_NUMBERS = "";

    private static boolean COLLECT_AUTO_ALERTS = false;
    private static boolean COLLECT_CALL_EVENTS = false;

    /**
     * Both start false, but updateSettings defaults them to true when their manifest keys are
     * missing.
     */
    private static boolean ENABLE_DROPPED_CALL_SERVICE_TRACKING = false;
    private static boolean ENABLE_CALL_SERVICE_TRACKING = false;
    // Custom options
    private static boolean OPERATOR_SUPPORTS_VOLTE = false;

    /*
        Internal settings never changed
     */
    private static final String POI_URL = "poi.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s&type=%5$s";
    /**
     * Positional placeholders: %1$s operator, %2$s language, %3$s latitude, %4$s longitude. The
     * builders format it with Locale.US.
     */
    private static final String COVERAGE_CHECKER_URL = "coveragechecker.ashx?version=1&output=gzip&operatorid=%1$s&language=%2$s&latitude=%3$s&longitude=%4$s";
    /**
     * %1$s is the operator, %2$s the quad key and %3$s the tile key.
     */
    private static final String COVERAGE_CHECKER_TILE_SERVER_URL = "tileserver.ashx?operatorID=%1$s&quadkey=%2$s&tileKey=%3$s";
    /**
     * Filled in order with device id, operator, language, width and height by questionnaireUrl.
     */
    private static final String QUESTIONNAIRE_URL = "questionnaire.ashx?app_platform=android&deviceID=%1$s&app_operator=%2$s&language=%3$s&w=%4$s&h=%5$s";
    /**
     * Endpoint paths relative to the collection path. Each builder puts
     * "<scheme>://<host>/<collection>/" in front of one of them.
     */
    private static final String DATA_MONITOR_COLLECTION_URL = "report.ashx";
    private static final String DATA_COLLECTION_URL = "collectionhandler.ashx";
    private static final String JSON_DATA_COLLECTION_URL = "jsoncollectionhandler.ashx";
    private static final String HEADER_ENRICHMENT_CHECK_URL = "headercheck/get.ashx";
    private static final String REGISTRATION_URL = "registrationhandler.ashx";
    private static final String ROUTE_TRACKER_COLLECTION_URL = "drivetestcollectionhandler.ashx";
    private static final String REMOTE_SETTINGS_URL = "mccsettings.ashx";
    private static final String BROADCAST_MESSAGE_URL = "broadcastmessages.ashx";
    private static final String REPORTED_PROBLEM_MESSAGES_URL = "bmessage.ashx";
    private static final String TIME_SYNC_URL = "referencetime.ashx";
    private static final String UPDATE_CHECK_URL = "checkupdate.ashx";
    /**
     * %1$s takes APP_OPERATOR. For operator 12 the path becomes
     * "appsettings/speedtest_setup.android.12.txt".
     */
    private static final String SPEEDTEST_CONFIG_URL = "appsettings/speedtest_setup.android.%1$s.txt";
    private static final String SPEEDTEST_DEFAULT_DOWNLOAD_URL = "random3000x3000.jpg";
    private static final String SPEEDTEST_DEFAULT_UPLOAD_URL = "dataspeed.ashx";
    private static final String SPEEDTEST_DEFAULT_PING_URL = "latency.txt";

    /**
     * Page paths. routeSummaryUrl, buildingSummaryUrl and batterySummaryUrl append their own query
     * strings to them.
     */
    private static final String BATTERY_SUMMARY_URL = "batterymonitor.aspx";
    private static final String ROUTE_TRACKER_ROUTE_SUMMARY_URL = "myrouteanalysis.aspx";
    private static final String ROUTE_TRACKER_BUILDING_SUMMARY_URL = "mybuildinganalysis.aspx";
    /**
     * Nine positional placeholders, filled by liveStatusUrl in this order: operator, registration
     * id, UTC millis, zone offset, latitude, longitude, accuracy, cell id and LAC.
     */
    private static final String LIVE_STATUS_URL = "mynetworkstatus.aspx?operatorid=%1$s&registrationid=%2$s&utctime=%3$s&timeoffset=%4$s&lat=%5$s&lon=%6$s&accuracy=%7$s&cid=%8$s&lac=%9$s";

    /**
     * Passes readyStateAffect = true, so a SIM from another country counts as not a competitor.
     */
    public static boolean isUsingCompetitorSim(Context context) {
        return isUsingCompetitorSim(context, true);
    }

    /**
     * Decides whether the SIM belongs to the same country as the operator but to another network.
     * For OPERATOR_MCC 234 and OPERATOR_MNC {10, 15}: SIM 234/10 gives false, SIM 234/20 gives
     * true, and SIM 208/01 gives !readyStateAffect.
     */
    public static boolean isUsingCompetitorSim(Context context, boolean readyStateAffect) {
        try {
            int mcc = 0;
            int mnc = 0;
            // Reads the SIM codes first. The debug overrides replace them only when both
            // OVERRIDE_SIMMCC and OVERRIDE_SIMMNC are positive, so a lone MCC override is ignored.
            BralatroMobileCountryNetworkCode netCode = BralatroTools.getSimMccMncInt(context);
            mcc = netCode.getMcc();
            mnc = netCode.getMnc();
            if (DEBUG_MODE_ENABLED) {
                if (OVERRIDE_SIMMCC > 0 && OVERRIDE_SIMMNC > 0) {
                    mcc = OVERRIDE_SIMMCC;
                    mnc = OVERRIDE_SIMMNC;
                }
            }

            // A matching MCC returns from this block either way: false on the first MNC in the
            // list that matches, true when none does.
            if (mcc == OPERATOR_MCC) {
                for (int i=0; i<OPERATOR_MNC.length; i++) {
                    if (mnc == OPERATOR_MNC[i]) {
                        return false;
                    }
                }
                return true;
            }
            // For a SIM from another country, the caller's flag decides.
            // isUsingCompetitorSim(Context) passes true and gets false; isUsingOperatorSim passes
            // false and gets true, so it does not report a foreign SIM as the operator's.
            return !readyStateAffect;
        }
        catch (Exception e) {
            // Any failure counts as not a competitor. Through the negation, isUsingOperatorSim
            // then reports true.
            return false;
        }
    }

    /**
     * True only when the SIM's MCC equals OPERATOR_MCC and its MNC is in OPERATOR_MNC, or when the
     * lookup throws.
     */
    public static boolean isUsingOperatorSim(Context context) {
        return !isUsingCompetitorSim(context, false);
    }

    /**
     * Checks raw codes with no debug overrides and no SIM lookup. For example, (234, 15) is true
     * when OPERATOR_MCC is 234 and 15 is in OPERATOR_MNC.
     */
    public static boolean isOperatorSim(int mcc, int mnc) {
        boolean validSim = false;

        if (mcc == OPERATOR_MCC) {
            for (int i=0; i<OPERATOR_MNC.length; i++) {
                if (mnc == OPERATOR_MNC[i]) {
                    validSim = true;
                    break;
                }
            }
        }

        return validSim;
    }

    /**
     * Compares a joined MCC+MNC string, such as one read from the network, against each configured
     * MNC in turn. A null code is never the operator's.
     */
    public static boolean isOperatorSim(String code) {
        boolean validSim = false;
        if (code == null) {
            return false;
        }

        for (int i=0; i<OPERATOR_MNC.length; i++) {
            String mnc = String.valueOf(OPERATOR_MNC[i]);
            // Pads single-digit MNCs to two digits. For MCC 234 and MNC 5 the candidate is
            // "23405". Two- and three-digit MNCs are used as they are, so MNC 15 gives "23415".
            if (mnc.length() <= 1) {
                mnc = "0"+mnc;
            }
            String generateCode = String.valueOf(OPERATOR_MCC) + mnc;
            // Logs every comparison. A long MNC list therefore writes one log line per entry until
            // a match is found.
            BralatroLogger.getInstance().log("isOperatorSim", "Comparing " + code + " with " + generateCode);
            if (code.equals(generateCode)) {
                validSim = true;
                break;
            }
        }

        return validSim;
    }

    /**
     * Reports roaming when the network's country code differs from the SIM's. For example, network
     * MCC 208 with SIM MCC 234 gives true.
     */
    public static boolean isUserRoaming(Context context) {
        try
        {
            // Index 0 of the returned array is taken as the network MCC.
            int[] mcc_mnc = BralatroTools.getNetworkMccMncInt(context);
            BralatroMobileCountryNetworkCode simCode = BralatroTools.getSimMccMncInt(context);
            // With SIM-based detection off, the SIM MCC is swapped for OPERATOR_MCC. The device
            // then counts as roaming whenever the network's country differs from the operator's.
            if (!USE_SIM_FOR_ROAMING_DETECTION ) {
                simCode = simCode.copy(OPERATOR_MCC, simCode.getMnc());
            }
            int simMcc = simCode.getMcc();
            int networkMcc = mcc_mnc[0];

            // Unlike the competitor check, each debug override applies on its own. A positive
            // OVERRIDE_MCC alone is enough to change the network side.
            if (DEBUG_MODE_ENABLED) {
                if (OVERRIDE_MCC > 0) {
                    networkMcc = OVERRIDE_MCC;
                }
                if (OVERRIDE_SIMMCC > 0) {
                    simMcc = OVERRIDE_SIMMCC;
                }
            }

            // We had a valid MCC from Network
            if (networkMcc > 0) {
                if (networkMcc != simMcc) {
                    return true;
                }
            }
        }
        catch (Exception e) {}

        return false;
    }

    /**
     * Reads an int meta-data entry that may have been stored as an Integer or as text. A missing
     * key, a null bundle or name, a null value or unparseable text all give defValue, because the
     * exceptions land in the catch.
     */
    private static int readBundleInt(Bundle bundle, String name, int defValue)
    {
        int value = defValue;

        try
        {
            if ( (bundle != null) && (name != null) )
            {
                if (bundle.containsKey(name))
                {
                    Object obj = bundle.get(name);

                    if (obj instanceof Integer)
                    {
                        value = ((Integer) obj).intValue();
                    }
                    else
                    {
                        // Text values go through Integer.parseInt, so "42" becomes 42 but "42.0"
                        // or " 42" throws and returns defValue.
                        value = Integer.parseInt(obj.toString());
                    }
                }
            }
        }
        catch (Exception e)
        {
            value = defValue;
        }

        return value;
    }

    /**
     * Accepts Integer or Long values directly and parses anything else as text. A Double stored in
     * the manifest, such as 3600000.0, fails Long.parseLong and returns defValue.
     */
    private static long readBundleLong(Bundle bundle, String name, long defValue)
    {
        long value = defValue;

        try
        {
            if ( (bundle != null) && (name != null) )
            {
                if (bundle.containsKey(name))
                {
                    Object obj = bundle.get(name);

                    if (obj instanceof Integer)
                    {
                        value = ((Integer) obj).longValue();
                    }
                    else if (obj instanceof Long)
                    {
                        value = ((Long) obj).longValue();
                    }
                    else
                    {
                        value = Long.parseLong(obj.toString());
                    }

                }
            }
        }
        catch (Exception e)
        {
            value = defValue;
        }

        return value;
    }

    /**
     * Widens Float to double and parses other types from text, so an Integer 5 becomes 5.0 through
     * "5". Unparseable text returns defValue.
     */
    private static double readBundleDouble(Bundle bundle, String name, double defValue)
    {
        double value = defValue;

        try
        {
            if ( (bundle != null) && (name != null) )
            {
                if (bundle.containsKey(name))
                {
                    Object obj = bundle.get(name);

                    if (obj instanceof Double)
                    {
                        value = ((Double) obj).doubleValue();
                    }
                    else if (obj instanceof Float)
                    {
                        value = ((Float) obj).floatValue();
                    }
                    else
                    {
                        value = Double.parseDouble(obj.toString());
                    }

                }
            }
        }
        catch (Exception e)
        {
            value = defValue;
        }

        return value;
    }

    /**
     * Accepts a real Boolean or the texts true/1/yes and false/0/no in any case. Unrecognised text
     * such as "2" keeps defValue without throwing.
     */
    private static boolean readBundleBoolean(Bundle bundle, String name, boolean defValue)
    {
        boolean value = defValue;

        try
        {
            if ( (bundle != null) && (name != null) )
            {
                if (bundle.containsKey(name))
                {
                    Object obj = bundle.get(name);

                    if (obj instanceof Boolean)
                    {
                        value = ((Boolean) obj).booleanValue();
                    }
                    else
                    {
                        String str = obj.toString();

                        if (str.equalsIgnoreCase("true") || str.equalsIgnoreCase("1") || str.equalsIgnoreCase("yes"))
                        {
                            value = true;
                        }
                        else if (str.equalsIgnoreCase("false") || str.equalsIgnoreCase("0") || str.equalsIgnoreCase("no"))
                        {
                            value = false;
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            value = defValue;
        }

        return value;
    }

    public static int getOperatorMcc() {
        return OPERATOR_MCC;
    }

    /**
     * Returns the live array rather than a copy.
     */
    public static int[] getOperatorMnc() {
        return OPERATOR_MNC;
    }

    /**
     * Runs in two stages and then refreshes from preferences. Stage one loads the manifest
     * meta-data; a failure anywhere in it is swallowed and the fields not yet reached keep their
     * old values. Stage two switches on debug mode and its overrides. Finally
     * refreshSharedSettings runs, so for every field that both the manifest and the preferences
     * write, the preference value wins.
     */
    public static void updateSettings(Context ctx) {

        try
        {
            // Read the service metadata
            ComponentName comp = new ComponentName(ctx, "com.bralatro.mcc.api.MccService");
            PackageManager pm = ctx.getPackageManager();
            // getServiceInfo throws when the service component is not declared, which abandons all
            // of stage one.
            ServiceInfo info = pm.getServiceInfo(comp, PackageManager.GET_META_DATA);
            // If the service has no meta-data, b is null. readBundleInt then returns 0 for
            // APP_OPERATOR, but the direct b.getString call below throws, and the rest of stage
            // one is skipped.
            Bundle b = info.metaData;

            APP_OPERATOR = readBundleInt(b, "app_operator", 0);
            CUSTOM_APP_TYPE = b.getString("app_type");
            // Missing names become empty strings so that string concatenation and the version
            // builders never see null.
            OPERATOR_NAME = b.getString("operator_name");
            if (OPERATOR_NAME == null) {
                OPERATOR_NAME = "";
            }
            OPERATOR_CODE = b.getString("operator_code");
            if (OPERATOR_CODE == null) {
                OPERATOR_CODE = "";
            }
            // The operator codes must be loaded before "app_operator_for_operator_sims" is handled
            // below, because that check calls isUsingOperatorSim.
            OPERATOR_MCC = readBundleInt(b, "operator_mcc", 0);

            ENABLE_INCOGNITO_MODE = readBundleBoolean(b, "enable_incognito_mode", false);
            ENABLE_ANONYMOUS_REGISTRATION_OPTION = readBundleBoolean(b, "enable_anonymous_registration_option", false);

            BralatroTools.logInfo("MccServiceSettings", "Setting up for " + OPERATOR_NAME + "(" + APP_OPERATOR + ")");

            // A guard of its own, so that a malformed MNC list is logged without abandoning the
            // rest of stage one.
            try {
                if (b.containsKey("operator_mncs")) {
                    String mncArray = b.get("operator_mncs").toString();
                    // Splits on commas with any surrounding spaces. "10, 15 ,20" gives {10, 15,
                    // 20}. A non-numeric entry throws during parsing and leaves that slot and
                    // every later slot at 0.
                    String[] mncs = mncArray.split("\\s*,\\s*");
                    OPERATOR_MNC = new int[mncs.length];
                    for (int i=0; i<mncs.length; i++) {
                        OPERATOR_MNC[i] = Integer.parseInt(mncs[i]);
                    }
                }
                else {
                    // Without a list, the single "operator_mnc" entry becomes a one-element array,
                    // defaulting to {0}.
                    OPERATOR_MNC = new int[1];
                    OPERATOR_MNC[0] = readBundleInt(b, "operator_mnc", 0);
                }
            }
            catch (Exception e) {
                BralatroTools.logError("MccServiceSettings", e.toString());
            }


            BASE_URL = b.getString("base_url");
            HE_BASE_URL = b.getString("he_base_url");
            if (BASE_URL == null) {
                // Restores the built-in host when the manifest lacks "base_url".
                BASE_URL = "primary-host.example";
            }
            if (HE_BASE_URL == null) {
                // This runs after BASE_URL has been defaulted, so the header enrichment host is
                // never null.
                HE_BASE_URL = BASE_URL;
            }

            USE_HTTP_ONLY = readBundleBoolean(b, "use_http_only", false);
            USE_HTTPS_FOR_DEFAULT_SPEEDTEST = readBundleBoolean(b, "use_https_for_default_speedtest", false);
            REGISTRATION_REQUIRES_HE_MSISDN = readBundleBoolean(b, "registration_requires_he_msisdn", false);
            DISABLE_WITH_COMPETITOR_SIM = readBundleBoolean(b, "disable_with_competitor_sim", false);
            DATA_SIM_COLLECTION_ONLY = readBundleBoolean(b, "data_sim_collection_only", false);
            ALLOW_COMPETITOR_SIM = readBundleBoolean(b, "allow_competitor_sim", true);
            // Defaults to true here even though the field starts false.
            COLLECT_DIALLED_NUMBERS = readBundleBoolean(b, "collect_dialled_numbers", true);
            COLLECT_WHILE_ROAMING = readBundleBoolean(b, "collect_while_roaming", true);
            PERFORM_SILENT_REGISTRATION = readBundleBoolean(b, "perform_silent_registration", false);
            SILENT_REGISTRATION_REQUIRES_MSISDN = readBundleBoolean(b, "silent_registration_requires_msisdn", false);
            USE_AVRO_TO_SEND_DATA = readBundleBoolean(b, "use_avro_to_send_data", true);
            SEND_DATA_OVER_2G = readBundleBoolean(b, "send_data_over_2g", true);
            SEND_DATA_OVER_WIFI_ONLY = readBundleBoolean(b, "send_data_over_wifi_only", false);
            // Defaults to false here even though the field starts true. The "monitor_app_data"
            // preference can still turn it back on.
            MONITOR_APP_DATA_USAGE = readBundleBoolean(b, "monitor_app_data_usage", false);
            COLLECT_ONLY_OPERATOR_CELLS = readBundleBoolean(b, "collect_only_operator_cells", true);
            SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING = readBundleBoolean(b, "send_data_over_mobile_data_while_roaming", false);
            ENABLE_BATTERY_MONITOR = readBundleBoolean(b, "enable_battery_monitor", false);
            ENABLE_WIFI_MANAGER = readBundleBoolean(b, "enable_wifi_manager", false);
            ENABLE_REMOTE_SETTINGS = readBundleBoolean(b, "enable_remote_settings", true);
            ENABLE_ROAMING_MONITOR = readBundleBoolean(b, "enable_roaming_monitor", true);
            ENABLE_DATA_SESSION_MONITOR = readBundleBoolean(b, "enable_data_session_monitor", false);
            ENABLE_SMS_MONITOR = readBundleBoolean(b, "enable_sms_monitor", false);
            ENABLE_BROADCAST_MESSAGING = readBundleBoolean(b, "enable_broadcast_messaging", false);
            ENABLE_HTTP_SCHEDULER = readBundleBoolean(b, "enable_http_scheduler", true);
            ENABLE_HEARTBEAT_SCHEDULER = readBundleBoolean(b, "enable_heartbeat_scheduler", true);
            // May stay null. getSmsMonitorMessageTypeList checks for that before splitting.
            SMS_MONITOR_MESSAGE_TYPES = b.getString("sms_monitor_message_types");
            ROAMING_SMS_OPERATOR_NUMBERS = b.getString("roaming_sms_operator_numbers");
            if (ROAMING_SMS_OPERATOR_NUMBERS == null) {
                ROAMING_SMS_OPERATOR_NUMBERS = "";
            }

            ENABLE_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_call_service_tracking", true);
            ENABLE_DROPPED_CALL_SERVICE_TRACKING = readBundleBoolean(b, "enable_dropped_call_service_tracking", true);

            COLLECT_WIFI_HOTSPOTS = readBundleBoolean(b, "collect_wifi_hotspots", false);
            OPERATOR_WIFI_NAME = b.getString("operator_wifi_name");
            if (OPERATOR_WIFI_NAME == null) {
                OPERATOR_WIFI_NAME = "";
            }

            CLASSIFY_CALL_SETUP_FAILURE = readBundleBoolean(b, "classify_call_setup_failure", true);

            CHECK_FOR_SELFCARE_MESSAGES = readBundleBoolean(b, "check_for_selfcare_messages", true);

            COLLECT_CELL_CHANGES = readBundleBoolean(b, "collect_cell_changes", false);

            USE_SIM_FOR_ROAMING_DETECTION = readBundleBoolean(b, "use_sim_for_roaming_detection", true);

            ENABLE_DATA_MONITOR = readBundleBoolean(b, "enable_data_monitor", true);
            // Read as a long, with the current value as the default, so a missing entry keeps one
            // hour.
            DATA_REPORT_INTERVAL = readBundleLong(b, "data_monitor_interval", DATA_REPORT_INTERVAL);


            COLLECT_AUTO_ALERTS = readBundleBoolean(b, "collect_auto_alerts", true);
            COLLECT_CALL_EVENTS = readBundleBoolean(b, "collect_call_events", true);

            USE_GPS_FOR_AUTO_ALERTS = readBundleBoolean(b, "use_gps_for_auto_alerts", false);

            SLEEP_AT_NIGHT = readBundleBoolean(b, "sleep_at_night", false);
            // The manifest names are swapped relative to the fields: "sleep_on_hour" sets
            // TURN_ON_HOUR, the hour at which the service wakes. Only hours come from the
            // manifest.
            TURN_ON_HOUR = readBundleInt(b, "sleep_on_hour", TURN_ON_HOUR);
            TURN_OFF_HOUR = readBundleInt(b, "sleep_off_hour", TURN_OFF_HOUR);

            SLEEP_ON_LOW_BATTERY = readBundleBoolean(b, "sleep_on_low_battery", false);
            BATTERY_SLEEP_LEVEL = readBundleInt(b, "sleep_battery_level", BATTERY_SLEEP_LEVEL);

            BACKGROUND_MONITORING_DISABLED = readBundleBoolean(b, "disable_background_monitoring", false);

            USE_ALTERNATE_SPEEDTEST_CALCULATION = readBundleBoolean(b, "use_alternate_speedtest_calculation", true);

            CALL_MOS_TESTING_ENABLED = readBundleBoolean(b, "enable_call_mos_testing", false);

            // Both PII values may be null after this step. getPiiDataSetting handles that case for
            // PII_DATA.
            PII_DATA = b.getString("pii_data");
            PII_REGISTRATION_URL = b.getString("pii_registration_url");

            // Load Settings for External Settings Service
            if (b.containsKey("external_settings_keys")) {
                // Always replaced, so a manifest without the key clears keys left by an earlier
                // call.
                EXTERNAL_SETTINGS_KEYS = b.getString("external_settings_keys");
            }
            else {
                EXTERNAL_SETTINGS_KEYS = "";
            }

            // Load Settings for Device Blacklist
            if (b.containsKey("device_blacklist_json")) {
                DEVICE_BLACKLIST_JSON = b.getString("device_blacklist_json");
            }
            else {
                DEVICE_BLACKLIST_JSON = null;
            }

            // When the key is present and the SIM is the operator's, this value replaces
            // APP_OPERATOR. Debug mode is only decided in stage two, so a first call sees no debug
            // SIM overrides here.
            if (b.containsKey("app_operator_for_operator_sims")) {
                // Use a separate app operator when an operator SIM is in use
                int operatorCode = b.getInt("app_operator_for_operator_sims", -1);
                if ((operatorCode > 0) && (isUsingOperatorSim(ctx))) {
                    APP_OPERATOR = operatorCode;
                }
            }


            // Sanity checks
            if (OPERATOR_MCC == 0) {
                DISABLE_WITH_COMPETITOR_SIM = false;
            }

            long t;

            // Read as int and widened. Values under 600000 ms (ten minutes), including the 0 from
            // a missing key, are ignored. For example, 300000 keeps the one-hour default, while
            // 1800000 replaces it.
            t = readBundleInt(b, "send_data_interval", 0);
            if (t >= 10*60*1000) {
                SEND_DATA_INTERVAL = t;
            }

            t = readBundleInt(b, "settings_check_interval", 0);
            if (t >= 10*60*1000) {
                CHECK_SETTINGS_INTERVAL = t;
            }
        }
        catch (Exception ex) {}

        // Stage two. Either of its two checks failing ends in the NameNotFoundException catch,
        // which sets file logging off and leaves debug mode as it was.
        try {
            // Debug mode is enabled when the debugger package, signed with this app's key, is installed
            ctx.getPackageManager().getPackageInfo("com.bralatro.debugger", 1);
            // A debugger signed with a different certificate is turned into the same exception, so
            // it takes the not-installed path.
            if (ctx.getPackageManager().checkSignatures(ctx.getPackageName(), "com.bralatro.debugger") != PackageManager.SIGNATURE_MATCH) {
                throw new PackageManager.NameNotFoundException("com.bralatro.debugger");
            }
            DEBUG_MODE_ENABLED = true;

            // Read the service metadata
            ComponentName comp = new ComponentName(ctx, "com.bralatro.mcc.api.MccService");
            PackageManager pm = ctx.getPackageManager();
            ServiceInfo info = pm.getServiceInfo(comp, PackageManager.GET_META_DATA);
            Bundle b = info.metaData;

            // Returning here also skips the logger setup below and the final refreshSharedSettings
            // call.
            if (b == null) return;

            // Each debug override is read only when its key exists, so a missing key leaves that
            // field as it was.
            if (b.containsKey("debug_network_mcc")) {
                OVERRIDE_MCC = readBundleInt(b, "debug_network_mcc", 0);
            }
            if (b.containsKey("debug_network_mnc")) {
                OVERRIDE_MNC = readBundleInt(b, "debug_network_mnc", 0);
            }
            if (b.containsKey("debug_sim_mcc")) {
                OVERRIDE_SIMMCC = readBundleInt(b, "debug_sim_mcc", 0);
            }
            if (b.containsKey("debug_sim_mnc")) {
                OVERRIDE_SIMMNC = readBundleInt(b, "debug_sim_mnc", 0);
            }
            if (b.containsKey("debug_lat")) {
                OVERRIDE_LAT = readBundleDouble(b, "debug_lat", 0);
            }
            if (b.containsKey("debug_lon")) {
                OVERRIDE_LON = readBundleDouble(b, "debug_lon", 0);
            }
            if (b.containsKey("debug_msisdn")) {
                OVERRIDE_MSISDN = b.getString("debug_msisdn");
            }

            // Trimmed so that getMsisdn hands back the number without stray spaces from the
            // manifest text.
            if (OVERRIDE_MSISDN != null) {
                OVERRIDE_MSISDN = OVERRIDE_MSISDN.trim();
            }

            BralatroLogger logger = BralatroLogger.getInstance();
            // Sends debug logs to an "MCC" directory when no directory is set, when it is empty,
            // or when it still starts with the logger class's name prefix.
            if ((logger.getLogDirectory() == null) || (logger.getLogDirectory().startsWith("BralatroLogger")) || (logger.getLogDirectory().length()==0)) {
                logger.setLogDirectory("MCC");
            }
            logger.setLogToConsole(true);
            logger.setLogToFile(true);

            logger.setContext(ctx);

        } catch (PackageManager.NameNotFoundException e) {
            final BralatroLogger logger = BralatroLogger.getInstance();
            logger.setLogToConsole(true);
            logger.setLogToFile(false);
        }

        // Runs last, so stored preferences override what the manifest set for the network options
        // and the test overrides.
        refreshSharedSettings(ctx);
    }

    public static int getAppOperator() {
        return APP_OPERATOR;
    }

    public static String getOperatorName() {
        return OPERATOR_NAME;
    }

    public static String getOperatorCode() {
        return OPERATOR_CODE;
    }

    public static boolean isAnonymousRegistrationEnabled() {
        return ENABLE_ANONYMOUS_REGISTRATION_OPTION;
    }

    /**
     * Will refresh the settings from the shared preferences as they can be altered outside the service.
     */
    public static void refreshSharedSettings(Context ctx)
    {
        try
        {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

            if (sharedPref.contains("monitor_app_data")) {
                MONITOR_APP_DATA_USAGE = sharedPref.getBoolean("monitor_app_data", MONITOR_APP_DATA_USAGE);
            }

            if (sharedPref.contains("background_network_connection")) {
                // Stored as text and parsed: 2 means WiFi only, 1 means WiFi or faster mobile, 0
                // allows 2G as well.
                String option = sharedPref.getString("background_network_connection", "0");
                int code = Integer.parseInt(option);
                // Codes other than 0, 1 and 2 match no case and leave both send flags as they
                // were.
                switch (code) {
                    case 2: {
                        // WIFI only
                        SEND_DATA_OVER_WIFI_ONLY = true;
                        SEND_DATA_OVER_2G = false;
                        break;
                    }
                    case 1: {
                        // WIFI or 3G
                        SEND_DATA_OVER_WIFI_ONLY = false;
                        SEND_DATA_OVER_2G = false;
                        break;
                    }
                    case 0: {
                        // WIFI, 3G or 2G
                        SEND_DATA_OVER_WIFI_ONLY = false;
                        SEND_DATA_OVER_2G = true;
                        break;
                    }
                }
            }

            // Both coordinates must be stored. With either missing, or either cleaning to an empty
            // string or failing to parse, both are reset to 0 so that half an override is never
            // left in place.
            if ( (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_LAT)) && (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_LON)) ) {
                try {
                    String txt = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_LAT, "0");
                    txt = BralatroTools.cleanNumericString(txt);
                    String txt2 = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_LON, "0");
                    txt2 = BralatroTools.cleanNumericString(txt2);
                    if ( (txt.length() > 0) && (txt2.length() > 0) ) {
                        OVERRIDE_LAT = Double.parseDouble(txt);
                        OVERRIDE_LON = Double.parseDouble(txt2);
                    } else {
                        OVERRIDE_LAT = 0;
                        OVERRIDE_LON = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_LAT = 0;
                    OVERRIDE_LON = 0;
                }
            } else {
                OVERRIDE_LAT = 0;
                OVERRIDE_LON = 0;
            }

            // A stored value of the wrong type throws inside getBoolean and is swallowed, which
            // keeps the previous flag.
            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS)) {
                try {
                    OVERRIDE_INVALIDATE_LOCATIONS = sharedPref.getBoolean(PREFERENCE_KEY_OVERRIDE_INVALIDATE_LOCATIONS, false);
                } catch (Exception ex) {
                }
            } else {
                OVERRIDE_INVALIDATE_LOCATIONS = false;
            }

            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_ACCUARCY)) {
                try {
                    String txt = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_ACCUARCY, "0");
                    txt = BralatroTools.cleanNumericString(txt);
                    if (txt.length() > 0) {
                        OVERRIDE_ACCURACY = Double.parseDouble(txt);
                    } else {
                        OVERRIDE_ACCURACY = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_ACCURACY = 0;
                }
            } else {
                OVERRIDE_ACCURACY = 0;
            }

            // Age is parsed as a long. Text such as "12.5" fails Long.parseLong and resets it to
            // 0.
            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_AGE)) {
                try {
                    String txt = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_AGE, "0");
                    txt = BralatroTools.cleanNumericString(txt);
                    if (txt.length() > 0) {
                        OVERRIDE_AGE = Long.parseLong(txt);
                    } else {
                        OVERRIDE_AGE = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_AGE = 0;
                }
            } else {
                OVERRIDE_AGE = 0;
            }

            // Both SIM codes must be present and parse. Otherwise both are cleared together so the
            // pair stays consistent.
            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_SIMMCC) && (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_SIMMNC))) {
                try {
                    String mccTxt = BralatroTools.cleanNumericString(sharedPref.getString(PREFERENCE_KEY_OVERRIDE_SIMMCC, "0"));
                    String mncTxt = BralatroTools.cleanNumericString(sharedPref.getString(PREFERENCE_KEY_OVERRIDE_SIMMNC, "0"));
                    if ((mccTxt.length()>0) && (mncTxt.length()>0)) {
                        OVERRIDE_SIMMCC = Integer.parseInt(mccTxt);
                        OVERRIDE_SIMMNC = Integer.parseInt(mncTxt);
                    } else {
                        OVERRIDE_SIMMCC = 0;
                        OVERRIDE_SIMMNC = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_SIMMCC = 0;
                    OVERRIDE_SIMMNC = 0;
                }
            } else {
                OVERRIDE_SIMMCC = 0;
                OVERRIDE_SIMMNC = 0;
            }

            // The network MCC/MNC pair follows the same rule as the SIM pair: both are set, or
            // both are cleared to 0.
            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_MCC) && (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_MNC))) {
                try {
                    String mccTxt = BralatroTools.cleanNumericString(sharedPref.getString(PREFERENCE_KEY_OVERRIDE_MCC, "0"));
                    String mncTxt = BralatroTools.cleanNumericString(sharedPref.getString(PREFERENCE_KEY_OVERRIDE_MNC, "0"));
                    if ((mccTxt.length()>0) && (mncTxt.length()>0)) {
                        OVERRIDE_MCC = Integer.parseInt(mccTxt);
                        OVERRIDE_MNC = Integer.parseInt(mncTxt);
                    } else {
                        OVERRIDE_MCC = 0;
                        OVERRIDE_MNC = 0;
                    }
                } catch (Exception ex) {
                    OVERRIDE_MCC = 0;
                    OVERRIDE_MNC = 0;
                }
            } else {
                OVERRIDE_MCC = 0;
                OVERRIDE_MNC = 0;
            }

            // A missing key keeps the current value instead of resetting it, unlike the override
            // keys above.
            if (sharedPref.contains(PREFERENCE_KEY_USE_MCCCOLLECTDEV)) {
                USE_MCCCOLLECTDEV = sharedPref.getBoolean(PREFERENCE_KEY_USE_MCCCOLLECTDEV, false);
            }

            if (sharedPref.contains(PREFERENCE_KEY_USE_BRALATRO_SERVER)) {
                USE_BRALATRO_SERVER = sharedPref.getBoolean(PREFERENCE_KEY_USE_BRALATRO_SERVER, false);
            }

            if (sharedPref.contains(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY)) {
                ENABLE_SCHEDULED_BACKGROUND_TESTS = sharedPref.getBoolean(ENABLE_BACKGROUND_SCHEDULED_TESTS_PREFERENCE_KEY, true);
            }
            else {
                ENABLE_SCHEDULED_BACKGROUND_TESTS = true;
            }

            // LAC is read only when a CID key exists. A stored LAC without a CID is ignored and
            // both are reset to 0.
            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_CID)) {
                try {
                    String cidText = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_CID, "0");
                    cidText = BralatroTools.cleanNumericString(cidText);
                    if (cidText.length() > 0) {
                        OVERRIDE_CID = Integer.parseInt(cidText);
                    } else {
                        OVERRIDE_CID = 0;
                    }
                    String lacText = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_LAC, "0");
                    lacText = BralatroTools.cleanNumericString(lacText);
                    if (lacText.length() > 0) {
                        OVERRIDE_LAC = Integer.parseInt(lacText);
                    } else {
                        OVERRIDE_LAC = 0;
                    }
                }
                catch (Exception e) {
                    OVERRIDE_LAC = 0;
                    OVERRIDE_CID = 0;
                }
            }
            else {
                OVERRIDE_LAC = 0;
                OVERRIDE_CID = 0;
            }

            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY)) {
                try {
                    String techText = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_TECHNOLOGY, null);
                    if (techText != null) {
                        // Normalised first, so " LTE " matches "lte". Unknown names such as "nr"
                        // give 0, meaning no technology override.
                        techText = techText.trim().toLowerCase();
                        if (techText.equals("gsm")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_GPRS;
                        } else if (techText.equals("umts")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_HSDPA;
                        } else if (techText.equals("lte")) {
                            OVERRIDE_TECHNOLOGY = TelephonyManager.NETWORK_TYPE_LTE;
                        } else {
                            OVERRIDE_TECHNOLOGY = 0;
                        }
                    } else {
                        OVERRIDE_TECHNOLOGY = 0;
                    }
                } catch (Exception e) {
                    OVERRIDE_TECHNOLOGY = 0;
                }
            }
            else {
                OVERRIDE_TECHNOLOGY = 0;
            }

            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE)) {
                try {
                    String stateText = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_SERVICE_STATE, null);
                    if (stateText != null) {
                        stateText = stateText.trim().toLowerCase();
                        // Only these four lowercase names are kept. Anything else clears the
                        // override to null.
                        if (stateText.equals("in_service") ||
                                stateText.equals("out_of_service") ||
                                stateText.equals("emergency_only") ||
                                stateText.equals("telephony_off")) {
                            OVERRIDE_SERVICE_STATE = stateText;
                        } else {
                            OVERRIDE_SERVICE_STATE = null;
                        }
                    } else {
                        OVERRIDE_SERVICE_STATE = null;
                    }
                } catch (Exception e) {
                    OVERRIDE_SERVICE_STATE = null;
                }
            }
            else {
                OVERRIDE_SERVICE_STATE = null;
            }

            if (sharedPref.contains(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH)) {
                try {
                    String sigText = sharedPref.getString(PREFERENCE_KEY_OVERRIDE_SIGNAL_STRENGTH, "0");
                    sigText = BralatroTools.cleanNumericString(sigText);
                    if (sigText.length() > 0) {
                        OVERRIDE_SIGNAL_STRENGTH = Integer.parseInt(sigText);
                    } else {
                        OVERRIDE_SIGNAL_STRENGTH = 0;
                    }
                }
                catch (Exception e) {
                    OVERRIDE_SIGNAL_STRENGTH = 0;
                }
            }
            else {
                OVERRIDE_SIGNAL_STRENGTH = 0;
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Decides whether background data may be sent now under the user's network choice. It
     * refreshes the preferences first so a change just made in settings applies. It returns true
     * without the network-state permission and also when any step throws.
     */
    public static boolean isCurrentDataConnectionValid(Context ctx) {
        try {
            refreshSharedSettings(ctx);
            if (BralatroTools.checkSelfPermission(ctx, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
                ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Uses the per-type NetworkInfo queries. A null result counts as not connected.
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                boolean wifiConnected = (wifiInfo != null) && wifiInfo.isConnected();
                boolean mobileConnected = (mobileInfo != null) && mobileInfo.isConnected();

                if (!wifiConnected && !mobileConnected) {
                    BralatroTools.log("isCurrentDataConnectionValid", "No WIFI or mobile data connections available");
                    return false;
                }

                // With the WiFi-only choice, an active mobile connection is not enough.
                if (SEND_DATA_OVER_WIFI_ONLY && !wifiConnected) {
                    BralatroTools.log("isCurrentDataConnectionValid", "No WIFI connection available, aborting");
                    return false;
                }

                // Checked only when WiFi is down and 2G sending is off. A WiFi connection is
                // always accepted.
                if (!SEND_DATA_OVER_2G && !wifiConnected) {
                    int networkType = BralatroNetworkTools.getNetworkType(ctx, BralatroNetworkTools.getTelephonyManager(ctx));
                    // EDGE, GPRS or unknown network types count as 2G
                    if (networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        BralatroTools.log("isCurrentDataConnectionValid", "Only 2G connection available (" + DataCollectorStrings.getNetworkTypeString(networkType) + "), aborting");
                        return false;
                    }
                    BralatroTools.log("isCurrentDataConnectionValid", "3G connection available (" + DataCollectorStrings.getNetworkTypeString(networkType) + ")");
                }
            }
        } catch (Exception e) {
            BralatroTools.logException("isCurrentDataConnectionValid", e);
        }
        return true;
    }

    /**
     * Adds "-DS" when at least two SIM slots are reported. With operator code "GENERIC" on a
     * dual-SIM phone, the result is "<SDK version>-GENERIC-DS".
     */
    public static String getAppVersion(Context ctx) {
        String dualSim = (BralatroTools.getSimSlotCount(ctx) >= 2) ? "-DS" : "";
        return "2.12.0-" + OPERATOR_CODE + dualSim;
    }

    /**
     * Builds the version string from the hosting app's versionName, cut to its first 24
     * characters, then the operator code and the dual-SIM suffix. If getPackageInfo throws, the
     * name stays empty and the result starts with "-".
     */
    public static String getHostingAppVersion(Context ctx) {
        int simSlotCount = BralatroTools.getSimSlotCount(ctx);
        String version = "";
        String dualSim = (simSlotCount >= 2) ? "-DS" : "";
        try {
            version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            if (version.length() > 24) {
                version = version.substring(0, 24);
            }
        } catch (Exception e) {
            BralatroTools.logException("getHostingAppVersion()", e);
        }
        return version + "-" + OPERATOR_CODE + dualSim;
    }

    public static String getAppVersionNumber(Context ctx) {
        BralatroTools.getSimSlotCount(ctx);
        // Operator ids above 100000 report the fixed SDK version; all others report the hosting
        // app's base version from the tools helper.
        if (getAppOperator() > 100000) {
            return "2.12.0";
        }
        return BralatroTools.getBaseAppVersion(ctx);
    }

    /**
     * A non-empty custom type wins in both branches. Without one, ids above 100000 give "api" and
     * all others give "mcc".
     */
    public static String getAppType() {
        if (getAppOperator() > 100000) {
            if ((CUSTOM_APP_TYPE != null) && (CUSTOM_APP_TYPE.length() > 0)) {
                return CUSTOM_APP_TYPE;
            }
            return "api";
        }
        if ((CUSTOM_APP_TYPE != null) && (CUSTOM_APP_TYPE.length() > 0)) {
            return CUSTOM_APP_TYPE;
        }
        return "mcc";
    }

    /**
     * Returns a stable id for this installation. It reads the SDK preference file first, then
     * migrates an id from the default preferences, and only then creates a new one. Any failure
     * returns null.
     */
    public static final String getUniqueInstallationId(Context ctx) {
        try {
            SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if ((preferences != null) && preferences.contains("unique_installation_id")) {
                return preferences.getString("unique_installation_id", "0");
            }

            // Move an id stored in the default preferences over to the SDK preferences
            SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Ids of one character or less, including the "0" fallback, are not migrated, and a
            // fresh id is created instead.
            if ((defaultPreferences != null) && defaultPreferences.contains("unique_installation_id")) {
                String id = defaultPreferences.getString("unique_installation_id", "0");
                if ((id != null) && (id.length() > 1)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("unique_installation_id", id);
                    // apply writes asynchronously, so the id is returned before it reaches disk.
                    // The in-memory preference object already holds it for later reads.
                    editor.apply();
                    return id;
                }
            }

            // A random UUID with its four dashes removed, which leaves 32 hex characters.
            String id = UUID.randomUUID().toString().replace("-", "");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("unique_installation_id", id);
            editor.apply();
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the subscriber id, or null when there is none, when it contains an "x", or on
     * failure. The live value needs READ_PHONE_STATE.
     */
    public static final String getImsi(Context ctx) {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(ctx);
            String subscriberId = null;
            if (BralatroTools.checkSelfPermission(ctx, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
                subscriberId = telephonyManager.getSubscriberId();
            }

            String imsi = subscriberId;
            SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            // A stored non-empty value other than "0" replaces the live one, so a stored IMSI is
            // used even without the permission.
            if ((preferences != null) && preferences.contains("imsi")) {
                String stored = preferences.getString("imsi", "0");
                if ((stored.length() > 0) && !stored.equals("0")) {
                    imsi = stored;
                }
            }

            if ((imsi == null) || imsi.contains("x")) {
                return null;
            }
            return imsi;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Order of sources: the debug override while debug mode is on, then the SDK preference file,
     * then a number from "override_phonenum" in the default preferences. It returns an empty
     * string, not null, when nothing is found or on failure.
     */
    public static final String getMsisdn(Context ctx) {
        try {
            if (DEBUG_MODE_ENABLED && (OVERRIDE_MSISDN != null)) {
                return OVERRIDE_MSISDN;
            }

            String msisdn = "";
            SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if ((preferences != null) && preferences.contains("msisdn")) {
                String stored = preferences.getString("msisdn", "0");
                if ((stored.length() > 0) && !stored.equals("0")) {
                    msisdn = stored;
                }
            }

            if (msisdn.length() == 0) {
                SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                if ((defaultPreferences != null) && defaultPreferences.contains("override_phonenum")) {
                    String overrideNumber = defaultPreferences.getString("override_phonenum", "");
                    if ((overrideNumber != null) && (overrideNumber.length() > 0) && !overrideNumber.equals("0")) {
                        // Copies the number into the SDK preference file, so later calls find it
                        // in the first lookup.
                        setMsisdn(ctx, overrideNumber);
                        return overrideNumber;
                    }
                }
            }
            return msisdn;
        } catch (Exception e) {
            BralatroTools.logException("MccServiceSettings", e);
            return "";
        }
    }

    /**
     * Stores the number, or removes the key for null, an empty string or "0". A cleared number
     * therefore reads back as an empty string from getMsisdn.
     */
    public static void setMsisdn(Context ctx, String msisdn) {
        try {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            if ((msisdn != null) && (msisdn.length() != 0) && !msisdn.equals("0")) {
                editor.putString("msisdn", msisdn);
            } else {
                editor.remove("msisdn");
            }
            editor.apply();
        } catch (Exception e) {
            //ignore
        }
    }

    public static long getLastRegistrationTimestamp(Context ctx) {
        long timestamp = 0;
        try {
            // Returns 0 when no registration has been stored or the read fails.
            timestamp = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).getLong("registration_timestamp", 0);
        } catch (Exception e) {
            //ignore
        }
        return timestamp;
    }

    public static void setLastRegistrationTimestamp(Context ctx, long timestamp) {
        try {
            SharedPreferences.Editor editor = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putLong("registration_timestamp", timestamp);
            editor.apply();
        } catch (Exception e) {
            //ignore
        }
    }

    @Deprecated
    public static String dataCollectionUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            // http is allowed only when http-only is set and the fixed server is not in use.
            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + DATA_COLLECTION_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + DATA_COLLECTION_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_COLLECTION_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_COLLECTION_URL;
            }
        }
        return url;
    }

    /**
     * Same host, scheme and path rules as the other collection builders; only the endpoint
     * differs.
     */
    public static String jsonDataCollectionUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + JSON_DATA_COLLECTION_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + JSON_DATA_COLLECTION_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + JSON_DATA_COLLECTION_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + JSON_DATA_COLLECTION_URL;
            }
        }
        return url;
    }

    public static String dataMonitorCollectionUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + DATA_MONITOR_COLLECTION_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + DATA_MONITOR_COLLECTION_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_MONITOR_COLLECTION_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + DATA_MONITOR_COLLECTION_URL;
            }
        }
        return url;
    }

    /**
     * Always plain http on the header enrichment host. The current millisecond time is added as a
     * query value so that every request URL differs.
     */
    public static String headerEnrichmentCheckUrl() {
        return "http://" + HE_BASE_URL + "/" + HEADER_ENRICHMENT_CHECK_URL + "?r=" + System.currentTimeMillis();
    }

    /**
     * Uses the same scheme, host and path rules as the other collection endpoints.
     */
    public static String registrationUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + REGISTRATION_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + REGISTRATION_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REGISTRATION_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REGISTRATION_URL;
            }
        }
        return url;
    }

    public static String bidirectionalReportMessageUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REPORTED_PROBLEM_MESSAGES_URL;
            }
        }

        return url;
    }

    public static String routeTrackerCollectionUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_COLLECTION_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_COLLECTION_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + ROUTE_TRACKER_COLLECTION_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + ROUTE_TRACKER_COLLECTION_URL;
            }
        }
        return url;
    }

    public static final String getLoginUrl() {
        return getBaseUrl(false) + "/MCCEngineering/api/Authenticate?appoperator=" + getAppOperator() + "&version=" + 2;
    }

    /**
     * Uses the https form of BASE_URL and a fixed operator value in the query instead of
     * getAppOperator.
     */
    public static final String getLoginDevUrl() {
        return getBaseUrl(true) + "/authenticationapi/authenticate?appoperator=422";
    }

    public static final String getConfigurationUrl() {
        return getBaseUrl(false) + "/MCCEngineering/api/Sites?appoperator=" + getAppOperator();
    }

    /**
     * Same host and scheme as getConfigurationUrl, with the dev path segment in place of the
     * release one.
     */
    public static final String getConfigurationDevUrl() {
        return getBaseUrl(false) + "/MCCEngineeringDev/api/Sites?appoperator=" + getAppOperator();
    }

    /**
     * Formats the operator into the config file name. In debug mode it keeps BASE_URL as host even
     * with the server switch on; the switch only forces https here.
     */
    public static String speedtestConfigUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(SPEEDTEST_CONFIG_URL, APP_OPERATOR);
            }
        }
        return url;
    }

    public static String speedtestDefaultDownloadUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }

            // The scheme comes from USE_HTTPS_FOR_DEFAULT_SPEEDTEST rather than USE_HTTP_ONLY. In
            // debug mode the host is a fixed one whatever the server switch says.
            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            } else {
                url = "http://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            }
        } else {
            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            } else {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_DOWNLOAD_URL;
            }
        }
        return url;
    }

    /**
     * Same scheme and host rules as the default download URL, with the upload endpoint.
     */
    public static String speedtestDefaultUploadUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
            } else {
                url = "http://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
            }
        } else {
            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
            } else {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_UPLOAD_URL;
            }
        }
        return url;
    }

    /**
     * Same scheme and host rules as the default download URL, with the latency file.
     */
    public static String speedtestDefaultPingUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }

            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_PING_URL;
            } else {
                url = "http://primary-host.example/" + coll + "/" + SPEEDTEST_DEFAULT_PING_URL;
            }
        } else {
            if (USE_HTTPS_FOR_DEFAULT_SPEEDTEST) {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_PING_URL;
            } else {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + SPEEDTEST_DEFAULT_PING_URL;
            }
        }
        return url;
    }

    /**
     * With the server switch on in debug mode, this uses a second fixed host rather than the one
     * most builders use.
     */
    public static String timeSyncUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + TIME_SYNC_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + TIME_SYNC_URL;
            }
        }
        else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + TIME_SYNC_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + TIME_SYNC_URL;
            }
        }
        return url;
    }

    /**
     * Same host rules as timeSyncUrl, including the second fixed host with the server switch on.
     */
    public static String updateCheckUrl() {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + UPDATE_CHECK_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + UPDATE_CHECK_URL;
            }
        }
        else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + UPDATE_CHECK_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + UPDATE_CHECK_URL;
            }
        }
        return url;
    }

    /**
     * The release URL is built first and then fully replaced in debug mode, so the debug host and
     * path rules win.
     */
    public static String routeSummaryUrl(String id) {
        String url;
        if (USE_HTTP_ONLY) {
            url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
        } else {
            url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
        }
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_ROUTE_SUMMARY_URL;
            }
        }

        // The id is appended as given, without URL encoding.
        url = url + "?operatorid=" + APP_OPERATOR + "&uid=" + id;
        final long UTCTIME = System.currentTimeMillis();
        // getOffset returns milliseconds, and dividing by 1000 gives seconds. UTC+2 yields
        // timeoffset=7200, and UTC-5 yields -18000.
        final int OFFSET = TimeZone.getDefault().getOffset(UTCTIME) / 1000;
        url += "&timeoffset=" + OFFSET;

        Locale locale = Locale.getDefault();
        // For one operator, the language is limited to en, ru or uk, with any other device
        // language sent as uk. Every other operator sends the device language code as it is.
        if (Operators.isCurrentOperator(Operators.OPERATOR_KYIVSTAR_UA))
        {
            if (locale.getLanguage().equalsIgnoreCase("en"))
            {
                url += "&language=en";
            }
            else if (locale.getLanguage().equalsIgnoreCase("ru"))
            {
                url += "&language=ru";
            }
            else
            {
                url += "&language=uk";
            }
        }
        else
        {
            url += "&language=" + locale.getLanguage();
        }

        return url;
    }

    /**
     * Same construction as routeSummaryUrl, but it always sends the device language with no
     * per-operator mapping.
     */
    public static String buildingSummaryUrl(String id) {
        String url;
        if (USE_HTTP_ONLY) {
            url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
        } else {
            url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/"  + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
        }
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + ROUTE_TRACKER_BUILDING_SUMMARY_URL;
            }
        }

        url = url + "?operatorid=" + APP_OPERATOR + "&uid=" + id;
        final long UTCTIME = System.currentTimeMillis();
        final int OFFSET = TimeZone.getDefault().getOffset(UTCTIME) / 1000;
        url += "&timeoffset=" + OFFSET;
        url += "&language=" + Locale.getDefault().getLanguage();

        return url;
    }

    /**
     * quadKey is the key used to access the map tile
     * tileKey is the key used to access the specific tile_set
     */
    public static String coverageCheckerTileServerUrl(String quadKey, String tileKey, boolean newServer) {
        String url;

        if (USE_HTTP_ONLY) {
            url = "http://";
        } else {
            url = "https://";
        }

        String baseUrl = "primary-host.example";

        if (newServer) {
            if (DEBUG_MODE_ENABLED) {
                if (USE_BRALATRO_SERVER) {
                    baseUrl = "primary-host.example";
                } else {
                    baseUrl = BASE_URL;
                }
                // The format puts the arguments in the order operator, tile key, quad key. For
                // operator 5, quad key "0231" and tile key "lte", the path is
                // "MCCCollectTileServer/tiles/5/lte_MCC/0231".
                url = url + baseUrl + "/" + String.format(Locale.US, "MCCCollectTileServer/tiles/%1$s/%3$s_MCC/%2$s", APP_OPERATOR, quadKey, tileKey);
            } else {
                baseUrl = BASE_URL;
                url = url + baseUrl + "/" + String.format(Locale.US, "MCCCollectTileServer/tiles/%1$s/%3$s_MCC/%2$s", APP_OPERATOR, quadKey, tileKey);
            }
        } else {
            // The older handler uses the common collection rules, with the three values in the
            // template's query string.
            if (DEBUG_MODE_ENABLED) {

                String coll = "mcccollect";
                if (USE_MCCCOLLECTDEV) {
                    coll = "mcccollectdev";
                }

                if (USE_BRALATRO_SERVER) {
                    baseUrl = "primary-host.example";
                } else {
                    baseUrl = BASE_URL;
                }

                if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                    url = "http://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
                } else {
                    url = "https://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
                }
            } else {
                if (USE_HTTP_ONLY) {
                    url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
                } else {
                    url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, COVERAGE_CHECKER_TILE_SERVER_URL, APP_OPERATOR, quadKey, tileKey);
                }
            }
        }
        return url;
    }

    public static String coverageCheckerTileServerUrl(String quadKey, String tileKey)
    {
        // Defaults to the older tile handler.
        return coverageCheckerTileServerUrl(quadKey, tileKey, false);
    }

    /**
     * Builds the coverage checker query for a point.
     */
    public static String coverageCheckerUrl(double lat, double lon) {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            } else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                // ""+lat uses Double.toString, which always writes a dot decimal. Together with
                // Locale.US formatting, this means a comma-decimal device locale cannot change the
                // coordinates in the query.
                url = "http://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon);
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon);
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon);
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, COVERAGE_CHECKER_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon);
            }
        }
        return url;
    }

    public static int coverageTileServerTransparency(Context ctx) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(ctx);
            // Returns 0 when remote settings are off or the key is missing.
            return (int)remoteSettings.getSettingLongValue("CoverageChecker/Transparency", 0);
        }
        return 0;
    }

    /**
     * Parses a comma list of technology codes from the remote settings. " 1, 2,4 " gives {1, 2,
     * 4}. A non-numeric entry is logged, and the method then returns an empty array, as it also
     * does when the key or remote settings are missing.
     */
    public static int[] coverageTileServerSupportedTechnologies(Context ctx) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(ctx);
            String value = remoteSettings.getStringSetting("CoverageChecker/Technologies");
            if (value != null) {
                try {
                    value = value.trim();
                    String[] items = value.split(",");
                    int[] ret = new int[items.length];
                    int count = 0;
                    for (String item : items) {
                        ret[count++] = Integer.parseInt(item.trim());
                    }
                    return ret;
                }
                catch (Exception e) {
                    BralatroTools.logException(MccServiceSettings.class.getSimpleName(), e);
                }
            }
        }
        return new int[0];
    }

    /**
     * Builds a coverage tile url from the remote url template.
     * Tokens: {o} app operator, {x} and {y} tile position, {z} zoom, {q} quad key
     * @param x 0 to (2^zoom)-1
     * @param y 0 to (2^zoom)-1
     */
    public static String coverageTileServerUrl(Context ctx, int x, int y, int zoom, int tech) {
        String url = null;
        // The quad key is computed up front, even when no template is found.
        String quadKey = BralatroTools.tileXYToQuadKey(x, y, zoom);

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(ctx);
            if (tech == COVERAGE_2G) {
                url = remoteSettings.getStringSetting("CoverageChecker/2g/Url");
            } else if (tech == COVERAGE_3G) {
                url = remoteSettings.getStringSetting("CoverageChecker/3g/Url");
            } else if (tech == COVERAGE_4G) {
                url = remoteSettings.getStringSetting("CoverageChecker/4g/Url");
            }
        }

        if (url != null) {
            // Replaces each token wherever it appears. Template "t/{z}/{x}/{y}.png" with x 3, y 5
            // and zoom 4 becomes "t/4/3/5.png". A template without a token is left unchanged for
            // that token.
            url = url.replace("{o}", ""+APP_OPERATOR);
            url = url.replace("{x}", ""+x);
            url = url.replace("{y}", ""+y);
            url = url.replace("{z}", ""+zoom);
            url = url.replace("{q}", ""+quadKey);
        }
        return url;
    }

    /**
     * Same host rules as coverageCheckerUrl, with a type filter as fifth argument. The type is
     * inserted as given, without encoding.
     */
    public static String poiUrl(double lat, double lon, String type) {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            }
            else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, POI_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon, type);
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, POI_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon, type);
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, POI_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon, type);
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, POI_URL, "" + APP_OPERATOR, BralatroTools.getDeviceLanguage(), "" + lat, "" + lon, type);
            }
        }
        return url;
    }

    /**
     * Uses a fixed host regardless of settings. Every parameter is appended with a leading
     * ampersand, so the query begins "?&latitude=". The cell data is inserted without encoding.
     */
    public static String serviceCheckerUrl(final double LAT, final double LON, final String CELL_DATA) {
        String url = "https://status-host.example/external/status?";

        url += "&latitude=" + LAT;
        url += "&longitude=" + LON;
        url += "&searchTerm=" + CELL_DATA;
        url += "&entryChannel=4";

        return url;
    }

    public static String questionnaireUrl(String deviceID, int width, int height) {
        // Uses the app operator loaded by updateSettings.
        return questionnaireUrl(deviceID, APP_OPERATOR, width, height);
    }

    /**
     * Lets a caller pass an operator id other than APP_OPERATOR, for example the id chosen for
     * operator SIMs.
     */
    public static String questionnaireUrl(String deviceID, int appOperator, int width, int height) {
        String url;
        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            } else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceID, "" + appOperator, BralatroTools.getDeviceLanguage(), "" + width, "" + height);
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceID, "" + appOperator, BralatroTools.getDeviceLanguage(), "" + width, "" + height);
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceID, "" + appOperator, BralatroTools.getDeviceLanguage(), "" + width, "" + height);
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, QUESTIONNAIRE_URL, deviceID, "" + appOperator, BralatroTools.getDeviceLanguage(), "" + width, "" + height);
            }
        }
        return url;
    }

    /**
     * Unlike routeSummaryUrl, the zone offset here is left in milliseconds as getOffset returns
     * it, so UTC+2 is sent as 7200000.
     */
    public static String liveStatusUrl(String registrationId, double latitude, double longitude, int accuracy, String cellId, String lac) {
        String url;
        long UTCTIME = System.currentTimeMillis();
        int OFFSET = TimeZone.getDefault().getOffset(UTCTIME);

        if (DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            } else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, LIVE_STATUS_URL, "" + APP_OPERATOR, registrationId, "" + UTCTIME, "" + OFFSET, "" + latitude, "" + longitude, "" + accuracy, cellId, lac);
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + String.format(Locale.US, LIVE_STATUS_URL, "" + APP_OPERATOR, registrationId, "" + UTCTIME, "" + OFFSET, "" + latitude, "" + longitude, "" + accuracy, cellId, lac);
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, LIVE_STATUS_URL, "" + APP_OPERATOR, registrationId, "" + UTCTIME, "" + OFFSET, "" + latitude, "" + longitude, "" + accuracy, cellId, lac);
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + String.format(Locale.US, LIVE_STATUS_URL, "" + APP_OPERATOR, registrationId, "" + UTCTIME, "" + OFFSET, "" + latitude, "" + longitude, "" + accuracy, cellId, lac);
            }
        }

        return url;
    }
    /**
     * The query uses operator_id, registration_id and screen_width, with the offset in seconds.
     * widthPx is inserted as given.
     */
    public static String batterySummaryUrl(Context ctx, String registrationId, String widthPx) {
        String url;
        if (USE_HTTP_ONLY) {
            url = "http://" + BASE_URL + "/" + "MCCCollect" + "/"  + BATTERY_SUMMARY_URL;
        } else {
            url = "https://" + BASE_URL + "/" + "MccCollect" + "/"  + BATTERY_SUMMARY_URL;
        }
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            String coll = "mcccollect";
            if (USE_MCCCOLLECTDEV) {
                coll = "mcccollectdev";
            }
            String baseUrl = BASE_URL;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "status-host.example";
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + BATTERY_SUMMARY_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + BATTERY_SUMMARY_URL;
            }
        }

        url = url + "?operator_id=" + MccServiceSettings.getAppOperator();
        final long UTCTIME = System.currentTimeMillis();
        final int OFFSET = TimeZone.getDefault().getOffset(UTCTIME) / 1000;
        url += "&timeoffset=" + OFFSET;

        url += "&language=" + Locale.getDefault().getLanguage();
        url += "&registration_id=" + registrationId;
        url += "&screen_width=" + widthPx;

        return url;
    }

    /**
     * In debug mode this always uses MCC_COLLECT_BASE and ignores USE_MCCCOLLECTDEV.
     * getRemoteSettingsDevUrl is the dev variant.
     */
    public static String getRemoteSettingsUrl() {
        String url;

        if (DEBUG_MODE_ENABLED) {
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            } else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + MCC_COLLECT_BASE + "/" + REMOTE_SETTINGS_URL;
            } else {
                url = "https://" + baseUrl + "/" + MCC_COLLECT_BASE + "/" + REMOTE_SETTINGS_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REMOTE_SETTINGS_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + REMOTE_SETTINGS_URL;
            }
        }
        return url;
    }

    /**
     * The debug branch appends "dev" to the collection path. The release branch uses a fixed
     * "MCCCollectDev" segment on BASE_URL.
     */
    public static String getRemoteSettingsDevUrl() {
        String url;

        if (DEBUG_MODE_ENABLED) {
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            } else {
                baseUrl = BASE_URL;
            }

            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + MCC_COLLECT_BASE + "dev/" + REMOTE_SETTINGS_URL;
            } else {
                url = "https://" + baseUrl + "/" + MCC_COLLECT_BASE + "dev/" + REMOTE_SETTINGS_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
            } else {
                url = "https://" + BASE_URL + "/MCCCollectDev/" + REMOTE_SETTINGS_URL;
            }
        }
        return url;
    }

    /**
     * Builds the dev path by appending "dev" to MCC_COLLECT_BASE, which gives the same
     * "mcccollectdev" as the literal in other builders.
     */
    public static String getBroadcastMessageUrl() {
        String url;

        if (DEBUG_MODE_ENABLED) {
            String coll = MCC_COLLECT_BASE;
            if (USE_MCCCOLLECTDEV) {
                coll = MCC_COLLECT_BASE + "dev";
            }
            String baseUrl;
            if (USE_BRALATRO_SERVER) {
                baseUrl = "primary-host.example";
            } else {
                baseUrl = BASE_URL;
            }
            if (USE_HTTP_ONLY && !USE_BRALATRO_SERVER) {
                url = "http://" + baseUrl + "/" + coll + "/" + BROADCAST_MESSAGE_URL;
            } else {
                url = "https://" + baseUrl + "/" + coll + "/" + BROADCAST_MESSAGE_URL;
            }
        } else {
            if (USE_HTTP_ONLY) {
                url = "http://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + BROADCAST_MESSAGE_URL;
            } else {
                url = "https://" + BASE_URL + "/" + MCC_COLLECT_BASE + "/" + BROADCAST_MESSAGE_URL;
            }
        }
        return url;
    }

    public static String getBaseUrl(boolean isHE) {
        String url;
        if (!isHE) {
            url = "http://" + BASE_URL;
        }
        else {
            url = "https://" + BASE_URL;
        }
        return url;
    }



    // Helper functions
    public static boolean isMonitoringDisabled(Context ctx) {
        try {
            if (!BACKGROUND_MONITORING_DISABLED) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                if (preferences.contains("mccapi_disable_background_monitoring")) {
                    return preferences.getBoolean("mccapi_disable_background_monitoring", false);
                }
            }
            return BACKGROUND_MONITORING_DISABLED;
        } catch (Exception e) {
            return BACKGROUND_MONITORING_DISABLED;
        }
    }

    /**
     * Stores the user's choice and tells other listeners to reload. A failure anywhere is
     * swallowed, including before the broadcast is sent.
     */
    public static void setMonitoringDisabled(Context ctx, boolean disabled) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("mccapi_disable_background_monitoring", disabled);
            // The timestamp is written only on the first disable, so repeated disables keep the
            // time monitoring was first turned off. Enabling removes it.
            if (disabled && !preferences.contains("mccapi_disable_background_monitoring_timestamp")) {
                editor.putLong("mccapi_disable_background_monitoring_timestamp", System.currentTimeMillis());
            }
            else if (!disabled) {
                editor.remove("mccapi_disable_background_monitoring_timestamp");
            }
            editor.apply();
            // Carries the package name so that receivers can tell which app changed the setting.
            Intent intent = new Intent("com.bralatro.mcc.api.REMOTE_SETTINGS_UPDATED_ACTION");
            intent.putExtra("package_name", ctx.getPackageName());
            ctx.sendBroadcast(intent);
        } catch (Exception e) {
            //ignore
        }
    }

    public static long getMonitoringDisabledTime(Context ctx) {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            if (preferences.contains("mccapi_disable_background_monitoring_timestamp")) {
                // Returns 0 when monitoring was never disabled or was enabled again.
                return preferences.getLong("mccapi_disable_background_monitoring_timestamp", 0);
            }
        } catch (Exception e) {
            //ignore
        }
        return 0;
    }

    /**
     * Get the next time we should turn off
     */
    public static long getNextSleepTimestamp() {
        long now = BralatroTools.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TURN_OFF_HOUR);
        calendar.set(Calendar.MINUTE, TURN_OFF_MINUTE);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long time = calendar.getTimeInMillis();
        if (time < now) {
            time += 24*3600*1000L;
        }
        time += 1*60000L;
        return time;
    }

    /**
     * Get the next time we should turn on
     */
    public static long getNextWakeTimestamp() {
        long now = BralatroTools.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, TURN_ON_HOUR);
        calendar.set(Calendar.MINUTE, TURN_ON_MINUTE);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long time = calendar.getTimeInMillis();
        if (time < now) {
            time += 24*3600*1000L;
        }
        time += 1*60000L;
        return time;
    }

    /**
     * Returns true if currently inside the sleep periods
     */
    public static boolean isSleeping(Context ctx) {
        boolean sleepEnabled = MccServiceSettings.getSleepAtNight(ctx);
        boolean sleeping = false;
        if (sleepEnabled) {
            int OFF_HOUR = TURN_OFF_HOUR;
            int ON_HOUR = TURN_ON_HOUR;
            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(ctx);
                // Remote values replace only the hours; the minutes still come from the local
                // fields.
                OFF_HOUR = (int) remoteSettings.getSettingLongValue("Sleep/OffHour",OFF_HOUR);
                ON_HOUR = (int) remoteSettings.getSettingLongValue("Sleep/OnHour",ON_HOUR);
            }

            Calendar calendar = Calendar.getInstance();
            // Compares minutes within the day, expressed as seconds. 02:00 is 7200, and the
            // default window runs from 82800 (23:00) to 25200 (07:00).
            long secondsOfDay = calendar.get(Calendar.HOUR_OF_DAY)*3600 + calendar.get(Calendar.MINUTE)*60;
            long offSeconds = OFF_HOUR*3600 + TURN_OFF_MINUTE*60;
            long onSeconds = ON_HOUR*3600 + TURN_ON_MINUTE*60;
            // When the on time is earlier than the off time, sleep wraps past midnight: with on
            // 07:00 and off 23:00, the device is awake from 07:00 up to 23:00, so 02:00 sleeps.
            // Otherwise it sleeps from off up to on, so off 01:00 and on 05:00 means 03:00 sleeps.
            // Equal times never sleep.
            if (onSeconds < offSeconds) {
                // Off period is in the night
                sleeping = !(secondsOfDay < offSeconds && secondsOfDay >= onSeconds);
            }
            else {
                // Off period is in the morning
                sleeping = !(secondsOfDay < offSeconds || secondsOfDay >= onSeconds);
            }

            // Check if device is plugged in to a power source and if so then we are not sleeping
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the last sticky battery broadcast without
            // registering anything.
            Intent batteryStatus = ctx.registerReceiver(null, iFilter);
            if (batteryStatus != null) {
                int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Any value other than 0 counts as on power, including -1 when the extra is
                // missing. The night sleep is then cancelled.
                if (plugged != 0) {
                    sleeping = false;
                }
            }
        }

        if (getSleepOnLowBattery(ctx) && !sleeping) {
            // Check if we should be sleeping on due to low battery
            sleeping = isSleepingDueToBattery(ctx);
        }
        return sleeping;
    }

    /**
     * Sleeps only while the device is off power and the reported level is at or below the
     * threshold. At level 18 with threshold 20, an unplugged device sleeps; a plugged one does
     * not.
     */
    public static boolean isSleepingDueToBattery(Context ctx) {
        boolean sleeping = false;
        try {
            int batteryLevel = MccServiceSettings.BATTERY_SLEEP_LEVEL;
            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(ctx);
                batteryLevel = (int)remoteSettings.getSettingLongValue("Sleep/BatteryLevel", batteryLevel);
            }

            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent battery = ctx.registerReceiver(null, filter);

            if (battery != null) {
                // Only an explicit 0 counts as unplugged. A missing extra gives -1 and prevents
                // battery sleep.
                boolean unplugged = (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == 0);

                // The raw level is compared directly with the threshold. A missing extra reads as
                // 0, which is at or below any non-negative threshold.
                int batteryLevelReported = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

                sleeping = (unplugged && (batteryLevelReported <= batteryLevel));
            }
        } catch (Exception e) {}
        return sleeping;
    }

    @Deprecated
    public static boolean getCollectWhileRoaming() {
        return COLLECT_WHILE_ROAMING;
    }

    @Deprecated
    public static boolean getCollectWhileRoaming(Context ctx) {
        // Refreshes the preferences first, although the roaming flag itself comes only from the
        // manifest.
        refreshSharedSettings(ctx);
        return COLLECT_WHILE_ROAMING;
    }

    public static boolean getMonitorAppDataUsage() {
        return MONITOR_APP_DATA_USAGE;
    }

    /**
     * Always false from Android N on, before any refresh. On older versions the refresh lets the
     * "monitor_app_data" preference take effect.
     */
    public static boolean getMonitorAppDataUsage(Context ctx) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return false;
        }

        refreshSharedSettings(ctx);
        return MONITOR_APP_DATA_USAGE;
    }

    public static boolean getBatteryMonitorEnabled() {
        return ENABLE_BATTERY_MONITOR;
    }

    public static boolean getWifiManagerEnabled() {
        return ENABLE_WIFI_MANAGER;
    }

    public static boolean getDisableWithCompetitorSim() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    public static boolean getRegistrationRequiresHeMsisdn() {
        return REGISTRATION_REQUIRES_HE_MSISDN;
    }

    public static boolean getPerformSilentRegistration() {
        return PERFORM_SILENT_REGISTRATION;
    }

    /**
     * Changes the flag in memory only. The next updateSettings reads it from the manifest again.
     */
    public static final void setPerformSilentRegistration(Context ctx, boolean performSilentRegistration) {
        PERFORM_SILENT_REGISTRATION = performSilentRegistration;
    }

    public static boolean getSilentRegistrationRequiresMsisdn() {
        return SILENT_REGISTRATION_REQUIRES_MSISDN;
    }

    /**
     * Like the silent registration setter, this is not persisted and is overwritten by the next
     * updateSettings.
     */
    public static void setSilentRegistrationRequiresMsisdn(Context context, boolean silentRegistrationRequiresMsisdn) {
        MccServiceSettings.SILENT_REGISTRATION_REQUIRES_MSISDN = silentRegistrationRequiresMsisdn;
    }

    /**
     * The remote value is used only when the key exists, so an absent key falls back to the
     * manifest flag rather than to false. Most getters below follow this same presence check.
     */
    public static boolean getRoamingMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("RoamingMonitor/Enabled") != null) {
                return remoteSettings.getSettingBooleanValue("RoamingMonitor/Enabled");
            }
        }
        return ENABLE_ROAMING_MONITOR;
    }

    public static boolean getCollectOnlyOperatorCellsEnabled() {
        return COLLECT_ONLY_OPERATOR_CELLS;
    }

    /**
     * Same remote-then-local rule, under the key "DataMonitorEnabled".
     */
    public static boolean getDataMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataMonitorEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("DataMonitorEnabled");
            }
        }
        return ENABLE_DATA_MONITOR;
    }

    public static long getDataMonitorInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataMonitor/Interval") != null) {
                return remoteSettings.getSettingLongValue("DataMonitor/Interval");
            }
        }
        return DATA_REPORT_INTERVAL;
    }

    public static boolean getCollectAutoAlerts(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("AutoAlertsEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("AutoAlertsEnabled");
            }
        }
        return COLLECT_AUTO_ALERTS;
    }

    public static boolean getCollectCallEvents(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CallEventsEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("CallEventsEnabled");
            }
        }
        return COLLECT_CALL_EVENTS;
    }

    public static boolean getUseGpsForAutoAlerts(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("GpsForAutoAlertsEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("GpsForAutoAlertsEnabled");
            }
        }
        return USE_GPS_FOR_AUTO_ALERTS;
    }

    /**
     * Incognito mode wins over both remote and manifest values.
     */
    public static boolean getCollectDialledNumbers(Context context) {
        if (ENABLE_INCOGNITO_MODE) {
            return false;
        }
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CollectDialledNumbers") != null) {
                return remoteSettings.getSettingBooleanValue("CollectDialledNumbers");
            }
        }
        return COLLECT_DIALLED_NUMBERS;
    }

    public static boolean getSmsMonitorEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("SmsMonitorEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("SmsMonitorEnabled");
            }
        }
        return ENABLE_SMS_MONITOR;
    }

    /**
     * Splits the remote list, or else the manifest list, by commas without trimming, so "a, b"
     * yields "a" and " b". It returns null when neither exists.
     */
    public static String[] getSmsMonitorMessageTypeList(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("SmsMonitorMessageTypes") != null) {
                String val = remoteSettings.getSetting("SmsMonitorMessageTypes").getValue();
                if (val != null) {
                    return val.split(",");
                }
            }
        }
        if (SMS_MONITOR_MESSAGE_TYPES != null) {
            return SMS_MONITOR_MESSAGE_TYPES.split(",");
        }
        return null;
    }

    /**
     * Kotlin-visible deprecated alias kept for older callers; it returns exactly what
     * isDataSessionMonitorEnabled returns.
     */
    @kotlin.Deprecated(level = DeprecationLevel.WARNING, message = "Replace with MccServiceSettings.isDataSessionMonitorEnabled(Context)", replaceWith = @ReplaceWith(expression = "MccServiceSettings.isDataSessionMonitorEnabled(context)", imports = "com.bralatro.mcc.api"))
    public static boolean getDataSessionMonitorEnabled(Context context) {
        return isDataSessionMonitorEnabled(context);
    }

    /**
     * Always false from Android N on, before remote or manifest values are consulted.
     */
    public static boolean isDataSessionMonitorEnabled(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            return false;
        }
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorEnabled") != null) {
                return remoteSettings.getSettingBooleanValue("DataSessionMonitorEnabled");
            }
        }
        return ENABLE_DATA_SESSION_MONITOR;
    }

    public static boolean getDataSessionMonitorUseCellularOnly(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionUseCellularOnly") != null) {
                return remoteSettings.getSettingBooleanValue("DataSessionUseCellularOnly");
            }
        }
        return DATA_SESSION_MONITOR_USE_CELLULAR_ONLY;
    }

    /**
     * Each threshold getter returns the remote long when its key exists and the local default
     * otherwise.
     */
    public static long getDataSessionMonitorDownloadDurationThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitDownloadDuration") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitDownloadDuration");
            }
        }
        return DATA_SESSION_MONITOR_DURATION_DOWNLOAD_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadDurationThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitUploadDuration") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitUploadDuration");
            }
        }
        return DATA_SESSION_MONITOR_DURATION_UPLOAD_THRESHOLD;
    }

    public static long getDataSessionMonitorDownloadSizeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitDownloadSize") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitDownloadSize");
            }
        }
        return DATA_SESSION_MONITOR_DOWNLOAD_SIZE_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadSizeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitUploadSize") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitUploadSize");
            }
        }
        return DATA_SESSION_MONITOR_UPLOAD_SIZE_THRESHOLD;
    }

    public static long getDataSessionMonitorDownloadSpeedThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitDownloadSpeed") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitDownloadSpeed");
            }
        }
        return DATA_SESSION_MONITOR_DOWNLOAD_SPEED_THRESHOLD;
    }

    public static long getDataSessionMonitorUploadSpeedThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorLimitUploadSpeed") != null) {
                return remoteSettings.getSettingLongValue("DataSessionMonitorLimitUploadSpeed");
            }
        }
        return DATA_SESSION_MONITOR_UPLOAD_SPEED_THRESHOLD;
    }

    /**
     * Returns trimmed package names from the remote list, so "a, b" gives "a" and "b". Without a
     * remote value it returns null; there is no local fallback.
     */
    public static String[] getDataSessionPackageNames(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSessionMonitorPackageNames") != null) {
                String val = remoteSettings.getSetting("DataSessionMonitorPackageNames").getValue();
                if (val != null) {
                    String[] packageNames = val.split(",");
                    try {
                        for (int i = 0; i < packageNames.length; i++) {
                            packageNames[i] = packageNames[i].trim();
                        }
                    } catch (Exception e) {
                        //ignore
                    }
                    return packageNames;
                }
            }
        }
        return null;
    }

    public static boolean getOperatorSupportsVolte(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Operator/SupportsVolte") != null) {
                return remoteSettings.getSettingBooleanValue("Operator/SupportsVolte");
            }
        }
        return OPERATOR_SUPPORTS_VOLTE;
    }

    /**
     * Returns the remote "DataSendingInterval" when present. Unlike the manifest value, it is not
     * held to the ten-minute floor.
     */
    public static long getDataSendingIntervalDefault(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DataSendingInterval") != null) {
                return remoteSettings.getSettingLongValue("DataSendingInterval");
            }
        }
        return SEND_DATA_INTERVAL;
    }

    public static long getSettingsCheckDefault(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("SettingsCheckInterval") != null) {
                return remoteSettings.getSettingLongValue("SettingsCheckInterval");
            }
        }
        return CHECK_SETTINGS_INTERVAL;
    }

    /**
     * Ignores the context and the remote settings entirely.
     */
    public static boolean getHttpSchedulerEnabled(Context context) {
        return ENABLE_HTTP_SCHEDULER;
    }

    public static String getOperatorWifiName(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("OperatorWifiName") != null) {
                return remoteSettings.getSetting("OperatorWifiName").getValue();
            }
        }
        return OPERATOR_WIFI_NAME;
    }

    /**
     * isSleeping consults this flag first, so a remote value can switch the night window on or off
     * without a manifest change.
     */
    public static boolean getSleepAtNight(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("SleepAtNight") != null) {
                return remoteSettings.getSettingBooleanValue("SleepAtNight");
            }
        }
        return SLEEP_AT_NIGHT;
    }

    public static boolean getSleepOnLowBattery(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("SleepOnLowBattery") != null) {
                return remoteSettings.getSettingBooleanValue("SleepOnLowBattery");
            }
        }
        return SLEEP_ON_LOW_BATTERY;
    }

    public static boolean getCollectWifiHotspots(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CollectWifiHotspots") != null) {
                return remoteSettings.getSettingBooleanValue("CollectWifiHotspots");
            }
        }
        return COLLECT_WIFI_HOTSPOTS;
    }

    public static boolean getCheckForSelfcareMessages(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CheckForSelfcareMessages") != null) {
                return remoteSettings.getSettingBooleanValue("CheckForSelfcareMessages");
            }
        }
        return CHECK_FOR_SELFCARE_MESSAGES;
    }

    /**
     * Returns null without a remote "HTTPTestsList"; there is no local default.
     */
    public static String getBrowserTestScript(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("HTTPTestsList") != null) {
                return remoteSettings.getSetting("HTTPTestsList").getValue();
            }
        }
        return null;
    }

    public static String getVideoTestUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("VideoTestDownloadUrl") != null) {
                return remoteSettings.getSetting("VideoTestDownloadUrl").getValue();
            }
        }
        return null;
    }

    public static boolean getClassifyCallSetupFailure(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("ClassifyCallSetupFailure") != null) {
                return remoteSettings.getSetting("ClassifyCallSetupFailure").getBooleanValue();
            }
        }
        return CLASSIFY_CALL_SETUP_FAILURE;
    }

    public static boolean getCallServiceTrackingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CallServiceTrackingEnabled") != null) {
                return remoteSettings.getSetting("CallServiceTrackingEnabled").getBooleanValue();
            }
        }
        return ENABLE_CALL_SERVICE_TRACKING;
    }

    public static boolean getDroppedCallServiceTrackingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("DroppedCallServiceTrackingEnabled") != null) {
                return remoteSettings.getSetting("DroppedCallServiceTrackingEnabled").getBooleanValue();
            }
        }
        return ENABLE_DROPPED_CALL_SERVICE_TRACKING;
    }

    /**
     * Prefers the remote list and otherwise splits the manifest string. With the default empty
     * string this yields one empty entry rather than an empty array.
     */
    public static String[] getRoamingSmsOperatorNumbers(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("RoamingOperatorSmsNumbers") != null) {
                String val = remoteSettings.getSetting("RoamingOperatorSmsNumbers").getValue();
                if (val != null) {
                    return val.split(",");
                }
            }
        }

        String[] ret = null;

        try {
            ret = ROAMING_SMS_OPERATOR_NUMBERS.split(",");
        } catch (Exception e) {
            //ignore
        }

        return ret;
    }

    public static boolean getBroadcastMessagingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("BroadcastMessage/Enabled") != null) {
                return remoteSettings.getSetting("BroadcastMessage/Enabled").getBooleanValue();
            }
        }
        return ENABLE_BROADCAST_MESSAGING;
    }

    public static String getScheduledTestScript(Context context) {
        // Both remote settings and the user's scheduled-test preference must be on, or the result
        // is null.
        if (ENABLE_REMOTE_SETTINGS && (ENABLE_SCHEDULED_BACKGROUND_TESTS)) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("TestScript") != null) {
                return remoteSettings.getSetting("TestScript").getValue();
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * In debug mode, a non-empty script file on external storage takes precedence over the remote
     * script.
     */
    public static String getOnDemandTestScript(Context context) {
        if (DEBUG_MODE_ENABLED) {
            String debugScript = SdCardTools.loadStringFromSdCard(context, "MCC/ondemand_script.xml");
            if ((debugScript != null) && (debugScript.length() > 0)) {
                BralatroTools.log(MccServiceSettings.class.getCanonicalName(), "Using debug_script.xml from SD card");
                return debugScript;
            }
        }
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("OnDemandTestScript") != null) {
                return remoteSettings.getSetting("OnDemandTestScript").getValue();
            }
        }
        return null;
    }

    public static String getOnDemandCallTestScript(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CallTest") != null) {
                return remoteSettings.getSetting("CallTest").getValue();
            }
        }
        return null;
    }

    public static boolean getHeartbeatSchedulerEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/Enabled") != null) {
                return remoteSettings.getSettingBooleanValue("Heartbeat/Enabled");
            }
        }
        return ENABLE_HEARTBEAT_SCHEDULER;
    }

    public static long getHeartbeatInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/Interval") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/Interval");
            }
        }
        return HEARTBEAT_INTERVAL;
    }

    public static long getHeartbeatIntervalWhileScreenOn(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/IntervalWhileScreenOn") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/IntervalWhileScreenOn");
            }
        }
        return HEARTBEAT_INTERVAL_WHILE_SCREEN_ON;
    }

    public static long getHeartbeatWakeupDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/WakeupDuration") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/WakeupDuration");
            }
        }
        return HEARTBEAT_WAKEUP_DURATION;
    }

    public static boolean getHeartbeatTakeSignalPointEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/TakeSignalPointEnabled") != null) {
                return remoteSettings.getSetting("Heartbeat/TakeSignalPointEnabled").getBooleanValue();
            }
        }
        return HEARTBEAT_TAKE_SERVICE_POINT_ENABLED;
    }

    /**
     * Returns 0 when the remote settings lack "Heartbeat/GpsRefreshTimeout".
     */
    public static long getHeartbeatGpsRefreshTimeout(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/GpsRefreshTimeout") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/GpsRefreshTimeout");
            }
        }
        return 0;
    }

    public static long getHeartbeatLocationAccuracyThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/LocationAccuracyThreshold") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/LocationAccuracyThreshold");
            }
        }
        return HEARTBEAT_LOCATION_ACCURACY_THRESHOLD;
    }

    public static long getHeartbeatLocationAgeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/LocationAgeThreshold") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/LocationAgeThreshold");
            }
        }
        return HEARTBEAT_LOCATION_AGE_THRESHOLD;
    }

    public static long getHeartbeatCellChangeThreshold(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Heartbeat/CellChangeAgeThreshold") != null) {
                return remoteSettings.getSettingLongValue("Heartbeat/CellChangeAgeThreshold");
            }
        }
        return HEARTBEAT_CELL_CHANGE_AGE_THRESHOLD;
    }

    public static boolean getCollectCellChanges(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("CollectCellChanges") != null) {
                return remoteSettings.getSetting("CollectCellChanges").getBooleanValue();
            }
        }
        return COLLECT_CELL_CHANGES;
    }

    public static long getAutoAlertMinimumDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("AutoAlert/MinimumDuration") != null) {
                return remoteSettings.getSettingLongValue("AutoAlert/MinimumDuration");
            }
        }
        return ALERT_DURATION_THRESHOLD;
    }

    public static long getDownloadMinimumSampleDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/DownloadSampleDuration") != null) {
                return remoteSettings.getSettingLongValue("Speedtest/DownloadSampleDuration");
            }
        }
        return DOWNLOAD_MINIMUM_SAMPLE_DURATION;
    }

    public static long getUploadMinimumSampleDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/UploadSampleDuration") != null) {
                return remoteSettings.getSettingLongValue("Speedtest/UploadSampleDuration");
            }
        }
        return UPLOAD_MINIMUM_SAMPLE_DURATION;
    }

    /**
     * Chooses the server list source: the bundled asset, replaced by a remote value when present,
     * replaced by an external-storage file in debug mode. It parses "speedtest_servers" and, when
     * a location is given, returns the servers sorted by distance. It returns null for a missing,
     * empty or unparseable list.
     */
    public static JSONArray getSpeedtestServers(Context context, double lat, double lon) {
        String data = FileTools.loadAsset(context, "speedtest_servers.json");

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/Servers") != null) {
                data = remoteSettings.getSetting("Speedtest/Servers").getValue();
            }
        }
        try {
            // The external-storage check sits in its own guard, so a storage error keeps the asset
            // or remote data.
            if (MccServiceSettings.DEBUG_MODE_ENABLED && SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
                data = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
            }
        }
        catch (Exception e) {}

        try {
            if ((data != null) && (data.length() > 0)) {
                JSONObject jsonObj = new JSONObject(data);
                // The cast throws if "speedtest_servers" is not an array. The outer catch then
                // turns that into a null result.
                JSONArray servers = (JSONArray) jsonObj.get("speedtest_servers");

                if (servers.length() > 0) {
                    // Sorting runs only when both coordinates are non-zero. A position exactly on
                    // the equator or on the prime meridian therefore gets the list in its original
                    // order.
                    if ((lat != 0) && (lon != 0)) {

                        // Add distance from current location
                        for (int i=0; i<servers.length(); i++) {
                            JSONObject server = (JSONObject)servers.get(i);
                            float[] results = new float[1];
                            // A server missing either coordinate is measured as if it sat at 0.
                            // The distance in metres is written into each server object itself.
                            Location.distanceBetween(lat, lon, server.optDouble("latitude", 0.0), server.optDouble("longitude", 0), results);
                            server.put("distance", results[0]);
                        }

                        JSONArray sortedServers = new JSONArray();
                        ArrayList<JSONObject> tmp = new ArrayList<>();
                        // Insertion sort by distance: each server goes before the first entry that
                        // is farther away. Distances 5, 2, 8 end up as 2, 5, 8, and equal
                        // distances keep their input order.
                        for (int i = 0; i < servers.length(); i++) {
                            final JSONObject server = (JSONObject) servers.get(i);
                            final double dist = server.getDouble("distance");

                            boolean added = false;
                            for (int j=0; j<tmp.size(); j++) {
                                JSONObject jo = tmp.get(j);
                                if (jo.optDouble("distance", 0.0) > dist) {
                                    tmp.add(j, server);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                tmp.add(server);
                            }
                        }

                        for (int i=0; i<tmp.size(); i++) {
                            sortedServers.put(tmp.get(i));
                        }
                        return sortedServers;
                    }

                    return servers;
                }
            }
        }
        catch (Exception ex) {}

        return null;
    }

    /**
     * Reads "selection_criteria" from the same remote or debug data as the server list, but
     * without the bundled asset fallback. It returns null when neither source has it.
     */
    public static String getSpeedtestServerSelectionCriteria(Context context) {
        String data = null;

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/Servers") != null) {
                data = remoteSettings.getSetting("Speedtest/Servers").getValue();
            }
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED && SdCardTools.fileExists("MCC", "speedtest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded speedtest servers from sdcard");
                data = SdCardTools.loadStringFromSdCard(context, "MCC/speedtest_servers.json");
            }
        }
        catch (Exception e) {}


        try {
            if ((data != null)) {
                JSONObject jsonObj = new JSONObject(data);
                if (jsonObj.has("selection_criteria"))
                {
                    return jsonObj.getString("selection_criteria");
                }
            }
        }
        catch (Exception ex) {}

        return null;
    }

    /**
     * Returns true unless the remote settings say otherwise.
     */
    public static boolean getSpeedtestShouldStopOnError(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/StopOnError") != null) {
                return remoteSettings.getSettingBooleanValue("Speedtest/StopOnError");
            }
        }
        return true;
    }

    /**
     * Returns 0 when the remote settings lack "Speedtest/MaxUploadSize".
     */
    public static long getSpeedtestMaxUpload(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Speedtest/MaxUploadSize") != null) {
                return remoteSettings.getSettingLongValue("Speedtest/MaxUploadSize");
            }
        }
        return 0;
    }

    /**
     * Same source order as getSpeedtestServers but with no bundled asset, so without remote or
     * debug data it returns null.
     */
    public static JSONArray getVideotestServers(Context context, double lat, double lon) {
        String data = null;
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Videotest/Servers") != null) {
                data = remoteSettings.getSetting("Videotest/Servers").getValue();
            }
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED && SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                data = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
            }
        }
        catch (Exception e) {}

        try {
            if ((data != null) && (data.length() > 0)) {
                JSONObject jsonObj = new JSONObject(data);
                JSONArray servers = (JSONArray) jsonObj.get("videotest_servers");

                if (servers.length() > 0) {
                    if ((lat != 0) && (lon != 0)) {

                        // Add distance from current location
                        for (int i=0; i<servers.length(); i++) {
                            JSONObject server = (JSONObject)servers.get(i);
                            // getDouble throws for a server missing a coordinate, which makes the
                            // whole call return null rather than skipping that server.
                            double d_lat = server.getDouble("latitude");
                            double d_lon = server.getDouble("longitude");
                            float[] results = new float[1];
                            Location.distanceBetween(lat, lon, d_lat, d_lon, results);
                            server.put("distance", results[0]);
                        }


                        JSONArray sortedServers = new JSONArray();
                        ArrayList<JSONObject> tmp = new ArrayList<>();
                        for (int i = 0; i < servers.length(); i++) {
                            final JSONObject server = (JSONObject) servers.get(i);
                            final double dist = server.getDouble("distance");

                            boolean added = false;
                            for (int j=0; j<tmp.size(); j++) {
                                JSONObject jo = tmp.get(j);
                                if (jo.optDouble("distance", 0.0) > dist) {
                                    tmp.add(j, server);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                tmp.add(server);
                            }

                        }

                        for (int i=0; i<tmp.size(); i++) {
                            sortedServers.put(tmp.get(i));
                        }
                        return sortedServers;
                    }
                    return servers;
                }
            }
        }
        catch (Exception ex) {}
        return null;
    }

    public static String getVideotestServerSelectionCriteria(Context context) {
        String data = null;

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Videotest/Servers") != null) {
                data = remoteSettings.getSetting("Videotest/Servers").getValue();
            }
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED && SdCardTools.fileExists("MCC", "videotest_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded videotest servers from sdcard");
                data = SdCardTools.loadStringFromSdCard(context, "MCC/videotest_servers.json");
            }
        }
        catch (Exception e) {}


        try {
            if ((data != null)) {
                JSONObject jsonObj = new JSONObject(data);
                if (jsonObj.has("selection_criteria"))
                {
                    return jsonObj.getString("selection_criteria");
                }
            }
        }
        catch (Exception ex) {}

        return null;
    }

    public static JSONArray getVideoStreamingTestServers(Context context) {
        // Coordinates of 0 skip distance sorting, so this overload returns the servers in stored
        // order.
        return getVideoStreamingTestServers(context, 0.0, 0.0);
    }

    public static JSONArray getVideoStreamingTestServers(Context context, double lat, double lon) {
        String data = FileTools.loadAsset(context, "video_streaming_servers.json");

        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("VideoStreamingTest/Servers") != null) {
                data = remoteSettings.getSetting("VideoStreamingTest/Servers").getValue();
            }
        }

        try {
            if (MccServiceSettings.DEBUG_MODE_ENABLED && SdCardTools.fileExists("MCC", "video_streaming_servers.json")) {
                BralatroTools.logInfo("MccServiceSettings", "Loaded video_streaming servers from sdcard");
                data = SdCardTools.loadStringFromSdCard(context, "MCC/video_streaming_servers.json");
            }
        }
        catch (Exception e) {}

        try {
            if ((data != null) && (data.length() > 0)) {
                JSONObject jsonObj = new JSONObject(data);
                // This list is read from the "servers" key, unlike the speed and video test lists.
                JSONArray servers = (JSONArray) jsonObj.get("servers");

                if (servers.length() > 0) {
                    if ((lat != 0) && (lon != 0)) {

                        // Add distance from current location
                        for (int i=0; i<servers.length(); i++) {
                            JSONObject server = (JSONObject)servers.get(i);
                            double d_lat = server.getDouble("latitude");
                            double d_lon = server.getDouble("longitude");
                            float[] results = new float[1];
                            Location.distanceBetween(lat, lon, d_lat, d_lon, results);
                            server.put("distance", results[0]);
                        }


                        JSONArray sortedServers = new JSONArray();
                        ArrayList<JSONObject> tmp = new ArrayList<>();
                        for (int i = 0; i < servers.length(); i++) {
                            final JSONObject server = (JSONObject) servers.get(i);
                            final double dist = server.getDouble("distance");

                            boolean added = false;
                            for (int j=0; j<tmp.size(); j++) {
                                JSONObject jo = tmp.get(j);
                                if (jo.optDouble("distance", 0.0) > dist) {
                                    tmp.add(j, server);
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                tmp.add(server);
                            }

                        }

                        for (int i=0; i<tmp.size(); i++) {
                            sortedServers.put(tmp.get(i));
                        }
                        return sortedServers;
                    }

                    return servers;
                }
            }
        }
        catch (Exception ex) {}

        return null;
    }

    public static long getBroadcastMessageInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("BroadcastMessage/Interval") != null) {
                return remoteSettings.getSettingLongValue("BroadcastMessage/Interval");
            }
        }
        return BROADCAST_MESSAGE_GET_INTERVAL;
    }

    public static long getYouTubeTestDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("YouTubeTest/Duration") != null) {
                // Falls back to YOUTUBE_TEST_DURATION of 30000 ms.
                return remoteSettings.getSettingLongValue("YouTubeTest/Duration");
            }
        }
        return YOUTUBE_TEST_DURATION;
    }

    public static String getYouTubeTestUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("YouTubeTest/Url") != null) {
                return remoteSettings.getSetting("YouTubeTest/Url").getValue();
            }
        }
        return null;
    }

    public static boolean getCallMosTestingEnabled(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingEnabled") != null) {
                return remoteSettings.getSetting("Call/MosTestingEnabled").getBooleanValue();
            }
        }
        return CALL_MOS_TESTING_ENABLED;
    }

    public static long getCallMosTestingSampleInterval(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingInterval") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingInterval");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_INTERVAL;
    }

    public static String getCallMosTestingUrl(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingUrl") != null) {
                return remoteSettings.getSetting("Call/MosTestingUrl").getValue();
            }
        }
        return CALL_MOS_TESTING_URL;
    }

    public static long getCallMosTestingSampleMaxPings(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingSampleMaxPings") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingSampleMaxPings");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_MAX_PINGS;
    }

    public static long getCallMosTestingSampleMaxTime(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingSampleMaxTime") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingSampleMaxTime");
            }
        }
        return CALL_MOS_TESTING_SAMPLE_MAX_TIME;
    }

    public static long getCallMosTestingMaxDuration(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingMaxDuration") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingMaxDuration");
            }
        }
        return CALL_MOS_TESTING_MAX_DURATION;
    }

    public static long getCallMosTestingStartDelay(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingStartDelay") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingStartDelay");
            }
        }
        return CALL_MOS_TESTING_START_DELAY;
    }

    public static long getCallMosTestingInterPingDelay(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("Call/MosTestingInterPingDelay") != null) {
                return remoteSettings.getSettingLongValue("Call/MosTestingInterPingDelay");
            }
        }
        return CALL_MOS_TESTING_INTER_PING_DELAY;
    }

    public static long getReportProblemMinLocationAccuracy(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("ReportProblem/MinimumLocationAccuracy") != null) {
                return remoteSettings.getSettingLongValue("ReportProblem/MinimumLocationAccuracy");
            }
        }
        return REPORT_PROBLEM_MIN_LOCATION_ACCURACY;
    }

    public static long getReportProblemMinLocationAge(Context context) {
        if (ENABLE_REMOTE_SETTINGS) {
            MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
            if (remoteSettings.getSetting("ReportProblem/MinimumLocationAge") != null) {
                return remoteSettings.getSettingLongValue("ReportProblem/MinimumLocationAge");
            }
        }
        return REPORT_PROBLEM_MIN_LOCATION_AGE;
    }

    public static boolean getSendDataOverMobileDataWhileRoaming() {
        return SEND_DATA_OVER_MOBILE_DATA_WHILE_ROAMING;
    }

    public static boolean getIncognitoModeEnabled() {
        return ENABLE_INCOGNITO_MODE;
    }

    /**
     * Changes incognito mode in memory only. The next updateSettings resets it from
     * "enable_incognito_mode".
     */
    public static void setIncognitoMode(Context context, boolean enabled) {
        ENABLE_INCOGNITO_MODE = enabled;
    }

    /**
     * Splits the manifest list by commas without trimming. It returns null when the string is null
     * or empty.
     */
    public static ArrayList<String> getExternalSettingsKeys()
    {
        try
        {
            if ((EXTERNAL_SETTINGS_KEYS != null) && (EXTERNAL_SETTINGS_KEYS.length() > 0))
            {
                String[] keys = EXTERNAL_SETTINGS_KEYS.split(",");
                ArrayList<String> keyList = new ArrayList<>();
                if (keys != null)
                {
                    for (int i = 0; i < keys.length; i++)
                    {
                        keyList.add(keys[i]);
                    }
                    return keyList;
                }
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }

    /**
     * Prefers the remote "Blacklist/Devices" JSON and otherwise uses the manifest copy. It returns
     * the "devices" array, or null when there is no JSON, it does not parse, or the key is
     * missing.
     */
    public static JSONArray getDeviceBlacklist(Context context) {
        String json = null;
        try {
            if (ENABLE_REMOTE_SETTINGS) {
                MccServiceRemoteSettings remoteSettings = MccServiceRemoteSettings.getInstance(context);
                if (remoteSettings.getSetting("Blacklist/Devices") != null) {
                    json = remoteSettings.getSetting("Blacklist/Devices").getValue();
                }
            }
            if (json == null) {
                json = DEVICE_BLACKLIST_JSON;
            }

            if (json != null) {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.optJSONArray("devices");
            }
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * True when any entry's manufacturer equals Build.MANUFACTURER, ignoring case, and the device
     * model starts with the entry's model, ignoring case.
     */
    public static boolean isHandsetBlacklisted(Context context) {
        try {
            JSONArray jsonArray = getDeviceBlacklist(context);
            if (jsonArray != null) {
                for (int i=0; i<jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    if (obj != null) {
                        // optString returns an empty string for a missing field, never null. An
                        // entry without a model therefore matches every model of that
                        // manufacturer.
                        String manufacturer = obj.optString("manufacturer");
                        String model = obj.optString("model");
                        if ((manufacturer != null) && (model != null)) {
                            model = model.toLowerCase();
                            if (Build.MANUFACTURER.equalsIgnoreCase(manufacturer)) {
                                String handsetModel = Build.MODEL.toLowerCase();
                                // Prefix match, so an entry model "SM-G9" matches a device model
                                // "SM-G930F".
                                if (handsetModel.startsWith(model)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {}
        return false;
    }

    /**
     * Debug-only helper that saves one HTTP exchange to a file in the log directory. It does
     * nothing outside debug mode or without a URL, and swallows write failures.
     */
    public static final void logRequest(Context ctx, String filename, String url, String request, String response) {
        if ((!DEBUG_MODE_ENABLED) || (url == null) || (url.length()<=0)) {
            return;
        }
        else {
            try {
                if (USE_MCCCOLLECTDEV) {
                    // The "dev_" prefix keeps files from the dev collection path apart from the
                    // others.
                    filename = "dev_" + filename;
                }
                // Layout: the URL, the request body and the response, each under its own label.
                String content = "Request:\n" + url + "\n\nBody:\n" + request + "\n\nResponse:\n" + response;
                String logDirectory = BralatroLogger.getInstance().getLogDirectory();
                if ((logDirectory == null) || (logDirectory.length() == 0)) {
                    logDirectory = "MCC";
                }

                // Falls back to "MCC" when the logger has no directory. The returned path is then
                // passed to registerFile.
                String fullFilename = SdCardTools.savesBytesToFile(logDirectory, filename, content.getBytes());

                SdCardTools.registerFile(ctx, fullFilename);
            } catch (Exception ex) {
            }
        }
    }

    public static String getPiiRegistrationUrl() {
        return PII_REGISTRATION_URL;
    }

    /**
     * Maps a missing manifest value to an empty string.
     */
    public static String getPiiDataSetting() {
        if (PII_DATA != null) {
            return PII_DATA;
        }
        return "";
    }

    /**
     * Any of "excluded", "msisdn_only" or "secured" hides personal data, ignoring case. An empty
     * setting does not.
     */
    public static boolean isPiiDataHidden() {
        return (getPiiDataSetting().equalsIgnoreCase("excluded") ||
                    getPiiDataSetting().equalsIgnoreCase("msisdn_only") ||
                    getPiiDataSetting().equalsIgnoreCase("secured"));
    }

    public static boolean getDataSimCollectionOnly() {
        return DATA_SIM_COLLECTION_ONLY;
    }

    public static boolean getAllowCompetitorSim() {
        return ALLOW_COMPETITOR_SIM;
    }

    /**
     * Always true; the context is not used.
     */
    @Deprecated
    public static boolean getBiDirectionalMessagingEnabled(Context context) {
        return true;
    }

    @Deprecated
    public static boolean getJsonMarkedEventCollectionEnabled() {
        return true;
    }

}
