/*
 * Loads one URL in a WebView and measures it. Ping is the time from WebView creation to the first
 * onPageStarted, load time runs from page start to page finish, and bytes are the change in this
 * app's byte counter over that span. run arms a timeout and posts WebView setup and loadUrl to the
 * main thread. The finish, error and timeout paths each call cancel before reporting to the task.
 * Because the flag is set, the timeout is removed and all of them run on the main looper, the
 * first to happen reports and later ones are ignored.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserGroupTestThread extends Thread {

    private Context mContext;

    private String mUrl;
    private String mLabel;
    private WebView mWebView;

    private BrowserGroupTestTask mTask;

    /**
     * Set once by cancel and never cleared; every reporting path checks it.
     */
    private boolean mIsCancelled = false;

    private long mTimeout;

    /**
     * Created in run. If cancel comes before that, removeCallbacks throws on null and killTimeout
     * swallows it, and run then returns early because of the flag.
     */
    public Handler mTimeoutHandler;
    public Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            taskTimedOut();
        }
    };

    public BrowserGroupTestThread(String url, String label, Context context, BrowserGroupTestTask task, long timeout) {
        mUrl = url;
        mTask = task;
        mContext = context;
        mTimeout = timeout;
        mLabel = label;
    }

    public void killTimeout() {
        try {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        } catch (Exception e) {}
    }

    /**
     * Cancels first so any WebView callback arriving afterwards is ignored.
     */
    public void taskTimedOut() {
        cancel();
        mTask.browserTestTimedOut(mUrl, mLabel);
    }

    /**
     * mPageStartedTime 0 and bytesStart -1 mean not yet sampled, which onPageFinished checks.
     */
    private long mTestStartTime = 0;
    private long mPageStartedTime = 0;
    private long bytesStart = -1;
    private long endTime;
    private long bytesEnd;

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Only the first page start is sampled, so later onPageStarted calls for redirects do
            // not move the start point.
            if (!isCancelled() && mPageStartedTime == 0) {
                mPageStartedTime = SystemClock.elapsedRealtime();
                long bytes[] = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
                // The first element of the returned pair is taken as the starting byte count.
                bytesStart = bytes[0];
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            try {
                if (!isCancelled()) {
                    cancel();

                    endTime = SystemClock.elapsedRealtime();
                    long bytes[] = BralatroTrafficStats.getUidRxTxBytes(Process.myUid());
                    bytesEnd = bytes[0];

                    // With test start 1000, page start 1250 and finish 3250, ping is 250 and load
                    // time is 2000.
                    long loadTime = (endTime - mPageStartedTime);
                    long bytesDiff = bytesEnd - bytesStart;

                    long pingTime = (mPageStartedTime - mTestStartTime);

                    // A finish with no recorded page start or byte sample is reported as an error
                    // rather than with meaningless numbers.
                    if (mPageStartedTime == 0 || bytesStart == -1) {
                        mTask.browserTestError(mUrl, mLabel);
                    }
                    else {
                        mTask.browserTestComplete(mUrl, mLabel, pingTime, loadTime, bytesDiff);
                    }
                }
            } catch (Exception e) {
                mTask.browserTestError(mUrl, mLabel);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (!isCancelled()) {
                cancel();
                mTask.browserTestError(mUrl, mLabel);
            }
        }

    };

	public void run() {
		try {
            // A thread cancelled before it runs makes no callback at all.
            if (mIsCancelled) return;

            mTimeoutHandler = new Handler(Looper.getMainLooper());
            // The timeout counts from here, so it also covers WebView setup and the wait for the
            // page to start.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, mTimeout);

            // The WebView is created and driven on the main thread, and its client callbacks
            // arrive there too.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTestStartTime = SystemClock.elapsedRealtime();
                        mWebView = new WebView(mContext);
                        mWebView.stopLoading();
                        mWebView.clearHistory();
                        mWebView.clearFormData();
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.setWebViewClient(mWebViewClient);

                        // With false, clearCache clears only the RAM cache; with true, it also
                        // clears disk files.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            mWebView.clearCache(false);
                        } else {
                            mWebView.clearCache(true);
                        }

                        try {
                            // Removes these stored databases so the load does not start from
                            // earlier data; a failure here is ignored.
                            mContext.deleteDatabase("webview.db");
                            mContext.deleteDatabase("webviewCache.db");
                        } catch (Exception e) {}

                        mWebView.loadUrl(mUrl);

                    } catch (Exception e) {
                        // do nothing
                    }
                }
            });

		} catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
			mTask.browserTestError(mUrl, mLabel);
		}
	}

    /**
     * The WebView is destroyed on the main thread; if setup has not run yet, mWebView is null and
     * the exception is swallowed.
     */
    public void cancel() {
        mIsCancelled = true;
        killTimeout();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    mWebView.stopLoading();
                    mWebView.destroy();
                    mWebView = null;
                } catch (Exception e) {}
            }
        });

    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

}
