/*
 * Holds the measurements of one browser page-load test and turns them into a JSON object for
 * reporting. A task fills it through the setters. toJson writes the URL, setup time, duration,
 * byte count and inherited error flag, plus a text error code looked up in ERROR_CODES by the
 * inherited numeric code. Label and order are kept on the object but are not written to the JSON.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsertest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import org.json.JSONObject;

public class BrowserTestResult extends TestResult
{
    private String mLabel;
    private long   mOrder;
    private String mUrl;
    /**
     * Time from the test start to the first page-start event, written to the JSON as setup_time.
     */
    private long   mPingTime;
    private long   mPageLoadTime;
    /**
     * Received-byte difference over the page load, written to the JSON as data_downloaded.
     */
    private long   mTestBytesReceived;

    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_FILE_NOT_FOUND = 1;
    public static final int ERROR_NETWORK_ERROR = 2;
    public static final int ERROR_INTERNAL_ERROR = 3;
    public static final int ERROR_NETWORK_TIMEOUT = 4;
    public static final int ERROR_INVALID_URL = 5;
    public static final int ERROR_TASK_TIMEOUT = 6;

    /**
     * Indexed by the ERROR_ constants above, so each name sits at the position of its code; for
     * example code 4 gives NETWORK_TIMEOUT, and a new code needs its name added at the same index.
     */
    public static final String[] ERROR_CODES = new String[]
    {
            "NO_ERROR", "FILE_NOT_FOUND", "NETWORK_ERROR", "INTERNAL_ERROR", "NETWORK_TIMEOUT", "INVALID_URL", "TASK TIMEOUT"
    };

    @Override
    public JSONObject toJson()
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("url", mUrl);
            result.put("setup_time", mPingTime);
            result.put("duration", mPageLoadTime);
            result.put("data_downloaded", mTestBytesReceived);
            if (isError())
            {
                result.put("error", true);
            }
            else
            {
                result.put("error", false);
            }
            // An error code outside 0 to 6 makes the array lookup throw; the catch then writes
            // INTERNAL_ERROR, so a code of 7 becomes that string instead of aborting the remaining
            // object.
            try
            {
                result.put("browser_error_code", ERROR_CODES[getErrorCode()]);
            }
            catch (Exception e)
            {
                result.put("browser_error_code", ERROR_CODES[ERROR_INTERNAL_ERROR]);
            }
        }
        catch (Exception e)
        {
            // A failed put keeps the fields written so far, and the partly filled object is
            // returned rather than null.
            return result;
        }
        return result;
    }

    public String getLabel()
    {
        return mLabel;
    }

    public void setLabel(String label)
    {
        mLabel = label;
    }

    public long getOrder()
    {
        return mOrder;
    }

    public void setOrder(long order)
    {
        mOrder = order;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }

    public long getPingTime()
    {
        return mPingTime;
    }

    public void setPingTime(long pingTime)
    {
        mPingTime = pingTime;
    }

    public long getPageLoadTime()
    {
        return mPageLoadTime;
    }

    public void setPageLoadTime(long pageLoadTime)
    {
        mPageLoadTime = pageLoadTime;
    }

    public long getTestBytesReceived()
    {
        return mTestBytesReceived;
    }

    public void setTestBytesReceived(long testBytesReceived)
    {
        mTestBytesReceived = testBytesReceived;
    }

    @Override
    public String toString()
    {
        return "[" +
                "url=" + mUrl + " " +
                "pageLoadTime=" + mPageLoadTime + " " +
                "size=" + mTestBytesReceived + " " +
                "ping=" + mPingTime +
                "]";
    }
}
