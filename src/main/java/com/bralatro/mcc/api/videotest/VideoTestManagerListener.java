/*
 * Callbacks a video test manager uses to report its start and end.
 */
package com.bralatro.mcc.api.videotest;

public interface VideoTestManagerListener {
    void onVideoTestStarted();
    void onVideoTestFinished();
}
