/*
 * Measures download throughput for one worker of a download test: run() fetches the test URL with
 * a GET, retrying up to five times while the response can't be opened, and reads the body until
 * end of stream or cancellation. Reads are grouped into timed chunks of at least 100 ms, kept both
 * in arrival order and in a list sorted by speed, from which calculateTransferProgress derives
 * min, average and max speeds. A main-looper Handler fires durationExpired once the test duration
 * has passed since the response opened; it cancels the thread and reports. The cancel flag,
 * checked and set under the object's lock, decides whether durationExpired or the end of run()
 * reports, so the task hears from each thread at most once.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.DownloadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadThread extends Thread {

    /**
     * Size of the read buffer and of the BufferedInputStream buffer; the timed chunks used for
     * speeds are built from as many reads as fit in 100 ms, not from this size.
     */
    public static final int CHUNK_SIZE = 1024;
    private DownloadTestTask mTestTask = null;
    /**
     * Chunks kept in ascending order of getSpeed() by insertion in run(); the speed figures index
     * into this order. Guarded by this object's lock.
     */
    private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * The same chunks in arrival order, handed to the result as speed samples and printed raw in
     * debug mode.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
    private HttpURLConnection mUrlConnection = null;
    private BufferedInputStream mInputStream = null;

    /**
     * Time taken by getInputStream, which covers connecting and receiving the response headers.
     */
    private long mPingTime = 0;
    private long mSpeedAvg = 0;
    private long mSpeedMax = 0;
    private long mSpeedMin = 0;
    private long mTotalDataTransferred = 0;
    /**
     * Milliseconds from the stream opening to the latest read; updated under the lock because
     * durationExpired reads it from the main thread.
     */
    private long mTotalTransferDuration = 0;
    /**
     * Highest network type code seen during the transfer; stays 0 until a non-zero one is seen.
     */
    private int mTechnology = 0;
    private String mTechnologyString = null;
    /**
     * Volatile so the read loop sees a cancel from another thread without taking the lock; it is
     * only ever set to true, in cancel().
     */
    private volatile boolean mIsCancelled = false;
    private int mThreadNumber = 0;
    /**
     * Latest result snapshot, rebuilt by calculateTransferProgress, cancel, durationExpired and
     * the end of run().
     */
    private DownloadTestResult mResults = null;
    /**
     * Passed with the arrival-order chunks to setSpeedSamples; the constructor always replaces
     * this default.
     */
    private long mMinimumSampleDuration = 250;

    /**
     * Created on the main looper once the stream opens; null until then.
     */
    public Handler mDurationHandler;

    /**
     * Posted for the test duration, so durationExpired runs on the main thread.
     */
    public Runnable mDurationRunnable = new Runnable() {
        public void run() {
            durationExpired();
        }
    };

    public DownloadThread(DownloadTestTask task, int threadNumber, long minimumSampleDuration) {
        mTestTask = task;
        mThreadNumber = threadNumber;
        mMinimumSampleDuration = minimumSampleDuration;
    }

    public int getThreadNumber() {
        return mThreadNumber;
    }

    /**
     * Until a final report, this may be an interim snapshot from calculateTransferProgress that
     * has no speed samples.
     */
    public DownloadTestResult getResults() {
        return mResults;
    }

    /**
     * Removes the pending expiry. If the stream never opened, the handler is still null and the
     * resulting exception is ignored.
     */
    public void killDurationHandler() {
        try {
            mDurationHandler.removeCallbacks(mDurationRunnable);
        } catch (Exception e) {}
    }

    /**
     * Runs on the main thread when the test duration elapses; the result it reports covers only
     * the data read up to this point.
     */
    public void durationExpired() {
        DownloadTestResult results = null;
        // The cancel flag ensures this reports at most once, and that run() then skips its own
        // report. The task is told after the lock is released, because the task cancels its
        // threads while holding its own lock.
        synchronized (this) {
            if (!isCancelled()) {
                // cancel() also recomputes progress and closes the connection from a helper
                // thread; the blocked read in run() then fails, and its catch leaves error cleared
                // because the flag is already set.
                cancel();

                BralatroTools.log(getClass().getName(),"Download Thread "+mThreadNumber+" duration expired");

                calculateTransferProgress();

                String url = ((DownloadTest) mTestTask.getTest()).getUrl();
                mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(url);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
                mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);
                results = mResults;
            }
        }
        if (results != null) {
            mTestTask.downloadThreadComplete(DownloadThread.this, results);
        }
    }

    /**
     * Loops until an attempt opens the stream, the thread is cancelled, or five attempts are used.
     * A failure before the stream opens is retried; once it is open, the attempt ends the loop
     * whether reading finished or threw.
     */
    public void run() {
        int attemptNumber = 0;
        int maxAttempts = 5;

        boolean success = false;
        boolean error = false;
        int errorCode = 0;

        String url = ((DownloadTest)mTestTask.getTest()).getUrl();

        while (!isCancelled() && !success && attemptNumber < maxAttempts) {
            attemptNumber++;
            // Failures before the stream is open are retried, failures while reading are not
            boolean streamOpened = false;
            try {
                mChunkTimes = new ArrayList<TimedDataChunk>();
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
                // Turns off HTTP keep-alive for the whole process, so each attempt opens a fresh
                // connection instead of reusing a pooled one.
                System.setProperty("http.keepAlive", "false");

                BralatroTools.log(getClass().getName(), "Starting download thread " + mThreadNumber + " (attempt " + attemptNumber + ") ...");

                mUrlConnection = (HttpURLConnection) new URL(url).openConnection();
                mUrlConnection.setUseCaches(false);
                mUrlConnection.setDoInput(true);
                mUrlConnection.setDoOutput(false);
                mUrlConnection.setRequestMethod("GET");
                // A read stalled longer than the test's timeout throws SocketTimeoutException;
                // connecting has a fixed 5000 ms limit.
                mUrlConnection.setReadTimeout((int) mTestTask.getTest().getTimeout());
                mUrlConnection.setConnectTimeout(5000);

                long pingStart = SystemClock.elapsedRealtime();
                mInputStream = new BufferedInputStream(mUrlConnection.getInputStream(), CHUNK_SIZE);
                if (mInputStream != null) {
                    streamOpened = true;
                    long chunkReceiveTime = SystemClock.elapsedRealtime();
                    mPingTime = chunkReceiveTime - pingStart;

                    mDurationHandler = new Handler(Looper.getMainLooper());
                    // The duration clock starts only once the response is open, so connect time
                    // and failed attempts don't eat into the measured period.
                    mDurationHandler.postDelayed(mDurationRunnable, mTestTask.getTest().getDuration());

                    byte data[] = new byte[CHUNK_SIZE];
                    mTotalDataTransferred = 0;
                    mTotalTransferDuration = 0;
                    long chunkStartTime = chunkReceiveTime;
                    long currentTime = 0;
                    long bytesReadThisChunk = 0;
                    long bytesRead = 0;
                    // Each pass reads up to CHUNK_SIZE bytes; the loop ends at end of stream, on a
                    // cancel seen between reads, or through an exception when cancel() closes the
                    // stream during a blocking read.
                    while (!isCancelled() && (bytesRead = mInputStream.read(data)) != -1) {
                        currentTime = SystemClock.elapsedRealtime();
                        bytesReadThisChunk += bytesRead;

                        synchronized (this) {
                            mTotalDataTransferred += bytesRead;
                        }

                        long chunkDuration = currentTime - chunkStartTime;

                        // Reads accumulate until at least 100 ms have passed since the chunk
                        // began. Example: reads of 8000, 12000 and 10000 bytes arriving 40, 80 and
                        // 120 ms after chunkStartTime close one chunk of 30000 bytes lasting 120
                        // ms.
                        if (chunkDuration >= 100) {
                            if (bytesReadThisChunk > 0) {
                                // add to the chunk list
                                TimedDataChunk chunk = null;

                                // The listener's latest MiniTrackerPoint, if any, is stored as
                                // JSON text with the chunk; any failure leaves it null.
                                String miniTrackerSnapshot = null;
                                try {
                                    MiniTrackerPoint miniTrackerPoint = mTestTask.getListener().getLatestMiniTrackerPoint();
                                    if (miniTrackerPoint != null) {
                                        miniTrackerSnapshot = miniTrackerPoint.toJsonObject().toString();
                                    }
                                } catch(Exception e) {}

                                // The first value is the chunk's end offset measured from the
                                // stream opening, not from the thread start.
                                chunk = new TimedDataChunk(currentTime - chunkReceiveTime, chunkDuration, bytesReadThisChunk, miniTrackerSnapshot);
                                chunk.setTotalBytes(mTotalDataTransferred);
                                synchronized (this) {
                                    mUnsortedChunkTimes.add(chunk);

                                    // Inserts before the first chunk whose speed is at least as
                                    // high, keeping mChunkTimes ascending. Example: speeds [10,
                                    // 20, 30] with a new 20 become [10, new 20, 20, 30]; a new 40
                                    // finds no such chunk and is appended.
                                    if (!mChunkTimes.isEmpty()) {
                                        boolean added = false;
                                        for (int i = 0; i < mChunkTimes.size(); i++) {
                                            TimedDataChunk c = mChunkTimes.get(i);
                                            if (c.getSpeed() >= chunk.getSpeed()) {
                                                mChunkTimes.add(i, chunk);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            mChunkTimes.add(chunk);
                                        }
                                    } else {
                                        mChunkTimes.add(chunk);
                                    }

                                    // Recomputed under the same lock, so durationExpired on the
                                    // main thread never sees the list and the figures out of step.
                                    calculateTransferProgress();
                                }
                            }

                            bytesReadThisChunk = 0;

                            // Restarts from a fresh clock reading, so the time spent building this
                            // chunk is not counted in the next one.
                            chunkStartTime = SystemClock.elapsedRealtime();
                        }

                        synchronized (this) {
                            // Duration runs to the end of every read, including reads that don't
                            // close a chunk.
                            mTotalTransferDuration = SystemClock.elapsedRealtime() - chunkReceiveTime;
                        }
                    }

                    // Bytes read in under 100 ms since the last chunk form a final shorter chunk,
                    // timed to the last read and without a tracker snapshot; it is skipped if no
                    // time passed.
                    if (bytesReadThisChunk > 0) {
                        // add to the chunk list
                        long chunkDuration = currentTime - chunkStartTime;
                        if (chunkDuration > 0) {
                            TimedDataChunk chunk = new TimedDataChunk(currentTime - chunkReceiveTime, chunkDuration, bytesReadThisChunk, null);
                            chunk.setTotalBytes(mTotalDataTransferred);
                            synchronized (this) {
                                mUnsortedChunkTimes.add(chunk);

                                // Same ascending insertion as in the read loop.
                                if (!mChunkTimes.isEmpty()) {
                                    boolean added = false;
                                    for (int i = 0; i < mChunkTimes.size(); i++) {
                                        TimedDataChunk c = mChunkTimes.get(i);
                                        if (c.getSpeed() >= chunk.getSpeed()) {
                                            mChunkTimes.add(i, chunk);
                                            added = true;
                                            break;
                                        }
                                    }
                                    if (!added) {
                                        mChunkTimes.add(chunk);
                                    }
                                } else {
                                    mChunkTimes.add(chunk);
                                }
                            }
                        }
                    }

                    calculateTransferProgress();

                    success = true;

                } else {
                    // next attempt ...
                }
                // Clears any error code left by an earlier failed attempt.
                error = false;
                errorCode = 0;
            } catch (SocketTimeoutException e) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e);
                    error = true;
                    errorCode = TestTask.ERROR_SOCKET_TIMEOUT;
                } else {
                    error = false;
                    errorCode = 0;
                }
                if (streamOpened) {
                    success = true;
                }
            } catch (FileNotFoundException f) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), f);
                    error = true;
                    errorCode = TestTask.ERROR_FILE_NOT_FOUND;
                } else {
                    error = false;
                    errorCode = 0;
                }
                if (streamOpened) {
                    success = true;
                }
            } catch (IOException g) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), g);
                    error = true;
                    errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR;
                } else {
                    error = false;
                    errorCode = 0;
                }
                if (streamOpened) {
                    success = true;
                }
            } catch (Exception e) {
                if (!isCancelled()) {
                    BralatroTools.logException(getClass().getName(), e);
                    error = true;
                    errorCode = TestTask.ERROR_INTERNAL_ERROR;
                } else {
                    error = false;
                    errorCode = 0;
                }
                if (streamOpened) {
                    success = true;
                }
            } finally {
                // Closed after every attempt so the next one starts from a new connection; errors
                // while closing are ignored.
                try{ if (mInputStream != null) mInputStream.close(); } catch(Exception e) {}
                try{ if (mUrlConnection != null) mUrlConnection.disconnect(); } catch(Exception e) {}
            }
        }

        // cancelOnce returns true only if nothing cancelled the thread before, so this report is
        // skipped when durationExpired already reported or another caller cancelled.
        if (cancelOnce()) { // Makes sure we kill the duration handler

            // An error result carries only the code and URL, and goes to downloadThreadError
            // instead of downloadThreadComplete.
            if (error) {
                mResults = new DownloadTestResult();
                mResults.setErrorCode(errorCode);
                mResults.setUrl(url);
                mTestTask.downloadThreadError(DownloadThread.this, null, mResults);
            } else {
                calculateTransferProgress();

                mResults = new DownloadTestResult();
                mResults.setDuration(mTotalTransferDuration);
                mResults.setSize(mTotalDataTransferred);
                mResults.setAvgSpeed(mSpeedAvg);
                mResults.setMaxSpeed(mSpeedMax);
                mResults.setMinSpeed(mSpeedMin);
                mResults.setPingTime(mPingTime);
                mResults.setUrl(url);
                mResults.setTechnologyType(mTechnology);
                mResults.setTechnology(mTechnologyString);
                mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

                mTestTask.downloadThreadComplete(DownloadThread.this, mResults);
            }
        }
    }

    /**
     * Resets the three speeds and recomputes them from the speed-sorted chunks, then rebuilds
     * mResults without speed samples. With fewer than 8 chunks, the average is the mean of all,
     * max is the fastest, and min stays 0. Any exception, such as the lists not existing yet, ends
     * the computation early.
     */
    private synchronized void calculateTransferProgress() {
        try {
            // Refreshed on every calculation, so the highest network type seen during the transfer
            // is kept.
            checkTestTechnology();

            mSpeedMin = 0;
            mSpeedMax = 0;
            mSpeedAvg = 0;

            int size = mChunkTimes.size();
            if (size==0) return;

            if (size < 8) {

                long totalSpeed = 0;
                for(int i=0; i<size; i++) {
                    TimedDataChunk chunk = mChunkTimes.get(i);
                    totalSpeed += chunk.getSpeed();

                    if (chunk.getSpeed() > mSpeedMax) {
                        mSpeedMax = chunk.getSpeed();
                    }
                }
                mSpeedAvg = (long) (((double)totalSpeed) / size);

            } else {
                // From 8 chunks on, each figure is the mean of 2*offset consecutive sorted chunks:
                // min from index 0, avg from offset, max from offset + offset/2. Example: 10
                // chunks give offset 2, so min averages indices 0 to 3, avg 2 to 5 and max 3 to 6.
                int offset = mChunkTimes.size() / 4;
                int minCount = 0;
                int avgCount = 0;
                int maxCount = 0;

                long totalSpeedMin = 0;
                long totalSpeedAvg = 0;
                long totalSpeedMax = 0;

                for(int i=0; i<offset*2; i++) {
                    TimedDataChunk chunkmin = mChunkTimes.get(i);
                    totalSpeedMin += chunkmin.getSpeed();
                    minCount++;

                    TimedDataChunk chunkavg = mChunkTimes.get(i+offset);
                    totalSpeedAvg += chunkavg.getSpeed();
                    avgCount++;

                    TimedDataChunk chunkmax = mChunkTimes.get(i+offset+(offset/2));
                    totalSpeedMax += chunkmax.getSpeed();
                    maxCount++;
                }

                // Each count equals 2*offset, at least 4 here; the highest index used, under
                // 3.5*offset, stays below the list size.
                mSpeedMin = (long) (((double)totalSpeedMin) / minCount);
                mSpeedAvg = (long) (((double)totalSpeedAvg) / avgCount);
                mSpeedMax = (long) (((double)totalSpeedMax) / maxCount);
            }

            String url = ((DownloadTest)mTestTask.getTest()).getUrl();
            mResults = new DownloadTestResult();
            mResults.setDuration(mTotalTransferDuration);
            mResults.setSize(mTotalDataTransferred);
            mResults.setAvgSpeed(mSpeedAvg);
            mResults.setMaxSpeed(mSpeedMax);
            mResults.setMinSpeed(mSpeedMin);
            mResults.setPingTime(mPingTime);
            mResults.setUrl(url);
            mResults.setTechnologyType(mTechnology);
            mResults.setTechnology(mTechnologyString);

        } catch (Exception e) {
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Sets the cancel flag only if it was clear and reports whether this call set it; the check
     * and set share the lock with durationExpired's.
     */
    private synchronized boolean cancelOnce() {
        if (mIsCancelled) return false;
        cancel();
        return true;
    }

    /**
     * Only the first call acts. Being synchronized with durationExpired and cancelOnce, its flag
     * change and the result built here can't interleave with their checks.
     */
    public synchronized void cancel() {
        if (isCancelled()) return;
        mIsCancelled = true;

        killDurationHandler();

        calculateTransferProgress();

        // In debug mode logs every chunk in arrival order as CSV, then the speed-sorted list;
        // logging failures are ignored.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            try {
                ArrayList<String> outputs = new ArrayList<String>();
                outputs.add("---- Raw Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                outputs.add(TimedDataChunk.csvHeaderString());
                Iterator<TimedDataChunk> rawChunksIterator = mUnsortedChunkTimes.iterator();
                TimedDataChunk rawChunk = null;
                int rawChunkNumber = 0;
                while (rawChunksIterator.hasNext()) {
                    rawChunk = rawChunksIterator.next();
                    outputs.add(rawChunkNumber + "," + rawChunk.toCsvString());
                    rawChunkNumber++;
                }

                outputs.add("---- Downloaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                Iterator<TimedDataChunk> chunksIterator = mChunkTimes.iterator();
                int chunkNum = 0;
                TimedDataChunk chunk = null;
                while (chunksIterator.hasNext()) {
                    chunk = chunksIterator.next();
                    outputs.add("Chunk #" + chunkNum + " - " + chunk.toString());
                    chunkNum++;
                }
                BralatroTools.log(getClass().getName(), outputs);
            } catch (Exception e) {
            }
        }

        // This result includes speed samples; durationExpired or the end of run() may then replace
        // it with its own.
        String url = ((DownloadTest)mTestTask.getTest()).getUrl();
        mResults = new DownloadTestResult();
        mResults.setDuration(mTotalTransferDuration);
        mResults.setSize(mTotalDataTransferred);
        mResults.setAvgSpeed(mSpeedAvg);
        mResults.setMaxSpeed(mSpeedMax);
        mResults.setMinSpeed(mSpeedMin);
        mResults.setPingTime(mPingTime);
        mResults.setUrl(url);
        mResults.setTechnologyType(mTechnology);
        mResults.setTechnology(mTechnologyString);
        mResults.setSpeedSamples(mUnsortedChunkTimes, mMinimumSampleDuration);

        // Closing from a separate thread keeps the caller, which may be the main thread, from
        // waiting on network teardown; the close also wakes a read blocked in run(), which then
        // exits through its catch.
        new Thread() {
            @Override
            public void run() {
                try { if (mInputStream != null) mInputStream.close(); } catch(Exception e) {}
                try { if (mUrlConnection != null) mUrlConnection.disconnect(); } catch(Exception e) {}
            }
        }.start();
    }

    /**
     * Records the first non-zero network type, and afterwards replaces it only with a numerically
     * higher code. Example: codes 0, 5 and 2 in turn leave 5. Errors are logged and leave the
     * stored type unchanged.
     */
    public void checkTestTechnology() {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
            int technologyType = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), telephonyManager);
            if (mTechnologyString == null) {
                // We don't know what the network type is yet.
                if (technologyType != 0) {
                    mTechnology = technologyType;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(technologyType);
                }
            } else {
                // We already know what the network type is.
                // Now we try and upgrade it if this one seems better.
                if (mTechnology < technologyType) {
                    mTechnology = technologyType;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(technologyType);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public String getTechnologyTypeString() {
        return mTechnologyString;
    }
    public int getTechnologyType() {
        return mTechnology;
    }

    public long getPingTime() {
        return mPingTime;
    }
    public long getTotalDataTransferred() {
        return mTotalDataTransferred;
    }
    /**
     * Last average from calculateTransferProgress; 0 while no chunk has been recorded.
     */
    public long getAverageTransferRate() {
        return mSpeedAvg;
    }
}
