/*
 * Measures HTTP download throughput for a video test on a dedicated thread, recording per-read
 * progress and roughly 100 ms speed chunks while feeding bytes to VirtualVideoDownload objects.
 * run() makes up to five connection attempts, then reads until end of stream or cancellation. Once
 * the response arrives, a main-looper Handler schedules durationExpired after mDuration. Results
 * are assembled into a VideoDownloadTestResult by whichever of run(), durationExpired() or
 * cancel() ends the download first. Only a path that wins cancelFirst() reports to mTestTask and
 * mListener. The progress and chunk lists are shared between the reader thread and the main thread
 * under synchronized(this), and mIsCancelled is volatile.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.scriptprocessor.parser.VideoDownloadTest;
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

public class VideoDownloadThread extends Thread {

    /**
     * One entry per read: time is milliseconds since the response arrived, bytes is the cumulative
     * byte count at that read; entries are appended in ascending time order.
     */
    public class DownloadProgress {
        public int time;
        public int bytes;

        public DownloadProgress(int time, int bytes) {
            this.time = time;
            this.bytes = bytes;
        }

        public String toString() {
            return time +" : "+bytes;
        }
    }

    /**
     * Used both as the BufferedInputStream buffer size and as the read array size, so each read
     * returns at most 1024 bytes.
     */
    public static final int CHUNK_SIZE = 1024;

    private Context mContext;
    private long mDuration = 0L;
    private long mTimeout = 0L;
    private VideoDownloadTestTask mTestTask;
    private String mUrl = null;
    private VideoDownloadThreadListener mListener = null;
    /**
     * Chunks kept sorted by ascending speed; calculateTransferProgress depends on this order to
     * pick its windows.
     */
    private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * The same chunks in arrival order, passed to setSpeedSamples.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
    private ArrayList<DownloadProgress> mDownloadProgress = null;
    private ArrayList<VirtualVideoDownload> mVirtualDownloads = null;
    private HttpURLConnection mUrlConnection = null;
    private BufferedInputStream mInputStream = null;
    private long mSetupTime = 0L;
    private long mSpeedAvg = 0L;
    private long mSpeedMin = 0L;
    private long mSpeedMax = 0L;
    private long mTotalDataTransferred = 0L;
    private long mTotalDataTransferDuration = 0L;
    private int mTechnology = 0;
    private String mTechnologyString = null;
    /**
     * Volatile because it is set from cancel(), possibly on the main thread, and polled by the
     * reader loop before each read.
     */
    private volatile boolean mIsCancelled = false;

    private int mThreadNumber = 0;
    private VideoDownloadTestResult mResults = null;

    public Handler mDurationHandler;
    /**
     * Passed to setSpeedSamples; the listener constructor sets it to -1.
     */
    private long mMinimumSampleDuration = 250L;

    /**
     * Posted to mDurationHandler, which is bound to the main looper, so durationExpired runs on
     * the main thread rather than on this reader thread.
     */
    public Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            durationExpired();
        }
    };


    /**
     * Standalone form driven by a listener with no test task; duration is in milliseconds, because
     * it is later passed to postDelayed.
     */
    public VideoDownloadThread(Context context, int duration, String url, VideoDownloadThreadListener listener) {
        this.mContext = context;
        this.mThreadNumber = 0;
        this.mMinimumSampleDuration = -1L;
        this.mListener = listener;
        this.mVirtualDownloads = new ArrayList<>();
        this.mDuration = (long)duration;
        this.mTimeout = (long)(duration + 10000);
        this.mUrl = url;
    }

    /**
     * Form driven by a test task: duration, timeout and URL come from the task's test, whose test
     * object is cast to VideoDownloadTest to read the URL.
     */
    public VideoDownloadThread(VideoDownloadTestTask testTask, int threadNumber, long sampleDuration) {
        this.mTestTask = testTask;
        this.mThreadNumber = threadNumber;
        this.mMinimumSampleDuration = sampleDuration;
        this.mVirtualDownloads = new ArrayList<>();
        this.mDuration = testTask.getTest().getDuration();
        this.mTimeout = testTask.getTest().getTimeout();
        this.mUrl = ((VideoDownloadTest)testTask.getTest()).getUrl();
        this.mContext = this.mTestTask.getContext();
    }

    public int getThreadNumber() {
        return this.mThreadNumber;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public void addVirtualVideoDownload(VirtualVideoDownload download) {
        this.mVirtualDownloads.add(download);
    }

    public VideoDownloadTestResult getResults() {
        return this.mResults;
    }

    /**
     * mDurationHandler is null until the response arrives, so calling this earlier throws inside
     * the try and the exception is ignored.
     */
    public void killDurationHandler() {
        try {
            mDurationHandler.removeCallbacks(this.mDurationRunnable);
        }catch(Exception e) {}
    }

    /**
     * Fires after mDuration ms on the main thread. Only the first finisher gets past
     * cancelFirst(). By then cancelFirst has already run cancel(), so the cancel() on the next
     * line returns at once.
     */
    public void durationExpired() {
        if(cancelFirst()){
            cancel();
            BralatroTools.log(this.getClass().getName(), "Download Thread " + this.mThreadNumber + " duration expired");
            // Locked so the reader thread cannot append chunks or progress entries while the
            // speeds and speed samples are computed from them.
            synchronized (this) {
                calculateTransferProgress();

                for (VirtualVideoDownload download : this.mVirtualDownloads) {
                    if(!download.hasFinished()) {
                        download.finish(SystemClock.elapsedRealtime());
                    }
                }

                this.mResults = new VideoDownloadTestResult();
                this.mResults.setDuration(this.mTotalDataTransferDuration);
                this.mResults.setSize(this.mTotalDataTransferred);
                this.mResults.setAvgSpeed(this.mSpeedAvg);
                this.mResults.setMaxSpeed(this.mSpeedMax);
                this.mResults.setMinSpeed(this.mSpeedMin);
                this.mResults.setPingTime(this.mSetupTime);
                this.mResults.setUrl(this.mUrl);
                this.mResults.setTechnologyType(this.mTechnology);
                this.mResults.setTechnology(this.mTechnologyString);
                this.mResults.setSpeedSamples(this.mUnsortedChunkTimes, this.mMinimumSampleDuration);

                for (VirtualVideoDownload download : this.mVirtualDownloads) {
                    // Looks up how many bytes had arrived by the download's minimum buffer time;
                    // with no matching progress entry the byte count is reported as 0.
                    DownloadProgress p = this.downloadProgressAtTime(download.getMinimumBufferTime());
                    long bytesToMinBuffer = p != null?p.bytes:0L;
                    this.mResults.addTestResult(download.getResolution(), this.mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), bytesToMinBuffer, download.getRebufferCount(), download.getRebufferingDuration());
                }
            }

            // The task is notified before the listener; both receive the same result object.
            if(this.mTestTask != null) {
                this.mTestTask.downloadThreadComplete(this, this.mResults);
            }

            if(this.mListener != null) {
                this.mListener.videoDownloadThreadFinished(this, this.mUrl, (int)this.mTotalDataTransferred, this.mSetupTime, this.mTotalDataTransferDuration, this.mChunkTimes, this.mDownloadProgress);
            }
        }
    }

    /**
     * Each attempt resets the sample lists. Connecting sets success as soon as the input stream
     * opens, so a failure during reading records an error but ends the loop without another
     * attempt. After the loop, cancelFirst() decides whether this thread reports the outcome.
     */
    public void run() {
        try {
            if(this.mListener != null) {
                this.mListener.videoDownloadThreadStarted(this, this.mUrl);
            }

            int numberOfAttempts = 0;
            boolean success = false;
            int errorCode = 0;
            boolean error = false;

            // Failed connection attempts are retried up to 5 times
            while(!this.isCancelled() && !success && numberOfAttempts < 5) {
                ++numberOfAttempts;

                try {
                    this.mChunkTimes = new ArrayList<>();
                    this.mUnsortedChunkTimes = new ArrayList<>();
                    this.mDownloadProgress = new ArrayList<>();

                    // Turns off HTTP connection reuse, so each attempt opens a new connection
                    // instead of reusing a pooled one.
                    System.setProperty("http.keepAlive", "false");

                    BralatroTools.log(this.getClass().getName(), "Starting video download thread " + this.mThreadNumber + " (attempt " + numberOfAttempts + ") ...");

                    // Taken before connecting, so the setup time later derived from it covers
                    // connecting and waiting for the response headers inside getInputStream.
                    long requestBefore = SystemClock.elapsedRealtime();

                    // Virtual downloads are re-initialised on every attempt with that attempt's
                    // request time.
                    for (VirtualVideoDownload download : this.mVirtualDownloads) {
                        download.init(requestBefore);
                    }

                    URL url = new URL(this.mUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    connection.setDoInput(true);
                    connection.setDoOutput(false);
                    connection.setRequestMethod("GET");
                    // Both timeouts are 5 s. A read that stalls longer throws
                    // SocketTimeoutException, which maps to ERROR_SOCKET_TIMEOUT.
                    connection.setReadTimeout(5000);
                    connection.setConnectTimeout(5000);
                    this.mUrlConnection = connection;

                    this.mInputStream = new BufferedInputStream(connection.getInputStream(), CHUNK_SIZE);
                    if (this.mInputStream == null) {
                        errorCode = 0;
                        error = false;
                        continue;
                    }

                    success = true;

                    try {
                        long responseTime = SystemClock.elapsedRealtime();
                        long lastChunkCompleteTime = responseTime;
                        long lastReadTime = responseTime;
                        int bytesRead = 0;
                        long chunkBytes = 0L;
                        byte[] data = new byte[CHUNK_SIZE];
                        this.mTotalDataTransferred = 0L;
                        this.mTotalDataTransferDuration = 0L;
                        // Setup time is the gap from request to response, for example request at
                        // 1000 ms and response at 1180 ms gives 180, reported as the ping time.
                        this.mSetupTime = responseTime - requestBefore;

                        // The duration timer starts only once the response is in, so mDuration
                        // counts from the first response rather than from the request.
                        this.mDurationHandler = new Handler(Looper.getMainLooper());
                        this.mDurationHandler.postDelayed(this.mDurationRunnable, this.mDuration);

                        for (VirtualVideoDownload download : this.mVirtualDownloads) {
                            // start is called only for downloads not yet started, so each is
                            // started with the first response time.
                            if (!download.hasStarted()) {
                                download.start(responseTime);
                            }
                        }

                        if (this.mListener != null && !this.isCancelled()) {
                            this.mListener.videoDownloadThreadReceivedResponse(this, this.mUrl, this.mSetupTime);
                        }

                        // The cancel flag is checked before every read; a read already blocked
                        // when cancel() runs is freed when cancel's helper thread closes the
                        // stream, and the resulting exception is cleared below because the thread
                        // is cancelled.
                        while (!this.isCancelled() && (bytesRead = this.mInputStream.read(data)) != -1) {
                            lastReadTime = SystemClock.elapsedRealtime();
                            long bytesThisRead = (long) bytesRead;
                            chunkBytes += bytesThisRead;
                            this.mTotalDataTransferred += bytesThisRead;
                            long sinceLastChunk = lastReadTime - lastChunkCompleteTime;
                            long elapsed = lastReadTime - responseTime;
                            synchronized (this) {
                                // Progress is recorded on every read with int casts, giving the
                                // ordered list that downloadProgressAtTime searches.
                                this.mDownloadProgress.add(new DownloadProgress((int) elapsed, (int) this.mTotalDataTransferred));
                            }

                            for (VirtualVideoDownload download : this.mVirtualDownloads) {
                                download.update(bytesThisRead, lastReadTime);
                            }

                            // A chunk closes on the first read at least 100 ms after the previous
                            // chunk closed. For example, reads at 40, 80 and 120 ms close one
                            // chunk at 120 ms that holds all three reads' bytes, with a duration
                            // of 120.
                            if (sinceLastChunk >= 100L) {
                                if (chunkBytes > 0L) {
                                    synchronized (this) {
                                        TimedDataChunk newChunk = new TimedDataChunk(elapsed, sinceLastChunk, chunkBytes, null);
                                        this.mUnsortedChunkTimes.add(newChunk);
                                        // Keep mChunkTimes sorted by ascending speed
                                        if (!this.mChunkTimes.isEmpty()) {
                                            boolean inserted = false;

                                            for (int i = 0; i < this.mChunkTimes.size(); ++i) {
                                                TimedDataChunk chunk = this.mChunkTimes.get(i);
                                                if (chunk.getSpeed() >= newChunk.getSpeed()) {
                                                    this.mChunkTimes.add(i, newChunk);
                                                    inserted = true;
                                                    break;
                                                }
                                            }

                                            if (!inserted) {
                                                this.mChunkTimes.add(newChunk);
                                            }
                                        } else {
                                            this.mChunkTimes.add(newChunk);
                                        }
                                    }
                                }

                                chunkBytes = 0L;
                                // The next chunk is timed from the current clock, taken after the
                                // insertion work, not from lastReadTime.
                                lastChunkCompleteTime = SystemClock.elapsedRealtime();
                                if (this.mListener != null && !this.isCancelled()) {
                                    // Speeds are recomputed only when there is a listener to
                                    // report them to.
                                    this.calculateTransferProgress();
                                    this.mListener.videoDownloadThreadDownloadProgressUpdated(this, this.mTotalDataTransferred, elapsed);
                                }
                            }

                            // Updated after every read, so it always covers response time to the
                            // latest processed read.
                            this.mTotalDataTransferDuration = SystemClock.elapsedRealtime() - responseTime;
                        }

                        // Flushes bytes read since the last chunk boundary once the loop ends,
                        // whether by end of stream or by cancellation, provided some time has
                        // passed since that boundary.
                        if (chunkBytes > 0L && lastReadTime - lastChunkCompleteTime > 0L) {
                            synchronized (this) {
                                TimedDataChunk lastChunk = new TimedDataChunk(lastReadTime - responseTime, lastReadTime - lastChunkCompleteTime, chunkBytes, null);
                                this.mUnsortedChunkTimes.add(lastChunk);
                                if (!this.mChunkTimes.isEmpty()) {
                                    boolean inserted = false;

                                    for (int i = 0; i < this.mChunkTimes.size(); ++i) {
                                        TimedDataChunk chunk = this.mChunkTimes.get(i);
                                        if (chunk.getSpeed() >= lastChunk.getSpeed()) {
                                            this.mChunkTimes.add(i, lastChunk);
                                            inserted = true;
                                            break;
                                        }
                                    }

                                    if (!inserted) {
                                        this.mChunkTimes.add(lastChunk);
                                    }
                                } else {
                                    this.mChunkTimes.add(lastChunk);
                                }
                            }
                        }

                        success = true;
                        errorCode = 0;
                        error = false;
                    } catch(SocketTimeoutException timeoutException) {
                        if (!this.isCancelled()) {
                            BralatroTools.logException(this.getClass().getName(), timeoutException);
                            errorCode = TestTask.ERROR_SOCKET_TIMEOUT;
                            error = true;
                        } else {
                            error = false;
                            errorCode = 0;
                        }
                    } catch (FileNotFoundException notFoundException) {
                        if(!isCancelled()){
                            BralatroTools.logException(getClass().getName(),notFoundException);
                            error = true;
                            errorCode = TestTask.ERROR_FILE_NOT_FOUND;
                        }else{
                            error = false;
                            errorCode = 0;
                        }
                    } catch (IOException ioException) {
                        if(!isCancelled()){
                            BralatroTools.logException(getClass().getName(),ioException);
                            errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR;
                            error = true;
                        }else{
                            error = false;
                            errorCode = 0;
                        }
                    } catch (Exception exception) {
                        if(!isCancelled()){
                            BralatroTools.logException(getClass().getName(),exception);
                            errorCode = TestTask.ERROR_INTERNAL_ERROR;
                            error = true;
                        }else{
                            error = false;
                            errorCode = 0;
                        }
                    }

                } catch (SocketTimeoutException timeoutException) {
                    if(!isCancelled()){
                        BralatroTools.logException(getClass().getName(),timeoutException);
                        errorCode = TestTask.ERROR_SOCKET_TIMEOUT;
                        error = true;
                    }else{
                        error = false;
                        errorCode = 0;
                    }
                } catch (FileNotFoundException notFoundException) {
                    if(!isCancelled()){
                        BralatroTools.logException(getClass().getName(),notFoundException);
                        error = true;
                        errorCode = TestTask.ERROR_FILE_NOT_FOUND;
                    }else{
                        error = false;
                        errorCode = 0;
                    }
                } catch (IOException ioException) {
                    if(!isCancelled()){
                        BralatroTools.logException(getClass().getName(),ioException);
                        errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR;
                        error = true;
                    }else{
                        error = false;
                        errorCode = 0;
                    }
                } catch (Exception exception) {
                    if(!isCancelled()){
                        BralatroTools.logException(getClass().getName(),exception);
                        errorCode = TestTask.ERROR_INTERNAL_ERROR;
                        error = true;
                    }else{
                        error = false;
                        errorCode = 0;
                    }
                } finally {
                    try {
                        if(this.mInputStream != null) {
                            this.mInputStream.close();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if(this.mUrlConnection != null) {
                            this.mUrlConnection.disconnect();
                        }
                    } catch (Exception e) {
                    }

                }
            }

            // Reports only if neither durationExpired nor an external cancel() has already ended
            // the download. If an external cancel() came first, neither mTestTask nor mListener is
            // notified, and mResults holds what cancel() built.
            if(this.cancelFirst()) {
                this.cancel();
                if(error) {
                    // An error result carries only the error code and URL. The listener receives a
                    // new IOException, not the exception that was caught.
                    this.mResults = new VideoDownloadTestResult();
                    this.mResults.setErrorCode(errorCode);
                    this.mResults.setUrl(this.mUrl);
                    if(this.mTestTask != null) {
                        this.mTestTask.downloadThreadError(this, null, this.mResults);
                    }

                    if(this.mListener != null) {
                        this.mListener.videoDownloadThreadFinishedWithError(this, this.mUrl, new IOException());
                    }
                } else {
                    // Same result assembly as in durationExpired, built here after the download
                    // reached end of stream.
                    this.calculateTransferProgress();

                    for (VirtualVideoDownload download : this.mVirtualDownloads) {
                        if(!download.hasFinished()) {
                            download.finish(SystemClock.elapsedRealtime());
                        }
                    }

                    this.mResults = new VideoDownloadTestResult();
                    this.mResults.setDuration(this.mTotalDataTransferDuration);
                    this.mResults.setSize(this.mTotalDataTransferred);
                    this.mResults.setAvgSpeed(this.mSpeedAvg);
                    this.mResults.setMaxSpeed(this.mSpeedMax);
                    this.mResults.setMinSpeed(this.mSpeedMin);
                    this.mResults.setPingTime(this.mSetupTime);
                    this.mResults.setUrl(this.mUrl);
                    this.mResults.setTechnologyType(this.mTechnology);
                    this.mResults.setTechnology(this.mTechnologyString);
                    this.mResults.setSpeedSamples(this.mUnsortedChunkTimes, this.mMinimumSampleDuration);

                    for (VirtualVideoDownload download : this.mVirtualDownloads) {
                        DownloadProgress p = this.downloadProgressAtTime(download.getMinimumBufferTime());
                        long bytesToMinBuffer = p != null?p.bytes:0L;
                        this.mResults.addTestResult(download.getResolution(), this.mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), bytesToMinBuffer, download.getRebufferCount(), download.getRebufferingDuration());
                    }

                    if(this.mTestTask != null) {
                        this.mTestTask.downloadThreadComplete(this, this.mResults);
                    }

                    if(this.mListener != null) {
                        this.mListener.videoDownloadThreadFinished(this, this.mUrl, (int)this.mTotalDataTransferred, this.mSetupTime, this.mTotalDataTransferDuration, this.mChunkTimes, this.mDownloadProgress);
                    }
                }
            }
        } catch (Throwable t) {
            throw t;
        }
    }


    /**
     * Resets all three speeds to 0, leaving them at 0 when no chunks exist. Any exception is
     * swallowed, keeping whatever values were already set. The network technology is refreshed
     * first on each call.
     */
    private void calculateTransferProgress() {
        try {
            this.checkTestTechnology();
            this.mSpeedMin = 0L;
            this.mSpeedMax = 0L;
            this.mSpeedAvg = 0L;
            int chunkCount = this.mChunkTimes.size();
            if(chunkCount == 0) {
                return;
            }

            // With fewer than 8 chunks, the average is the integer-truncated mean and the max is
            // the fastest chunk, while min stays 0. For example, speeds 3, 4, 4 give 11/3 = 3 as
            // the average and 4 as the max.
            if(chunkCount < 8) {
                long totalSpeed = 0L;
                long maxSpeed = 0L;

                for(int i = 0; i < chunkCount; ++i) {
                    TimedDataChunk chunk = this.mChunkTimes.get(i);
                    totalSpeed += chunk.getSpeed();
                    if(chunk.getSpeed() > maxSpeed) {
                        maxSpeed = chunk.getSpeed();
                    }
                }

                double total = (double)totalSpeed;
                double count = (double)chunkCount;
                Double.isNaN(total);
                Double.isNaN(count);
                this.mSpeedAvg = (long)(total / count);
                this.mSpeedMax = maxSpeed;
            } else {
                // Chunks are sorted by speed: average the lower, middle and upper windows of half the samples
                int quarter = chunkCount / 4;
                long lowSum = 0L;
                long midSum = 0L;
                long highSum = 0L;

                int i;
                for(i = 0; i < 2 * quarter; ++i) {
                    lowSum += this.mChunkTimes.get(i).getSpeed();
                    midSum += this.mChunkTimes.get(i + quarter).getSpeed();
                    highSum += this.mChunkTimes.get(i + quarter + quarter / 2).getSpeed();
                }

                double sum = (double)lowSum;
                double sampleCount = (double)(2 * quarter);
                Double.isNaN(sum);
                Double.isNaN(sampleCount);
                this.mSpeedMin = (long)(sum / sampleCount);
                sum = (double)midSum;
                Double.isNaN(sum);
                Double.isNaN(sampleCount);
                this.mSpeedAvg = (long)(sum / sampleCount);
                sum = (double)highSum;
                Double.isNaN(sum);
                Double.isNaN(sampleCount);
                this.mSpeedMax = (long)(sum / sampleCount);
            }
        } catch (Exception e) {
            ;
        }
    }

    public boolean isCancelled() {
        return this.mIsCancelled;
    }

    /**
     * Test-and-set under the lock: it returns true for exactly one caller, and that caller has
     * already run cancel(), so results are built and the close thread is started.
     */
    private synchronized boolean cancelFirst() {
        if(isCancelled()) {
            return false;
        }
        cancel();
        return true;
    }

    /**
     * Idempotent: later calls return immediately. It stops the pending duration timer and builds
     * results from the data collected so far, but notifies neither the task nor the listener.
     */
    public synchronized void cancel() {
        try {
            if(isCancelled()) {
                return;
            }
            this.mIsCancelled = true;

            killDurationHandler();

            this.calculateTransferProgress();

            for (VirtualVideoDownload download : this.mVirtualDownloads) {
                if (!download.hasFinished()) {
                    download.finish(SystemClock.elapsedRealtime());
                }
            }

            this.mResults = new VideoDownloadTestResult();
            this.mResults.setDuration(this.mTotalDataTransferDuration);
            this.mResults.setSize(this.mTotalDataTransferred);
            this.mResults.setAvgSpeed(this.mSpeedAvg);
            this.mResults.setMaxSpeed(this.mSpeedMax);
            this.mResults.setMinSpeed(this.mSpeedMin);
            this.mResults.setPingTime(this.mSetupTime);
            this.mResults.setUrl(this.mUrl);
            this.mResults.setTechnologyType(this.mTechnology);
            this.mResults.setTechnology(this.mTechnologyString);
            this.mResults.setSpeedSamples(this.mUnsortedChunkTimes, this.mMinimumSampleDuration);

            for (VirtualVideoDownload download : this.mVirtualDownloads) {
                DownloadProgress p = downloadProgressAtTime(download.getMinimumBufferTime());
                long bytesToMinBuffer = (p!=null)?p.bytes:0;
                this.mResults.addTestResult(download.getResolution(), this.mUrl, download.getPlayStartTime(), download.getMinimumBufferTime(), bytesToMinBuffer, download.getRebufferCount(), download.getRebufferingDuration());
            }

            // Close the stream and connection off this thread so a blocked read is released
            Thread closeThread = new Thread() {
                public void run() {
                    try {
                        if(mInputStream != null) {
                            mInputStream.close();
                        }
                    } catch (Exception e) {
                        ;
                    }

                    try {
                        if(mUrlConnection != null) {
                            mUrlConnection.disconnect();
                        }
                    } catch (Exception e) {
                        ;
                    }

                }
            };
            closeThread.start();
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Records the first non-zero network type. Afterwards it replaces it only with a numerically
     * larger type code, so the largest code seen during the test is kept.
     */
    public void checkTestTechnology() {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(this.mContext);
            int tech = BralatroNetworkTools.getNetworkType(this.mContext, telephonyManager);
            if(this.mTechnologyString == null) {
                if(tech != 0) {
                    this.mTechnology = tech;
                    this.mTechnologyString = DataCollectorStrings.getNetworkTypeString(tech);
                }
            } else if(this.mTechnology < tech) {
                this.mTechnology = tech;
                this.mTechnologyString = DataCollectorStrings.getNetworkTypeString(tech);
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Returns the last progress entry at or before the given time in ms since the response, or
     * null if none qualifies or the list is empty. For entries at 50, 120 and 200 ms, time 150
     * returns the 120 ms entry. The early return relies on entries being in ascending time order.
     */
    public DownloadProgress downloadProgressAtTime(long time) {
        if(this.mDownloadProgress == null) {
            return null;
        } else {
            DownloadProgress foundDownloadProgress = null;

            try {
                int size = this.mDownloadProgress.size();

                for(int i=0;i<size;++i) {
                    DownloadProgress downloadProgress = this.mDownloadProgress.get(i);
                    if(downloadProgress.time <= time) {
                        foundDownloadProgress = downloadProgress;
                    } else if(downloadProgress.time > time) {
                        return foundDownloadProgress;
                    }
                }
            } catch (Exception e) {
                ;
            }

            return foundDownloadProgress;
        }
    }

    public long getTotalDataTransferred() {
        return this.mTotalDataTransferred;
    }

    public long getTotalDataTransferTime() {
        return this.mTotalDataTransferDuration;
    }

    /**
     * Same value as getAvgSpeed: the mean from calculateTransferProgress, or the middle-window
     * mean once there are 8 or more chunks.
     */
    public long getAverageTransferRate() {
        return this.mSpeedAvg;
    }

    public long getSetupTime() {
        return this.mSetupTime;
    }

    public long getMinSpeed() {
        return this.mSpeedMin;
    }

    public long getAvgSpeed() {
        return this.mSpeedAvg;
    }

    public long getMaxSpeed() {
        return this.mSpeedMax;
    }
}
