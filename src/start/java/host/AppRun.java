package host;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.registration.RegisteredFragment;
import com.bralatro.datalogger.ui.registration.RegistrationActivity;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettingsHttpIntentService;

import host.server.StandInServer;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** What the start runs inside Robolectric: the app as a user and the phone run it, beside the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {NetworkWebView.class, NetworkVideoView.class, NetworkTrafficStats.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** The manifest's base_url points the app at this port on 127.0.0.1. */
    public static final int SERVER_PORT = 18080;

    /** The stand-in for the app's server, with its data files; runDir keeps what it must remember (null: nothing). */
    public static StandInServer startServer(File runDir) throws Exception {
        StandInServer server = StandInServer.start(SERVER_PORT, new File("stubs/host/host/server/data"), runDir);
        // the server's time is the world's, which passes with the phone's clock
        server.setClock(org.robolectric.shadows.ShadowSystem::currentTimeMillis);
        return server;
    }

    /** Set by the start: the screens that the user passes are written to PNGs. */
    private static boolean sScreens;

    private static void screen(Activity activity, String name) throws Exception {
        if (sScreens) {
            Phone.screenshot(activity, name);
        }
    }

    /** The user opens the app: its launcher activity, on the handset the phone has set up. */
    public static Activity openApp() throws Exception {
        Phone.setUpHandset();
        return launch();
    }

    /** Opens the app's launcher activity, as the user's tap on its icon does. */
    public static Activity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Phone.passTime(0);
        return activity;
    }

    /** The fragment that the registration screens show now. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Welcome, then the disclaimer, accepted: the app checks the SIM and data and asks header enrichment. */
    public static void acceptDisclaimer(Activity activity) throws Exception {
        Phone.tap(activity, R.id.continueButton);
        screen(activity, "2-disclaimer");
        Phone.tap(activity, R.id.disclaimer_continue_button);
    }

    /** The user types a number and asks to register. */
    public static void enterNumber(Activity activity, String number) throws Exception {
        ((EditText) activity.findViewById(R.id.registration_phonenumber)).setText(number);
        Phone.tap(activity, R.id.registration_register_button);
    }

    /** A new user registers with the number against the server; the registered screen shows. */
    public static Activity register(String number) throws Exception {
        Activity registration = openApp();
        screen(registration, "1-welcome");
        acceptDisclaimer(registration);
        Phone.until(() -> registration.findViewById(R.id.registration_phonenumber) != null, 20_000);
        screen(registration, "3-number");
        enterNumber(registration, number);
        Phone.until(() -> shown(registration) instanceof RegisteredFragment, 20_000);
        screen(registration, "4-registered");
        return registration;
    }

    /** From the registered screen: continue, the permission gate, the user grants all; home opens. */
    public static Activity passPermissionGate(Activity registration) throws Exception {
        Phone.tap(registration, R.id.continueButton);
        screen(registration, "5-permissions");
        Phone.tap(registration, R.id.continueButton);
        Phone.grantRequestedPermissions(registration);
        Activity home = Phone.openStartedActivity();
        screen(home, "6-home");
        return home;
    }

    /** Home has started MccService: its first settings check against the server, its reinit and collection. */
    public static MccService serviceAfterSettingsCheck(StandInServer server) throws Exception {
        Phone.passTime(15_000);
        Phone.until(() -> server.getUploads("mccsettings.ashx").size() > 0
                && !MccServiceRemoteSettingsHttpIntentService.isRunning(), 20_000);
        Phone.passTime(15_000);
        return Phone.service(MccService.class);
    }

    /** A new user registers, passes the permission gate and is home, with the service after its first settings check. */
    public static Activity home(StandInServer server) throws Exception {
        Activity home = passPermissionGate(register("07700900123"));
        serviceAfterSettingsCheck(server);
        return home;
    }

    @Test
    public void run() throws Exception {
        sScreens = true;
        if (System.getProperty("start.theme") != null) {
            useTheme(System.getProperty("start.theme"));
        }
        StandInServer server = startServer(new File(System.getProperty("start.dir", "target/start"), "server"));
        try {
            Activity home = passPermissionGate(register("07700900123"));
            MccService service = serviceAfterSettingsCheck(server);
            System.out.println("Collected state: " + service.getDataCollector().getCurrentState().toJsonString());
            // the queued events go out at the next send, an hour later
            Phone.passTime(61 * 60_000);
            Phone.until(() -> server.getUploads("jsoncollectionhandler.ashx").size() > 0, 20_000);
            Phone.screenshot(home, "7-home-after-an-hour");
            // the operator grid of the theme's setup, as a notification's tap opens it
            Phone.screenshot(Phone.openActivity(com.bralatro.datalogger.ui.MainActivity.class), "8-operator-grid");
            System.out.println("Server received: " + server.getUploads("jsoncollectionhandler.ashx").size() + " event uploads, "
                    + server.getUploads("mccsettings.ashx").size() + " settings requests, registrations " + server.getRegistrations());
        } finally {
            server.stop();
        }
    }

    /**
     * The user opens a network test's screen from home (its Network tests section, or the operator
     * grid's icon): the app's own navigation puts the test's fragment over home with its title.
     */
    public static void openTest(Activity home, Fragment test, String title) throws Exception {
        com.bralatro.datalogger.ui.extensionfunctions.FragmentKt.replaceNewInstance(test, (FragmentActivity) home, title,
                java.util.Collections.singletonMap("title_string", title));
        Phone.passTime(0);
    }

    /**
     * The operator build the app runs as: its application theme (a style's name, e.g. "EETheme"),
     * which picks the operator grid's setup, in place of the manifest's. Set before the screens open.
     */
    public static void useTheme(String name) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        int theme = app.getResources().getIdentifier(name, "style", app.getPackageName());
        if (theme == 0) {
            throw new IllegalArgumentException("no theme " + name);
        }
        app.getApplicationInfo().theme = theme;
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.theme = theme;
        app.setTheme(theme);
    }
}
