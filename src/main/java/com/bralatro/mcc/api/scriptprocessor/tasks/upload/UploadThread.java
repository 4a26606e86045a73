/*
 * Runs one upload speed-test connection on its own thread. It opens a raw TCP socket to the test
 * URL's host, writes a hand-built HTTP POST header, then streams random 1024-byte chunks until the
 * configured byte count is sent, the duration timer posted on the main looper fires, or cancel is
 * called. Bytes sent are grouped into samples of at least 100 ms, kept both in recording order and
 * in a list sorted by ascending speed, and min/avg/max speeds are derived from the sorted list.
 * The end of run and durationExpired each check and set the cancelled flag under the same lock, so
 * at most one of them reports results to the owning UploadTestTask.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.UploadTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

public class UploadThread extends Thread {

    /**
     * Owning task: supplies the test settings (URL, maximum size, timeout, duration), the context
     * and listener, and receives the completion or error callback.
     */
    private UploadTestTask mTestTask;

    public static final int CHUNK_SIZE = 1024;  // 8.192 Kbits data

    /**
     * Same samples as the list below, but kept sorted by ascending speed so
     * calculateTransferProgress can take percentile-like windows by index.
     */
    private ArrayList<TimedDataChunk> mChunkTimes = null;
    /**
     * Samples in the order they were recorded; this list is handed to the result as its speed
     * samples.
     */
    private ArrayList<TimedDataChunk> mUnsortedChunkTimes = null;
    private HttpURLConnection mUrlConnection = null;
    /**
     * Stream and socket of the current attempt, held in fields so the closing thread started by
     * cancel can close them and make a blocked write in run fail.
     */
    private OutputStream mOutputStream = null;
    private Socket mSocket = null;

    /**
     * Milliseconds from just before the DNS lookup to just after the connection and header are
     * prepared, so it includes name resolution and the TCP connect.
     */
    private long mPingTime = 0;

    /**
     * Speeds in the unit returned by TimedDataChunk.getSpeed; min stays 0 whenever fewer than 8
     * samples exist.
     */
    private long mSpeedAvg = 0;
    private long mSpeedMax = 0;
    private long mSpeedMin = 0;

    /**
     * Counts only bytes sent after warmup, while the duration is measured from requestTime and so
     * also spans the header write and any warmup.
     */
    private long mTotalDataTransferred = 0;
    private long mTotalTransferDuration = 0;

    /**
     * Highest network type seen during the test; see checkTestTechnology.
     */
    private int mTechnology = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    private String mTechnologyString = null;

    /**
     * Volatile so the send loops on this thread see a cancel made from the main thread without
     * taking the lock.
     */
    private volatile boolean mIsCancelled = false;

    private int mThreadNumber = 0;

    private UploadTestResult mResults = null;

    /**
     * Milliseconds; caps the warmup time and is passed with the samples to setSpeedSamples.
     */
    private long mMinimumSampleDuration = 250;

    private boolean mPerformWarmup = false;

    /**
     * Created in run only once the socket is connected, so until then it is null and
     * killDurationHandler swallows the resulting exception.
     */
    public Handler mDurationHandler;

    /**
     * Posted for the test duration; firing it ends the test through durationExpired on the main
     * thread.
     */
    public Runnable mDurationRunnable = new Runnable() {
        @Override
        public void run() {
            durationExpired();
        }
    };

    public void setPerformWarmup(boolean performWarmup) {
        mPerformWarmup = performWarmup;
    }

    public void killDurationHandler() {
        try {
            mDurationHandler.removeCallbacks(mDurationRunnable);
        }
        catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Timer callback. Under the lock it proceeds only if nothing has cancelled yet; cancel then
     * stops the send loop and closes the socket on a separate thread. The result is rebuilt from
     * the latest statistics with a copy of the sample list, and the task is notified outside the
     * lock.
     */
    public void durationExpired() {
        boolean expired;
        UploadTestResult results = null;
        synchronized (this) {
            expired = !isCancelled();
            if (expired) {
            cancel();

            BralatroTools.log(this.getClass().getName(), "Upload Thread " + mThreadNumber + " duration expired");

            calculateTransferProgress();
            String url = ((UploadTest)mTestTask.getTest()).getUrl();
            mResults = new UploadTestResult();
            mResults.setDuration(mTotalTransferDuration);
            mResults.setSize(mTotalDataTransferred);
            mResults.setAvgSpeed(mSpeedAvg);
            mResults.setMaxSpeed(mSpeedMax);
            mResults.setMinSpeed(mSpeedMin);
            mResults.setPingTime(mPingTime);
            mResults.setUrl(url);
            mResults.setTechnologyType(mTechnology);
            mResults.setTechnology(mTechnologyString);
            mResults.setSpeedSamples(new ArrayList<TimedDataChunk>(mUnsortedChunkTimes), mMinimumSampleDuration);
            results = mResults;
            }
        }
        if (expired) {
            mTestTask.uploadThreadComplete(this, results);
        }
    }

    /**
     * sampleDuration is in milliseconds.
     */
    public UploadThread(UploadTestTask testTask, int threadNumber, long sampleDuration) {
        mTestTask = testTask;
        mThreadNumber = threadNumber;
        mMinimumSampleDuration = sampleDuration;
    }

    public int getThreadNumber() {
        return mThreadNumber;
    }

    public UploadTestResult getResults() {
        return mResults;
    }

    @Override
    public void run() {
        boolean error = false;
        int errorCode = 0;
        boolean connected = false;
        boolean alternateBuffering = false;

        long size = 0;

        Context context = mTestTask.getContext();

        // On a non-Wi-Fi connection that reports EDGE or GPRS, the socket is later set up with a
        // fixed buffer and Nagle disabled instead of the enlarged buffer.
        if (context != null) {

            if (!BralatroNetworkTools.isWifiConnected(context)) {
                int networkType = BralatroNetworkTools.getNetworkType(context, BralatroNetworkTools.getTelephonyManager(context));
                // 2g usually means low performance so use special buffering mode
                if (networkType == TelephonyManager.NETWORK_TYPE_EDGE || networkType == TelephonyManager.NETWORK_TYPE_GPRS) {
                    alternateBuffering = true;
                }
            }
        }

        String url = ((UploadTest)mTestTask.getTest()).getUrl();
        size = ((UploadTest)mTestTask.getTest()).getMaxUploadSize();

        // A nonzero maximum from the service settings overrides the size given by the test.
        if (MccServiceSettings.getSpeedtestMaxUpload(context) != 0) {
            size = MccServiceSettings.getSpeedtestMaxUpload(context);
        }

        int attempt = 0;

        // Up to 5 attempts. connected is set as soon as the socket is up, so an attempt that
        // connects and then fails still ends the loop without a retry.
        while (!this.isCancelled() && !connected && attempt < 5) {
            attempt++;

            try {
                // Fresh sample lists for each attempt, so a failed attempt leaves no samples
                // behind.
                mChunkTimes = new ArrayList<TimedDataChunk>();
                mUnsortedChunkTimes = new ArrayList<TimedDataChunk>();
                System.setProperty("http.keepAlive", "false");

                long requestTime = 0;
                String HOST_NAME = "";
                String PATH = "";
                int PORT = 80;

                BralatroTools.log(this.getClass().getName(), "Starting upload test (attempt " + attempt + ", max " + size + " bytes) ...");

                // getFile keeps the query string; an absent port gives -1. Example: a URL with
                // host h, path /up and query x=1 yields PATH "/up?x=1" and PORT 80.
                URL urlObj = new URL(url);
                HOST_NAME = urlObj.getHost();
                PATH = urlObj.getFile();
                if (PATH.length() == 0) {
                    PATH = "/";
                }
                PORT = urlObj.getPort();

                if (PORT == -1) {
                    PORT = 80;
                }

                long startTime = SystemClock.elapsedRealtime();
                InetAddress host = InetAddress.getByName(HOST_NAME);

                mSocket = new Socket();
                SocketAddress endPoint = new InetSocketAddress(host, PORT);
                // Connect gives up after 5000 ms, which raises SocketTimeoutException and triggers
                // another attempt.
                mSocket.connect(endPoint, 5000);

                // keep a check on io
                mSocket.setSoTimeout((int) mTestTask.getTest().getTimeout());

                if (!alternateBuffering) {
                    BralatroTools.log(this.getClass().getName(), "Using normal buffering settings");
                    // Doubles the send buffer up to 409600 bytes, e.g. a 131072-byte default
                    // becomes 262144, while a 300000-byte default is capped at 409600.
                    int increasedBuffer = Math.min(409600, mSocket.getSendBufferSize() * 2);
                    mSocket.setSendBufferSize(increasedBuffer);
                }
                else {
                    BralatroTools.log(this.getClass().getName(), "Using alternate buffering settings");
                    mSocket.setSendBufferSize(128000);
                    mSocket.setTcpNoDelay(true);
                }

                mOutputStream = mSocket.getOutputStream();

                StringBuilder request = new StringBuilder();
                request.append("POST " + PATH + " HTTP/1.1\r\n");
                request.append("Host: " + HOST_NAME + ":" + PORT + "\r\n");
                request.append("User-Agent: MyCoverageChecker\r\n");
                // The declared length is the 5-byte "data=" prefix plus size, e.g. size 1000000
                // gives 1000005. Warmup bytes count against size in the loops below, so the body
                // matches this length.
                request.append("Content-Length: " + (size + "data=".length()) + "\r\n");
                request.append("Content-Type: application/x-www-form-urlencoded\r\n\r\n");
                request.append("data=");
                byte[] headerBytes = request.toString().getBytes();

                if (mSocket.isConnected()) {
                    connected = true;

                    BralatroTools.log(this.getClass().getName(), "connected!");

                    requestTime = SystemClock.elapsedRealtime();
                    mPingTime = requestTime - startTime;

                    mOutputStream.write(headerBytes);
                    mOutputStream.flush();

                    // The timer starts only after the header has gone out; using the main looper
                    // means durationExpired runs on the main thread, not on this one.
                    mDurationHandler = new Handler(Looper.getMainLooper());

                    mDurationHandler.postDelayed(mDurationRunnable, mTestTask.getTest().
                            getDuration());

                    mTotalDataTransferred = 0;
                    mTotalTransferDuration = 0;

                    byte[] chunkBytes = new byte[CHUNK_SIZE];
                    Random random = new Random();
                    int warmUpSize = 0;

                    if (mPerformWarmup) {
                        //Warm up the connection
                        boolean warmedUp = false;

                        BralatroTools.log(this.getClass().getName(), "Thread " + mThreadNumber + " warmup starting ...");

                        long w1 = SystemClock.elapsedRealtime();
                        // Warmup ends at whichever comes first, mMinimumSampleDuration elapsing or
                        // size/500 bytes sent. Example: size 10000000 gives a 20000-byte limit,
                        // reached after 20 chunks (20480 bytes).
                        long warmupLimit = size / 500;

                        while (!isCancelled() && SystemClock.elapsedRealtime() - w1 < mMinimumSampleDuration && !warmedUp) {
                            random.nextBytes(chunkBytes);
                            mOutputStream.write(chunkBytes);
                            mOutputStream.flush();
                            warmUpSize += chunkBytes.length;

                            if (warmUpSize >= warmupLimit) {
                                warmedUp = true;
                            }
                        }

                        BralatroTools.log(this.getClass().getName(), "Thread " + mThreadNumber + " warmup complete (" + warmUpSize + " bytes, " + (SystemClock.elapsedRealtime() - w1) + " ms) ...");
                    }

                    // transfer data in chunks
                    startTime = requestTime;
                    // startTime now marks the start of the current sample window; the first window
                    // starts at requestTime, so its time also covers the header write and any
                    // warmup.
                    long endTime = 0;
                    long chunkSent = 0;
                    int chunkLength = 0;

                    // send chunk until we have sent max size (warmup included) or thread has been cancelled
                    while (!isCancelled() && mTotalDataTransferred + warmUpSize < size) {

                        random.nextBytes(chunkBytes);

                        // The last write is trimmed to the remaining bytes. Example: size 5000 and
                        // no warmup gives four full chunks (4096 bytes), then 904 bytes, and the
                        // loop ends at exactly 5000.
                        if (size - (mTotalDataTransferred + warmUpSize) < chunkBytes.length) {
                            mOutputStream.write(chunkBytes, 0, (int) (size - (mTotalDataTransferred + warmUpSize)));
                            chunkLength = (int) (size - (mTotalDataTransferred + warmUpSize));
                        } else {
                            try {
                                mOutputStream.write(chunkBytes);
                                chunkLength = chunkBytes.length;
                            } catch (SocketException e) {
                                e.printStackTrace();
                                throw e;
                            }
                        }

                        mOutputStream.flush();

                        endTime = SystemClock.elapsedRealtime();
                        long lastDuration = endTime - startTime;
                        chunkSent += chunkLength;
                        mTotalDataTransferred += chunkLength;

                        // Bytes build up in chunkSent until at least 100 ms have passed since the
                        // window began; then one sample is recorded with its offset from
                        // requestTime, the window length, the bytes and the listener's latest
                        // point as JSON (null when absent or on any failure).
                        if (lastDuration >= 100) {

                            if (chunkSent > 0) {
                                String networkString = null;
                                try {
                                    MiniTrackerPoint point = mTestTask.getListener().getLatestMiniTrackerPoint();
                                    networkString = point != null ? point.toJsonObject().toString() : null;
                                } catch (Exception ex) {}

                                // Locked because cancel and durationExpired, running on other
                                // threads, read these lists and the derived statistics.
                                synchronized (this) {
                                TimedDataChunk timedChunk = new TimedDataChunk(endTime - requestTime, lastDuration, chunkSent, networkString);
                                mUnsortedChunkTimes.add(timedChunk);
                                // keep the chunks sorted by ascending speed
                                boolean contains = false;
                                // Inserts before the first sample whose speed is greater than or
                                // equal to the new one, and appends when the new one is fastest.
                                // Example: speeds [10,20,30] plus a new 20 give
                                // [10,20(new),20,30].
                                if (!mChunkTimes.isEmpty()) {
                                    for (int pos = 0; pos < mChunkTimes.size(); pos++) {
                                        TimedDataChunk chunk = mChunkTimes.get(pos);
                                        if (chunk.getSpeed() >=
                                                timedChunk.getSpeed()) {
                                            mChunkTimes.add(pos, timedChunk);
                                            contains = true;
                                            break;
                                        }
                                    }
                                }
                                if (!contains) {
                                    mChunkTimes.add(timedChunk);
                                }
                                // Keeps the statistics and mResults current so a cancel or timer
                                // expiry mid-transfer reports up-to-date values.
                                calculateTransferProgress();
                                }
                            }

                            // The next window starts after the sample bookkeeping, so time spent
                            // building and sorting the sample is not counted in it.
                            startTime = SystemClock.elapsedRealtime();
                            chunkSent = 0;
                        }

                        mTotalTransferDuration = SystemClock.elapsedRealtime() - requestTime;
                    }

                    // Bytes from a final window shorter than 100 ms are still recorded as a
                    // sample, with no network snapshot; it is sorted in the same way as above.
                    if (chunkSent > 0) {
                        synchronized (this) {
                        TimedDataChunk timedChunk = new TimedDataChunk(endTime - requestTime, endTime - startTime, chunkSent, null);
                        mUnsortedChunkTimes.add(timedChunk);
                        boolean contains = false;
                        if (!mChunkTimes.isEmpty()) {
                            for (int pos = 0; pos < mChunkTimes.size(); pos++) {
                                TimedDataChunk chunk = mChunkTimes.get(pos);
                                if (chunk.getSpeed() >=
                                        timedChunk.getSpeed()) {
                                    mChunkTimes.add(pos, timedChunk);
                                    contains = true;
                                    break;
                                }
                            }
                        }
                        if (!contains) {
                            mChunkTimes.add(timedChunk);
                        }
                        }
                    }
                }

                // an attempt that ends without an exception clears any earlier error
                error = false;
                errorCode = 0;
            } catch (SocketTimeoutException exT) {
                //Don't let the task complete
                if (!this.isCancelled()) {
                    error = true;
                    errorCode = TestTask.ERROR_SOCKET_TIMEOUT;
                    BralatroTools.logException(this.getClass().getName(), exT);
                }
            } catch (FileNotFoundException exN) {
                //Don't let the task complete
                if (!this.isCancelled()) {
                    error = true;
                    errorCode = TestTask.ERROR_FILE_NOT_FOUND;
                    BralatroTools.logException(this.getClass().getName(), exN);
                }
            } catch (IOException exI) {
                //Don't let the task complete
                if (!this.isCancelled()) {
                    error = true;
                    errorCode = TestTask.ERROR_NETWORK_CONNECTION_ERROR;
                    BralatroTools.logException(this.getClass().getName(), exI);
                }
            } catch (Exception exX) {
                //Don't let the task complete
                if (!this.isCancelled()) {
                    error = true;
                    errorCode = TestTask.ERROR_INTERNAL_ERROR;
                    BralatroTools.logException(this.getClass().getName(), exX);
                }
            } finally {
                // Runs after every attempt, successful or not, so a retry always starts with a new
                // socket.
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (IOException e) {
                    // Ignore
                }

                try {
                    if (mSocket != null) {
                        if (!mSocket.isClosed()) {
                            mSocket.close();
                        }
                    }
                } catch (Exception ex) {
                    BralatroTools.logException(this.getClass().getName(), ex);
                }
            }
        }

        // Only the first path to set the cancelled flag reports; if the timer or an outside cancel
        // got there first, this thread finishes silently.
        boolean report;
        synchronized (this) {
            report = !this.isCancelled();
            if (report) {
                cancel();
            }
        }
        if (report) {

            // An error result carries only the code and URL, and the task is told through
            // uploadThreadError instead of uploadThreadComplete.
            if (error) {
                mResults = new UploadTestResult();
                mResults.setErrorCode(errorCode);
                mResults.setUrl(url);
                mTestTask.uploadThreadError(this, null, mResults);
            } else {
                // Recomputed here so the final sample added after the loop is included in the
                // statistics.
                calculateTransferProgress();
                mResults = new UploadTestResult();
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
                mTestTask.uploadThreadComplete(this, mResults);
            }
        }
    }

    /**
     * Called under the lock from the send loop, cancel and durationExpired. It refreshes the
     * network type, derives min/avg/max from the speed-sorted samples and rebuilds mResults
     * without speed samples. Any exception leaves whatever values were already computed.
     */
    private void calculateTransferProgress() {
        try {

            checkTestTechnology();

            long currentTotalSpeed = 0;
            mSpeedMin = 0;
            mSpeedMax = 0;
            mSpeedAvg = 0;
            long avgWindowSum = 0;
            long currentHighestSpeed = 0;
            long maxWindowSum = 0;

            int size = mChunkTimes.size();
            if (size == 0) {
                return;
            }

            // With fewer than 8 samples the average is the plain mean and the max is the fastest
            // sample; the min stays 0.
            if (size < 8) {
                for (int i = 0; i < size; i++) {
                    TimedDataChunk chunk = mChunkTimes.get(i);
                    currentTotalSpeed += chunk.getSpeed();
                    if (chunk.getSpeed() > currentHighestSpeed) {
                        currentHighestSpeed = chunk.getSpeed();
                    }
                }
                mSpeedAvg = (long) (((double) currentTotalSpeed) / ((double) size));
                mSpeedMax = currentHighestSpeed;
            } else {
                // With a = size/4, three windows of 2a consecutive sorted samples give min from
                // indices [0,2a), avg from [a,3a) and max from [a + a/2, 3a + a/2). Example: 10
                // samples give a=2, so min averages 0-3, avg 2-5 and max 3-6, and the fastest
                // three are ignored. Because 4a never exceeds size, every index stays in range.
                int averagingSize = (size / 4);

                for (int i = 0; i < averagingSize * 2; i++) {
                    currentTotalSpeed += mChunkTimes.get(i).getSpeed();
                    avgWindowSum += mChunkTimes.get(i + averagingSize).getSpeed();
                    maxWindowSum += mChunkTimes.get(i + averagingSize + (averagingSize / 2)).getSpeed();
                }

                mSpeedMin = (long) (((double) currentTotalSpeed) / ((double) (averagingSize * 2)));
                mSpeedAvg = (long) (((double) avgWindowSum) / ((double) (averagingSize * 2)));
                mSpeedMax = (long) (((double) maxWindowSum) / ((double) (averagingSize * 2)));
            }

            String url = ((UploadTest)mTestTask.getTest()).getUrl();
            mResults = new UploadTestResult();
            mResults.setDuration(mTotalTransferDuration);
            mResults.setSize(mTotalDataTransferred);
            mResults.setAvgSpeed(mSpeedAvg);
            mResults.setMaxSpeed(mSpeedMax);
            mResults.setMinSpeed(mSpeedMin);
            mResults.setPingTime(mPingTime);
            mResults.setUrl(url);
            mResults.setTechnologyType(mTechnology);
            mResults.setTechnology(mTechnologyString);

        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Read without the lock; the field is volatile.
     */
    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * Idempotent. The flag is set first, so the send loops stop and the catch handlers in run
     * ignore failures caused by the close, and then the pending timer is removed.
     */
    public synchronized void cancel() {
        if (isCancelled()) {
            return;
        }

        mIsCancelled = true;

        killDurationHandler();

        calculateTransferProgress();

        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            try {
                ArrayList<String> logChunks = new ArrayList<String>();
                logChunks.add("---- Uploaded Chunks (total=" + mTotalDataTransferred + " bytes duration=" + mTotalTransferDuration + "ms avg=" + mSpeedAvg + " bytes/sec max=" + mSpeedMax + " bytes/sec ----");
                int i = 0;
                for (TimedDataChunk chunk : mChunkTimes) {
                    logChunks.add("Chunk #" + i + " - " + chunk.toString());
                    i++;
                }
                BralatroTools.log(this.getClass().getName(), logChunks);
            } catch (Exception ex) {
                // Ignore
            }
        }


        // Snapshot of the results at cancel time, including the samples list itself, not a copy.
        String url = ((UploadTest)mTestTask.getTest()).getUrl();
        mResults = new UploadTestResult();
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

        //Perform stream closing on another thread
        Thread cancelThread = new Thread() {

            @Override
            public void run() {
                try {
                    if (mOutputStream != null) {
                        mOutputStream.close();
                    }
                } catch (Exception e) {
                    //Ignore
                }

                try {
                    if (mUrlConnection != null) {
                        mUrlConnection.disconnect();
                    }
                } catch (Exception e) {
                    //Ignore
                }

                try {
                    if (mSocket != null) {
                        if (!mSocket.isClosed()) {
                            mSocket.close();
                        }
                    }
                } catch (Exception ex) {
                    BralatroTools.logException(this.getClass().getName(), ex);
                }
            }
        };
        cancelThread.start();
    }

    /**
     * The first known network type is stored; after that it is replaced only by a numerically
     * higher type constant, so a drop from LTE (13) back to HSPA (10) keeps LTE. Failures are
     * logged and the previous values are kept.
     */
    public void checkTestTechnology() {
        try {
            BralatroTelephonyManager telephonyManager = BralatroNetworkTools.getTelephonyManager(mTestTask.getContext());
            int currentTech = BralatroNetworkTools.getNetworkType(mTestTask.getContext(), telephonyManager);

            if (mTechnologyString == null) {
                if (currentTech != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    mTechnology = currentTech;
                    mTechnologyString = DataCollectorStrings.getNetworkTypeString(currentTech);
                }
            } else if (mTechnology < currentTech) {
                mTechnology = currentTech;
                mTechnologyString = DataCollectorStrings.getNetworkTypeString(currentTech);
            }
        } catch (Exception ex) {
            BralatroTools.logException(this.getClass().getName(), ex);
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
     * Returns the average from the latest calculateTransferProgress call, 0 before any samples
     * exist.
     */
    public long getAverageTransferRate() {
        return mSpeedAvg;
    }
}
