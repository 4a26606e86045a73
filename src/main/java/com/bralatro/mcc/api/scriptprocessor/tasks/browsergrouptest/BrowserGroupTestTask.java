/*
 * Runs a group of page-load measurements one URL at a time, in index order. doTask makes a fresh
 * result and starts index 0. startNextBrowserTest posts, after an optional per-URL delay, the
 * creation of a BrowserGroupTestThread on the main looper. That thread calls back
 * browserTestComplete, browserTestError or browserTestTimedOut. Each callback records the outcome,
 * advances mTestIndex and either reports completion to the listener or starts the next URL, so
 * only one thread is live at a time. mBrowserTestThread and mBrowserThreadStartTime describe that
 * current thread and feed cancelTask and getElapsedProgress.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserGroupTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class BrowserGroupTestTask extends TestTask {

    private Context mContext;

    /**
     * Index of the URL now being tested, which is also the count of URLs already finished.
     */
    private int mTestIndex = 0;
    /**
     * Elapsed-realtime moment the current thread was started, which is after its delay and not
     * when it was scheduled.
     */
    private long mBrowserThreadStartTime = 0;
    private BrowserGroupTestThread mBrowserTestThread;
    private BrowserGroupTestResult mBrowserTestResult;
    /**
     * All starts, including delayed ones, go through this main-looper queue, so cancelTask can
     * drop pending starts with one call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public BrowserGroupTestTask(BaseTest test,
                        TestTaskListener listener, Context context) {
        super(test, listener);
        mContext = context;
    }

    @Override
    protected void doTask() {
        try {

            BrowserGroupTest test = (BrowserGroupTest)getTest();

            // A new result per run, created before taskStarted so callbacks never see a null
            // result.
            mBrowserTestResult = new BrowserGroupTestResult();

            if (getListener() != null) getListener().taskStarted(this);

            if ( test != null )  {
                mTestIndex = 0;
                startNextBrowserTest();
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            getListener().taskError(this, e, null);
        }

    }

    /**
     * Reads the URL, label and delay at mTestIndex and the group-wide timeout, then schedules the
     * thread start rather than starting it inline.
     */
    public void startNextBrowserTest() {
        try {
            BrowserGroupTest test = (BrowserGroupTest)getTest();

            final String url = test.getUrl(mTestIndex);
            final String label = test.getLabel(mTestIndex);
            int delay = test.getDelay(mTestIndex);
            final long timeout = test.getTimeout();
            // Captured so the anonymous Runnable can hand this task to the thread as its callback
            // target.
            final BrowserGroupTestTask task = this;

            BralatroTools.log(getClass().getName(),
                    "Testing " + url + " (delay=" + delay + "ms timeout=" + timeout + "ms)");

            // With a delay of 2000, the thread starts about 2 s later. With 0 or less, it is still
            // posted, so it starts on a later main-loop turn.
            if (delay > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The clock is read when the thread actually starts, so the delay is not
                        // counted in getElapsedProgress.
                        mBrowserThreadStartTime = SystemClock.elapsedRealtime();
                        mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
                        mBrowserTestThread.start();
                        sendBrowserTestBroadcast(url);
                    }
                }, delay);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBrowserThreadStartTime = SystemClock.elapsedRealtime();
                        mBrowserTestThread = new BrowserGroupTestThread(url, label, mContext, task, timeout);
                        mBrowserTestThread.start();
                        sendBrowserTestBroadcast(url);
                    }
                });
            }
        } catch (Exception e) {
            getListener().taskError(this, e, null);
        }
    }

    public void browserTestComplete(String url, String label, long ping, long loadTime, long pageSize) {
        BrowserGroupTest test = (BrowserGroupTest)getTest();

        // The thread reports ping before loadTime, but addTestResult takes loadTime first, so the
        // two are passed in swapped order.
        mBrowserTestResult.addTestResult(url, label, loadTime, ping, pageSize);

        BralatroTools.log(getClass().getName(), "Test Complete " + url + " (ping=" + ping + " loadtime=" + loadTime + " size=" + pageSize + ")");

        // With 3 URLs, finishing index 2 makes mTestIndex 3, which equals getNumUrls and ends the
        // task; smaller values start the next URL.
        mTestIndex++;
        if (mTestIndex == test.getNumUrls()) {
            getListener().taskComplete(this, mBrowserTestResult);
        } else {
            // Only the success path sends a progress update; the error and timeout paths go
            // straight to the next URL.
            getListener().taskProgressUpdated(this, mBrowserTestResult);
            startNextBrowserTest();
        }
    }

    public void browserTestError(String url, String label) {
        BrowserGroupTest test = (BrowserGroupTest)getTest();

        mBrowserTestResult.addTestResultError(url, label);

        BralatroTools.logWarning(getClass().getName(), "Test Error " + url);

        mTestIndex++;
        if (mTestIndex == test.getNumUrls()) {
            getListener().taskComplete(this, mBrowserTestResult);
        } else {
            startNextBrowserTest();
        }

    }

    public void browserTestTimedOut(String url, String label) {
        BrowserGroupTest test = (BrowserGroupTest)getTest();

        // A timeout is stored exactly like a network error, with zero timings.
        mBrowserTestResult.addTestResultError(url, label);

        BralatroTools.logWarning(getClass().getName(), "Test Timeout " + url);

        mTestIndex++;
        if (mTestIndex == test.getNumUrls()) {
            getListener().taskComplete(this, mBrowserTestResult);
        } else {
            startNextBrowserTest();
        }

    }

    @Override
    protected void cancelTask() {
        // Any pending start of the next URL is dropped and the currently running thread is
        // cancelled.
        mHandler.removeCallbacksAndMessages(null);
        // The thread is still null if cancellation comes before the first posted start has run.
        if (mBrowserTestThread != null) {
            mBrowserTestThread.cancel();
        }

    }

    /**
     * Each finished URL counts as a full timeout, the current URL counts the time since its thread
     * started, and later URLs count nothing. With a timeout of 30000, mTestIndex 2, and the
     * current thread started 5000 ms ago, progress is 30000 + 30000 + 5000 = 65000.
     */
    @Override
    public long getElapsedProgress() {
        long progress = 0;

        BrowserGroupTest browserTest = (BrowserGroupTest)getTest();

        for (int i = 0; i < browserTest.getNumUrls(); i++)
        {
            long stepAmount = 0;
            if (i == mTestIndex)
            {
                BralatroTools.logInfo(getClass().getName(), "Test " + i + " current");
                stepAmount = SystemClock.elapsedRealtime()
                        - mBrowserThreadStartTime;
            }
            else if (i < mTestIndex)
            {
                BralatroTools.logInfo(getClass().getName(), "Test " + i + " complete");
                stepAmount = getTest().getTimeout();
            }
            else
            {
                continue;
            }

            progress += stepAmount;
        }

        return progress;
    }

    private void sendBrowserTestBroadcast(String url) {
        // LocalBroadcastManager delivers only inside this process; the extra named result carries
        // the URL just started.
        Intent intent = new Intent("com.bralatro.mcc.api.scriptprocessor.tasks");
        intent.putExtra("result", url);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

}
