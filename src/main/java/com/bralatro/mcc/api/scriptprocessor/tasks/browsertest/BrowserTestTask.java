/*
 * Runs one browser test: it loads the test's URL in a WebView, times the load, counts received
 * bytes and reports a BrowserTestResult to the listener. doTask schedules a timeout on the main
 * looper and posts the load there, and MyWebViewClient's callbacks then record the page start and
 * deliver either a completed result or an error. The timeout runnable, onPageFinished and
 * onReceivedError each report only while isCancelled() is false and call cancel() before
 * reporting. cancelTask removes the pending timeout and stops the WebView, destroying it only when
 * this task created it.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.BrowserTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.BralatroTrafficStats;

public class BrowserTestTask extends TestTask
{
    private WebView mWebView;
    /**
     * True when this task created the WebView itself, so it must also destroy it.
     */
    private boolean mOwnsWebView = false;
    /**
     * Created in doTask, so it is null before then; killTimeout's empty catch absorbs the
     * exception that removeCallbacks on a null handler would raise.
     */
    public Handler mTimeoutHandler;
    public Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            taskTimedOut();
        }
    };

    /**
     * Elapsed-realtime reading taken when doTask schedules the load; the ping time is measured
     * from this point.
     */
    private long mTestStartTime = 0;
    /**
     * Zero until the first onPageStarted; redirects leave it unchanged, so the load duration runs
     * from the first start to the finish.
     */
    private long mPageStartedTime = 0;
    private long endTime;
    /**
     * Minus one marks that no starting byte count was read; onPageFinished reports an invalid URL
     * in that case.
     */
    private long bytesStart = -1;
    private long bytesEnd = -1;
    /**
     * Lets the inner WebView client and runnables hand this task to the listener, since this
     * inside them names the inner object.
     */
    private BrowserTestTask self = this;

    public BrowserTestTask(BaseTest test, TestTaskListener listener, Context context)
    {
        super(test, listener);
        mWebView = new WebView(context);
        mOwnsWebView = true;
        setupWebView();
    }

    /**
     * Uses a caller-supplied WebView; mOwnsWebView stays false, so cancelTask stops it but leaves
     * destroying it to the caller.
     */
    public BrowserTestTask(BaseTest test, TestTaskListener listener, WebView webView)
    {
        super(test, listener);
        mWebView = webView;
        setupWebView();
    }

    public void killTimeout()
    {
        try
        {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
        }
        catch (Exception e)
        {}
    }

    /**
     * Clears history, form data and cache and turns caching off so each run fetches the page from
     * the network; cached resources would shorten the measured time and lower the byte count.
     */
    private void setupWebView()
    {
        BralatroTools.log(this.getClass().getName(), "Setting up webview");
        mWebView.stopLoading();
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new MyWebViewClient());
    }

    /**
     * Runs on the main looper when the test's timeout elapses and reports a result carrying only
     * the URL, the timed-out flag and ERROR_NETWORK_TIMEOUT, with no timing or byte figures.
     */
    public void taskTimedOut()
    {
        if (!isCancelled())
        {
            cancel();
            String url = ((BrowserTest)getTest()).getUrl();
            BralatroTools.log(this.getClass().getName(), "Page timeout: " + url);
            BrowserTestResult result = new BrowserTestResult();
            result.setUrl(url);
            result.setTimedOut(true);
            result.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
            getListener().taskTimedOut(this, result);
        }
    }

    @Override
    protected void doTask()
    {
        try
        {
            mTimeoutHandler = new Handler(Looper.getMainLooper());
            // The timeout is scheduled before the load is posted, using getTest().getTimeout() as
            // the delay in milliseconds.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());

            mTestStartTime = SystemClock.elapsedRealtime();
            // WebView methods must run on the main thread, so loadUrl is posted to the main
            // looper; an exception inside that runnable is dropped, leaving the timeout to end the
            // test.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        String url = ((BrowserTest)getTest()).getUrl();
                        BralatroTools.log(this.getClass().getName(), "Loading URL:" + ((BrowserTest)getTest()).getUrl());
                        mWebView.loadUrl(url);
                    }
                    catch (Exception e)
                    {}
                }
            });
        }
        catch (Exception e)
        {
            // An exception while scheduling is reported as ERROR_INTERNAL_ERROR, unless the task
            // is already cancelled.
            if (!isCancelled())
            {
                BralatroTools.logException(this.getClass().getName(), e);
                cancel();
                BrowserTestResult result = new BrowserTestResult();
                result.setUrl(((BrowserTest)getTest()).getUrl());
                result.setErrorCode(BrowserTestResult.ERROR_INTERNAL_ERROR);
                getListener().taskError(self, e, result);
            }
        }
    }

    @Override
    public void cancelTask()
    {
        killTimeout();
        // Stopping and destroying the WebView are posted to the main looper for the same thread
        // rule as the load; the pending timeout is removed first.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    mWebView.stopLoading();
                    if (mOwnsWebView)
                    {
                        mWebView.destroy();
                    }
                }
                catch (Exception e)
                {}
            }
        });

    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            if (!isCancelled())
            {
                // Only the first start records the start time and the starting received-byte count
                // (index 0 of the counters read for this app's uid); any later start is a redirect
                // and is only logged.
                if (mPageStartedTime == 0)
                {
                    BralatroTools.log(this.getClass().getName(), "Page started: " + url);
                    mPageStartedTime = SystemClock.elapsedRealtime();
                    long[] result = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                    bytesStart = result[0];
                }
                else
                {
                    BralatroTools.log(this.getClass().getName(), "Redirect started: " + url);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            if (!isCancelled())
            {
                cancel();
                BrowserTestResult result = new BrowserTestResult();
                endTime = SystemClock.elapsedRealtime();
                long[] finalResult = BralatroTrafficStats.getUidRxTxBytes(android.os.Process.myUid());
                bytesEnd = finalResult[0];

                // Example: a test start of 1000, a first page start of 1250 and a finish of 3250
                // give a ping time of 250 ms and a duration of 2000 ms; bytes are the
                // received-count difference between the page start and the finish.
                long duration = endTime - mPageStartedTime;
                long bytesReceived = bytesEnd - bytesStart;
                BralatroTools.log(this.getClass().getName(), "Page finished: " + url + " (" + duration + " ms, " + bytesReceived + " bytes)");
                result.setUrl(((BrowserTest)getTest()).getUrl());
                result.setPageLoadTime(duration);
                result.setTestBytesReceived(bytesReceived);
                result.setPingTime(mPageStartedTime - mTestStartTime);
                result.setOrder(((BrowserTest)getTest()).getOrder());
                result.setLabel(((BrowserTest)getTest()).getLabel());
                // Without a recorded page start or starting byte count, the figures above are not
                // usable, so an ERROR_INVALID_URL result is reported instead of the filled one.
                if (mPageStartedTime == 0 || bytesStart == -1)
                {
                    BrowserTestResult invalidUrlResult = new BrowserTestResult();
                    invalidUrlResult.setUrl(((BrowserTest)getTest()).getUrl());
                    invalidUrlResult.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
                    getListener().taskError(self, new Exception("Invalid URL"), invalidUrlResult);
                }
                else
                {
                    getListener().taskComplete(self, result);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (!isCancelled())
            {
                cancel();
                BralatroTools.log(this.getClass().getName(), "Page error: " + failingUrl);
                BrowserTestResult result = new BrowserTestResult();
                result.setUrl(((BrowserTest)getTest()).getUrl());
                // Maps WebViewClient error codes onto the result's codes; for example
                // ERROR_BAD_URL becomes ERROR_INVALID_URL (5), and any code not listed here
                // becomes ERROR_NETWORK_ERROR.
                if (errorCode == WebViewClient.ERROR_TIMEOUT)
                {
                    result.setTimedOut(true);
                    result.setErrorCode(BrowserTestResult.ERROR_NETWORK_TIMEOUT);
                }
                else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND)
                {
                    result.setErrorCode(BrowserTestResult.ERROR_FILE_NOT_FOUND);
                }
                else if (errorCode == WebViewClient.ERROR_BAD_URL)
                {
                    result.setErrorCode(BrowserTestResult.ERROR_INVALID_URL);
                }
                else
                {
                    result.setErrorCode(BrowserTestResult.ERROR_NETWORK_ERROR);
                }
                getListener().taskError(self, new Exception(description), result);
            }
        }
    }

}
