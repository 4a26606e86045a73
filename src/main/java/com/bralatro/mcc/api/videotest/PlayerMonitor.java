/*
 * Base for player monitors. It keeps the playback metrics that subclasses fill through its
 * setters: buffering times, initial buffer size, rebuffer count, error code and reason, URL,
 * resolution and setup time. It also has logging helpers that forward to BralatroTools.
 * performConnectionTest starts a ConnectionTestThread that times an HTTP request to a URL and, for
 * a GET, estimates download speed, then posts the outcome to a listener on the main looper. The
 * thread writes mSetupTime directly, and the failure callbacks write the error code and reason, so
 * these fields also change outside the setters.
 */
package com.bralatro.mcc.api.videotest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class PlayerMonitor {

  private long    mInitialBufferSize = 0;
  private long    mInitialBufferingTime = 0;
  private long    mTotalBufferingTime = 0;
  /**
   * Milliseconds from opening the connection to reading the response status in the last connection
   * test; reset() leaves it unchanged.
   */
  private long    mSetupTime = 0;

  private String  mErrorCode = null;
  private String  mErrorReason = null;
  private String  mUrl = null;

  private int     mReBufferCount = 0;
  private int     mResolution = 0;

  // INTERFACE for connectionTest

  public interface ConnectionTestListener
  {
    /**
     * Result codes passed to onConnectionTestResult; the keys below carry the setup time in ms as
     * an int and the bandwidth in bytes per second as a long.
     */
    public static final int   CONNECTION_SUCCESS      = 0;
    public static final int   CONNECTION_FAILED       = 1;
    public static final String SETUP_TIME_EXTRA       = "setup_time";
    public static final String BANDWIDTH_EXTRA        = "bandwidth";

    /**
     * Called on the main thread. The setup time is present once a status line was read, and the
     * bandwidth is present only for a successful GET with a nonzero read time.
     */
    void onConnectionTestResult(int result, Bundle bundle);
  }

  //
  //--- Getter Setter for basic data ---
  //

  public long getInitialBufferSize() {
    return mInitialBufferSize;
  }

  public void setInitialBufferSize(long initialBufferSize) {
    mInitialBufferSize = initialBufferSize;
  }

  public long getInitialBufferingTime() {
    return mInitialBufferingTime;
  }

  public void setInitialBufferingTime(long initialBufferingTime) {
    mInitialBufferingTime = initialBufferingTime;
  }

  public long getTotalBufferingTime() {
    return mTotalBufferingTime;
  }

  public void setTotalBufferingTime(long totalBufferingTime) {
    mTotalBufferingTime = totalBufferingTime;
  }

  public long getSetupTime() {
    return mSetupTime;
  }

  public String getErrorCode() {
    return mErrorCode;
  }

  public void setErrorCode(String errorCode) {
    mErrorCode = errorCode;
  }

  public String getErrorReason() {
    return mErrorReason;
  }

  public void setErrorReason(String errorReason) {
    mErrorReason = errorReason;
  }

  public String getUrl() {
    return mUrl;
  }

  public void setUrl(String url) {
    mUrl = url;
  }
  public int getRebufferCount() {
    return mReBufferCount;
  }

  public void setRebufferCount(int rebufferCount) {
    mReBufferCount = rebufferCount;
  }

  public int getResolution() {
    return mResolution;
  }
  public void setResolution(int resolution) {
    mResolution = resolution;
  }

  public void reset() 
  {
    setInitialBufferingTime(0);
    setInitialBufferSize(0);
    setTotalBufferingTime(0);
    setRebufferCount(0);
    setUrl(null);
    // The error code resets to the "NO_ERROR" marker rather than null, while the reason goes back
    // to null.
    setErrorCode("NO_ERROR");
    setErrorReason(null);
    setResolution(0);
  }

  //
  //--- Logger Functions ---
  //

  protected void logDebug(String className, String text)
  {
    BralatroTools.log(className, text);
  }
  protected void logInfo(String className, String text)
  {
    BralatroTools.logInfo(className, text);
  }
  protected void logError(String className, String text)
  {
    BralatroTools.logError(className, text);
  }
  protected void logException(String className, Exception e)
  {
    BralatroTools.logException(className, e);
  }

  //
  //--- Check the input url if available and calculate the connection setup time ---
  //

  public ConnectionTestThread performConnectionTest(String urlString, boolean bandwidthTest, ConnectionTestListener listener)
  {
    // The thread starts at once; keep the returned object to cancel it.
    ConnectionTestThread testThread = new ConnectionTestThread(urlString, bandwidthTest, listener);
    testThread.start();
    return testThread;
  }

  public class ConnectionTestThread extends Thread
  {
    /**
     * Checked before the request, before the download and in each posted callback; once it is set,
     * no listener call is made.
     */
    public boolean mIsCancelled = false;

    public boolean testThroughput = false;
    public String url = null;
    public ConnectionTestListener listener = null;
    /**
     * Kept as a field so that cancel() on another thread can disconnect it and abort a blocking
     * request.
     */
    public HttpURLConnection con = null;

    public ConnectionTestThread(String url, boolean testThroughput, ConnectionTestListener listener)
    {
      super();
      this.url = url;
      this.testThroughput = testThroughput;
      this.listener = listener;
    }

    public void cancel()
    {
      try
      {
        // The flag is set before disconnecting, so any failure this causes in run() is not
        // reported to the listener.
        mIsCancelled = true;
        if (con != null)
          con.disconnect();
      }
      catch (Exception e)
      {
        // its safe to ignore exceptions here.
      }
    }

    public void run()
    {
      if (mIsCancelled) return;
      // Results are posted to the main looper so that the listener runs on the main thread.
      final Handler handler = new Handler(Looper.getMainLooper());
      final Bundle  bundle = new Bundle();

      InputStream stream = null;

      try {
        long startTime = SystemClock.elapsedRealtime();
        logDebug(this.getClass().getName(), "Testing connection to " + url);

        //----- follow redirects (e.g. status code 302) -----
        HttpURLConnection.setFollowRedirects(true);
        // setFollowRedirects is static, so the call above turns on redirect following for every
        // HttpURLConnection created later in the process.
        con = (HttpURLConnection)new URL(url).openConnection();
        con.setConnectTimeout(5000); //--- 5 seconds ---
        con.setReadTimeout(5000);    //--- 5 seconds ---

        // HEAD only checks reachability and setup time; GET is needed when the body is read for
        // throughput.
        con.setRequestMethod(testThroughput ? "GET" : "HEAD");

        //-----
        int statusCode = con.getResponseCode();
        // getResponseCode sends the request and waits for the status line, so the setup time
        // measured next covers connecting, sending and receiving the response headers.
        String statusMessage = con.getResponseMessage();
        //-----

        mSetupTime = SystemClock.elapsedRealtime() - startTime;
        logDebug(this.getClass().getName(), "Response: " + statusCode + " " + statusMessage + " (" + mSetupTime + " ms)");
        bundle.putInt(ConnectionTestListener.SETUP_TIME_EXTRA, (int)mSetupTime);

        // Any other status, such as 204 or 404, goes to the failure callback.
        if (statusCode == HttpURLConnection.HTTP_OK)
        {
          //----- Calculate Data transmission speed
          if (testThroughput && !mIsCancelled)
          {
            try
            {
              stream = con.getInputStream();
              byte buffer[] = new byte[8096];
              long readStartTime = SystemClock.elapsedRealtime();
              long readTotal = 0;
              long timeToReadSample = 0;
              int read = -1;
              // The limit is checked after each read, so readTotal can pass 3 MiB (3,145,728
              // bytes) by up to one buffer of 8096 bytes.
              while ((read = stream.read(buffer)) != -1)
              {
                readTotal += read;
                timeToReadSample = SystemClock.elapsedRealtime() - readStartTime;
                if (timeToReadSample >= 5000 || readTotal >= (3 * 1024 * 1024)) //--- check for bandwidth test timeout: 5 seconds or >=3MBytes data ---
                {
                  break;
                }
              }
              // A zero elapsed time would divide by zero, so no bandwidth is reported in that
              // case. Example: 3,145,728 bytes in 2,000 ms gives 1,572,864 bytes/s, logged as
              // 12,582 kbps.
              if (timeToReadSample > 0)
              {
                long bandwidth = (readTotal * 1000) / timeToReadSample;
                bundle.putLong(ConnectionTestListener.BANDWIDTH_EXTRA, bandwidth);
                logDebug(this.getClass().getName(), "Bandwidth: " + (bandwidth * 8 / 1000) + " kbps (" + readTotal + " bytes in " + timeToReadSample + " ms, " + bandwidth + " bytes/sec)");
              }
              stream.close();
            }
            catch (Exception e)
            {
              // A failed download still reports success with the setup time, only without the
              // bandwidth.
              logException(this.getClass().getName(), e);
            }
          }
          //--- Success ---
          handler.post(new Runnable() {
            public void run()
            {
              if (listener != null && !mIsCancelled)
              {
                listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_SUCCESS, bundle);
              }
            }
          });
        }
        else
        {
          handler.post(new Runnable() {
            public void run()
            {
              if (listener != null && !mIsCancelled)
              {
                // The error fields are written on the main thread, and only when the result is
                // delivered.
                mErrorCode = "videostreamv2_network_error";
                mErrorReason = "Network Error";
                //----- ERROR CASE -----
                listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, bundle);
              }
            }
          });
        }
      }
      catch (Exception e)
      {
        // Exceptions from URL parsing, connecting, or a disconnect by cancel() land here.
        logException(this.getClass().getName(), e);

        handler.post(new Runnable() {
          public void run()
          {
            if (listener != null && !mIsCancelled)
            {
              mErrorCode = "videostreamv2_network_error";
              mErrorReason = "Network Error";
              listener.onConnectionTestResult(ConnectionTestListener.CONNECTION_FAILED, bundle);
            }
          }
        });
      }
      finally
      {
        try
        {
          // Covers the paths where the download block threw before its own close.
          if (stream != null) stream.close();
        }
        catch (Exception e) {}
        if (con != null) con.disconnect();
      }
    }
  }

  public static String getConnectionTestUrl(Context context)
  {
    // Returns null for any context.
    return null;
  }

}
