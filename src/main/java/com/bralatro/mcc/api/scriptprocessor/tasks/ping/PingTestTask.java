/*
 * Runs a timed series of pings for a PingTest by starting one PingThread at a time; each thread
 * reports back through pingThreadComplete or pingThreadError, which start the next thread. A
 * main-looper Handler ends the test once the test's duration elapses, and an optional second
 * Handler posts the current result to the listener every 200 ms. mPingTimes collects the samples,
 * and calculateProgress rebuilds mResult from them after each ping and at the end. Each ending
 * path checks isCancelled and calls cancel before reporting to the listener.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;

public class PingTestTask extends TestTask
{
    public Handler mProgressHandler;
    public Handler mDurationHandler;

    private ArrayList<Long> mPingTimes;
    private PingThread mPingThread;
    private PingTestResult mResult;

    /**
     * Failures are counted over the whole test, since mFailedPings is never reset after a
     * successful ping; the fifth failure ends the test.
     */
    private static final int MAX_FAILED_PINGS = 5;

    public PingTestTask(BaseTest test, TestTaskListener listener)
    {
        super(test, listener);
    }

    public void killProgressUpdates()
    {
        try
        {
            if(mProgressHandler != null)
            {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
        }
        catch (Exception exception)
        {
            // nothing to do here
        }
    }

    public Runnable mProgressRunnable = new Runnable()
    {
        @Override
        public void run() {
            updateProgress();
       }
    };

    public void killDurationHandler()
    {
        try
        {
            mDurationHandler.removeCallbacks(mDurationRunnable);
        }
        catch (Exception exception)
        {
            // nothing to do here
        }
    }

    public Runnable mDurationRunnable = new Runnable()
    {
        @Override
        public void run() {
            durationExpired();
        }
    };

    /**
     * Ends the test when the duration timer fires or after too many failed pings; the result is
     * rebuilt from the samples so far, and having no samples gives a socket-timeout error instead
     * of completion.
     */
    public synchronized void durationExpired()
    {
        try
        {
            if(!isCancelled()) {
                cancel();

                calculateProgress();

                if (mPingTimes == null || mPingTimes.size() == 0) {
                    mResult.setErrorCode(TestTask.ERROR_SOCKET_TIMEOUT);
                    getListener().taskError(this, new IOException(), mResult);
                } else {
                    getListener().taskComplete(this, mResult);
                }
            }
        }
        catch (Exception exception)
        {
            // nothing to do here
        }
    }

    /**
     * Reached only from pingThreadError when the failure limit is hit with no sample recorded, and
     * reports a network connection error.
     */
    public synchronized void pingTestFailed()
    {
        try
        {
            if(!isCancelled()) {
                cancel();

                calculateProgress();

                mResult.setErrorCode(TestTask.ERROR_NETWORK_CONNECTION_ERROR);
                getListener().taskError(this, new IOException(), mResult);
            }
        }
        catch (Exception exception)
        {
            // nothing to do here
        }
    }

    /**
     * Builds a fresh PingTestResult on each call, with the mean as sum/num using integer division
     * and the jitter as the population standard deviation, both taken over every sample even
     * though the stored list drops its top 5%. For samples 10, 20 and 30 ms: sum 60, sumSqr 1400,
     * num 3, so sqrt(3*1400 - 3600) = sqrt(600) ≈ 24.49, divided by 3 gives 8 after truncation,
     * with a mean of 20.
     */
    private void calculateProgress() {
        try
        {
            PingTest pingTest = (PingTest)getTest();

            String url = pingTest.getUrl();
            long sum = 0;
            long sumSqr = 0;
            long currentPingTime = 0;
            long jitter = 0;
            int num = 0;
            for(int i=0; i<mPingTimes.size(); i++)
            {
                currentPingTime = mPingTimes.get(i);
                sum += currentPingTime;
                sumSqr += (currentPingTime*currentPingTime);
                num += 1;
            }

            mResult = new PingTestResult();
            mResult.setUrl(url);

            if(num > 0)
            {
                // Calculate Ping Jitter as Standard Deviation
                double stdDev = (1.0/num) * Math.sqrt(num*sumSqr - sum*sum);
                // A NaN from a negative square-root argument is stored as a jitter of -1.
                if(Double.isNaN(stdDev)) stdDev = -1.0;
                jitter = (long) stdDev;

                mResult.setPingTimes(mPingTimes);
                mResult.setPingTime(sum/num);
                mResult.setJitter(jitter);
            }
            else
            {
                // With no samples the result carries only the URL and the timed-out flag.
                mResult.setTimedOut(true);
            }
        }
        catch (Exception e)
        {
            // nothing to do here
        }
    }

    @Override
    protected void doTask()
    {
        try
        {
            getListener().taskStarted(this);

            mFailedPings = 0;

            mDurationHandler = new Handler(Looper.getMainLooper());
            // Fires durationExpired on the main thread after the test's duration, read as
            // milliseconds; the first progress post follows after 50 ms.
            mDurationHandler.postDelayed(mDurationRunnable, getTest().getDuration());

            if(getPostProgressUpdates())
            {
                mProgressHandler = new Handler(Looper.getMainLooper());
                mProgressHandler.postDelayed(mProgressRunnable, 50);
            }

            // Must exist before the first thread can report back, because pingThreadComplete
            // appends to it.
            mPingTimes = new ArrayList<Long>();

            // Start 1st Ping Test Thread
            mPingThread = new PingThread(this);
            mPingThread.start();
        }
        catch (Exception e)
        {
            if(!isCancelled()) {
                BralatroTools.logException(this.getClass().getName(), e);

                PingTestResult result = new PingTestResult();
                result.setErrorCode(1);

                getListener().taskError(this, e, result);
            }
        }
    }

    @Override
    protected void cancelTask()
    {
        killProgressUpdates();
        // Cancelling the thread closes its socket, which ends any read that is blocking.
        if(mPingThread != null) mPingThread.cancel();
    }

    private int mFailedPings = 0;
    private int mPingNumber = 0;

    public synchronized void pingThreadComplete(PingThread pingThread) {
        if(!isCancelled()) {
            mPingNumber += 1;

            if (mPingNumber >= 2) {
                // The first ping is a setup ping and is not recorded
                mPingTimes.add(pingThread.getPingTime());
                BralatroTools.log(PingTestTask.this.getClass().getName(), "Ping " + mPingNumber + " completed: " +
                        pingThread.getPingTime() + " ms");
            }
            else
            {
                BralatroTools.log(PingTestTask.this.getClass().getName(), "Setup Ping " + mPingNumber + " discarded: " +
                        pingThread.getPingTime() + " ms");
            }

            // Progress is published even after the setup ping, when the sample list is still empty
            // and the result is therefore marked timed out.
            calculateProgress();
            getListener().taskProgressUpdated(this, mResult);

            // Start next Ping Test Thread
            mPingThread = new PingThread(this);
            mPingThread.start();
        }
    }

    /**
     * Re-posts itself every 200 ms until the task is cancelled; killProgressUpdates removes the
     * pending post.
     */
    public synchronized void updateProgress()
    {
        try
        {
            if(!isCancelled()) {
                // Post progress to listener
                getListener().taskProgressUpdated(this, mResult);
                // Schedule next progress update
                mProgressHandler.postDelayed(mProgressRunnable, 200);
            }
        }
        catch (Exception e)
        {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Below five failures the ping is simply retried. At the limit the duration timer is removed
     * and the test ends, either as a failure or, if samples exist, as an early normal finish.
     */
    public void pingThreadError(PingThread pingThread) {
        if(!isCancelled()) {
            mFailedPings += 1;

            if (mFailedPings < MAX_FAILED_PINGS) {
                // Start next Ping Test Thread
                mPingThread = new PingThread(this);
                mPingThread.start();
            } else {
                // Kill currently running requests
                killDurationHandler();

                if (mPingTimes == null || mPingTimes.size() == 0) {
                    pingTestFailed();
                } else {
                    durationExpired();
                }
            }
        }
    }
}
