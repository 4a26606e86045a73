package com.bralatro.mcc.api.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.MccServiceSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the service and the app: logging, the server-corrected clock,
 * permissions and local broadcasts, device and SIM details, and string formatting.
 */
public class BralatroTools {

    private static final String TAG = "BralatroTools";

    /**
     * SharedPreferences key (in MccServiceSettings.SHARED_PREFERENCES_NAME) of the server UTC
     * offset.
     */
    private static final String PREFERENCE_KEY_UTC_REALTIME_OFFSET = "utc_realtime_offset";

    /**
     * Longest message passed to the logger in one call by logLonger; logcat cuts longer lines.
     */
    private static final int LOG_CHUNK_SIZE = 4000;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Milliseconds to add to the device clock to get server UTC time, as returned by the time sync
     * request (server time minus the device time sent with it). 0 until a sync or a load.
     */
    private static volatile long mUtcRealtimeOffset = 0;

    private BralatroTools() {
    }

    // ------------------------------------------------------------------------------------------
    // Logging
    // ------------------------------------------------------------------------------------------

    public static void log(String tag, String msg) {
        BralatroLogger.getInstance().log(tag, msg);
    }

    public static void log(String tag, List<String> msgs) {
        BralatroLogger.getInstance().log(tag, msgs);
    }

    public static void logInfo(String tag, String msg) {
        BralatroLogger.getInstance().logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        BralatroLogger.getInstance().logWarning(tag, msg);
    }

    public static void logError(String tag, String msg) {
        BralatroLogger.getInstance().logError(tag, msg);
    }

    public static void logException(String tag, Throwable e) {
        BralatroLogger.getInstance().logException(tag, e);
    }

    /**
     * Logs a message that may exceed the console line limit, in pieces of LOG_CHUNK_SIZE
     * characters.
     */
    public static void logLonger(String tag, String msg) {
        if (msg == null || msg.length() <= LOG_CHUNK_SIZE) {
            log(tag, msg);
            return;
        }
        for (int start = 0; start < msg.length(); start += LOG_CHUNK_SIZE) {
            int end = Math.min(msg.length(), start + LOG_CHUNK_SIZE);
            log(tag, msg.substring(start, end));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Time
    // ------------------------------------------------------------------------------------------

    /**
     * The device clock corrected by the server UTC offset.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis() + mUtcRealtimeOffset;
    }

    /**
     * Stores the UTC offset (ms) returned by the time sync service and persists it so it survives
     * a service restart.
     */
    public static void updateUtcRealtimeOffset(long offset, Context context) {
        mUtcRealtimeOffset = offset;
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putLong(PREFERENCE_KEY_UTC_REALTIME_OFFSET, offset);
            editor.apply();
        } catch (Exception e) {
            logException(TAG, e);
        }
    }

    /**
     * Restores the last stored UTC offset; 0 if none was stored.
     */
    public static void loadUtcRealtimeOffsetFromSharedPreferences(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(MccServiceSettings.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            mUtcRealtimeOffset = preferences.getLong(PREFERENCE_KEY_UTC_REALTIME_OFFSET, 0);
            log(TAG, "Loaded UTC offset: " + mUtcRealtimeOffset + " ms");
        } catch (Exception e) {
            logException(TAG, e);
        }
    }

    /**
     * Rounds up to the next whole multiple of the interval, e.g. (125000, 60000) gives 180000. An
     * interval of 0 returns the time unchanged.
     */
    public static long syncTime(long currentTimeMillis, long interval) {
        if (interval == 0)
            return currentTimeMillis;
        else
            return ((currentTimeMillis / interval) + 1) * interval;
    }

    /**
     * Local time as "yyyy-MM-dd HH:mm:ss", e.g. "2024-03-05 14:03:09".
     */
    public static String utcToTimestamp(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * Local time for display, e.g. "5 Mar 2024, 14:03".
     */
    public static String utcToWordyTimestamp(long time) {
        return new SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(time));
    }

    /**
     * Local time as "dd/MM/yyyy HH:mm:ss" (no comma, as it goes into CSV rows).
     */
    public static String utcToPrettyTimestamp(long time) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * Local time with no spaces or separators that need escaping, e.g. "20240305_140309".
     */
    public static String utcToSafeTimestamp(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(time));
    }

