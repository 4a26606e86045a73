/*
 * Runs a video download test against a fixed URL on a VideoDownloadThread that also models
 * playback at five resolutions, samples throughput while it runs, and queues one result event when
 * it ends. This manager is that thread's listener: the first server response starts a
 * SpeedSamplerThread that calls takeSpeedSample every 250 ms, and either finish callback runs
 * finishTest, which stops sampling and builds the report. Each sample joins the latest MiniTracker
 * point with the bytes transferred so far and a rate since the previous sample, and is stored as
 * JSON text in mSpeedSamples. prepareVideoSpeedTestReport reads the thread's results and the five
 * virtual downloads into a DataCollection, adds it to the EventQueue, saves the queue and calls
 * the listener. setListener has to be called before a test starts, because both start and finish
 * call the listener directly.
 */
package com.bralatro.mcc.api.videotest;

import android.content.Context;
import android.os.SystemClock;

import com.bralatro.mcc.api.DataCollectorStrings;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThread;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VideoDownloadThreadListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.videodownload.VirtualVideoDownload;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoTestManager implements VideoDownloadThreadListener {

    /**
     * Receives start and finish notifications; startDownloadTest calls it directly, and the report
     * calls it only after the event has been queued.
     */
    private VideoTestManagerListener mListener = null;

    private VideoDownloadThread mVideoDownloadThread;
    /**
     * Set when a download starts and cleared when it ends; startSpeedTest uses it to ignore a
     * second start while a test is running.
     */
    private boolean mSpeedTestRunning = false;
    private boolean mSpeedTestCancelled = false;
    /**
     * Network type code written into both network_type and mobile_data_subtype of the result
     * event; startSpeedTest always passes 0.
     */
    private int mDownloadNetworkType = 0;
    /**
     * Each entry is one sample serialized as JSON text, or an empty string when no tracker point
     * was available; a new list replaces it each time sampling starts.
     */
    private ArrayList<String> mSpeedSamples = new ArrayList<String>();

    private VirtualVideoDownload mVideoDisplayVirtualDownload;
    private VirtualVideoDownload mVideo240;
    private VirtualVideoDownload mVideo360;
    private VirtualVideoDownload mVideo480;
    private VirtualVideoDownload mVideo720;
    private VirtualVideoDownload mVideo1080;

    private long mSpeedSamplerStartTime = 0;
    private JSONObject mLastSpeedSample = null;
    /**
     * Used both as the sampler's sleep interval and as the threshold below which a sample's
     * elapsed time is reported as zero.
     */
    private long mMinimumSampleDuration = 250;//ms
    private SpeedSamplerThread mSpeedSamplerThread;

    /**
     * Unit selectors for formatSpeed, whose input value is in bytes per second.
     */
    private static final int UNIT_KBPS = 0;
    private static final int UNIT_MBPS = 1;
    private static final int UNIT_KBYTE_SEC = 2;
    private static final int UNIT_MBYTE_SEC = 3;

    public static final String SEND_PROBLEM_REPORT_ACTION = "com.example.aptusdemo.SENDPROBLEMREPORT";

    private Context mContext = null;
    private MccService mService = null;

    /**
     * The context is used for the download thread and the event queue; the service supplies the
     * state snapshot and the MiniTracker point for each sample.
     */
    public VideoTestManager(Context context, MccService service) {
        mContext = context;
        mService = service;
    }

    public void setListener(VideoTestManagerListener listener) {
        mListener = listener;
    }

    /**
     * Guarded entry point that does nothing while a test is running and otherwise starts a
     * download with network type 0.
     */
    public void startSpeedTest() {
        if (mSpeedTestRunning) return;
        startDownloadTest(0);
    }

    /**
     * Replaces the download thread and all five virtual downloads, so results of an earlier test
     * are no longer reachable once this runs; this method itself does not check whether a test is
     * already running.
     */
    public void startDownloadTest(int downloadNetworkType) {
        // Perform speed test to download video
        String url = "http://speedtest.operator.example/videotest/sample_1080p.mp4";

        // Create video download thread
        mVideoDownloadThread = new VideoDownloadThread(mContext, 20000, url, this);

        // Simulated playback for each resolution with its bitrate
        mVideo240 = new VirtualVideoDownload(240, 528000L);
        mVideo360 = new VirtualVideoDownload(360, 878000L);
        mVideo480 = new VirtualVideoDownload(480, 1128000L);
        mVideo720 = new VirtualVideoDownload(720, 2628000L);
        mVideo1080 = new VirtualVideoDownload(1080, 4628000L);

        // All five playback models are registered on the one download thread, and the report later
        // reads each of them back by its field.
        mVideoDownloadThread.addVirtualVideoDownload(mVideo240);
        mVideoDownloadThread.addVirtualVideoDownload(mVideo360);
        mVideoDownloadThread.addVirtualVideoDownload(mVideo480);
        mVideoDownloadThread.addVirtualVideoDownload(mVideo720);
        mVideoDownloadThread.addVirtualVideoDownload(mVideo1080);

        mDownloadNetworkType = downloadNetworkType;

        mVideoDisplayVirtualDownload = mVideo720;

        // Start download
        mSpeedTestRunning = true;
        mSpeedTestCancelled = false;
        mListener.onVideoTestStarted();
        mVideoDownloadThread.start();
    }

    /**
     * Common end path for success and error: it stops the sampler first and then builds the
     * report, and because the cancelled flag is cleared just before the check, the report is
     * prepared on every call.
     */
    public void finishTest() {
        stopSpeedSampler();
        mSpeedTestCancelled = false;
        mSpeedTestRunning = false;

        if (!mSpeedTestCancelled) {
            prepareVideoSpeedTestReport();
        }
    }

    @Override
    public void videoDownloadThreadStarted(VideoDownloadThread thread, String url) {
    }

    @Override
    public void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long responseTime) {
        startSpeedSampler();
    }

    @Override
    public void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long bytesDownloaded, long elapsedTime) {

    }

    @Override
    public void videoDownloadThreadFinished(VideoDownloadThread thread, String url, int totalBytes, long setupTime, long duration, ArrayList<TimedDataChunk> timedSpeedChunk, ArrayList<VideoDownloadThread.DownloadProgress> downloadProgressList) {
        // Finish the test
        mSpeedTestCancelled = false;
        mSpeedTestRunning = false;

        finishTest();
    }

    @Override
    public void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String url, Throwable error) {
        finishTest();
    }

    /**
     * Resets the sample list, the start time and the previous sample, and tells any earlier
     * sampler to stop before a new one begins.
     */
    public void startSpeedSampler() {
        // Start a thread to measure throughput of this test at regular intervals
        mSpeedSamples = new ArrayList<String>();
        mSpeedSamplerStartTime = SystemClock.elapsedRealtime();
        mLastSpeedSample = null;
        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }
        mSpeedSamplerThread = new SpeedSamplerThread(mMinimumSampleDuration);
        mSpeedSamplerThread.start();
    }

    /**
     * Cancels the sampler without waiting for it to exit, then logs every stored sample in kbps;
     * an empty-string sample makes the JSONObject constructor throw, which ends the logging loop
     * at that point.
     */
    public void stopSpeedSampler() {
        if (mSpeedSamplerThread != null) {
            mSpeedSamplerThread.cancel();
        }

        try {
            // Iterates over a copy because the sampler thread may still be appending just after
            // cancel.
            for (String point : new ArrayList<String>(mSpeedSamples)) {
                // Dump into the log
                JSONObject json = new JSONObject(point);
                // For example, a stored rate of 200000 bytes per second is logged as 200000 * 8 /
                // 1000 = 1600 kbps.
                BralatroTools.logInfo(this.getClass().getName(), "Sample: " + json.getLong("elapsed") + " ms   " + json.getLong("size") + " bytes   " + json.getLong("rate") * 8 / 1000 + " kbps");
            }
        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Calls takeSpeedSample and then sleeps for the interval, repeating until cancelled.
     */
    private class SpeedSamplerThread extends Thread {
        private long mSampleTime = 0;
        public boolean isCancelled = false;

        public SpeedSamplerThread(long sampleTime) {
            mSampleTime = sampleTime;
        }

        @Override
        public void run() {
            try {
                isCancelled = false;
                // An interval of 10 ms or less cancels before the loop, so no sample is taken at
                // all.
                if (mSampleTime <= 10) {
                    cancel();
                }
                while (!isCancelled) {
                    takeSpeedSample();
                    // cancel interrupts this sleep; the resulting InterruptedException is
                    // swallowed below and ends the run.
                    Thread.sleep(mSampleTime);
                }
            } catch (Exception e) {
            }
        }

        /**
         * The flag stops the loop at its next check, and the interrupt wakes a sleeping thread at
         * once instead of after the interval.
         */
        public void cancel() {
            isCancelled = true;
            interrupt();
        }
    }

    /**
     * Builds one sample from the newest MiniTracker point and the download thread's running byte
     * count, with a rate computed against the previous stored sample.
     */
    public void takeSpeedSample() {
        // Let's take a sample right now
        try {
            long sampleTime = SystemClock.elapsedRealtime();
            long sampleSize = mVideoDownloadThread.getTotalDataTransferred();

            String liveString = "";
            MiniTrackerPoint point = mService.getDataCollector().getMiniTracker().getLatestPoint();
            if (point != null) {
                // Mark the timestamp as unset
                point.setTimestamp(-1);
                JSONObject pointJson = point.toJsonObject();

                // Elapsed times below the minimum interval are reported as 0; a sample taken 120
                // ms after sampling started gets elapsed 0.
                long timeDiff = sampleTime - mSpeedSamplerStartTime;
                if (timeDiff < mMinimumSampleDuration) {
                    timeDiff = 0;
                }
                // The rate is bytes per second since the previous stored sample: previous size
                // 100000 at 500 ms and current size 150000 at 750 ms give 50000 * 1000 / 250 =
                // 200000.
                if (mLastSpeedSample != null) {
                    // We have a prev sample and a current one - create json data
                    pointJson.put("elapsed", timeDiff);
                    pointJson.put("size", sampleSize);

                    long prevSize = mLastSpeedSample.getLong("size");
                    long sizeDiff = sampleSize - prevSize;

                    long prevTime = mLastSpeedSample.getLong("elapsed");
                    long elapsedTime = timeDiff - prevTime;

                    // A zero or negative difference, such as two samples both with elapsed 0,
                    // yields rate 0 instead of a division by zero or a negative rate.
                    if (elapsedTime > 0 && sizeDiff > 0) {
                        pointJson.put("rate", sizeDiff * 1000 / elapsedTime);
                    } else {
                        // No measurable progress since the previous sample
                        pointJson.put("rate", 0);
                    }

                } else {
                    // The first sample stores size 0 rather than the real byte count, so the
                    // second sample's rate covers every byte transferred up to that point.
                    pointJson.put("elapsed", 0);
                    pointJson.put("size", 0);
                    pointJson.put("rate", 0);
                }
                // Only samples that had a tracker point become the previous sample, so an empty
                // tick leaves the comparison base unchanged.
                mLastSpeedSample = pointJson;

                liveString = pointJson.toString();
            }

            // An empty string is still added when there is no point, keeping one entry per tick;
            // the report skips these entries.
            mSpeedSamples.add(liveString);

        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

    /**
     * Converts a bytes-per-second value: KBPS multiplies by 8, divides by 1000 and truncates to a
     * grouped whole number (200000 gives "1,600"), MBPS gives "1.60" for the same input, the byte
     * units divide by 1024 or 1048576 with two decimals, and any other unit returns the truncated
     * raw value.
     */
    public String formatSpeed(double value, int unit) {
        if (unit == UNIT_KBPS) {
            Long converted = (long) (value * 8 / 1000.0);
            return new DecimalFormat("###,###,###").format(converted);
        } else if (unit == UNIT_MBPS) {
            Double converted = value * 8 / 1000000.0;
            return new DecimalFormat("###,###,##0.00").format(converted);
        } else if (unit == UNIT_KBYTE_SEC) {
            Double converted = value / 1024.0;
            return new DecimalFormat("###,###,##0.00").format(converted);
        } else if (unit == UNIT_MBYTE_SEC) {
            Double converted = value / 1048576.0;
            return new DecimalFormat("###,###,##0.00").format(converted);
        }

        return "" + (long) value;
    }

    /**
     * Builds one video-test DataCollection from the current state snapshot and the thread's
     * results, queues and saves it, then notifies the listener; any exception is logged and skips
     * the remaining steps, including the listener call.
     */
    public void prepareVideoSpeedTestReport() {
        try {
            BralatroTools.log(this.getClass().getName(), "Speed test finished, preparing report...");

            // Collect the needed information in a data event
            VideoDownloadTestResult result = mVideoDownloadThread.getResults();
            DataCollection dataEvent = mService.getCurrentStateSnapshot();
            // Both keys receive the same string, derived from the stored network type code.
            dataEvent.putString("network_type", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
            dataEvent.putString("mobile_data_subtype", DataCollectorStrings.getNetworkTypeString(mDownloadNetworkType));
            dataEvent.setEventType(DataCollection.EVENT_TYPE_VIDEO_TEST, DataCollection.EVENT_SUBTYPE_NONE);
            dataEvent.putString("json_video_test_url", mVideoDownloadThread.getUrl());

            // The result's error code is used as an index into TestTask.ERROR_CODES; a missing
            // result is reported as a network connection error.
            if (result != null) {
                dataEvent.putString("json_video_test_error_code", TestTask.ERROR_CODES[result.getErrorCode()]);
            } else {
                dataEvent.putString("json_video_test_error_code", TestTask.ERROR_CODES[TestTask.ERROR_NETWORK_CONNECTION_ERROR]);
            }

            // Only a result carrying ERROR_NO_ERROR gets logged metrics and per-resolution data;
            // any other outcome goes to the placeholder branch.
            if (result != null && result.getErrorCode() == TestTask.ERROR_NO_ERROR) {
                BralatroTools.logInfo(this.getClass().getName(), "Setup Time: " + mVideoDownloadThread.getSetupTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Speed: " + formatSpeed(mVideoDownloadThread.getMinSpeed(), UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(this.getClass().getName(), "Avg Speed: " + formatSpeed(mVideoDownloadThread.getAvgSpeed(), UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(this.getClass().getName(), "Max Speed: " + formatSpeed(mVideoDownloadThread.getMaxSpeed(), UNIT_KBPS) + " kbps");
                BralatroTools.logInfo(this.getClass().getName(), "Volume Downloaded: " + mVideoDownloadThread.getTotalDataTransferred() + " bytes");
                BralatroTools.logInfo(this.getClass().getName(), "Download Duration: " + mVideoDownloadThread.getTotalDataTransferTime() + " ms");

                BralatroTools.logInfo(this.getClass().getName(), "---- Video 240p ----");
                BralatroTools.logInfo(this.getClass().getName(), "Play Start Time: " + mVideo240.getPlayStartTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Time: " + mVideo240.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Time: " + mVideo240.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Count: " + mVideo240.getRebufferCount());

                // Looks up the download progress at the time this resolution reached its minimum
                // buffer, giving the bytes downloaded by then; when no entry is returned,
                // buffer_size is left out of both the log and the JSON.
                VideoDownloadThread.DownloadProgress minBufferProgress = mVideoDownloadThread.downloadProgressAtTime(mVideo240.getMinimumBufferTime());
                if (minBufferProgress != null) {
                    BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Size: " + minBufferProgress.bytes + " bytes");
                }

                BralatroTools.logInfo(this.getClass().getName(), "---- Video 360p ----");
                BralatroTools.logInfo(this.getClass().getName(), "Play Start Time: " + mVideo360.getPlayStartTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Time: " + mVideo360.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Time: " + mVideo360.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Count: " + mVideo360.getRebufferCount());

                VideoDownloadThread.DownloadProgress minBufferProgress360 = mVideoDownloadThread.downloadProgressAtTime(mVideo360.getMinimumBufferTime());
                if (minBufferProgress360 != null) {
                    BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Size: " + minBufferProgress360.bytes + " bytes");
                }

                BralatroTools.logInfo(this.getClass().getName(), "---- Video 480p ----");
                BralatroTools.logInfo(this.getClass().getName(), "Play Start Time: " + mVideo480.getPlayStartTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Time: " + mVideo480.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Time: " + mVideo480.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Count: " + mVideo480.getRebufferCount());

                VideoDownloadThread.DownloadProgress minBufferProgress480 = mVideoDownloadThread.downloadProgressAtTime(mVideo480.getMinimumBufferTime());
                if (minBufferProgress480 != null) {
                    BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Size: " + minBufferProgress480.bytes + " bytes");
                }

                BralatroTools.logInfo(this.getClass().getName(), "---- Video 720p ----");
                BralatroTools.logInfo(this.getClass().getName(), "Play Start Time: " + mVideo720.getPlayStartTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Time: " + mVideo720.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Time: " + mVideo720.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Count: " + mVideo720.getRebufferCount());

                VideoDownloadThread.DownloadProgress minBufferProgress720 = mVideoDownloadThread.downloadProgressAtTime(mVideo720.getMinimumBufferTime());
                if (minBufferProgress720 != null) {
                    BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Size: " + minBufferProgress720.bytes + " bytes");
                }

                BralatroTools.logInfo(this.getClass().getName(), "---- Video 1080p ----");
                BralatroTools.logInfo(this.getClass().getName(), "Play Start Time: " + mVideo1080.getPlayStartTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Time: " + mVideo1080.getMinimumBufferTime() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Time: " + mVideo1080.getRebufferingDuration() + " ms");
                BralatroTools.logInfo(this.getClass().getName(), "Rebuffering Count: " + mVideo1080.getRebufferCount());

                VideoDownloadThread.DownloadProgress minBufferProgress1080 = mVideoDownloadThread.downloadProgressAtTime(mVideo1080.getMinimumBufferTime());
                if (minBufferProgress1080 != null) {
                    BralatroTools.logInfo(this.getClass().getName(), "Min Buffer Size: " + minBufferProgress1080.bytes + " bytes");
                }

                // One JSON object per resolution in ascending order, with times in ms; buffer_size
                // is included only when a progress entry was found above.
                JSONArray jsonTests = new JSONArray();
                JSONObject test240 = new JSONObject();
                test240.put("resolution", 240);
                test240.put("play_time", mVideo240.getPlayStartTime());
                test240.put("buffer_time", mVideo240.getMinimumBufferTime());
                test240.put("rebuffer_count", mVideo240.getRebufferCount());
                test240.put("rebuffer_time", mVideo240.getRebufferingDuration());

                if (minBufferProgress != null) {
                    test240.put("buffer_size", minBufferProgress.bytes);
                }

                jsonTests.put(test240);

                JSONObject test360 = new JSONObject();
                test360.put("resolution", 360);
                test360.put("play_time", mVideo360.getPlayStartTime());
                test360.put("buffer_time", mVideo360.getMinimumBufferTime());
                test360.put("rebuffer_count", mVideo360.getRebufferCount());
                test360.put("rebuffer_time", mVideo360.getRebufferingDuration());

                if (minBufferProgress360 != null) {
                    test360.put("buffer_size", minBufferProgress360.bytes);
                }

                jsonTests.put(test360);

                JSONObject test480 = new JSONObject();
                test480.put("resolution", 480);
                test480.put("play_time", mVideo480.getPlayStartTime());
                test480.put("buffer_time", mVideo480.getMinimumBufferTime());
                test480.put("rebuffer_count", mVideo480.getRebufferCount());
                test480.put("rebuffer_time", mVideo480.getRebufferingDuration());

                if (minBufferProgress480 != null) {
                    test480.put("buffer_size", minBufferProgress480.bytes);
                }

                jsonTests.put(test480);

                JSONObject test720 = new JSONObject();
                test720.put("resolution", 720);
                test720.put("play_time", mVideo720.getPlayStartTime());
                test720.put("buffer_time", mVideo720.getMinimumBufferTime());
                test720.put("rebuffer_count", mVideo720.getRebufferCount());
                test720.put("rebuffer_time", mVideo720.getRebufferingDuration());

                if (minBufferProgress720 != null) {
                    test720.put("buffer_size", minBufferProgress720.bytes);
                }

                jsonTests.put(test720);

                JSONObject test1080 = new JSONObject();
                test1080.put("resolution", 1080);
                test1080.put("play_time", mVideo1080.getPlayStartTime());
                test1080.put("buffer_time", mVideo1080.getMinimumBufferTime());
                test1080.put("rebuffer_count", mVideo1080.getRebufferCount());
                test1080.put("rebuffer_time", mVideo1080.getRebufferingDuration());

                if (minBufferProgress1080 != null) {
                    test1080.put("buffer_size", minBufferProgress1080.bytes);
                }

                jsonTests.put(test1080);

                // The event's setup time comes from the result's ping time, while the log above
                // printed the thread's setup time.
                dataEvent.putLong("json_video_test_setup_time", result.getPingTime());
                dataEvent.putLong("json_video_test_download_speed_min", result.getMinSpeed());
                dataEvent.putLong("json_video_test_download_speed_max", result.getMaxSpeed());
                dataEvent.putLong("json_video_test_download_speed_avg", result.getAvgSpeed());
                dataEvent.putLong("json_video_test_total_downloaded", result.getSize());
                dataEvent.putLong("json_video_test_total_download_duration", result.getDuration());
                dataEvent.putString("json_video_test_tests", jsonTests.toString());
                // Puts the URL key a second time, now taken from the result instead of the thread.
                dataEvent.putString("json_video_test_url", result.getUrl());

                // Copies the non-empty samples into a JSON array; a sample that fails to parse
                // ends the loop, keeping the points parsed before it.
                if (mSpeedSamples != null && mSpeedSamples.size() > 0) {
                    JSONArray speedPoints = new JSONArray();
                    try {
                        for (int i = 0; i < mSpeedSamples.size(); i++) {
                            if (mSpeedSamples.get(i).length() == 0) continue;
                            speedPoints.put(new JSONObject(mSpeedSamples.get(i)));
                        }
                    } catch (Exception e) {
                    }
                    dataEvent.putString("json_video_test_download_points", speedPoints.toString());
                }
            } else {
                // On failure the tests array holds only a 240p entry with every metric 0, and no
                // speed or sample fields are added.
                JSONArray jsonTests = new JSONArray();
                JSONObject test240 = new JSONObject();
                test240.put("resolution", 240);
                test240.put("play_time", 0);
                test240.put("buffer_time", 0);
                test240.put("rebuffer_count", 0);
                test240.put("rebuffer_time", 0);
                jsonTests.put(test240);
                dataEvent.putString("json_video_test_tests", jsonTests.toString());
            }


            // The event is added and the queue saved to storage before the listener is told the
            // test has finished.
            EventQueue eventQueue = EventQueue.getInstance(mContext);
            eventQueue.add(mContext, dataEvent);
            eventQueue.saveQueue(mContext);

            mListener.onVideoTestFinished();

        } catch (Exception e) {
            BralatroTools.logException(this.getClass().getName(), e);
        }
    }

}
