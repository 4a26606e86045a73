/*
 * Builds the outcome list for a group of page loads, one record per URL, and turns it into JSON. A
 * successful load stores its setup time, load duration and byte count, while a failed load stores
 * zeros, an error flag and the code NETWORK_ERROR. Both adders create the list on first use and
 * ignore a null URL. toJson wraps the records with a type and timestamp, and toJsonArray returns
 * only the records.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.browsergrouptest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BrowserGroupTestResult extends TestResult {

    private ArrayList<UrlResult> mResults;

    /**
     * The setupTime argument is kept in pingTime and comes out under the key setup_time.
     */
    public void addTestResult(String url, String label, long loadTime, long setupTime, long bytesDownloaded) {

        if (url == null) {
            return;
        }

        // The list is created on first add, so it stays null for a result that never received any
        // record.
        if (mResults == null) {
            mResults = new ArrayList<>();
        }

        UrlResult urlResult = new UrlResult();
        urlResult.url = url;
        urlResult.loadTime = loadTime;
        urlResult.pingTime = setupTime;
        urlResult.pageSize = bytesDownloaded;
        urlResult.label = label;
        urlResult.error = false;
        urlResult.errorCode = "NO_ERROR";
        mResults.add(urlResult);
    }

    /**
     * BrowserGroupTestTask uses this for both WebView errors and timeouts, so the two cases share
     * the NETWORK_ERROR code.
     */
    public void addTestResultError(String url, String label) {
        if (url == null) {
            return;
        }

        if (mResults == null) {
            mResults = new ArrayList<>();
        }

        UrlResult urlResult = new UrlResult();
        urlResult.url = url;
        urlResult.loadTime = 0;
        urlResult.pingTime = 0;
        urlResult.pageSize = 0;
        urlResult.label = label;
        urlResult.error = true;
        urlResult.errorCode = "NETWORK_ERROR";
        mResults.add(urlResult);
    }

    public JSONArray toJsonArray() {
        JSONArray array = new JSONArray();
        // A failure while serializing one record is swallowed, and the array holds whatever was
        // put before it.
        try {
            if (mResults != null) {
                for (UrlResult urlResult : mResults) {
                    array.put(urlResult.toJson());
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return array;
    }

    @Override
    public JSONObject toJson() {
        // If nothing was ever added, mResults is null and the loop throws, so the catch makes this
        // method return null, whereas toJsonArray returns an empty array.
        try {
            JSONObject json = new JSONObject();

            json.put("type", "browser");
            json.put("timestamp", this.getTimestamp());

            JSONArray results = new JSONArray();
            for (UrlResult urlResult : mResults) {
                results.put(urlResult.toJson());
            }

            json.put("json_browser_test_results", results);

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fields map to JSON keys as pingTime to setup_time, loadTime to duration and pageSize to
     * data_downloaded.
     */
    private class UrlResult {
        public String url;
        public long pingTime;
        public long loadTime;
        public long pageSize;
        public String label;
        public boolean error = false;
        public String errorCode = null;

        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("url", url);
                json.put("setup_time", pingTime);
                json.put("duration", loadTime);
                json.put("data_downloaded", pageSize);
                json.put("error", error);
                // A null label leaves the key out instead of writing an empty value.
                if (label != null) {
                    json.put("label", label);
                }
                json.put("browser_error_code", errorCode);
            } catch (Exception e) {
                // do nothing
            }
            return json;
        }
    }

}