    /**
     * A duration as days, hours, minutes and seconds, leaving out leading zero units, e.g.
     * "1h 5m 3s" or "45s".
     */
    public static String ageToString(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds / 3600) % 24;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
        sb.append(seconds).append("s");
        return sb.toString();
    }

    /**
     * As ageToString without the seconds, e.g. "2h 5m" or "0m".
     */
    public static String ageToStringNoSeconds(long ms) {
        long totalMinutes = Math.max(0, ms) / 60000;
        long days = totalMinutes / 1440;
        long hours = (totalMinutes / 60) % 24;
        long minutes = totalMinutes % 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        sb.append(minutes).append("m");
        return sb.toString();
    }

    /**
     * A duration as "HH:MM:SS", e.g. 3723000 gives "01:02:03". Hours are not wrapped at 24.
     */
    public static String ageToDigitString(long ms) {
        long totalSeconds = Math.max(0, ms) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }

    // ------------------------------------------------------------------------------------------
    // Permissions and broadcasts
    // ------------------------------------------------------------------------------------------

    /**
     * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
     */
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Sends the intent to receivers registered with LocalBroadcastManager in this process.
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // ------------------------------------------------------------------------------------------
    // Device and SIM
    // ------------------------------------------------------------------------------------------

    /**
     * The IMEI of the collection SIM slot, or null without READ_PHONE_STATE or when the platform
     * refuses it (Android 10 and later for ordinary apps).
     */
    public static String getImei(Context context) {
        try {
            if (checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return BralatroNetworkTools.getTelephonyManager(context).getImei();
        } catch (SecurityException e) {
            return null;
        } catch (Exception e) {
            logException(TAG, e);
            return null;
        }
    }

    /**
     * The subscriber id of the collection SIM, or null when it cannot be read.
     */
    public static String getImsi(Context context) {
        try {
            if (checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            return BralatroNetworkTools.getTelephonyManager(context).getSubscriberId();
        } catch (SecurityException e) {
            return null;
        } catch (Exception e) {
            logException(TAG, e);
            return null;
        }
    }

    /**
     * E.g. "samsung SM-G991B, Android 13 (SDK 33)".
     */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The two-letter ISO 639 language code of the default locale, e.g. "en".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Number of SIM slots the phone supports (1 before Android M), 0 without telephony.
     */
    public static int getSimSlotCount(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return telephonyManager.getPhoneCount();
        }
        return 1;
    }

    public static boolean inAirplaneMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * The collection SIM's MCC and MNC joined, e.g. "310010", or "" when unknown.
     */
    public static String getSimMccMncString(Context context) {
        try {
            String simOperator = BralatroNetworkTools.getTelephonyManager(context).getSimOperator(context);
            return (simOperator != null) ? simOperator : "";
        } catch (Exception e) {
            logException(TAG, e);
            return "";
        }
    }

    /**
     * The MCC and MNC of the registered network joined, e.g. "23415", or "" when unknown.
     */
    public static String getNetworkMccMncString(Context context) {
        try {
            String networkOperator = BralatroNetworkTools.getTelephonyManager(context).getNetworkOperator();
            return (networkOperator != null) ? networkOperator : "";
        } catch (Exception e) {
            logException(TAG, e);
            return "";
        }
    }

    /**
     * SIM MCC and MNC as strings, keeping leading zeros; both "" when unknown.
     */
    public static BralatroMobileCountryNetworkCodeString getSimMccMnc(Context context) {
        String code = getSimMccMncString(context);
        if (code.length() < 5) {
            return new BralatroMobileCountryNetworkCodeString("", "");
        }
        return new BralatroMobileCountryNetworkCodeString(code.substring(0, 3), code.substring(3));
    }

    /**
     * SIM MCC and MNC as numbers; both 0 when unknown.
     */
    public static BralatroMobileCountryNetworkCode getSimMccMncInt(Context context) {
        int[] codes = splitMccMnc(getSimMccMncString(context));
        return new BralatroMobileCountryNetworkCode(codes[0], codes[1]);
    }

    /**
     * Network MCC at [0] and MNC at [1]; both 0 when unknown.
     */
    public static int[] getNetworkMccMncInt(Context context) {
        return splitMccMnc(getNetworkMccMncString(context));
    }

    /**
     * Splits "MCCMNC" (3 digit MCC, 2 or 3 digit MNC) into numbers; {0, 0} if it does not parse.
     */
    private static int[] splitMccMnc(String code) {
        int[] result = new int[]{0, 0};
        if (code == null || code.length() < 5) {
            return result;
        }
        try {
            int mcc = Integer.parseInt(code.substring(0, 3));
            int mnc = Integer.parseInt(code.substring(3));
            result[0] = mcc;
            result[1] = mnc;
        } catch (NumberFormatException e) {
            log(TAG, "Invalid MCC/MNC: " + code);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // App
    // ------------------------------------------------------------------------------------------

    /**
     * The application label, or defaultName when it has none.
     */
    public static String getAppName(Context context, String defaultName) {
        try {
            CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception e) {
            logException(TAG, e);
        }
        return defaultName;
    }

    /**
     * The hosting app's versionName, e.g. "2.12.0", or "" when it cannot be read.
     */
    public static String getBaseAppVersion(Context context) {
        try {
            String version = getPackageInfo(context).versionName;
            return (version != null) ? version : "";
        } catch (Exception e) {
            logException(TAG, e);
            return "";
        }
    }

    /**
     * The hosting app's version code, or 0 when it cannot be read.
     */
    public static long getBaseAppVersionCode(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception e) {
            logException(TAG, e);
            return 0;
        }
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    // ------------------------------------------------------------------------------------------
    // Strings
    // ------------------------------------------------------------------------------------------

    /**
     * Escapes the five XML special characters; null becomes "".
     */
    public static String makeXmlSafe(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash).toLowerCase(Locale.US);
        } catch (Exception e) {
            logException(TAG, e);
            return null;
        }
    }

    /**
     * Keeps only digits, '-' and '.', so " -85 dBm" gives "-85".
     */
    public static String cleanNumericString(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= '0' && c <= '9') || c == '-' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps only the digits of a phone number, so "+44 (0)7700 900-123" gives "4407700900123".
     */
    public static String cleanMsisdn(String msisdn) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msisdn.length(); i++) {
            char c = msisdn.charAt(i);
            if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Round-trips the text through UTF-8, so characters that cannot be encoded (lone surrogates)
     * are replaced rather than breaking the XML.
     */
    public static String forceCharEncoding(String text) {
        return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    /**
     * Left-pads with zeros to the given width, e.g. pad(7, 2) gives "07".
     */
    public static String pad(int value, int width) {
        StringBuilder sb = new StringBuilder(String.valueOf(value));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /**
     * Thousands separated by commas, e.g. 1234567 gives "1,234,567".
     */
    public static String addCommas(long value) {
        return String.format(Locale.US, "%,d", value);
    }

    /**
     * Rounds half up to the given number of decimal places, e.g. round(1.5347, 2) gives "1.53".
     */
    public static String round(double value, int places) {
        return round(value, places, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to the given number of decimal places with the given mode, as a plain decimal
     * string (no exponent), e.g. round(51.50789, 3, DOWN) gives "51.507". NaN and infinities,
     * as from a division by a zero duration, come back as "NaN" / "Infinity".
     */
    public static String round(double value, int places, RoundingMode mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        return new BigDecimal(Double.toString(value)).setScale(places, mode).toPlainString();
    }

    public static String bytesToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Upper-case hex, two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Base64 of the UTF-8 bytes, without line breaks (as sent in SMTP AUTH LOGIN).
     */
    public static String stringToBase64(String text) {
        return bytesToBase64(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The quad key of a map tile: one digit (0-3) per zoom level, from the x and y bits starting
     * at the most significant level.
     */
    public static String tileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
        StringBuilder quadKey = new StringBuilder();
        for (int i = levelOfDetail; i > 0; i--) {
            char digit = '0';
            int mask = 1 << (i - 1);
            if ((tileX & mask) != 0) {
                digit++;
            }
            if ((tileY & mask) != 0) {
                digit++;
                digit++;
            }
            quadKey.append(digit);
        }
        return quadKey.toString();
    }

    // ------------------------------------------------------------------------------------------
    // Radio
    // ------------------------------------------------------------------------------------------

    /**
     * Bars 0-5 for a GSM RSSI in dBm. Values outside -200..-30 are not readings and give 0.
     */
    public static int dbmToSignalBars2g(int dbm) {
        return dbmToSignalBars(dbm, -75, -83, -91, -99, -107);
    }

    /**
     * Bars 0-5 for a UMTS RSCP in dBm.
     */
    public static int dbmToSignalBars3g(int dbm) {
        return dbmToSignalBars(dbm, -85, -91, -97, -103, -109);
    }

    /**
     * Bars 0-5 for an LTE RSRP in dBm.
     */
    public static int dbmToSignalBars4g(int dbm) {
        return dbmToSignalBars(dbm, -85, -95, -105, -115, -125);
    }

    /**
     * thresholds are the lowest dBm for 5, 4, 3, 2 and 1 bars.
     */
    private static int dbmToSignalBars(int dbm, int... thresholds) {
        if (dbm > -30 || dbm < -200) {
            return 0;
        }
        for (int i = 0; i < thresholds.length; i++) {
            if (dbm >= thresholds[i]) {
                return 5 - i;
            }
        }
        return 0;
    }

    /**
     * GSM signal strength in ASU (0-31) to dBm: -113 + 2 * asu, e.g. 15 gives -83.
     */
    public static int gsmSignalStrengthToDbm(int asu) {
        return -113 + (2 * asu);
    }

    // ------------------------------------------------------------------------------------------
    // Reflection
    // ------------------------------------------------------------------------------------------

    /**
     * Calls a no-argument boolean method, hidden ones included (e.g. ServiceState.isEmergencyOnly);
     * false if it cannot be called.
     */
    public static boolean callBooleanMethodThroughReflection(Object object, String methodName) {
        try {
            Method method = object.getClass().getMethod(methodName);
            Object result = method.invoke(object);
            return (result instanceof Boolean) && (Boolean) result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads an int field (private ones included, searching superclasses). Returns defaultValue if
     * the field cannot be read or holds less than minValue; other values, Integer.MAX_VALUE
     * (unavailable) included, are returned as they are.
     */
    public static int getIntValueThroughReflection(Object object, String fieldName, int minValue, int defaultValue) {
        try {
            Class<?> cls = object.getClass();
            while (cls != null) {
                try {
                    Field field = cls.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    int value = field.getInt(object);
                    return (value < minValue) ? defaultValue : value;
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                }
            }
        } catch (Exception e) {
            // fall through to the default
        }
        return defaultValue;
    }
}
