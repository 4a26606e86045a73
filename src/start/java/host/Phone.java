package host;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.ui.BoundActivity;
import com.bralatro.mcc.api.ui.BoundFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app under Robolectric: grants the permissions that the user grants,
 * lets time pass, fires the alarms that come due and runs the services that the app starts.
 */
public class Phone {

    /** The handset: an operator SIM in slot 0 on the manifest's network (234/10), in service on LTE, a battery and a GPS fix. */
    public static void setUpHandset() {
        SERVICES.clear();
        // the phone's clock shows today's date (the app's classes read Robolectric's clock)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        // the permissions that installing the app grants
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.WAKE_LOCK,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.REQUEST_INSTALL_PACKAGES);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager stm = shadowOf(tm);
        ShadowSubscriptionManager.putPhoneId(1, 0);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("234").setMnc("10").buildSubscriptionInfo());
        stm.setTelephonyManagerForSubscriptionId(1, tm);
        stm.setSimState(TelephonyManager.SIM_STATE_READY);
        stm.setSimOperator("23410");
        stm.setSimOperatorName("Bralatro");
        stm.setSimCountryIso("gb");
        stm.setSimSerialNumber("8944100000000000001");
        stm.setSubscriberId("234100000000001");
        stm.setImei("350000000000001");
        stm.setLine1Number("447700900001");
        stm.setNetworkOperator("23410");
        stm.setNetworkOperatorName("Bralatro");
        stm.setNetworkCountryIso("gb");
        stm.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        stm.setDataState(TelephonyManager.DATA_CONNECTED);
        ServiceState serviceState = new ServiceState();
        serviceState.setState(ServiceState.STATE_IN_SERVICE);
        stm.setServiceState(serviceState);
        stm.setCellLocation(new GsmCellLocation() {{ setLacAndCid(4100, 123456); }});

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        app.sendStickyBroadcast(battery);

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(12);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Another SIM in slot 0, from the operator with this MCC+MNC. */
    public static void setSim(String mccMnc) {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator(mccMnc);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setMcc(mccMnc.substring(0, 3)).setMnc(mccMnc.substring(3)).buildSubscriptionInfo());
    }

    /**
     * Lets ms pass in steps of ten seconds at most: the main looper runs, the alarms that come due
     * fire and the services that the app starts run. The app's classes are instrumented
     * (robolectric.properties), so their clock is the one that passes here.
     */
    public static void passTime(long ms) throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long passed = 0;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (rtc ? ShadowSystem.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                    shadowOf(am).fireAlarm(alarm);
                }
            }
            runStartedServices();
            if (passed >= ms) {
                break;
            }
            long step = Math.min(10_000, ms - passed);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            passed += step;
        }
    }

    /** Writes what the activity's window shows to a PNG in the start's folder (start.dir, default target/start). */
    public static File screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File(System.getProperty("start.dir", "target/start"), name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screen: " + out.getPath());
        return out;
    }

    private static final Map<String, Service> SERVICES = new HashMap<>();

    /** The running instance of a service of the app, created as the system does on its first start or bind. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service service = SERVICES.get(cls.getName());
        if (service == null) {
            service = Robolectric.buildService(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).create().get();
            SERVICES.put(cls.getName(), service);
            // what a bindService call for it is handed (per service: the plain form would hand every
            // bind the binder of the service created last)
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(RuntimeEnvironment.getApplication(), cls),
                    new ComponentName(RuntimeEnvironment.getApplication(), cls), service.onBind(new Intent()));
        }
        return (T) service;
    }

    /** Runs each service start that the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                continue;
            }
            service((Class<? extends Service>) Class.forName(cn.getClassName())).onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Opens the activity that the app has started last, as the system would: the app's activities
     * that bind MccService (Bound*) find it created, as BIND_AUTO_CREATE does.
     */
    @SuppressWarnings("unchecked")
    public static Activity openStartedActivity() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (BoundActivity.class.isAssignableFrom(cls) || BoundFragmentActivity.class.isAssignableFrom(cls)) {
            service(MccService.class);
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        passTime(0);
        return activity;
    }

    /** The user grants every permission that the activity asked for last. */
    public static void grantRequestedPermissions(Activity activity) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        passTime(0);
    }

    /** Waits, letting time pass, until the condition holds (work on the app's own threads and the network is real). */
    public static void until(BooleanSupplier condition, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + maxMs + " ms");
            }
            Thread.sleep(50);
            runStartedServices();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** The user taps the view with this id in the activity. */
    public static void tap(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        passTime(0);
    }

    /** The map that the screen shows now: the last shown Google Maps fragment of the activity (or of its fragments). */
    public static com.google.android.gms.maps.GoogleMap map(Activity activity) throws Exception {
        com.google.android.gms.maps.SupportMapFragment found = findMapFragment(
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
        if (found == null) {
            throw new AssertionError("no map on the screen");
        }
        final com.google.android.gms.maps.GoogleMap[] map = new com.google.android.gms.maps.GoogleMap[1];
        found.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static com.google.android.gms.maps.SupportMapFragment findMapFragment(androidx.fragment.app.FragmentManager fm) {
        com.google.android.gms.maps.SupportMapFragment found = null;
        for (androidx.fragment.app.Fragment fragment : fm.getFragments()) {
            if (!fragment.isVisible()) {
                continue;
            }
            if (fragment instanceof com.google.android.gms.maps.SupportMapFragment) {
                found = (com.google.android.gms.maps.SupportMapFragment) fragment;
            }
            com.google.android.gms.maps.SupportMapFragment child = findMapFragment(fragment.getChildFragmentManager());
            if (child != null) {
                found = child;
            }
        }
        return found;
    }

    /** The user taps the map on the screen where it shows this place (a marker drawn there takes the tap). */
    public static void tapMap(Activity activity, double latitude, double longitude) throws Exception {
        com.google.android.gms.maps.GoogleMap map = map(activity);
        com.google.android.gms.maps.SupportMapFragment fragment = findMapFragment(
                ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager());
        android.graphics.Point point = map.getProjection().toScreenLocation(
                new com.google.android.gms.maps.model.LatLng(latitude, longitude));
        View view = fragment.getView();
        if (point.x < 0 || point.y < 0 || point.x >= view.getWidth() || point.y >= view.getHeight()) {
            throw new AssertionError("the map does not show " + latitude + "," + longitude + " now");
        }
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        float x = origin[0] + point.x;
        float y = origin[1] + point.y;
        long down = SystemClock.uptimeMillis();
        android.view.MotionEvent event = android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        event = android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        passTime(0);
    }

    /**
     * What the map's renderer fetches for the tile under the camera from each tile overlay the app
     * has added: the tile's bytes as its URL answers them (null where the provider gives no URL).
     */
    public static java.util.List<byte[]> fetchMapTiles(com.google.android.gms.maps.GoogleMap map) throws Exception {
        com.google.android.gms.maps.model.CameraPosition camera = map.getCameraPosition();
        int zoom = (int) camera.zoom;
        int n = 1 << zoom;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        int x = (int) Math.floor((camera.target.longitude + 180.0) / 360.0 * n);
        int y = (int) Math.floor((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n);
        java.util.List<byte[]> tiles = new java.util.ArrayList<>();
        for (com.google.android.gms.maps.model.TileOverlayOptions overlay : map.getTileOverlays()) {
            java.net.URL url = overlay.getTileProvider().getTileUrl(x, y, zoom);
            if (url == null) {
                tiles.add(null);
                continue;
            }
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) url.openConnection();
            try (java.io.InputStream in = connection.getInputStream()) {
                tiles.add(in.readAllBytes());
            } finally {
                connection.disconnect();
            }
        }
        return tiles;
    }

    /** The phone gets a new GPS fix here, now. */
    public static void moveTo(double latitude, double longitude, float accuracy) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        passTime(0);
    }

    /** The user taps what shows this text in the activity's window (the nearest clickable view holding it). */
    public static void tapText(Activity activity, String text) throws Exception {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("nothing shows \"" + text + "\"");
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                passTime(0);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        passTime(0);
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && view.isShown()
                && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the activity's window shows this text now. */
    public static boolean shows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The user taps a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the alert dialog shown last. */
    public static void tapDialogButton(int which) throws Exception {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            throw new AssertionError("no alert dialog shown: " + dialog);
        }
        passTime(0);
    }

    /** Another app is installed on the phone (only its package name). */
    public static void installApp(String packageName) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The WebView that the activity's window shows. */
    public static android.webkit.WebView webView(Activity activity) {
        View view = findWebView(activity.getWindow().getDecorView());
        if (view == null) {
            throw new AssertionError("no web page on the screen");
        }
        return (android.webkit.WebView) view;
    }

    private static View findWebView(View view) {
        if (view instanceof android.webkit.WebView && view.isShown()) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the phone's WebView does with the page the app asked it to load last: fetches it over
     * HTTP and tells the app's clients that it started and finished, or that it failed with the
     * server's status. Returns the page's HTML (null when it failed).
     */
    public static String loadWebPage(Activity activity) throws Exception {
        android.webkit.WebView webView = webView(activity);
        String url = shadowOf(webView).getLastLoadedUrl();
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != 200) {
                android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
                if (client != null) {
                    client.onReceivedError(webView, android.webkit.WebViewClient.ERROR_UNKNOWN, "HTTP " + status, url);
                }
                passTime(0);
                return null;
            }
            String html;
            try (java.io.InputStream in = connection.getInputStream()) {
                html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
            passTime(0);
            return html;
        } finally {
            connection.disconnect();
        }
    }

    /** The user taps a link to this URL on the web page: the app's client may take it, else the WebView loads it. */
    public static void followWebLink(Activity activity, String url) throws Exception {
        android.webkit.WebView webView = webView(activity);
        android.webkit.WebViewClient client = shadowOf(webView).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(webView, url)) {
            webView.loadUrl(url);
        }
        passTime(0);
    }

    /** A Wi-Fi scan of the phone finds these hotspots (ssid, bssid, capabilities such as "[ESS]" or "[WPA2-PSK-CCMP][ESS]", level dBm). */
    public static void wifiScan(Object[]... hotspots) throws Exception {
        java.util.List<android.net.wifi.ScanResult> results = new java.util.ArrayList<>();
        for (Object[] hotspot : hotspots) {
            results.add(org.robolectric.shadows.ShadowScanResult.newInstance((String) hotspot[0], (String) hotspot[1],
                    (String) hotspot[2], (Integer) hotspot[3], 2437));
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        passTime(0);
    }
}
