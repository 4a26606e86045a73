package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;

/**
 * Typed callbacks of a SpeedTestTask, one set per stage, plus the end of the whole test.
 */
public interface SpeedTestTaskListener {

    void downloadTaskStarted();

    void downloadTaskProgressUpdated(DownloadTestResult result);

    void downloadTaskComplete(DownloadTestResult result);

    void downloadTaskError(Exception error, DownloadTestResult result);

    void downloadTaskTimedOut(DownloadTestResult result);

    void uploadTaskStarted();

    void uploadTaskProgressUpdated(UploadTestResult result);

    void uploadTaskComplete(UploadTestResult result);

    void uploadTaskError(Exception error, UploadTestResult result);

    void uploadTaskTimedOut(UploadTestResult result);

    void pingTaskStarted();

    void pingTaskProgressUpdated(PingTestResult result);

    void pingTaskComplete(PingTestResult result);

    void pingTaskError(Exception error, PingTestResult result);

    void pingTaskTimedOut(PingTestResult result);

    void speedTestTaskFinished();
}
