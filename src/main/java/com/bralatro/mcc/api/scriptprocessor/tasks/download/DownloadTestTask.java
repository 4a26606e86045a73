/*
 * Runs a download throughput test on one or four DownloadThread workers, samples their combined
 * byte counts on a background thread, and reports progress, completion, errors and timeouts to a
 * TestTaskListener. doTask arms a main-looper timeout, starts the workers and the sampler, and
 * schedules progress reports every 200 ms. The first worker to finish or fail cancels the task and
 * delivers the final result, while cancelTask removes the pending handlers and stops the workers
 * and the sampler. Two result paths exist: the default path sums the per-thread results, while the
 * alternate path builds its own result from sampler intervals sorted by speed. Sample state
 * (mSpeedSamples, mLastSpeedSample, the chunk lists, the CSV text) is reset by startSpeedSampler
 * and shared between the sampler thread and the callback methods.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.MccApiInfo;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

public class DownloadTestTask extends TestTask {

    public static final int CHUNK_SIZE = 1024;
    /**
     * Created in doTask with length 1 or 4 and null before that; the length decides whether
     * per-thread results are reported as-is or merged.
     */
    private DownloadThread[] mDownloadThreads;
    /**
     * Created on the main looper in doTask; updateProgress reposts mProgressRunnable through it to
     * keep the progress loop going.
     */
    public Handler mProgressHandler;

    /**
     * Main-looper handler that fires the test's overall timeout; killTimeout removes the pending
     * runnable from it.
     */
    public Handler mTimeoutHandler;

    private Context mContext;

    /**
     * Posted once with the test's timeout as its delay, so it runs on the main thread only if
     * nothing cancelled the task first.
     */
    public Runnable mTimeoutRunnable = new Runnable()
    {
        public void run() {
            taskTimedOut();
        }
    };

    /**
     * Sampler period in ms and also the threshold below which a sample's elapsed time is recorded
     * as 0; the constructor replaces the default with the settings value, or forces 250 in
     * alternate mode.
     */
    private long mMinimumSampleDuration = 250;

    /**
     * JSON strings, one per sampler tick, attached to the final result as its speed samples.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample; its size and elapsed fields are the baseline for the next sample's rate.
     */
    private JSONObject mLastSpeedSample = null;
    private SpeedSamplerThread mSpeedSamplerThread;
    /**
     * Debug CSV text, filled by takeAlternateSpeedSample and written to a file by
     * stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";
    /**
     * Copied from the static setting at construction; chooses between the summed-thread results
     * and the sorted-sample result.
     */
    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    /**
     * When true, intervals that gained no bytes are left out of the chunk lists, and the CSV
     * headers say so.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * Latest result built by takeAlternateSpeedSample; null until the first alternate sample, and
     * reported by updateProgress and on completion.
     */
    private DownloadTestResult mTestResult = null;

    public Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };
    /**
     * Chunks kept in ascending order of speed by insertion in takeAlternateSpeedSample; the min,
     * average and max ranges are read from it by index.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    /**
     * The same chunks in arrival order, used only for the debug CSV.
     */
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;

    /**
     * The settings lookup needs the context, so mContext is assigned first; alternate mode then
     * overrides the sample period to 250 ms whatever the setting says.
     */
    public DownloadTestTask(BaseTest test, TestTaskListener testTaskListener, Context context) {
        super(test, testTaskListener);
        mContext = context;
        mMinimumSampleDuration = MccServiceSettings.getDownloadMinimumSampleDuration(mContext);
        if (mUseAlternateSpeedCalculation)
            mMinimumSampleDuration = 250;
    }

    /**
     * The null check covers a cancel that arrives before doTask created the handler; any exception
     * is swallowed so cancellation always continues.
     */
    public void killProgressUpdates() {
        try {
            if (mProgressHandler != null)
                mProgressHandler.removeCallbacks(mProgressRunnable);
        } catch (Exception e) {

        }
    }

    /**
     * No null check: if doTask never ran, the resulting exception is caught and ignored.
     */
    public void killTimeout() {
        try {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {

        }
    }

    /**
     * Synchronized with the completion and error callbacks, and each of them checks isCancelled
     * and calls cancel before reporting, so only the first of timeout, completion or error reaches
     * the listener. The timeout result carries only the URL, the timed-out flag and the
     * socket-timeout error code, with no byte counts.
     */
    public synchronized void taskTimedOut() {
        if (!isCancelled()) {
            cancel();
            DownloadTest test = (DownloadTest) getTest();
            String url = test.getUrl();
            DownloadTestResult result = new DownloadTestResult();
            result.setTimedOut(true);
            result.setErrorCode(TestTask.ERROR_SOCKET_TIMEOUT);
            result.setUrl(url);
            getListener().taskTimedOut(DownloadTestTask.this, result);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Order matters: the timeout is armed first, then the workers start, then the sampler, which
     * iterates mDownloadThreads and so needs the array filled, and finally the progress loop.
     */
    @Override
    protected void doTask() {

        getListener().taskStarted(this);

        // A main-looper handler makes taskTimedOut run on the main thread rather than on the
        // thread that called doTask.
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        try {

            int numberOfThreads = 1;

            DownloadTest downloadTest = (DownloadTest) getTest();
            // Four parallel downloads only when the test asks for them and the device is on Wi-Fi
            // or LTE mobile data; otherwise a single thread is used.
            if (downloadTest.useMultipleThreads() && (BralatroNetworkTools.isWifiConnected(mContext) || BralatroNetworkTools.getMobileDataConnectionType(mContext) == TelephonyManager.NETWORK_TYPE_LTE)) {
                numberOfThreads = 4;
            }

            mDownloadThreads = new DownloadThread[numberOfThreads];
            for (int i = 0; i < mDownloadThreads.length; i++) {
                // Each worker gets this task for its callbacks, its index for logging, and the
                // sample period.
                mDownloadThreads[i] = new DownloadThread(this, i, mMinimumSampleDuration);
                mDownloadThreads[i].start();
            }

            startSpeedSampler();

            mProgressHandler = new Handler(Looper.getMainLooper());
            // The first progress report comes 50 ms after start; updateProgress then reschedules
            // itself every 200 ms.
            mProgressHandler.postDelayed(mProgressRunnable, 50);

        } catch (Exception e) {
            // An exception here is only logged; the listener is not told, and the timeout posted
            // above stays scheduled.
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Stops the timeout and progress runnables first so neither fires after cancellation; the try
     * around the loop covers mDownloadThreads still being null when the task is cancelled before
     * doTask runs.
     */
    @Override
    protected void cancelTask() {

        killTimeout();
        killProgressUpdates();

        try {
            for (int i = 0; i < mDownloadThreads.length; i++) {
                mDownloadThreads[i].cancel();
            }
        } catch (Exception e) {
        }

        // Besides stopping the sampler thread, this logs the samples and writes the CSV when debug
        // mode is on.
        stopSpeedSampler();

    }

    /**
     * Runs on the main looper every 200 ms. In the default mode it merges the live per-thread
     * results: for two threads averaging 3,000,000 and 2,000,000, the reported average is
     * 5,000,000, because parallel streams add up. Size, min and max are summed the same way,
     * technology is taken from the first thread that has a result, and duration is the longest
     * thread's duration.
     */
    public synchronized void updateProgress() {
        try {
            if (!isCancelled()) {
                if (mUseAlternateSpeedCalculation) {

                    // Null until the sampler has taken its first alternate sample, so the first
                    // few ticks may report nothing.
                    if (mTestResult != null) {
                        getListener().taskProgressUpdated(DownloadTestTask.this, mTestResult);
                    }

                } else {

                    long time = 0;
                    long size = 0;
                    long speed = 0;
                    long maxSpeed = 0;
                    long minSpeed = 0;
                    long pingTime = 0;
                    int pings = 0;

                    String technology = null;

                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        DownloadThread thread = mDownloadThreads[i];
                        DownloadTestResult result = thread.getResults();
                        if (result != null) {
                            speed += result.getAvgSpeed();
                            maxSpeed += result.getMaxSpeed();
                            minSpeed += result.getMinSpeed();
                            size += result.getSize();
                            if (technology == null)
                                technology = result.getTechnology();
                            // Threads reporting no ping are left out of the mean, so pings of 40
                            // and 60 from two threads and 0 from the others give 50.
                            if (result.getPingTime() > 0) {
                                pingTime += result.getPingTime();
                                pings++;
                            }
                            if (result.getDuration() > time) {
                                time = result.getDuration();
                            }
                        }
                    }

                    DownloadTestResult combinedResult = new DownloadTestResult();
                    combinedResult.setDuration(time);
                    combinedResult.setSize(size);
                    combinedResult.setAvgSpeed(speed);
                    combinedResult.setMaxSpeed(maxSpeed);
                    combinedResult.setMinSpeed(minSpeed);
                    combinedResult.setUrl(((DownloadTest) getTest()).getUrl());
                    combinedResult.setTechnology(technology);

                    if (pings > 0)
                        combinedResult.setPingTime(pingTime / pings);

                    getListener().taskProgressUpdated(DownloadTestTask.this, combinedResult);

                }
                // Reschedules only while the task is still active, so once the task is cancelled
                // the loop stops even if removeCallbacks missed a post.
                if (!isCancelled()) {
                    mProgressHandler.postDelayed(mProgressRunnable, 200);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * The first worker to finish ends the whole test: cancel is called before reporting, so later
     * completions, errors and the timeout find the task cancelled and do nothing.
     */
    public synchronized void downloadThreadComplete(DownloadThread thread, DownloadTestResult result) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Download Thread " + thread.getThreadNumber() + " finished, ending download test");

                if (mUseAlternateSpeedCalculation) {
                    // If the sampler has not produced a result yet, one sample is taken now so
                    // that a result exists to report.
                    if (mTestResult == null)
                        takeAlternateSpeedSample();
                    getListener().taskComplete(DownloadTestTask.this, mTestResult);
                } else {
                    // With a single worker its own result is reported, with the sampler's JSON
                    // samples attached.
                    if (mDownloadThreads.length == 1) {
                        result.setJsonSpeedSamples(mSpeedSamples);
                        getListener().taskComplete(DownloadTestTask.this, result);
                    } else {

                        long time = 0;
                        long size = 0;
                        long speed = 0;
                        long maxSpeed = 0;
                        long minSpeed = 0;
                        long pingTime = 0;
                        int pings = 0;

                        for (int i = 0; i < mDownloadThreads.length; i++) {

                            DownloadThread downloadThread = mDownloadThreads[i];
                            // Every worker, including the finished one, is cancelled before its
                            // result is read, so the rest stop transferring; workers with no
                            // result yet are skipped.
                            downloadThread.cancel();
                            DownloadTestResult downloadThreadResult = downloadThread.getResults();
                            if (downloadThreadResult == null)
                                continue;

                            BralatroTools.log(getClass().getName(), "DownloadThread " + i + ": " + downloadThreadResult.toString());

                            speed += downloadThreadResult.getAvgSpeed();
                            maxSpeed += downloadThreadResult.getMaxSpeed();
                            minSpeed += downloadThreadResult.getMinSpeed();
                            size += downloadThreadResult.getSize();
                            if (downloadThreadResult.getPingTime() > 0) {
                                pingTime += downloadThreadResult.getPingTime();
                                pings++;
                            }
                            if (downloadThreadResult.getDuration() > time) {
                                time = downloadThreadResult.getDuration();
                            }
                        }

                        DownloadTestResult combinedResult = new DownloadTestResult();
                        combinedResult.setDuration(time);
                        combinedResult.setSize(size);
                        combinedResult.setAvgSpeed(speed);
                        combinedResult.setMaxSpeed(maxSpeed);
                        combinedResult.setMinSpeed(minSpeed);
                        // URL and technology come from the result of the worker that finished, not
                        // from the merged loop.
                        combinedResult.setUrl(result.getUrl());
                        combinedResult.setTechnologyType(result.getTechnologyType());
                        combinedResult.setTechnology(result.getTechnology());

                        combinedResult.setJsonSpeedSamples(mSpeedSamples);

                        if (mDownloadThreads.length > 1) {
                            combinedResult.setMultithreaded(true);
                        }

                        if (pings > 0)
                            combinedResult.setPingTime(pingTime / pings);

                        getListener().taskComplete(DownloadTestTask.this, combinedResult);

                    }
                }

            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);

        }
    }

    /**
     * The first error ends the test through the same cancel-then-report guard as completion. Both
     * branches pass on the failing worker's own result; with several workers the others are
     * cancelled first. Any exception raised while reporting is swallowed.
     */
    public synchronized void downloadThreadError(DownloadThread thread, Exception e, DownloadTestResult errorResult) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Download Thread " + thread.getThreadNumber() + " finished with error, ending download test");
                if (mDownloadThreads.length == 1) {
                    getListener().taskError(DownloadTestTask.this, e, errorResult);
                } else {
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        mDownloadThreads[i].cancel();
                    }
                    getListener().taskError(DownloadTestTask.this, e, errorResult);
                }
            }
        } catch (Exception e2) {
            /* Catch any errors or exceptions to prevent the app from crashing */
        }
    }

    /**
     * Resets every piece of sample state and replaces any running sampler thread, so each run
     * starts from zero elapsed time and empty lists.
     */
    public void startSpeedSampler() {
        mSpeedSamples = new ArrayList<String>();
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        mLastSpeedSample = null;

        // Clearing the previous result keeps updateProgress from reporting a stale value before
        // the first new sample.
        mTestResult = null;
        mAlternateChunkTimes = new ArrayList<TimedDataChunk>();
        mAlternateUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
        mSpeedSamplerCsv = "";

        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();
    }

    /**
     * Always cancels the sampler; the logging and CSV file below happen only in debug mode, and
     * the CSV file only in alternate mode.
     */
    public void stopSpeedSampler() {
        if (mSpeedSamplerThread != null)
            mSpeedSamplerThread.cancel();

        try {
            if (!MccServiceSettings.DEBUG_MODE_ENABLED) {
                return;
            }
            for (int i = 0; i < mSpeedSamples.size(); i++) {
                String sampleString = mSpeedSamples.get(i);
                JSONObject sample = new JSONObject(sampleString);
                // Rate is in bytes per second, so 8 * rate / 1000 gives kilobits per second; for
                // example 125,000 B/s is logged as 1000 kbps.
                BralatroTools.logInfo(getClass().getName(), "Sample: " + sample.getLong("elapsed") + " ms" + "   " + sample.getLong("size") + " bytes" + "   " + 8 * sample.getLong("rate") / 1000 + " kbps");
            }
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
            // A sample that fails to parse ends the method here, so no CSV file is written for
            // that run.
            return;
        }

        try {
            if (mUseAlternateSpeedCalculation) {
                if (mAlternateUnsortedChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Unsorted Samples";
                    if (mIgnoreEmptySamples)
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";
                    for (TimedDataChunk chunk : mAlternateUnsortedChunkTimes) {
                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                    }
                }
                if (mAlternateChunkTimes != null) {
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sorted Samples";
                    if (mIgnoreEmptySamples)
                        mSpeedSamplerCsv += " (zero byte samples removed)";
                    mSpeedSamplerCsv += "\n";
                    mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate" + "\n";
                    int i = 0;
                    // Marks the middle half of the sorted list: with 12 chunks count is 3, so AVG
                    // START is written before index 3 and AVG END before index 9, matching indices
                    // 3 to 8 that takeAlternateSpeedSample averages for the reported speed.
                    int count = mAlternateChunkTimes.size() / 4;
                    for (TimedDataChunk chunk : mAlternateChunkTimes) {
                        if (i == count) {
                            mSpeedSamplerCsv += "AVG START\n";
                        }
                        if (i == count * 3) {
                            mSpeedSamplerCsv += "AVG END\n";
                        }
                        mSpeedSamplerCsv += chunk.getBytes() + "," + chunk.getDuration() + "," + chunk.getSpeed() + "\n";
                        i++;
                    }
                }
                mSpeedSamplerCsv += "\n\n";
                mSpeedSamplerCsv += "Total Download," + mTestResult.getSize() + "\n";
                mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";
                if (mTestResult.getDuration() > 0) {
                    // Bytes * 1000 / ms gives bytes per second, e.g. 5,000,000 bytes over 4000 ms
                    // gives 1,250,000; the check avoids dividing by zero.
                    mSpeedSamplerCsv += "Speed (DL/Time)," + (mTestResult.getSize() * 1000) / mTestResult.getDuration() + "\n\n";
                }

                mSpeedSamplerCsv += "Wi-Fi Connected, " + BralatroNetworkTools.isWifiConnected(mContext) + "\n";
                mSpeedSamplerCsv += "Technology," + mTestResult.getTechnology() + "\n";
                mSpeedSamplerCsv += "Manufacturer," + Build.MANUFACTURER + "\n";
                mSpeedSamplerCsv += "Model," + Build.MODEL + "\n";
                mSpeedSamplerCsv += "Android OS," + Build.VERSION.RELEASE + "\n";
                mSpeedSamplerCsv += "Time," + BralatroTools.utcToPrettyTimestamp(System.currentTimeMillis()) + "\n";
                mSpeedSamplerCsv += "IMSI," + BralatroTools.getImsi(mContext) + "\n";
                mSpeedSamplerCsv += "IMEI," + BralatroTools.getImei(mContext) + "\n";
                mSpeedSamplerCsv += "URL," + mTestResult.getUrl() + "\n\n";
                mSpeedSamplerCsv += "App Version," + BralatroTools.getAppName(mContext, "MCC-API") + " " + BralatroTools.getBaseAppVersion(mContext) + " (" + BralatroTools.getBaseAppVersionCode(mContext) + ")\n";
                mSpeedSamplerCsv += "API Version,2.12.0 (" + MccApiInfo.BUILD + ")\n";

                // The file name carries the current time in ms, so each run writes a new file; the
                // returned path is then passed to registerFile.
                String path = SdCardTools.savesBytesToFile("MCC", "speedtest_download_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                SdCardTools.registerFile(mContext, path);
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Default-mode sampler step: sums the bytes moved by all workers so far and records elapsed
     * time, total size and rate since the previous sample. The base JSON is the listener's latest
     * MiniTrackerPoint when one exists, otherwise an empty object.
     */
    public void takeSpeedSample() {
        try {
            long now = SystemClock.elapsedRealtime();
            String loggingString = "Taking Sample: " + (now - mSpeedSamplerStartTime);
            long totalDownload = 0;
            for (DownloadThread thread : mDownloadThreads) {
                loggingString += "," + thread.getTotalDataTransferred();
                totalDownload += thread.getTotalDataTransferred();
            }
            loggingString += "," + totalDownload;
            BralatroTools.logInfo(getClass().getName(), loggingString);
            JSONObject sampleJson = new JSONObject();
            MiniTrackerPoint latestPoint = getListener().getLatestMiniTrackerPoint();
            if (latestPoint != null) {
                // The point's timestamp is set to -1 before it is serialized; the sample's timing
                // is carried by the elapsed field added below.
                latestPoint.setTimestamp(-1);
                sampleJson = latestPoint.toJsonObject();
            }
            long sampleTime = now - mSpeedSamplerStartTime;
            // With the default 250 ms period, a sample taken at 3 ms is recorded with elapsed 0.
            if (sampleTime < mMinimumSampleDuration)
                sampleTime = 0;
            sampleJson.put("elapsed", sampleTime);
            sampleJson.put("size", totalDownload);
            /* Calculate download rate, need a previous sample to base this on */
            if (mLastSpeedSample != null) {
                long lastSize = mLastSpeedSample.getLong("size");
                long elapsedSinceLastSample = sampleTime - mLastSpeedSample.getLong("elapsed");
                long bytesDownloadedSinceLastSample = totalDownload - lastSize;
                // Rate is byte delta * 1000 / ms delta, e.g. 500,000 bytes over 250 ms gives
                // 2,000,000 B/s; it is 0 when no time passed or no bytes arrived.
                if (elapsedSinceLastSample > 0 && bytesDownloadedSinceLastSample > 0) {
                    sampleJson.put("rate", (bytesDownloadedSinceLastSample * 1000) / elapsedSinceLastSample);
                } else {
                    sampleJson.put("rate", 0);
                }
            } else {
                sampleJson.put("rate", 0);
            }
            mLastSpeedSample = sampleJson;
            mSpeedSamples.add(sampleJson.toString());
        } catch (Exception ex) {
            BralatroTools.logException(getClass().getName(), ex);
        }
    }

    /**
     * Synchronized because both the sampler thread and downloadThreadComplete call it. It computes
     * the interval since the last sample, records it as JSON and, in alternate mode, as a chunk
     * inserted by speed, then rebuilds mTestResult from the sorted chunks. Technology comes from
     * the first worker reporting a nonzero technology type.
     */
    public synchronized void takeAlternateSpeedSample() {
        try {
            long elapsed = SystemClock.elapsedRealtime() - mSpeedSamplerStartTime;
            if (elapsed < mMinimumSampleDuration)
                elapsed = 0;
            long totalDownload = 0;
            long totalPing = 0;
            int pings = 0;
            String technology = "Unknown";
            int technologyType = 0;
            for (DownloadThread thread : mDownloadThreads) {
                totalDownload += thread.getTotalDataTransferred();
                if (thread.getPingTime() > 0) {
                    totalPing += thread.getPingTime();
                    pings++;
                }
                if (technologyType == 0) {
                    technologyType = thread.getTechnologyType();
                    technology = thread.getTechnologyTypeString();
                }
            }

            // On the first sample the baseline is zero bytes at zero time, so the interval covers
            // everything since start.
            long elapsedSinceLastSample = elapsed;
            long lastSize = 0;
            if (mLastSpeedSample != null) {
                lastSize = mLastSpeedSample.getLong("size");
                elapsedSinceLastSample = elapsed - mLastSpeedSample.getLong("elapsed");
            }
            long bytesDownloadedSinceLastSample = totalDownload - lastSize;

            long rate = 0;
            if (elapsedSinceLastSample > 0 && bytesDownloadedSinceLastSample > 0) {
                rate = (bytesDownloadedSinceLastSample * 1000) / elapsedSinceLastSample;
            }

            long avgSpeed = 0;
            // Whole-run average in bytes per second, used for all three speeds until there are at
            // least 8 chunks.
            if (totalDownload > 0 && elapsed > 0) {
                avgSpeed = (totalDownload * 1000) / elapsed;
            }

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                String loggingString = "" + elapsed;
                for (DownloadThread thread : mDownloadThreads) {
                    loggingString += "," + thread.getTotalDataTransferred();
                }
                loggingString += "," + totalDownload + "," + elapsedSinceLastSample + "," + bytesDownloadedSinceLastSample + "," + rate + "\n";
                // The header is written once, when the CSV is empty; startSpeedSampler clears it
                // for each run.
                if (mSpeedSamplerCsv.length() == 0) {
                    String header = "Total Elapsed";
                    for (int i = 0; i < mDownloadThreads.length; i++) {
                        header += ",Thread " + i + " DL";
                    }
                    header += ",Total DL,Sample Elapsed,Sample DL,Sample Rate\n";
                    mSpeedSamplerCsv += header;
                }
                mSpeedSamplerCsv += loggingString;
            }

            JSONObject lastSampleJson = null;
            String sampleJson = "";

            // Both branches store the same three fields; they differ only in whether the tracker
            // point's data forms the base of the JSON.
            MiniTrackerPoint latestPoint = getListener().getLatestMiniTrackerPoint();
            if (latestPoint != null) {
                latestPoint.setTimestamp(-1);
                lastSampleJson = latestPoint.toJsonObject();
                lastSampleJson.put("elapsed", elapsed);
                lastSampleJson.put("size", totalDownload);
                lastSampleJson.put("rate", rate);
                mLastSpeedSample = lastSampleJson;
                sampleJson = lastSampleJson.toString();
            } else {
                lastSampleJson = new JSONObject();
                lastSampleJson.put("elapsed", elapsed);
                lastSampleJson.put("size", totalDownload);
                lastSampleJson.put("rate", rate);
                mLastSpeedSample = lastSampleJson;
                sampleJson = lastSampleJson.toString();
            }

            mSpeedSamples.add(sampleJson);

            if (mUseAlternateSpeedCalculation) {

                TimedDataChunk newChunk = new TimedDataChunk(elapsed, elapsedSinceLastSample, bytesDownloadedSinceLastSample, null);

                // With mIgnoreEmptySamples on, intervals that gained no bytes are left out of both
                // lists but still appear in mSpeedSamples.
                if (!mIgnoreEmptySamples || bytesDownloadedSinceLastSample > 0) {
                    mAlternateUnsortedChunkTimes.add(newChunk);
                    if (!mAlternateChunkTimes.isEmpty()) {
                        boolean added = false;
                        // Inserts before the first chunk whose speed is greater than or equal to
                        // the new one, keeping the list ascending; a new chunk goes ahead of
                        // existing chunks of equal speed.
                        for (int i = 0; i < mAlternateChunkTimes.size(); i++) {
                            TimedDataChunk tempChunk = mAlternateChunkTimes.get(i);
                            if (tempChunk.getSpeed() >= newChunk.getSpeed()) {
                                mAlternateChunkTimes.add(i, newChunk);
                                added = true;
                                break;
                            }
                        }
                        if (!added) {
                            mAlternateChunkTimes.add(newChunk);
                        }
                    } else {
                        mAlternateChunkTimes.add(newChunk);
                    }
                }

                // Speeds are averaged over three overlapping half-size ranges of the samples sorted by speed:
                // the lowest range gives the minimum, the middle range the average and the upper range the maximum
                long first = 0;
                long second = 0;
                long third = 0;
                int chunkCount = mAlternateChunkTimes.size();
                // Worked example with 12 chunks: quarterCount is 3 and the loop runs i from 0 to
                // 5, so first sums indices 0 to 5, second indices 3 to 8, and third, offset by 3 +
                // 1, indices 4 to 9. With 8 chunks the ranges are 0 to 3, 2 to 5 and 3 to 6.
                if (chunkCount >= 8) {
                    int quarterCount = chunkCount / 4;
                    for (int i = 0; i < quarterCount * 2; i++) {
                        first += mAlternateChunkTimes.get(i).getSpeed();
                        second += mAlternateChunkTimes.get(i + quarterCount).getSpeed();
                        third += mAlternateChunkTimes.get(i + quarterCount + quarterCount / 2).getSpeed();
                    }
                    // Each sum holds 2 * quarterCount speeds, so dividing by that gives the mean
                    // of its range.
                    first = (long) (((double) first) / ((double) quarterCount * 2.0));
                    second = (long) (((double) second) / ((double) quarterCount * 2.0));
                    third = (long) (((double) third) / ((double) quarterCount * 2.0));
                } else {
                    // Below 8 chunks there are too few to split, so min, average and max all equal
                    // the whole-run average.
                    first = avgSpeed;
                    second = avgSpeed;
                    third = avgSpeed;
                }
                // A new result is built on every sample, replacing the one that updateProgress and
                // the completion path read.
                mTestResult = new DownloadTestResult();
                mTestResult.setDuration(elapsed);
                mTestResult.setSize(totalDownload);
                mTestResult.setAvgSpeed(second);
                mTestResult.setMaxSpeed(third);
                mTestResult.setMinSpeed(first);
                mTestResult.setUrl(((DownloadTest) getTest()).getUrl());
                mTestResult.setTechnologyType(technologyType);
                mTestResult.setTechnology(technology);

                mTestResult.setJsonSpeedSamples(mSpeedSamples);

                if (mDownloadThreads.length > 1) {
                    mTestResult.setMultithreaded(true);
                }

                if (pings > 0)
                    mTestResult.setPingTime(totalPing / pings);

            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Background loop that takes one sample, sleeps for the sample period, and repeats until
     * cancelled; the interrupt from cancel breaks the sleep, and the caught exception ends the
     * loop.
     */
    private class SpeedSamplerThread extends Thread {
        public boolean isCancelled = false;
        private long mSampleTime = 0;

        public SpeedSamplerThread(long sampleTime) {
            mSampleTime = sampleTime;
        }

        public void run() {
            try {
                isCancelled = false;
                // A period of 10 ms or less cancels the thread before the loop, so no samples are
                // taken at all.
                if (mSampleTime <= 10) {
                    cancel();
                }
                while (!isCancelled) {
                    // Reads the outer task's mode flag on each pass to choose which sampler step
                    // to run.
                    if (mUseAlternateSpeedCalculation) {
                        takeAlternateSpeedSample();
                    } else {
                        takeSpeedSample();
                    }
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception e) {
                /* Errors or exceptions here are ok, just means we quit sooner than expected */
            }
        }

        /**
         * The flag stops the loop at its next check, and the interrupt wakes a thread that is
         * sleeping so it exits immediately.
         */
        public void cancel() {
            isCancelled = true;
            interrupt();
        }
    }

}
