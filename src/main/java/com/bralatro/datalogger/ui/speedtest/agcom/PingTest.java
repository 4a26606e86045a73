/*
 * Runs the system ping command on its own thread, reads its output line by line, and reports each
 * line and the final statistics to a PingTestListener. Each reply's round-trip time is parsed from
 * its "time=" field and inserted into a sorted list. After each insert, calculatePingProgress
 * recomputes a trimmed average and a jitter over the middle of that list. cancel() may be called
 * from another thread and is checked before each line is read; the run still ends with
 * pingTestFinished using the results gathered so far, and the child process is destroyed on every
 * exit path.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PingTest extends Thread {

    /**
     * Size in bytes passed to ping's -s option.
     */
    private static final int PING_PACKET_SIZE = 32;

    private PingTestListener mListener;
    /**
     * Volatile so that a cancel() made on another thread is seen by the reading loop in run().
     */
    private volatile boolean mIsCancelled = false;

    private String mUrl = "";
    /**
     * Round-trip times in milliseconds, kept in ascending order; a new list is created at the
     * start of each run.
     */
    private ArrayList<Double> mPingTimes = null;
    private Process mPingProcess = null;

    /**
     * Results of the latest calculatePingProgress call, in whole milliseconds, passed to
     * pingTestFinished.
     */
    private long mAvgPingTime = 0;
    private long mJitter = 0;
    private long mNumPings = 0;

    /**
     * numPings sets both the number of replies asked for and the overall deadline of the ping
     * command.
     */
    public PingTest(String url, long numPings, PingTestListener listener) {
        mUrl = url;
        mNumPings = numPings;
        mListener = listener;
    }

    public final void cancel() {
        // Only sets the flag: the loop notices it before reading its next line, so a readLine
        // already waiting for output is not interrupted.
        mIsCancelled = true;
    }

    public final boolean isCancelled() {
        return mIsCancelled;
    }

    public void run() {

        try {
            mPingTimes = new ArrayList<>();

            // Replies are requested every 0.5 s, and the command gets a deadline of five seconds
            // per ping, so 10 pings give "-w 50"; the URL is appended exactly as given.
            mPingProcess = Runtime.getRuntime().exec("ping -i 0.5 -c " + mNumPings + " -w " + (mNumPings*5) + " -s " + PING_PACKET_SIZE + " " + mUrl);

            if (mPingProcess != null) {
                BufferedReader stdInput = new BufferedReader(new InputStreamReader(mPingProcess.getInputStream()));

                String s = null;
                // Every output line, including header and summary lines, goes to
                // pingTestPingComplete before parsing, and all listener callbacks run on this
                // thread rather than the caller's.
                while (!isCancelled() && (s = stdInput.readLine()) != null) {
                    if (mListener != null) mListener.pingTestPingComplete(this, mUrl, s);

                    // For a line ending "time=12.3 ms" the two substrings leave "12.3"; lines
                    // without both markers are skipped, and text that does not parse as a number
                    // is dropped by the empty catch.
                    int timeIndex = s.indexOf("time=");
                    if (timeIndex != -1) {
                        s = s.substring(timeIndex+5);
                        int msIndex = s.indexOf("ms");
                        if (msIndex > -1) {
                            s = s.substring(0, msIndex).trim();
                            try {
                                double ping = Double.parseDouble(s.trim());

                                // keep the ping times sorted in ascending order
                                boolean added = false;
                                int i = 0;
                                // The linear scan inserts before the first stored value that is
                                // not smaller, so an equal time goes ahead of existing ones; a
                                // time larger than all of them is appended below.
                                while (!added && i < mPingTimes.size()) {
                                    if (ping <= mPingTimes.get(i)) {
                                        mPingTimes.add(i, ping);
                                        added = true;
                                    } else {
                                        i++;
                                    }
                                }

                                if (!added) {
                                    mPingTimes.add(ping);
                                }

                                // Statistics are recomputed after every reply, so they are current
                                // even when the loop stops early because of cancel().
                                calculatePingProgress();
                            } catch (Exception e) { }
                        }
                    }
                }
            }

            // Reached both after the output ends and after cancellation, with the latest average
            // and jitter, which stay 0 if no reply time was parsed.
            if (mListener != null) mListener.pingTestFinished(this, mUrl, mAvgPingTime, mJitter);
        } catch (Exception e) {
            // An exception from exec or from reading reports an error in place of
            // pingTestFinished.
            BralatroTools.logException(getClass().getName(), e);
            if (mListener != null) mListener.pingTestFinishedWithError(this, mUrl, e);
        } finally {
            if (mPingProcess != null) mPingProcess.destroy();
        }
    }

    /**
     * Drops a fifth of the sorted list from each end, then takes the mean and population standard
     * deviation of the rest. For 10,20,30,40,50: removeCount 1 keeps 20,30,40; total 90, sum of
     * squares 2900, average 30; num = 3*2900 - 90*90 = 600; jitter = sqrt(600)/3 ≈ 8.16, stored as
     * 8.
     */
    private void calculatePingProgress() {
        int i, removeCount, samples = 0;
        long totalTime = 0;
        long sumOfSquares = 0;

        if (mPingTimes != null && mPingTimes.size() > 0) {
            // remove the top and bottom 20 %
            removeCount = mPingTimes.size() / 5;
            samples = mPingTimes.size() - (removeCount * 2);

            // total the values
            for (i = removeCount; i < mPingTimes.size() - removeCount; i++) {
                Double ping = mPingTimes.get(i);
                // longValue drops the fractional part, so 12.7 ms counts as 12 before summing and
                // squaring.
                totalTime += ping.longValue();
                sumOfSquares += (ping.longValue() * ping.longValue());
            }

            if (samples > 0) {
                mAvgPingTime = (int) (totalTime / samples);

                // calculate jitter
                double c = 1.0 / samples;
                double num = (samples * sumOfSquares - (totalTime * totalTime));

                try {
                    double d = Math.sqrt(num);
                    // The cast to long truncates the deviation toward zero.
                    mJitter = (long) (c * d);

                    if (mJitter == Double.NaN) {
                        mJitter = -1;
                    }
                } catch (Exception e) {
                }
            }
        } else {
            mAvgPingTime = 0;
            mJitter = 0;
        }
    }
}
