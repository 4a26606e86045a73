package host;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.registration.RegisteredFragment;
import com.bralatro.datalogger.ui.registration.RegistrationActivity;
import com.bralatro.mcc.api.MccService;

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
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** The manifest's base_url points the app at this port on 127.0.0.1. */
    public static final int SERVER_PORT = 18080;

    /** The stand-in for the app's server, with its data files; runDir keeps what it must remember (null: nothing). */
    public static StandInServer startServer(File runDir) throws Exception {
        return StandInServer.start(SERVER_PORT, new File("stubs/host/host/server/data"), runDir);
    }

    /** The user opens the app: its launcher activity. */
    public static Activity openApp() throws Exception {
        Phone.setUpHandset();
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Phone.passTime(0);
        return activity;
    }

    /** The fragment that the registration screens show now. */
    public static Fragment shown(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Welcome, then the disclaimer, accepted: the app checks the SIM and data, asks header enrichment, then shows number input. */
    public static void acceptDisclaimer(Activity activity) throws Exception {
        Phone.tap(activity, R.id.continueButton);
        Phone.tap(activity, R.id.disclaimer_continue_button);
        Phone.until(() -> activity.findViewById(R.id.registration_phonenumber) != null, 20_000);
    }

    /** The user types a number and asks to register. */
    public static void enterNumber(Activity activity, String number) throws Exception {
        ((EditText) activity.findViewById(R.id.registration_phonenumber)).setText(number);
        Phone.tap(activity, R.id.registration_register_button);
    }

    /** The service as ActivityMain starts it: started, its first settings check and reinit, a while of collecting. */
    public static MccService startService() throws Exception {
        Phone.setUpHandset();
        Phone.grantAllPermissions();
        MccService service = Phone.service(MccService.class);
        Phone.passTime(10_000);
        Phone.screenOn();
        return service;
    }

    @Test
    public void run() throws Exception {
        StandInServer server = startServer(new File(System.getProperty("start.dir", "target/start"), "server"));
        try {
            Activity registration = openApp();
            Phone.screenshot(registration, "1-welcome");
            Phone.tap(registration, R.id.continueButton);
            Phone.screenshot(registration, "2-disclaimer");
            Phone.tap(registration, R.id.disclaimer_continue_button);
            Phone.until(() -> registration.findViewById(R.id.registration_phonenumber) != null, 20_000);
            Phone.screenshot(registration, "3-number");
            enterNumber(registration, "07700900123");
            Phone.until(() -> shown(registration) instanceof RegisteredFragment, 20_000);
            Phone.screenshot(registration, "4-registered");
            Phone.tap(registration, R.id.continueButton);
            Phone.screenshot(registration, "5-permissions");
            Phone.tap(registration, R.id.continueButton);
            Phone.grantRequestedPermissions(registration);
            Activity home = Phone.openStartedActivity();
            Phone.screenshot(home, "6-home");
            // the service that ActivityMain starts: its settings check, first reinit and collection
            Phone.passTime(15_000);
            Phone.until(() -> server.getUploads("mccsettings.ashx").size() > 0, 20_000);
            // the queued events go out at the next send, an hour later
            Phone.passTime(61 * 60_000);
            Phone.until(() -> server.getUploads("jsoncollectionhandler.ashx").size() > 0, 20_000);
            MccService service = Phone.service(MccService.class);
            System.out.println("Collected state: " + service.getDataCollector().getCurrentState().toJsonString());
            System.out.println("Server received: " + server.getUploads("jsoncollectionhandler.ashx").size() + " event uploads, "
                    + server.getUploads("mccsettings.ashx").size() + " settings requests, registrations " + server.getRegistrations());
        } finally {
            server.stop();
        }
    }
}
