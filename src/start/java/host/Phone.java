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
            // what a bindService call for it (and for no other service) is handed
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

    /** The GPS gives a new fix at the handset's place, now: what a location request that is waiting for one gets. */
    public static void newGpsFix() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(12);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        passTime(0);
    }

    /** The fragment that the activity's R.id.fragment_container shows now. */
    public static androidx.fragment.app.Fragment shownFragment(Activity activity) {
        return ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentById(com.bralatro.datalogger.R.id.fragment_container);
    }

    /** The user taps the entry at this position of the list (a RecyclerView) with this id. */
    public static void tapListEntry(Activity activity, int listId, int position) throws Exception {
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        passTime(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        passTime(0);
    }

    /** The user presses the back key. */
    public static void back(Activity activity) throws Exception {
        activity.onBackPressed();
        passTime(0);
    }

    /** Opens one of the app's activities as a tap on the app's notification does (a new task). */
    public static Activity openActivity(Class<? extends Activity> cls) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(app, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return openStartedActivity();
    }

    /** The handset's shared storage (the "SD card") is mounted, with the room that the JVM's disk has. */
    public static void mountStorage() {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** The user taps the entry at this position of a list or grid (an AdapterView) that the activity shows. */
    public static void tapAdapterEntry(android.widget.AdapterView<?> list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        passTime(0);
    }

    /** The system takes an activity that has finished off the screen: paused, stopped and destroyed. */
    public static void closeFinished(Activity activity) throws Exception {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
        passTime(0);
    }
}
