package host;

import host.server.StandInServer;

import org.junit.rules.ExternalResource;

/** Runs the stand-in server around each test. */
public class ServerRule extends ExternalResource {
    private StandInServer mServer;

    @Override
    protected void before() throws Throwable {
        mServer = AppRun.startServer(null);
    }

    @Override
    protected void after() {
        mServer.stop();
    }

    public StandInServer get() {
        return mServer;
    }
}
