package host;

import android.net.TrafficStats;
import android.os.Process;

import host.server.StandInServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/**
 * The phone's traffic counters: every byte that the phone receives comes from the stand-ins on this
 * machine, so the bytes received (in total, on mobile data, and by the app's uid) are the bytes the
 * stand-ins have sent.
 */
@Implements(TrafficStats.class)
public class NetworkTrafficStats extends ShadowTrafficStats {

    @Implementation
    protected static long getTotalRxBytes() {
        return StandInServer.bytesSent();
    }

    @Implementation
    protected static long getMobileRxBytes() {
        return StandInServer.bytesSent();
    }

    @Implementation
    protected static long getUidRxBytes(int uid) {
        return uid == Process.myUid() ? StandInServer.bytesSent() : TrafficStats.UNSUPPORTED;
    }
}
