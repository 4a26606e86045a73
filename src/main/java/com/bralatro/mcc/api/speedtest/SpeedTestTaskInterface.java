package com.bralatro.mcc.api.speedtest;

/**
 * Receives the outcome of a SetupTestTask.
 */
public interface SpeedTestTaskInterface {

    /**
     * Any URL the setup file did not give is null. configUrl is the URL the setup was read from.
     */
    void speedTestSetupFinished(String downloadUrlWifi, String uploadUrlWifi, String downloadUrlCellular,
                                String uploadUrlCellular, String configUrl, String pingUrlCellular, String pingUrlWifi);

    void testError(String error);
}
