package com.bralatro.mcc.api.scriptprocessor.tasks;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class TestTask extends Thread {

    public final static int ERROR_NO_ERROR = 0;
    public final static int ERROR_FILE_NOT_FOUND = 1;
    public final static int ERROR_NETWORK_CONNECTION_ERROR = 2;
    public final static int ERROR_INTERNAL_ERROR = 3;
    public final static int ERROR_SOCKET_TIMEOUT = 4;
    public final static int ERROR_NOT_EXECUTED = 5;

    /**
     * Both arrays are indexed by the ERROR_* values above. A new error code needs an entry in
     * each, at the same position.
     */
    public final static String[] ERROR_CODES = {"NO_ERROR",
            "FILE_NOT_FOUND",
            "NETWORK_ERROR",
            "INTERNAL_ERROR",
            "NETWORK_TIMEOUT",
            "NOT_EXECUTED"};

    public final static String[] ERROR_DESCRIPTIONS = {"None",
            "File not found",
            "Network connection error",
            "Internal error",
            "Network timeout",
            "Not Executed"};

    private BaseTest mTest;
    private TestTaskListener mListener;
    private volatile boolean mIsCancelled;
    private long mTaskStartTime = 0;
    private long mTaskUTCStartTime = 0;
    private boolean mPostProgressUpdates = false;


    public TestTask() {

    }

    public TestTask(BaseTest test, TestTaskListener listener){
        mTest = test;
        mListener = listener;
    }

    public final BaseTest getTest(){
        return mTest;
    }

    public final TestTaskListener getListener(){
        return mListener;
    }

    protected abstract void doTask();

    @Override
    public synchronized void start() {
        // The flag is reset here, so a cancel() made before the thread starts does not stay set.
        mIsCancelled = false;
        super.start();
    }

    @Override
    public final void run() {
        // Start times are taken here, just before doTask(). Until then getDuration() returns 0.
        // The monotonic clock gives durations that are unaffected by wall-clock changes. The UTC
        // time below is only for reporting.
        mTaskStartTime = SystemClock.elapsedRealtime();
        mTaskUTCStartTime = BralatroTools.currentTimeMillis();
        doTask();
    }

    /**
     * Synchronized and guarded by the flag, so concurrent or repeated calls run cancelTask() only
     * once per run.
     */
    public final synchronized void cancel() {
        if(isCancelled()){
            return;
        }

        mIsCancelled = true;
        cancelTask();
    }

    protected abstract void cancelTask();

    public final boolean isCancelled(){
        return mIsCancelled;
    }

    public final long getTaskStartTime() {
        return mTaskStartTime;
    }

    public final long getTaskUTCStartTime() {
        return mTaskUTCStartTime;
    }

    public final long getDuration() {
        if(mTaskStartTime > 0) {
            return SystemClock.elapsedRealtime() - mTaskStartTime;
        } else {
            return 0;
        }
    }

    /**
     * Progress of the task; by default the elapsed duration in milliseconds.
     * @return the elapsed progress of the task
     */
    public long getElapsedProgress() {
        return getDuration();
    }

    public boolean getPostProgressUpdates() {
        return mPostProgressUpdates;
    }

    public void setPostProgressUpdates(boolean postProgressUpdates) {
        mPostProgressUpdates = postProgressUpdates;
    }
}
