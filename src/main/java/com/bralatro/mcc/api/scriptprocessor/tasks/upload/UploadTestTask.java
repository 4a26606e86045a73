/*
 * Runs one upload speed test across one or four UploadThread workers and reports its start,
 * progress, completion, error or timeout to a TestTaskListener. doTask arms a main-looper timeout,
 * starts the workers, starts a SpeedSamplerThread that periodically snapshots the total bytes sent
 * by all workers, and schedules a progress runnable on the main looper. In the default mode,
 * progress and results are summed from each worker's own result. In the alternate mode, the
 * sampler keeps per-interval chunks sorted by speed and derives min, average and max from windows
 * over them into mTestResult. The first worker to finish or fail, or the timeout, calls cancel()
 * under the object lock, and each terminal handler checks isCancelled() first.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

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
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import java.util.ArrayList;

import org.json.JSONObject;

public class UploadTestTask extends TestTask {

    public static final int CHUNK_SIZE = 1024;	// Num bytes / chunk to upload

    /**
     * Created in doTask on the main looper, so it stays null until doTask runs.
     */
    public Handler mTimeoutHandler;
    /**
     * Posted once by doTask with the test's timeout in milliseconds, and removed by killTimeout.
     */
    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    /**
     * Main-looper handler that drives updateProgress; it stays null until doTask runs.
     */
    public Handler mProgressHandler;

    /**
     * Sized in doTask to one or four entries and null before then; the sampler, progress and
     * completion code all iterate it.
     */
    private UploadThread mUploadThreads[];
    private SpeedSamplerThread mSpeedSamplerThread;
    /**
     * Used as both the sampler period and the "too early" threshold for zeroing a sample's elapsed
     * time; in alternate mode it is also the sampler's startup delay.
     */
    private long mMinimumSampleDuration = 250;
    /**
     * JSON strings, one per sampler tick, each holding elapsed ms, cumulative size in bytes and
     * rate in bytes per second; attached to the result as speed samples.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();
    /**
     * elapsedRealtime base that every sample's elapsed value is measured from; in alternate mode
     * it is set in the future by the warm-up delay.
     */
    private long mSpeedSamplerStartTime = 0;
    /**
     * Previous sample, used to compute the byte and time differences for the next one.
     */
    private JSONObject mLastSpeedSample = null;
    /**
     * Debug CSV built up during sampling and finished and written out in stopSpeedSampler.
     */
    private String mSpeedSamplerCsv = "";

    private boolean mUseAlternateSpeedCalculation = MccServiceSettings.USE_ALTERNATE_SPEEDTEST_CALCULATION;
    private Context mContext;
    /**
     * When true, alternate-mode chunks with no new bytes are kept out of both the sorted and the
     * unsorted chunk lists.
     */
    private boolean mIgnoreEmptySamples = true;
    /**
     * Built only by takeAlternateSpeedSample and replaced on every alternate sample; it stays null
     * until the first one.
     */
    private UploadTestResult mTestResult = null;

    public UploadTestTask(BaseTest test, TestTaskListener listener, Context context) {
        super(test, listener);
        mContext = context;
        // The alternate mode overrides the configured value with 250 ms, so the settings value
        // only takes effect in the default mode.
        mMinimumSampleDuration = MccServiceSettings.getUploadMinimumSampleDuration(mContext);
        if (mUseAlternateSpeedCalculation) {
            mMinimumSampleDuration = 250;
        }
    }

    /**
     * Any exception from removing the callback is swallowed, and a null handler is skipped, so
     * this can run before doTask.
     */
    public void killProgressUpdates() {
        try {
            if (mProgressHandler != null) {
                mProgressHandler.removeCallbacks(mProgressRunnable);
            }
        } catch (Exception e) {}
    }

    public void killTimeout() {
        try {
            // If doTask never ran, the handler is null and the resulting exception is swallowed.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {}
    }

    /**
     * The isCancelled check and the cancel call share the object lock with uploadThreadComplete
     * and uploadThreadError, so these three terminal paths cannot interleave.
     */
    public synchronized void taskTimedOut() {
        if (!isCancelled()) {
            cancel();
            String url = ((UploadTest) getTest()).getUrl();
            // The timeout result carries only the URL, the timed-out flag and the socket-timeout
            // error code; no speed or size is reported.
            UploadTestResult result = new UploadTestResult();
            result.setTimedOut(true);
            result.setErrorCode(TestTask.ERROR_SOCKET_TIMEOUT);
            result.setUrl(url);
            getListener().taskTimedOut(this, result);
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    protected void doTask() {

        getListener().taskStarted(this);

        // Begin timeout count
        mTimeoutHandler = new Handler(Looper.getMainLooper());
        // The timeout clock starts here, before any worker starts, so it also covers thread
        // startup and any warm-up.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

        // Reset the upload status variables etc. and start the upload
        try {

            // Set up using multi-threading
            int numUploadThreads = 1;
            // Four workers are used only when all three hold: the alternate calculation is on, the
            // test allows multiple threads, and the device is on Wi-Fi or on LTE mobile data. For
            // example, the default calculation on Wi-Fi still uses one worker.
            if (this.mUseAlternateSpeedCalculation
                    && ((UploadTest) getTest()).useMultipleThreads()
                    && (BralatroNetworkTools.isWifiConnected(mContext) || BralatroNetworkTools.getMobileDataConnectionType(mContext) == TelephonyManager.NETWORK_TYPE_LTE)
                    ) {
                numUploadThreads = 4;
            }

            // Set up the upload thread(s)
            mUploadThreads = new UploadThread[numUploadThreads];
            for (int i = 0; i < mUploadThreads.length; i++) {
                // Each worker gets this task back for its complete and error callbacks, plus its
                // index, which is used in log lines.
                mUploadThreads[i] = new UploadThread(this, i, mMinimumSampleDuration);

                // Set up the advanced calculation if it is required
                // Performs a warmup in each thread
                if (this.mUseAlternateSpeedCalculation) {
                    // Worker warm-up pairs with the sampler's startup delay set in
                    // startSpeedSampler, so that early traffic is not sampled.
                    mUploadThreads[i].setPerformWarmup(true);
                }
                // All workers are created and started before the sampler starts, so the sampler
                // never sees a null array slot.
                mUploadThreads[i].start();
            }

            // Start speed sampler
            startSpeedSampler();

            // Start reporting progress back
            mProgressHandler = new Handler(Looper.getMainLooper());
            // The first progress report comes after 50 ms; updateProgress then reposts itself
            // every 200 ms.
            mProgressHandler.postDelayed(mProgressRunnable, 50);

        } catch (Exception e) {
            // A failure here is only logged; the timeout was posted before this block, so a failed
            // start still ends through taskTimedOut.
            BralatroTools.logException(getClass().getName(), e);
        }

    }

    @Override
    protected void cancelTask() {
        // The timers stop first so that no timeout or progress callback fires while the workers
        // and the sampler are being torn down.
        killTimeout();
        killProgressUpdates();
        try {
            // If doTask never created the array, the exception is swallowed and the sampler is
            // still stopped.
            for (int i = 0; i < mUploadThreads.length; i++) {
                mUploadThreads[i].cancel();
            }
        } catch (Exception e) {}

        // Stopping the sampler waits for its thread to end, then logs the samples and, in debug
        // mode, writes the CSV.
        stopSpeedSampler();
    }

    /**
     * Posted first by doTask and then reposted by updateProgress until the task is cancelled.
     */
    public Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    public synchronized void updateProgress() {
        try {
            if (isCancelled())
                return;

            // Report upload progress
            if (this.mUseAlternateSpeedCalculation) {
                // In the alternate mode, the latest sampler result is forwarded unchanged; nothing
                // is sent until the first sample exists, which is after the startup delay.
                if (mTestResult != null) {
                    getListener().taskProgressUpdated(this, mTestResult);
                }
            } else {
                // In the default mode, the speeds and sizes of all workers are added together
                // because they upload in parallel. Duration is the longest of the workers, and
                // ping is averaged only over workers with a positive ping. For example, pings of
                // 20, 0 and 40 ms give 30.
                long upDuration = 0;
                long upSize = 0;
                long upAmax = 0;
                long upAmin = 0;
                long upAvg = 0;
                int upPingCount = 0;
                long upPingTimeTotal = 0;
                String technology = null;
                for (int i = 0; i < mUploadThreads.length; i++) {
                    UploadTestResult uploadResult = mUploadThreads[i].getResults();
                    // A worker may not have produced a result yet, in which case it contributes
                    // nothing to this tick.
                    if (uploadResult != null) {
                        upAvg += uploadResult.getAvgSpeed();
                        upAmax += uploadResult.getMaxSpeed();
                        upAmin += uploadResult.getMinSpeed();
                        upSize += uploadResult.getSize();
                        // Technology comes from the first worker, in index order, that has a
                        // result.
                        if (technology == null)
                            technology = uploadResult.getTechnology();

                        if (uploadResult.getPingTime() > 0) {
                            upPingTimeTotal += uploadResult.getPingTime();
                            upPingCount++;
                        }
                        if (uploadResult.getDuration() > upDuration) {
                            upDuration = uploadResult.getDuration();
                        }
                    }
                }

                UploadTestResult result = new UploadTestResult();
                result.setDuration(upDuration);
                result.setSize(upSize);
                result.setAvgSpeed(upAvg);
                result.setMaxSpeed(upAmax);
                result.setMinSpeed(upAmin);
                result.setUrl(((UploadTest) getTest()).getUrl());
                result.setTechnology(technology);

                if (upPingCount > 0) {
                    result.setPingTime(upPingTimeTotal/upPingCount);
                }

                getListener().taskProgressUpdated(this, result);
            }

            // The repost happens only while not cancelled, and killProgressUpdates removes any
            // repost already pending.
            if (!isCancelled()) {
                mProgressHandler.postDelayed(mProgressRunnable, 200);
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Called by a worker when it ends; the first worker to finish ends the whole test, and later
     * calls find the task already cancelled.
     */
    public synchronized void uploadThreadComplete(UploadThread thread, UploadTestResult upResult) {
        try {
            if (!isCancelled()) {
                cancel();

                BralatroTools.log(getClass().getName(), "Upload Thread " + thread.getThreadNumber() + " finished, ending upload test");

                if (mUseAlternateSpeedCalculation) {
                    // If the sampler has not yet produced a sample, for example when the upload
                    // ends inside the startup delay, one is taken now so that a result exists to
                    // report.
                    if (mTestResult == null) {
                        takeAlternateSpeedSample();
                    }
                    getListener().taskComplete(this, mTestResult);
                } else {

                    // With a single worker, that worker's own result is forwarded, with the
                    // sampler's JSON samples attached.
                    if (mUploadThreads.length == 1) {
                        // Send result
                        upResult.setJsonSpeedSamples(mSpeedSamples);
                        getListener().taskComplete(this, upResult);
                    } else {
                        // The aggregation follows updateProgress, except that each worker is
                        // cancelled before its result is read. The URL and technology come from
                        // the result of the worker that finished.
                        long upDuration = 0;
                        long upSize = 0;
                        long upAmax = 0;
                        long upAmin = 0;
                        long upAvg = 0;
                        int upPingCount = 0;
                        long upPingTimeTotal = 0;
                        for (int i = 0; i < mUploadThreads.length; i++) {
                            mUploadThreads[i].cancel();
                            UploadTestResult uploadResult = mUploadThreads[i].getResults();
                            BralatroTools.log(getClass().getName(), "UploadThread " + i + ": " + uploadResult.toString());
                            upAvg += uploadResult.getAvgSpeed();
                            upAmax += uploadResult.getMaxSpeed();
                            upAmin += uploadResult.getMinSpeed();
                            upSize += uploadResult.getSize();
                            if (uploadResult.getPingTime() > 0) {
                                upPingTimeTotal += uploadResult.getPingTime();
                                upPingCount++;
                            }
                            if (uploadResult.getDuration() > upDuration) {
                                upDuration = uploadResult.getDuration();
                            }
                        }

                        UploadTestResult result = new UploadTestResult();
                        result.setDuration(upDuration);
                        result.setSize(upSize);
                        result.setAvgSpeed(upAvg);
                        result.setMaxSpeed(upAmax);
                        result.setMinSpeed(upAmin);
                        result.setUrl(upResult.getUrl());
                        result.setTechnologyType(upResult.getTechnologyType());
                        result.setTechnology(upResult.getTechnology());

                        // Set the speed samples using attribute
                        result.setJsonSpeedSamples(mSpeedSamples);

                        if (mUploadThreads.length > 1) {
                            result.setMultithreaded(true);
                        }

                        if (upPingCount > 0) {
                            result.setPingTime(upPingTimeTotal/upPingCount);
                        }

                        getListener().taskComplete(this, result);
                    }
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * The first worker error cancels the task; the failing worker's result is passed to the
     * listener as is, in both branches.
     */
    public synchronized void uploadThreadError(UploadThread thread, Exception e, UploadTestResult upResult) {
        try {
            if (!isCancelled()) {
                cancel();
                BralatroTools.log(getClass().getName(), "Upload Thread " + thread.getThreadNumber() + " finished with error, ending upload test");
                if (mUploadThreads.length == 1) {
                    getListener().taskError(this, e, upResult);
                } else {
                    // First cancel off all the other threads
                    for (int i = 0; i < mUploadThreads.length; i++) {
                        mUploadThreads[i].cancel();
                    }
                    getListener().taskError(this, e, upResult);
                }
            }
        } catch (Exception ex) {}
    }


    /**
     * All per-run sampling state is reset here, including the two chunk lists that
     * takeAlternateSpeedSample appends to without a null check.
     */
    public void startSpeedSampler() {
        // Clear out the speed sampler values
        mSpeedSamples = new ArrayList<String>();
        mLastSpeedSample = null;
        mTestResult = null;
        mAlternateChunkTimes = new ArrayList<TimedDataChunk>();
        mAlternateUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
        mSpeedSamplerCsv = "";

        // Kill any existing speed sampler just in case
        if (mSpeedSamplerThread != null) {
            // Any earlier sampler is cancelled but not joined before its replacement starts.
            mSpeedSamplerThread.cancel();
        }

        if (this.mUseAlternateSpeedCalculation) {
            // Start the speed sampler
            // Need to wait for the warm up period to be up before calculating the speeds
            // so set the start time and startup delay appropriately
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime() + mMinimumSampleDuration;
            // The sampling period and the startup delay are both mMinimumSampleDuration here.
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, mMinimumSampleDuration);
            mSpeedSamplerThread.start();
        } else {
            // Start the speed sampler
            mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
            // In the default mode, sampling begins at once with no startup delay.
            mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration, 0);
            mSpeedSamplerThread.start();
        }
    }

    public void stopSpeedSampler() {
        // cancel sets the loop flag and interrupts the sleep; join then waits out any sample in
        // progress, so the sample lists are stable before they are read below.
        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
            try {
                mSpeedSamplerThread.join();
            } catch (InterruptedException e) {}
        }

        try {
            // Each stored rate is in bytes per second and is logged in kbps: 125000 B/s times 8,
            // divided by 1000, gives 1000 kbps.
            for (String samples : mSpeedSamples) {
                JSONObject json = new JSONObject(samples);
                long elapse = json.getLong("elapsed");
                long totalBytesTransferred = json.getLong("size");
                long bitRateKbps = (json.getLong("rate") * 8) / 1000;
                BralatroTools.logInfo(getClass().getName(), "Sample: " + elapse + " ms   " + totalBytesTransferred + " bytes   " + bitRateKbps + " kbps");
            }

            // Debug: Save the speed sampler csv to a file on the SD card
            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                try {
                    if (this.mUseAlternateSpeedCalculation) {
                        if (this.mAlternateUnsortedChunkTimes != null) {

                            // Add the unsorted sample times
                            mSpeedSamplerCsv += "\n";
                            mSpeedSamplerCsv += "Unsorted Samples";
                            if (mIgnoreEmptySamples) {
                                mSpeedSamplerCsv += " (zero byte samples removed)";
                            }
                            mSpeedSamplerCsv += "\n";
                            mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                            for (TimedDataChunk entry : mAlternateUnsortedChunkTimes) {
                                String sample = entry.getBytes() + "," + entry.getDuration() + "," + entry.getSpeed();
                                mSpeedSamplerCsv += sample;
                                mSpeedSamplerCsv += "\n";
                            }
                        }

                        if (this.mAlternateChunkTimes != null) {

                            // Add the sorted sample times
                            mSpeedSamplerCsv += "\n";
                            mSpeedSamplerCsv += "Sorted Samples";
                            if (mIgnoreEmptySamples) {
                                mSpeedSamplerCsv += " (zero byte samples removed)";
                            }
                            mSpeedSamplerCsv += "\n";
                            mSpeedSamplerCsv += "Sample Bytes, Sample Elapsed, Sample Rate\n";
                            // The markers bracket the second and third quartiles, the same window
                            // that takeAlternateSpeedSample averages. For example, with 12 chunks
                            // the quarter is 3, so AVG START goes before index 3 and AVG END
                            // before index 9.
                            int quarterSize = this.mAlternateChunkTimes.size() / 4;
                            int index = 0;
                            for (TimedDataChunk entry : mAlternateChunkTimes) {
                                if (index == quarterSize) {
                                    mSpeedSamplerCsv += "AVG START\n";
                                }
                                if (index == quarterSize*2 + quarterSize) {
                                    mSpeedSamplerCsv += "AVG END\n";
                                }
                                String sample = entry.getBytes() + "," + entry.getDuration() + "," + entry.getSpeed();
                                mSpeedSamplerCsv += sample;
                                mSpeedSamplerCsv += "\n";
                                index++;
                            }
                        }

                        mSpeedSamplerCsv += "\n\n";
                        // The totals come from the last mTestResult built by
                        // takeAlternateSpeedSample.
                        mSpeedSamplerCsv += "Total Upload," + mTestResult.getSize() + "\n";
                        mSpeedSamplerCsv += "Total Elapsed," + mTestResult.getDuration() + "\n";
                        mSpeedSamplerCsv += "Speed Avg, " + mTestResult.getAvgSpeed() + "\n";
                        mSpeedSamplerCsv += "Speed Max, " + mTestResult.getMaxSpeed() + "\n";
                        if (mTestResult.getDuration() > 0) {
                            // Size times 1000 divided by milliseconds gives bytes per second:
                            // 500000 bytes over 2000 ms gives 250000.
                            mSpeedSamplerCsv += "Speed (UL/Time)," + ((mTestResult.getSize() * 1000) / mTestResult.getDuration()) + "\n\n";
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
                        mSpeedSamplerCsv += "API Version,2.12.0(" + MccApiInfo.BUILD + ")\n";
                        // Each run writes a new file whose name carries the current time in
                        // milliseconds, so earlier runs are not overwritten.
                        String filePath = SdCardTools.savesBytesToFile("MCC", "speedtest_upload_data_" + System.currentTimeMillis() + ".csv", mSpeedSamplerCsv.getBytes());
                        SdCardTools.registerFile(mContext, filePath);
                    }
                } catch (Exception e) {}
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Default-mode sampler step: it sums the bytes sent by every worker since the base time and
     * appends one JSON sample. The sample starts from the listener's latest mini tracker point
     * when one exists.
     */
    public void takeSpeedSample() {

        try {
            long now = SystemClock.elapsedRealtime();
            long sampleTime = now - mSpeedSamplerStartTime;
            String log = "Taking Sample: " + sampleTime;
            long total = 0;
            for (UploadThread thread: mUploadThreads) {
                log += "," + thread.getTotalDataTransferred();
                total += thread.getTotalDataTransferred();
            }
            log += "," + total;
            BralatroTools.logInfo(getClass().getName(), log);

            JSONObject sampleJson = new JSONObject();
            MiniTrackerPoint miniTrackerPoint = getListener().getLatestMiniTrackerPoint();
            if (miniTrackerPoint != null) {
                // The timestamp is set to -1 on the tracker point object before it is serialized
                // into the sample.
                miniTrackerPoint.setTimestamp(-1);
                sampleJson = miniTrackerPoint.toJsonObject();
            }

            // Zero out first sample if necessary
            if (sampleTime < mMinimumSampleDuration) {
                sampleTime = 0;
            }

            sampleJson.put("elapsed", sampleTime);
            sampleJson.put("size", total);
            // The rate covers only the interval since the previous sample. For example, a previous
            // sample at 250 ms and 10000 bytes, and a current one at 500 ms and 60000 bytes, give
            // 50000 times 1000 divided by 250, which is 200000 B/s.
            if (mLastSpeedSample != null) {
                long diffTimeMs = sampleTime - mLastSpeedSample.getLong("elapsed");
                long diffBytes = total - mLastSpeedSample.getLong("size");
                // A zero or negative byte or time difference gives a rate of 0 rather than a
                // negative value or a division by zero.
                if (diffTimeMs > 0 && diffBytes > 0) {
                    // Calculate bytes per second rate from bytes and ms
                    long byteRate = (diffBytes * 1000) / diffTimeMs;
                    sampleJson.put("rate",  byteRate);
                } else {
                    // Present during possible dropout / fade to zero negative diff condition
                    sampleJson.put("rate",  0);
                }
            } else {
                // The first sample has nothing to compare against, so its rate is 0.
                sampleJson.put("rate",  0);
            }
            mLastSpeedSample = sampleJson;
            mSpeedSamples.add(sampleJson.toString());

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Chunks in arrival order, used only for the debug CSV; the sorted list is kept ascending by
     * getSpeed and feeds the window statistics.
     */
    private ArrayList<TimedDataChunk> mAlternateChunkTimes = null;
    private ArrayList<TimedDataChunk> mAlternateUnsortedChunkTimes = null;

    /**
     * Alternate-mode sampler step: it records a JSON sample and a timed chunk, then rebuilds
     * mTestResult. It is called from the sampler thread and also from uploadThreadComplete under
     * the object lock.
     */
    public void takeAlternateSpeedSample() {

        try {
            // Take a speed sample
            long now = SystemClock.elapsedRealtime();
            long sampleTime = now - mSpeedSamplerStartTime;

            // Zero out first sample if necessary
            if (sampleTime < mMinimumSampleDuration) {
                sampleTime = 0;
            }

            // Gather together the speeds for each upload thread
            long totalBytes = 0;
            long pingTimeTotal = 0;
            int pingTimeSamples = 0;
            String technology = "Unknown";
            int technologyType = 0;
            for (UploadThread thread: mUploadThreads) {
                totalBytes += thread.getTotalDataTransferred();
                if (thread.getPingTime() > 0) {
                    pingTimeTotal += thread.getPingTime();
                    pingTimeSamples++;
                }
                // Technology comes from the first worker, in array order, that reports a nonzero
                // type.
                if (technologyType == 0) {
                    technologyType = thread.getTechnologyType();
                    technology = thread.getTechnologyTypeString();
                }
            }

            // Work out the the sample byte rate
            long diffBytes = 0;
            long diffTimeMs = 0;
            long byteRate = 0;
            long byteRateMax = 0;
            // On the first sample, diffBytes stays 0, so byteRate is 0 whatever diffTimeMs is.
            if (mLastSpeedSample != null) {
                diffBytes = totalBytes - mLastSpeedSample.getLong("size");
                diffTimeMs = sampleTime - mLastSpeedSample.getLong("elapsed");
            } else {
                diffTimeMs = sampleTime;
            }
            if (diffBytes > 0 && diffTimeMs > 0) {
                // Calculate bytes per second rate from bytes and ms
                byteRate = (diffBytes * 1000) / diffTimeMs;
            } else {
                byteRate = 0;
            }
            // This is the overall rate since the base time: 1000000 bytes over 4000 ms gives
            // 250000 B/s. It becomes the max value only while there are too few chunks for the
            // windows.
            if (totalBytes > 0 && sampleTime > 0) {
                // Calculate bytes per second rate from bytes and ms
                byteRateMax = (totalBytes * 1000) / sampleTime;
            } else {
                byteRateMax = 0;
            }

            if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                String speedTestLine = "" + sampleTime;
                for (UploadThread thread: mUploadThreads) {
                    speedTestLine += "," + thread.getTotalDataTransferred();
                }
                speedTestLine += "," + totalBytes + "," + diffTimeMs + "," + diffBytes + "," + byteRate + "\n";

                // Add the header line
                if (mSpeedSamplerCsv.length() == 0) {
                    String header = "Total Elapsed";
                    for (int i = 0; i < mUploadThreads.length; i++) {
                        header += ",Thread " + i + " UL";
                    }
                    header += ",Total UL,Sample Elapsed,Sample UL,Sample Rate\n";
                    mSpeedSamplerCsv += header;
                }

                mSpeedSamplerCsv += speedTestLine;

            }

            JSONObject sampleJson = null;
            MiniTrackerPoint miniTrackerPoint = getListener().getLatestMiniTrackerPoint();
            // Both branches store the same three fields; the tracker branch only starts from the
            // tracker point's JSON instead of an empty object.
            if (miniTrackerPoint != null) {
                miniTrackerPoint.setTimestamp(-1);
                sampleJson = miniTrackerPoint.toJsonObject();
                sampleJson.put("elapsed", sampleTime);
                sampleJson.put("size", totalBytes);
                sampleJson.put("rate",  byteRate);
                mLastSpeedSample = sampleJson;
            } else {
                sampleJson = new JSONObject();
                sampleJson.put("elapsed", sampleTime);
                sampleJson.put("size", totalBytes);
                sampleJson.put("rate",  byteRate);
                mLastSpeedSample = sampleJson;
            }

            mSpeedSamples.add(sampleJson.toString());

            // Add the sample to the alternate sample time list to work out the latest sample speed
            if (this.mUseAlternateSpeedCalculation) {
                // The chunk holds the sample's elapsed time, interval length and interval bytes;
                // its getSpeed value orders the sorted list.
                TimedDataChunk thisChunk = new TimedDataChunk(sampleTime, diffTimeMs, diffBytes, null);

                // The unsorted times are used in the debug csv only
                if (!mIgnoreEmptySamples || diffBytes > 0) {
                    mAlternateUnsortedChunkTimes.add(thisChunk);

                    // Insert into the list of chunks sorted by speed
                    if (!mAlternateChunkTimes.isEmpty()) {
                        // Linear insertion goes before the first chunk whose speed is equal or
                        // higher, which keeps the list ascending. For example, inserting 20 into
                        // 10, 20, 30 lands at index 1.
                        boolean addedChunk = false;
                        for (int i = 0; i < mAlternateChunkTimes.size(); i++) {
                            TimedDataChunk chunk = mAlternateChunkTimes.get(i);
                            if (chunk.getSpeed() >= thisChunk.getSpeed()) {
                                mAlternateChunkTimes.add(i, thisChunk);
                                addedChunk = true;
                                break;
                            }
                        }
                        if (!addedChunk) {
                            mAlternateChunkTimes.add(thisChunk);
                        }
                    } else {
                        mAlternateChunkTimes.add(thisChunk);
                    }
                }

                // Work out the min, average and max speeds from windows over the sorted chunk speeds
                int chunkTimeCount = mAlternateChunkTimes.size();
                // At least 8 chunks give a quarter q of at least 2, so the max window's offset of
                // q/2 is at least 1. Each window spans 2q chunks: low from 0, average from q, and
                // max from q plus q/2. For example, 10 chunks give q=2 and windows 0-3, 2-5 and
                // 3-6. The highest index read, 3.5q minus 1, stays below the size, which is at
                // least 4q.
                if (chunkTimeCount >= 8) {
                    long firstQuartileBytes = 0;        // Window starting at the lowest speed
                    long avgWindowSpeedSum = 0;         // Window starting at the first quartile
                    long maxWindowSpeedSum = 0;         // Window starting half a quartile above that
                    int numInEachQuartile = chunkTimeCount / 4;
                    for (int i = 0; i < numInEachQuartile*2; i++) {
                        firstQuartileBytes += mAlternateChunkTimes.get(i).getSpeed();
                        avgWindowSpeedSum += mAlternateChunkTimes.get(i + numInEachQuartile).getSpeed();
                        maxWindowSpeedSum += mAlternateChunkTimes.get(i + numInEachQuartile + numInEachQuartile/2).getSpeed();
                    }

                    // Average each window
                    byteRate = (long) (firstQuartileBytes/(double)(numInEachQuartile*2));
                    diffBytes = (long) (avgWindowSpeedSum/(double)(numInEachQuartile*2));
                    byteRateMax = (long) (maxWindowSpeedSum/(double)(numInEachQuartile*2));

                } else {
                    // Not enough chunks yet, use the overall rate for all values
                    byteRate = byteRateMax;
                    diffBytes = byteRateMax;
                }
            } else {
                return;
            }

            // Report the test results
            mTestResult = new UploadTestResult();
            mTestResult.setDuration(sampleTime);
            mTestResult.setSize(totalBytes);
            mTestResult.setAvgSpeed(diffBytes);
            mTestResult.setMaxSpeed(byteRateMax);
            mTestResult.setMinSpeed(byteRate);
            mTestResult.setUrl(((UploadTest) getTest()).getUrl());
            mTestResult.setTechnologyType(technologyType);
            mTestResult.setTechnology(technology);

            // Set the speed samples using attribute
            mTestResult.setJsonSpeedSamples(mSpeedSamples);

            if (mUploadThreads.length > 1) {
                mTestResult.setMultithreaded(true);
            }

            if (pingTimeSamples > 0) {
                mTestResult.setPingTime(pingTimeTotal/pingTimeSamples);
            }

        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    /**
     * Background loop that calls the sampling method matching the calculation mode, once per
     * period, until cancelled or interrupted.
     */
    private class SpeedSamplerThread extends Thread {

        private long mSampleTime = 0;
        private long mStartupDelay = 0;
        /**
         * Set by cancel and checked before each sample.
         */
        public boolean isCancelled = false;

        public SpeedSamplerThread(long sampleTime, long startupDelay) {
            mSampleTime = sampleTime;
            mStartupDelay = startupDelay;
        }

        @Override
        public void run() {
            try {
                // isCancelled is not reset here: a cancel() before run() must still end the loop,
                // as the startup sleep swallows its interrupt and stopSpeedSampler joins this thread.

                // Don't proceed with a sample time of less than or equal to 10ms. Otherwise we may run
                // into 100% CPU Usage and lock up the lot.
                if (mSampleTime <= 10) {
                    // Cancelling its own thread also sets the interrupt status, so the startup
                    // sleep below returns at once and the loop never runs.
                    cancel();
                }

                // Allow the upload test sufficient time to stabilise before sampling is allowed to progress
                if (mStartupDelay > 0) {
                    try {
                        Thread.sleep(mStartupDelay);
                    } catch (Exception e) {}
                }

                // Take speed samples at the requested sample time
                while(!isCancelled) {
                    // Take a speed sample
                    if (mUseAlternateSpeedCalculation) {
                        takeAlternateSpeedSample();
                    } else {
                        takeSpeedSample();
                    }
                    // An interrupt from cancel during this sleep throws, and the catch below ends
                    // the thread.
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception e) {
                // Thread cancelled
            }
        }
        /**
         * The interrupt wakes a sleeping loop at once rather than letting it wait out the period,
         * which keeps the join in stopSpeedSampler short.
         */
        public void cancel() {
            this.isCancelled = true;
            this.interrupt();
        }
    }

}
