package host;

import android.app.Activity;

import com.bralatro.datalogger.ui.registration.RegistrationActivity;
import com.bralatro.mcc.api.MccService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** What the start runs inside Robolectric: the app as a user and the phone run it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** The user opens the app: its launcher activity. */
    public static Activity openApp() throws Exception {
        Phone.setUpHandset();
        Activity activity = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        Phone.passTime(0);
        return activity;
    }

    /** Starts the service as the manifest declares it and lets it reach its first reinit. */
    public static MccService startService() throws Exception {
        Phone.setUpHandset();
        Phone.grantAllPermissions();
        MccService service = Robolectric.buildService(MccService.class).create().get();
        // the remote-settings check that the service schedules, then the first reinit on screen-on
        Phone.passTime(10_000);
        Phone.screenOn();
        return service;
    }

    @Test
    public void run() throws Exception {
        Phone.screenshot(openApp(), "1-welcome");
        MccService service = startService();
        System.out.println("MccService started for " + com.bralatro.mcc.api.MccServiceSettings.getOperatorName());
        System.out.println("First collected state: " + service.getDataCollector().getCurrentState().toJsonString());
    }
}
