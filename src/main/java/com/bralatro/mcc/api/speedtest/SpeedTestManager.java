/*
 * Runs a network speed test for a SpeedTestManagerListener. startSpeedTest resets the results and
 * picks server URLs in one of three ways: a SetupTestTask that downloads a configuration, a
 * synchronous nearest-server choice, or a FindFastestServerTask. The setup and fastest-server
 * callbacks then call startActualSpeedTest, which builds a SpeedTest configuration and starts a
 * SpeedTestTask. That task reports back through the per-phase callbacks here, which copy results
 * into the shared SpeedTestStats fields and forward them to the listener. The mIsRunning flag
 * stops a second start and is cleared by stopSpeedTest, which every finish path and every stopping
 * error path calls.
 */
package com.bralatro.mcc.api.speedtest;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bralatro.mcc.api.DataCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.minitracker.MiniTracker;
import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.speedtest.SpeedTestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements four callback interfaces so that the setup task, the fastest-server task and the
 * speed test task can all report to this one manager.
 */
@SuppressWarnings("unused")
public class SpeedTestManager implements FindFastestServerTaskInterface,
										 SpeedTestTaskListener,
										 SpeedTestTaskInterface,
                                         TestTaskListener {

    /**
     * Error code constants whose values are also indexes into ERROR_CODES, so NETWORK_TIMEOUT (4)
     * maps to ERROR_CODES[4], "NETWORK_TIMEOUT"; the two must keep the same order.
     */
    public static final int NO_ERROR = 0;
    public static final int FILE_NOT_FOUND = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int INTERNAL_ERROR = 3;
    public static final int NETWORK_TIMEOUT = 4;
    public static final int NOT_EXECUTED = 5;
	
	public static final String[] ERROR_CODES = { "NO_ERROR", "FILE_NOT_FOUND", "NETWORK_ERROR", "INTERNAL_ERROR", "NETWORK_TIMEOUT", "NOT_EXECUTED" };
	
	private Context mContext;
	
	// Async tasks
	private SetupTestTask mSetupTask;
	private SpeedTestTask mSpeedTestTask;
	private FindFastestServerTask mFindFastestServerTask;
	
	// Listeners
	private SpeedTestManagerListener mListener;
	/**
	 * Held weakly; when this is null, getDataCollector falls back to the context if it is an
	 * MccService.
	 */
	private WeakReference<DataCollector> mDataCollector;
	
	// Variables
	private SpeedTestResult mResults;
	/**
	 * Passed unchanged to SpeedTestTask.setTaskDelay; each startSpeedTest call replaces it.
	 */
	public int mTaskDelay;
	/**
	 * The Wi-Fi and mobile URLs come in pairs. startSpeedTest, findNearestServer and
	 * findFastestServerTaskFinished set both halves of a pair to the same value; only
	 * speedTestSetupFinished can make them differ.
	 */
	private String mWifiDownloadUrl;
	private String mWifiPingUrl;
	private String mWifiUploadUrl;
	private String mMobileDownloadUrl;
	private String mMobilePingUrl;
	private String mMobileUploadUrl;
    private SpeedTest mTestConfig;
	
	// Test values
	public SpeedTestStats mDownloadStats;
	public SpeedTestStats mUploadStats;
	/**
	 * Latest ping time and jitter, reset to 0 by each start and overwritten by the ping progress
	 * and completion callbacks.
	 */
	public long mPingSpeed;
	public long mPingJitter;
	public String mPingUrl;
	public boolean mOnlyUseSingleThread = false;
	
	// Configuration options
	private boolean mStopOnErrors = true;
	private boolean mDoPingFirst = false;
	private long mMaxUploadSize = 0L;
	/**
	 * Set before any setup or test task starts, and cleared by stopSpeedTest or when no data
	 * connection exists.
	 */
	private boolean mIsRunning = false;
	/**
	 * Default duration; each startSpeedTest call overwrites it before it is used.
	 */
	private long mTestDuration = 15000L;
	
	/**
	 * Creates a manager bound to the MccService; the stop-on-error setting is read from the service settings.
	 * @param context               App Context
	 * @param listener              Listener
	 */
	public SpeedTestManager(MccService context, SpeedTestManagerListener listener) {
		
		// Init
		mTaskDelay = 0;
		
		// Preferences
		mContext = context;
		mListener = listener;
		// Read once here; later changes to the setting don't reach an existing manager.
		mStopOnErrors = MccServiceSettings.getSpeedtestShouldStopOnError(mContext);
	}

    /**
     * Leaves mStopOnErrors at its default of true. A null dataCollector leaves mDataCollector
     * null, so getDataCollector then tries the context.
     */
    public SpeedTestManager(Context context, SpeedTestManagerListener listener, DataCollector dataCollector) {
        // Preferences
        mTaskDelay = 0;
        mContext = context;
        mListener = listener;
        if (dataCollector!=null){
            mDataCollector = new WeakReference<>(dataCollector);
        }
    }
	
	/**
	 * When a weak reference exists, its referent is returned even if it has been cleared (then
	 * null) and the context is not tried. Without a reference, the collector comes from the
	 * context only when the context is an MccService.
	 */
	private DataCollector getDataCollector(){
        if (mDataCollector != null){
            return mDataCollector.get();
        } else if (mContext != null && mContext instanceof MccService) {
			return ((MccService) mContext).getDataCollector();
		} else {
			return null;
		}
	}
	
	/**
	 * Whether to use only a single thread. Defaults to false (multithreaded speed tests)
	 * @param onlyUseSingleThread      true for single thread
	 */
	public void setOnlyUseSingleThread(boolean onlyUseSingleThread) {
		mOnlyUseSingleThread = onlyUseSingleThread;
	}
	
	/**
	 * Set the maximum upload size in bytes. A value of 0 leaves the test configuration's default.
	 * @param maxUploadSize                     maximum upload size in bytes
	 */
	public void setMaxUploadSize(long maxUploadSize) {
		mMaxUploadSize = maxUploadSize;
	}
	
	/**
	 * Starts the speed test with the default URLs, without running the ping test first
	 * and without a task delay.
	 * 
	 * @param testDuration                         duration of each test; the timeouts are twice this value
	 *
	 */
	public void startSpeedTest(long testDuration) {

        // Passes null URLs so the overload below uses the default URLs from MccServiceSettings.
        this.startSpeedTest(testDuration, false, 0, null, null, null);
	}
	
	/**
	 * Starts the speed test with the specified parameters and the default URLs
	 *      
	 * 
	 * @param testDuration                         duration of each test; the timeouts are twice this value
	 * @param doPingFirst                          true to run the ping test first
	 * @param taskDelay                            delay passed to the speed test task, in ms
	 *
	 */
	public void startSpeedTest(long testDuration, boolean doPingFirst, int taskDelay) {
        this.startSpeedTest(testDuration, doPingFirst, taskDelay, null, null, null);
	}

    /**
     * Starts the speed test with the specified parameters
     *
     *
     * @param testDuration                         duration of each test; the timeouts are twice this value
     * @param doPingFirst                          true to run the ping test first
     * @param taskDelay                            delay passed to the speed test task, in ms
     *
     */
    public void startSpeedTest(long testDuration,
                               boolean doPingFirst,
                               int taskDelay,
                               String downloadUrl,
                               String uploadUrl,
                               String pingUrl) {

        // A call made while a test is running is ignored, and the listener gets no callback.
        if (!isSpeedTestRunning()) {

            // Tests
            mDoPingFirst = doPingFirst;
            mTaskDelay = taskDelay;
            mTestDuration = testDuration;
            // Fresh result and stats objects, so nothing from a previous run leaks into this one.
            mResults = new SpeedTestResult();
            mDownloadStats = new SpeedTestStats();
            mUploadStats = new SpeedTestStats();
            mPingSpeed = 0;
            mPingJitter = 0;

            // Values override if available

            if (downloadUrl == null) {
                downloadUrl = MccServiceSettings.speedtestDefaultDownloadUrl();
            }
            mMobileDownloadUrl = downloadUrl;
            mWifiDownloadUrl = mMobileDownloadUrl;

            if (uploadUrl == null) {
                uploadUrl = MccServiceSettings.speedtestDefaultUploadUrl();
            }
            mMobileUploadUrl = uploadUrl;
            mWifiUploadUrl = mMobileUploadUrl;

            if (pingUrl == null) {
                pingUrl = MccServiceSettings.speedtestDefaultPingUrl();
            }
            mMobilePingUrl = pingUrl;
            mWifiPingUrl = mMobilePingUrl;

            // Without a known location the server list is requested for coordinates 0, 0.
            double lat = 0.0d;
            double lng = 0.0d;

            Location lastKnownLocation = BralatroLocationManager.getLastKnownLocation(mContext);
            if (lastKnownLocation != null) {
                lat = lastKnownLocation.getLatitude();
                lng = lastKnownLocation.getLongitude();
            }
            JSONArray speedtestServers = MccServiceSettings.getSpeedtestServers(mContext, lat, lng);
            // An empty or missing server list means the configuration has to be downloaded;
            // otherwise the selection criteria setting picks between the distance-only path and
            // the fastest-server path.
            if (speedtestServers == null || speedtestServers.length() == 0) {
                // No server list available: download the speedtest configuration from the config URL.
                String speedtestConfigUrl = MccServiceSettings.speedtestConfigUrl();
                mSetupTask = new SetupTestTask(this, mContext, speedtestConfigUrl);
                // A newly built AsyncTask is PENDING, so this check passes. The flag is set before
                // execute so that isSpeedTestRunning is true once setup begins.
                if (mSetupTask.getStatus() == AsyncTask.Status.PENDING) {
                    mIsRunning = true;
                    mSetupTask.execute();
                }
                // Setup started is reported even if the task was not executed.
                if (mListener != null) mListener.setupStarted(speedtestConfigUrl);
            } else {
                String selectionCriteria = MccServiceSettings.getSpeedtestServerSelectionCriteria(mContext);
                if (selectionCriteria != null && selectionCriteria.equalsIgnoreCase("distance_only")) {
                    // Find the closest server and don't bother pinging the server to see what it's
                    // responsiveness is like.
                    mIsRunning = true;
                    // This path runs on the calling thread: the URLs are chosen, then the test
                    // task starts straight away with no setup callback to the listener.
                    findNearestServer(speedtestServers);
                    startActualSpeedTest();
                } else {
                    // Default to the "ping and select" speed test server strategy.
                    mFindFastestServerTask = new FindFastestServerTask(this, speedtestServers, 5);
                    if (mFindFastestServerTask.getStatus() == AsyncTask.Status.PENDING) {
                        mIsRunning = true;
                        mFindFastestServerTask.execute();
                    }
                    // An empty string is passed here because no configuration URL is involved.
                    if (mListener != null) mListener.setupStarted("");
                }
            }
        }
    }
	
	/**
	 * Picks the server with the smallest straight-line distance from Location.distanceBetween. For
	 * example, distances of 1200, 800 and 950 metres select index 1. Each server entry must have
	 * latitude, longitude, download_url, upload_url and ping_url.
	 */
	private void findNearestServer(JSONArray servers) {
		try {
			double lat = 0.0d;
			double lng = 0.0d;

			Location lastKnownLocation = BralatroLocationManager.getLastKnownLocation(mContext);
			if (lastKnownLocation != null) {
				lat = lastKnownLocation.getLatitude();
				lng = lastKnownLocation.getLongitude();
                float distance = 0;
                int nearestServerIndex = -1;
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject item = (JSONObject) servers.get(i);
                    double itemLat = item.getDouble("latitude");
                    double itemLng = item.getDouble("longitude");
                    float[] results = new float[1];
                    Location.distanceBetween(lat, lng, itemLat, itemLng, results);
                    // The i == 0 test seeds the minimum with the first server, so distance's
                    // starting value of 0 is never compared.
                    if (i == 0 || results[0] < distance) {
                        distance = results[0];
                        nearestServerIndex = i;
                    }
                }
                JSONObject nearestServer = (JSONObject) servers.get(nearestServerIndex);
                mMobileDownloadUrl = nearestServer.getString("download_url");
                mWifiDownloadUrl = mMobileDownloadUrl;
                mMobileUploadUrl = nearestServer.getString("upload_url");
                mWifiUploadUrl = mMobileUploadUrl;
                mMobilePingUrl = nearestServer.getString("ping_url");
                mWifiPingUrl = mMobilePingUrl;
			} else {
                // If we don't know where we are, just give up and choose the first URL on the list.
                JSONObject itemZero = (JSONObject) servers.get(0);
                mMobileDownloadUrl = itemZero.getString("download_url");
                mWifiDownloadUrl = mMobileDownloadUrl;
                mMobileUploadUrl = itemZero.getString("upload_url");
                mWifiUploadUrl = mMobileUploadUrl;
                mMobilePingUrl = itemZero.getString("ping_url");
                mWifiPingUrl = mMobilePingUrl;
            }
		} catch (Exception e) {
			// Fail silently, use default urls and continue
		}
	}
	
	private void startActualSpeedTest() {
		
		// Returns if stopSpeedTest ran while setup or server selection was in progress, so a
		// cancelled run does not start testing.
		if (!mIsRunning) return;
		
		String downloadUrl = mWifiDownloadUrl;
		String uploadUrl = mWifiUploadUrl;
		String pingUrl = mWifiPingUrl;
		
		boolean isWifi = BralatroNetworkTools.isWifiConnected(mContext);
		boolean isCellular = BralatroNetworkTools.isMobileDataConnected(mContext);
		
		// When both connections are reported, the mobile URLs win over the Wi-Fi ones.
		if (isCellular) {
			downloadUrl = mMobileDownloadUrl;
			uploadUrl = mMobileUploadUrl;
			pingUrl = mMobilePingUrl;
		}
		
		// With no connection the run ends quietly: the flag is cleared and the listener is not
		// told.
		if (!isWifi && !isCellular) {
			BralatroTools.log(this.getClass().getName(), "No data connections available");
			mIsRunning = false;
			return;
		}

        // Duration, timeouts and URLs are all taken from the manager's fields, so the
        // configuration reflects the last startSpeedTest call and any URLs chosen since.
        mTestConfig = new SpeedTest();
        mTestConfig.setDownloadDuration(mTestDuration);
        mTestConfig.setUploadDuration(mTestDuration);
        mTestConfig.setPingDuration(mTestDuration);
        // Each timeout is twice the test duration, so a testDuration of 15000 gives durations of
        // 15000 and timeouts of 30000.
        mTestConfig.setDownloadTimeout(2 * mTestDuration);
        mTestConfig.setUploadTimeout(2 * mTestDuration);
        mTestConfig.setPingTimeout(2 * mTestDuration);
        mTestConfig.setDownloadUrl(downloadUrl);
        mTestConfig.setUploadUrl(uploadUrl);
        mTestConfig.setPingUrl(pingUrl);
        mTestConfig.setUseMultipleThreads(!mOnlyUseSingleThread);
        // A zero maximum keeps the SpeedTest default instead of forcing a zero limit.
        if (mMaxUploadSize != 0L) mTestConfig.setMaxUploadSize(mMaxUploadSize);
		
		// This manager is both the SpeedTestTaskListener passed to the constructor and the
		// TestTaskListener set next, so it receives the per-phase callbacks and the generic ones.
		mSpeedTestTask = new SpeedTestTask(mTestConfig, this, mContext);
        mSpeedTestTask.setTaskListener(this);
		mSpeedTestTask.setDoPingFirst(mDoPingFirst);
		mSpeedTestTask.setStopOnErrors(mStopOnErrors);
        mSpeedTestTask.setTaskDelay(mTaskDelay);
        // Progress updates are turned on so the *ProgressUpdated callbacks below fire during each
        // phase.
        mSpeedTestTask.setPostProgressUpdates(true);
		mSpeedTestTask.start();
	}
	
	/**
	 * Returns true if a speed test is already running in this manager
	 * and false otherwise.
	 * 
	 * @return            running status
	 */
	public boolean isSpeedTestRunning() {
		return mIsRunning;
	}
	
	/**
	 * Stops the currently running speed test
	 */
	public void stopSpeedTest() {
		
		// The flag is cleared first so that a startActualSpeedTest that arrives later through a
		// setup callback returns early.
		mIsRunning = false;
		
		// Only RUNNING async tasks are cancelled, with interruption allowed; a PENDING or FINISHED
		// task is left alone.
		if (mSetupTask != null && mSetupTask.getStatus() == AsyncTask.Status.RUNNING) {
			mSetupTask.cancel(true);
		}
		
		if (mFindFastestServerTask != null && mFindFastestServerTask.getStatus() == AsyncTask.Status.RUNNING) {
			mFindFastestServerTask.cancel(true);
		}
		
		// The speed test task is cancelled whenever one exists, even if it has already finished.
		if (mSpeedTestTask != null) {
			mSpeedTestTask.cancel();
		}
	}
	
	/**
	 * Download and upload URLs are replaced only when all four URLs and configUrl are non-null,
	 * and ping URLs only when both are non-null; otherwise the defaults stay. The listener then
	 * sees the final URLs before the test starts.
	 */
	@Override
	public void speedTestSetupFinished(String downloadUrlWifi,
			String uploadUrlWifi, String downloadUrlCellular,
			String uploadUrlCellular, String configUrl, String pingUrlCellular, String pingUrlWifi) {
		
		// Set values
		if (downloadUrlWifi != null && uploadUrlWifi != null &&
			downloadUrlCellular != null && uploadUrlCellular != null &&
			configUrl != null) {
			
			mWifiDownloadUrl = downloadUrlWifi;
			mWifiUploadUrl = uploadUrlWifi;
			mMobileDownloadUrl = downloadUrlCellular;
			mMobileUploadUrl = uploadUrlCellular;
		}
		
		if (pingUrlCellular != null && pingUrlWifi!= null)
		{
			mMobilePingUrl = pingUrlCellular;
			mWifiPingUrl = pingUrlWifi;
		}
		
		if (mListener != null) {
			mListener.setupFinished(mWifiDownloadUrl, mWifiUploadUrl, mMobileDownloadUrl, mMobileUploadUrl, mMobilePingUrl, mWifiPingUrl);
		}
		
		startActualSpeedTest();
	}

	/**
	 * The single server found is used for both Wi-Fi and mobile. If any of the three URLs is null,
	 * the URLs from startSpeedTest are kept and the test still starts.
	 */
	@Override
	public void findFastestServerTaskFinished(String downloadUrl, String uploadUrl, String pingUrl) {
		
		// Set values
		if (downloadUrl != null && uploadUrl != null && pingUrl != null) {
			mWifiDownloadUrl = downloadUrl;
			mWifiUploadUrl = uploadUrl;

			mMobileDownloadUrl = downloadUrl;
			mMobileUploadUrl = uploadUrl;

			mMobilePingUrl = pingUrl;
			mWifiPingUrl = pingUrl;
		}
		
		if (mListener != null) {
			mListener.setupFinished(mWifiDownloadUrl, mWifiUploadUrl, mMobileDownloadUrl, mMobileUploadUrl, mMobilePingUrl, mWifiPingUrl);
		}
		
		startActualSpeedTest();
	}

	/**
	 * Always stops, whatever mStopOnErrors says, before forwarding the message.
	 */
	@Override
	public void testError(String error) {
		stopSpeedTest();		
		if (mListener != null) mListener.testError(error);
	}

    @Override
    public void registerTestPoint(String json) {

    }

	@Override
	public void downloadTaskStarted() {
		// Reports the URL from the built configuration, which may differ from the manager's Wi-Fi
		// URL when cellular was chosen.
		if (mListener != null) mListener.downloadTestStarted(mTestConfig.getDownloadUrl());
	}
	
	/**
	 * Overwrites fields of the shared mDownloadStats and passes that same object to the listener.
	 * Speed samples are only filled on completion.
	 */
	@Override
	public void downloadTaskProgressUpdated(DownloadTestResult result) {
		if (result != null && result instanceof DownloadTestResult) {
			DownloadTestResult downloadTestResult = result;
			mDownloadStats.technologyTypeString = downloadTestResult.getTechnology();
			mDownloadStats.technologyType = downloadTestResult.getTechnologyType();
			mDownloadStats.speedAvg = downloadTestResult.getAvgSpeed();
			mDownloadStats.speedMax = downloadTestResult.getMaxSpeed();
			mDownloadStats.size = downloadTestResult.getSize();
			mDownloadStats.duration = downloadTestResult.getDuration();
			mDownloadStats.url = downloadTestResult.getUrl();
			mDownloadStats.multithreaded = downloadTestResult.getMultithreaded();
			
			if (mListener != null) mListener.downloadTestUpdate(mDownloadStats);
		}
	}

	@Override
	public void downloadTaskComplete(DownloadTestResult result) {
		
		// The raw result is kept in mResults; the listener receives the summary in mDownloadStats,
		// now with speed samples.
		mResults.setDownloadTestResult(result);
		
		DownloadTestResult downloadTestResult = result;
		mDownloadStats.technologyTypeString = downloadTestResult.getTechnology();
		mDownloadStats.technologyType = downloadTestResult.getTechnologyType();
		mDownloadStats.speedAvg = downloadTestResult.getAvgSpeed();
		mDownloadStats.speedMax = downloadTestResult.getMaxSpeed();
		mDownloadStats.size = downloadTestResult.getSize();
		mDownloadStats.duration = downloadTestResult.getDuration();
		mDownloadStats.url = downloadTestResult.getUrl();
        mDownloadStats.multithreaded = downloadTestResult.getMultithreaded();
        mDownloadStats.speedSamples = downloadTestResult.getJsonSpeedSamples();
		
		if (mListener != null) mListener.downloadTestFinished(mDownloadStats);
	}

	/**
	 * Stores the failed result, then stops only if configured to. The description comes from the
	 * error code only when it is between 1 and length - 1: for example, code 0 or a code past the
	 * table gives "Network Error". A SpeedTestManagerListerner2 also receives the result object.
	 */
	@Override
	public void downloadTaskError(Exception error, DownloadTestResult result) {

		mResults.setDownloadTestResult(result);
		if (mStopOnErrors) stopSpeedTest();
		
		if (mListener != null) {
			String errorDescription = "Network Error";
			if (result != null && result.getErrorCode() > 0 && result.getErrorCode() < DownloadTestTask.ERROR_DESCRIPTIONS.length) {
				errorDescription = DownloadTestTask.ERROR_DESCRIPTIONS[result.getErrorCode()];
			}
			if (mListener instanceof SpeedTestManagerListerner2) {
				((SpeedTestManagerListerner2) mListener).testError(result, errorDescription);
			} else {
				mListener.testError(errorDescription);
			}
		}
	}

	/**
	 * A timeout always reports "Network Timeout"; no error-code lookup is made.
	 */
	@Override
	public void downloadTaskTimedOut(DownloadTestResult result) {
		
		mResults.setDownloadTestResult(result);
		if (mStopOnErrors) stopSpeedTest();

		if (mListener instanceof SpeedTestManagerListerner2) {
			((SpeedTestManagerListerner2) mListener).testError(result, "Network Timeout");
		} else if (mListener != null) {
			mListener.testError("Network Timeout");
		}
	}
	
	@Override
	public void uploadTaskStarted() {
		if (mListener != null) mListener.uploadTestStarted(mTestConfig.getUploadUrl());
	}
	
	/**
	 * Same pattern as the download progress callback, but on mUploadStats.
	 */
	@Override
	public void uploadTaskProgressUpdated(UploadTestResult result) {
		if (result != null && result instanceof UploadTestResult) {
			UploadTestResult uploadTestResult = result;
			mUploadStats.technologyTypeString = uploadTestResult.getTechnology();
			mUploadStats.technologyType = uploadTestResult.getTechnologyType();
			mUploadStats.speedAvg = uploadTestResult.getAvgSpeed();
			mUploadStats.speedMax = uploadTestResult.getMaxSpeed();
			mUploadStats.size = uploadTestResult.getSize();
			mUploadStats.duration = uploadTestResult.getDuration();
			mUploadStats.url = uploadTestResult.getUrl();
			mUploadStats.multithreaded = uploadTestResult.getMultithreaded();			
			
			if (mListener != null) mListener.uploadTestUpdate(mUploadStats);
		}
	}

	@Override
	public void uploadTaskComplete(UploadTestResult result) {
		
		// Keeps the raw result. The listener gets a new SpeedTestStats built from mUploadStats
		// rather than mUploadStats itself.
		mResults.setUploadTestResult(result);
		
		UploadTestResult uploadTestResult = result;
		mUploadStats.technologyTypeString = uploadTestResult.getTechnology();
		mUploadStats.technologyType = uploadTestResult.getTechnologyType();
		mUploadStats.speedAvg = uploadTestResult.getAvgSpeed();
		mUploadStats.speedMax = uploadTestResult.getMaxSpeed();
		mUploadStats.size = uploadTestResult.getSize();
		mUploadStats.duration = uploadTestResult.getDuration();
		mUploadStats.url = uploadTestResult.getUrl();
        mUploadStats.multithreaded = uploadTestResult.getMultithreaded();
        mUploadStats.speedSamples = uploadTestResult.getJsonSpeedSamples();

		if (mListener != null) mListener.uploadTestFinished(new SpeedTestStats(mUploadStats));
	}

	/**
	 * Same flow as downloadTaskError: store the result, stop if configured, then pick the
	 * description when the error code is in range, otherwise "Network Error".
	 */
	@Override
	public void uploadTaskError(Exception error, UploadTestResult result) {
		
		mResults.setUploadTestResult(result);
		if (mStopOnErrors) stopSpeedTest();

		if (mListener != null) {
			String errorDescription = "Network Error";
			if (result != null && result.getErrorCode() > 0 && result.getErrorCode() < UploadTestTask.ERROR_DESCRIPTIONS.length) {
				errorDescription = DownloadTestTask.ERROR_DESCRIPTIONS[result.getErrorCode()];
			}
			if (mListener instanceof SpeedTestManagerListerner2) {
				((SpeedTestManagerListerner2) mListener).testError(result, errorDescription);
			} else {
				mListener.testError(errorDescription);
			}
		}
	}

	@Override
	public void uploadTaskTimedOut(UploadTestResult result) {
		
		// Like downloadTaskTimedOut, but for the upload phase.
		mResults.setUploadTestResult(result);
		if (mStopOnErrors) stopSpeedTest();
		
		if (mListener instanceof SpeedTestManagerListerner2) {
			((SpeedTestManagerListerner2) mListener).testError(result, "Network Timeout");
		} else if (mListener != null) {
			mListener.testError("Network Timeout");
		}
	}
	
	@Override
	public void pingTaskStarted() {
		// Reports the ping URL of the configuration actually in use.
		if (mListener != null) mListener.pingTestStarted(mTestConfig.getPingUrl());
	}
	
	@Override
	public void pingTaskProgressUpdated(PingTestResult result) {
		// When result is null, the listener is still notified, with the previous ping value, which
		// is 0 before any update.
		if (result != null && result instanceof PingTestResult) {
			mPingSpeed = result.getPingTime();
			mPingJitter = result.getJitter();
			mPingUrl = result.getUrl();
		}
		if (mListener != null) mListener.pingTestUpdate(mPingSpeed);
	}

	@Override
	public void pingTaskComplete(PingTestResult result) {
		// Final ping values replace any progress values and are forwarded with the URL that
		// answered.
		mResults.setPingTestResult(result);
		
		mPingSpeed = result.getPingTime();
		mPingJitter = result.getJitter();
		mPingUrl = result.getUrl();
		
		if (mListener != null) mListener.pingTestFinished(mPingSpeed, mPingJitter, mPingUrl);
	}

	/**
	 * Unlike the transfer errors, a ping error always reports "Network Error" with no error-code
	 * lookup.
	 */
	@Override
	public void pingTaskError(Exception error, PingTestResult result) {
		mResults.setPingTestResult(result);
		if (mStopOnErrors) stopSpeedTest();

		if (mListener instanceof SpeedTestManagerListerner2) {
			((SpeedTestManagerListerner2) mListener).testError(result, "Network Error");
		} else if (mListener != null) {
			mListener.testError("Network Error");
		}
	}

	@Override
	public void pingTaskTimedOut(PingTestResult result) {
		// Like the other timeouts: store the result, stop if configured, report "Network Timeout".
		mResults.setPingTestResult(result);
		if (mStopOnErrors) stopSpeedTest();

		if (mListener instanceof SpeedTestManagerListerner2) {
			((SpeedTestManagerListerner2) mListener).testError(result, "Network Timeout");
		} else if (mListener != null) {
			mListener.testError("Network Timeout");
		}
	}
	
	@Override
	public void speedTestTaskFinished() {
		// Stops first so that isSpeedTestRunning already returns false when the listener gets the
		// final stats, which are passed as new SpeedTestStats built from the shared ones.
		stopSpeedTest();
        if (mListener != null) mListener.speedTestFinished(new SpeedTestStats(mDownloadStats), new SpeedTestStats(mUploadStats), mPingSpeed, mPingJitter, mPingUrl);
	}

    @Override
    public void taskStarted(TestTask task) {

    }

    @Override
    public void taskProgressUpdated(TestTask task, TestResult result) {

    }

    @Override
    public void taskComplete(TestTask task, TestResult result) {

    }

    @Override
    public void taskError(TestTask task, Exception error, TestResult result) {

    }

    @Override
    public void taskTimedOut(TestTask task, TestResult result) {

    }

    /**
     * Returns null when there is no data collector or it has no MiniTracker; otherwise returns the
     * tracker's latest point.
     */
    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        MiniTrackerPoint latestPoint = null;
        DataCollector dataCollector = getDataCollector();
        if (dataCollector != null) {
            MiniTracker miniTracker = dataCollector.getMiniTracker();
            if (miniTracker != null) {
                latestPoint = miniTracker.getLatestPoint();
            }
        }
        return latestPoint;
    }
}
