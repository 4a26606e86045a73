package com.bralatro.mcc.api.speedtest;

/**
 * Progress of a SpeedTestManager run. Speeds are in bytes per second, sizes in bytes and times
 * in ms.
 */
public interface SpeedTestManagerListener {

    /**
     * @param message the config URL being fetched, or "" while the fastest server is looked for
     */
    void setupStarted(String message);

    /**
     * Called with the URLs the test will choose from, in the order Wi-Fi download, Wi-Fi upload,
     * mobile download, mobile upload, mobile ping, Wi-Fi ping.
     */
    void setupFinished(String downloadUrlWifi, String uploadUrlWifi, String downloadUrlMobile,
                       String uploadUrlMobile, String pingUrlMobile, String pingUrlWifi);

    void testError(String error);

    void downloadTestStarted(String url);

    void downloadTestUpdate(SpeedTestStats stats);

    void downloadTestFinished(SpeedTestStats stats);

    void uploadTestStarted(String url);

    void uploadTestUpdate(SpeedTestStats stats);

    void uploadTestFinished(SpeedTestStats stats);

    void pingTestStarted(String url);

    /**
     * @param pingTime latest ping time in ms (the manager passes a long)
     */
    void pingTestUpdate(double pingTime);

    /**
     * @param pingTime ping time in ms (the manager passes a long)
     * @param jitter ping jitter in ms (the manager passes a long)
     */
    void pingTestFinished(double pingTime, double jitter, String url);

    /**
     * The manager passes copies of the download and upload stats, then the ping time, the ping
     * jitter and the ping URL.
     */
    void speedTestFinished(SpeedTestStats downloadStats, SpeedTestStats uploadStats, long pingTime,
                           long pingJitter, String pingUrl);
}
