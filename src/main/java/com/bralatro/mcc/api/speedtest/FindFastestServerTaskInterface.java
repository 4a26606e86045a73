package com.bralatro.mcc.api.speedtest;

/**
 * Receives the server chosen by a FindFastestServerTask. The URLs are null if no server could
 * be read.
 */
public interface FindFastestServerTaskInterface {

    void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl);
}
