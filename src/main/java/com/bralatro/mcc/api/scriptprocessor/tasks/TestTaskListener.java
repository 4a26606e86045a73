package com.bralatro.mcc.api.scriptprocessor.tasks;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;

/**
 * Receives the life-cycle callbacks of a TestTask. Tasks call these from their own thread or from
 * the main looper, so implementers must not assume the UI thread.
 */
public interface TestTaskListener {

    void taskStarted(TestTask task);

    void taskProgressUpdated(TestTask task, TestResult result);

    void taskComplete(TestTask task, TestResult result);

    void taskError(TestTask task, Exception error, TestResult result);

    void taskTimedOut(TestTask task, TestResult result);

    void registerTestPoint(String testPoint);

    /**
     * The latest service point, attached to speed samples. May return null.
     */
    MiniTrackerPoint getLatestMiniTrackerPoint();
}
