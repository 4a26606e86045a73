package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app under Robolectric (its host here) from a plain main(). JUnit only builds
 * the Robolectric sandbox; AppRun does what a user and the phone would. args[0]: output folder;
 * args[1], optional: the application theme to run as (default the manifest's).
 */
public class AppStart {
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("start.dir", args[0]);
        }
        if (args.length > 1 && !args[1].isEmpty()) {
            // the operator build to run as: an application theme's name (AppRun.useTheme)
            System.setProperty("start.theme", args[1]);
        }
        Result r = new JUnitCore().run(Request.method(AppRun.class, "run"));
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
