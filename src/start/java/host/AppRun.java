package host;

import com.bralatro.mcc.api.MccService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the start runs inside Robolectric: the app as a user and the phone run it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {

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
        MccService service = startService();
        System.out.println("MccService started for " + com.bralatro.mcc.api.MccServiceSettings.getOperatorName());
        System.out.println("First collected state: " + service.getDataCollector().getCurrentState().toJsonString());
    }
}
