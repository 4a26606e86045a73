/*
 * Runs one browser test by loading its URL in a WebView and timing it. doTask arms a timeout on
 * the main looper and starts the load on the UI thread; the WebView callbacks then measure setup
 * time, load time and bytes received. Page finish, a load error and the timeout each cancel the
 * task before reporting to the listener, and the WebView callbacks ignore anything after
 * cancellation. Cancelling stops and then destroys the WebView.
 */
package com.bralatro.datalogger.ui.browsertest;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserTestTask extends TestTask {
	
	/**
	 * Error codes stored in results; they index ERROR_DESCRIPTIONS here and ERROR_CODES in
	 * BrowserTestResult.
	 */
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_NETWORK_CONNECTION_ERROR = 2;
	public static final int ERROR_INTERNAL_ERROR = 3;
	public static final int ERROR_SOCKET_TIMEOUT = 4;
	
	public static final String[] ERROR_DESCRIPTIONS = {
		"None",
		"File not found",
		"Network connection error",
		"Internal error",
		"Network timeout"
	};
	
	private long mTestStartTime = 0;
	private long mPageStartedTime = 0;
	private long endTime;
	private long bytesStart;
	private long bytesEnd;
	
	private WebView mWebView;
	
	private Activity mActivity;
	
	/**
	 * Lets the anonymous callbacks pass this task to the listener.
	 */
	private BrowserTestTask self = this;
	
	private WebViewClient mWebViewClient = new WebViewClient() {
		
		@Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (!isCancelled()) {
				
				BralatroTools.log(getClass().getName(), "Page started: " + url);
				// Only the first page start counts, so later starts, such as redirects, don't
				// reset the timer or the byte baseline.
				if (mPageStartedTime == 0) {
					mPageStartedTime = System.currentTimeMillis();
					bytesStart = BralatroTrafficStats.getTotalRxBytes();	
				}
								
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if (!isCancelled()) {
				
				BralatroTools.log(getClass().getName(), "Page finished: " + url);
				
				// Cancelling first removes the timeout and makes later callbacks return early.
				cancel();
				
				BrowserTestResult result = new BrowserTestResult();
				
				endTime = System.currentTimeMillis();
				bytesEnd = BralatroTrafficStats.getTotalRxBytes();			
				
				// Load time runs from the first page start to the finish. Bytes are the difference
				// of two getTotalRxBytes readings, so 1,200,000 before and 1,450,000 after gives
				// 250,000.
				long pageLoadTime = (endTime - mPageStartedTime);
				long bytesReceived = (bytesEnd - bytesStart);
				
				result.setUrl(((BrowserTest) getTest()).getUrl());
				result.setPageLoadTime(pageLoadTime);
				result.setTestBytesReceived(bytesReceived);
				// Ping time is the gap between the load request made in doTask and the first page
				// start.
				result.setPingTime(mPageStartedTime - mTestStartTime);
				
				result.setOrder(getTest().getOrder());
				result.setLabel(getTest().getLabel());
				
				getListener().taskComplete(self, result);
				
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if (!isCancelled()) {
				
				killTimeout();
				cancel();
				
				BrowserTestResult result = new BrowserTestResult();
				Exception e =  new Exception(description);
				result.setUrl(((BrowserTest) getTest()).getUrl());
				// Every other code is reported as a connection error.
				if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					result.setTimedOut(true);
					result.setErrorCode(ERROR_SOCKET_TIMEOUT);
				}
				else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
					// 404
					result.setErrorCode(ERROR_FILE_NOT_FOUND);
				}
				else {
					result.setErrorCode(ERROR_NETWORK_CONNECTION_ERROR);
				}
				getListener().taskError(self, result, e);
			}
		}
	};
	
	public Handler mTimeoutHandler;
	public Runnable mTimeoutRunnable = new Runnable() {
		@Override
		public void run() {
			taskTimedOut();
		}
	};
	
	/**
	 * mTimeoutHandler is created in doTask.
	 */
	public void killTimeout() {
		mTimeoutHandler.removeCallbacks(mTimeoutRunnable);	
	}
    
	/**
	 * Runs on the main looper once the test's timeout elapses with neither a finish nor an error.
	 */
	public void taskTimedOut() {
		cancel();
		BrowserTestResult result = new BrowserTestResult();
		result.setUrl(((BrowserTest) getTest()).getUrl());			
		result.setTimedOut(true);
		result.setErrorCode(ERROR_SOCKET_TIMEOUT);
		getListener().taskTimedOut(this, result);
	}

	public BrowserTestTask(BaseTest baseTest, TestTaskListener listener, Activity activity) {
		super(baseTest, listener);
		
		mActivity = activity;
		
		// The WebView gets JavaScript enabled, this task's client, and a cleared history and
		// cache; disk files are also cleared above API 18.
		mWebView = new WebView(activity);
		mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebViewClient);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        	mWebView.clearCache(false);
        }
        else {
        	mWebView.clearCache(true);
        }
	}
	
	@Override
	protected void doTask() {
		
		try {
			
			BralatroTools.log(getClass().getName(), "Loading page:: " + ((BrowserTest) getTest()).getUrl());
			
			// postDelayed takes the test timeout as milliseconds, so a timeout of 0 posts the
			// runnable to run as soon as the looper gets to it.
			mTimeoutHandler = new Handler(Looper.getMainLooper());
	        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
	        
	        // WebView calls belong on the UI thread, so the start time and the load are posted
	        // there.
	        mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTestStartTime = System.currentTimeMillis();
					mWebView.loadUrl(((BrowserTest) getTest()).getUrl());
				}
	        });
		}
		catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}

	@Override
	protected void cancelTask() {
		// The pending timeout is removed first, then the load is stopped on the UI thread.
		killTimeout();
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.stopLoading();
			}
        });
		// Destroy after the current WebView callback has returned.
		mTimeoutHandler.post(new Runnable() {
			@Override
			public void run() {
				mWebView.destroy();
			}
		});
	}

}
