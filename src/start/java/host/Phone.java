package host;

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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the phone does around the app under Robolectric: grants the permissions that the user grants,
 * lets time pass, fires the alarms that come due and runs the services that the app starts.
 */
public class Phone {

    /** The handset: an operator SIM in slot 0 on the manifest's network (234/10), in service on LTE, a battery and a GPS fix. */
    public static void setUpHandset() {
        Application app = RuntimeEnvironment.getApplication();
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
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }

    /** The user switches the screen on. */
    public static void screenOn() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        passTime(0);
    }

    /** Grants every permission that the manifest asks for, as a user who accepts them all. */
    public static void grantAllPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Lets ms pass in steps of a second: the main looper runs, the alarms that come due fire and the
     * services that the app starts run. The app's wall clock is the real one, so an RTC alarm is due
     * once the real time plus the time let pass here reaches it.
     */
    public static void passTime(long ms) throws Exception {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        long passed = 0;
        while (true) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            long wallClock = System.currentTimeMillis() + passed;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
                boolean rtc = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
                if (alarm.getTriggerAtMs() <= (rtc ? wallClock : SystemClock.elapsedRealtime())) {
                    shadowOf(am).fireAlarm(alarm);
                }
            }
            runStartedServices();
            if (passed >= ms) {
                break;
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            passed += 1000;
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

    /** Creates and starts each service that the app has asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            if (cn == null) {
                continue;
            }
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }
}
