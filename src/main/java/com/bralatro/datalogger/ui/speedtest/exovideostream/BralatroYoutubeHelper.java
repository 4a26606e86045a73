/*
 * Static helpers that fetch YouTube data over HTTP on background threads. extractDashUrl requests
 * the video info endpoint for a video id, decodes the form-encoded reply with splitQuery, and
 * hands the "dashmpd" value or a failure code to a YouTubeDashUrlExtractor on the main thread
 * through a Handler. parseDashFile downloads the document at a DASH URL on its own thread in the
 * same way. Both methods return as soon as their thread is started.
 */
package com.bralatro.datalogger.ui.speedtest.exovideostream;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BralatroYoutubeHelper {

    /**
     * Returns at once, and the result arrives later on the main looper. Each outcome (a URL found,
     * the key missing, a non-200 status or an exception) posts exactly one callback.
     */
    public static void extractDashUrl(final String youtubeId, final YouTubeDashUrlExtractor listener) {

        Thread downloadThread = new Thread() {
            public void run() {

                String url = "https://www.youtube.com/get_video_info?&video_id=" + youtubeId;
                HttpURLConnection httpConn = null;
                InputStream responseStream = null;
                int responseCode = 0;
                long elapsedTimeStart = 0L;
                long elapsedTimeEnd = 0L;
                // Bound to the main looper so listener callbacks run on the UI thread rather than
                // on this download thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                final Bundle data = new Bundle();

                try {
                    elapsedTimeStart = SystemClock.elapsedRealtime();

                    Log.d(getClass().getName(), "Getting YouTube video info: " + url);

                    // initialize the http request
                    HttpURLConnection.setFollowRedirects(false);
                    // setFollowRedirects is static and applies to every HttpURLConnection created
                    // later in the process; here it means a redirect reply is not followed and
                    // fails the 200 check.
                    httpConn = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and reading are each limited to 5 s; a timeout throws and is
                    // reported as failure by the catch.
                    httpConn.setConnectTimeout(5000);
                    httpConn.setReadTimeout(5000);
                    httpConn.setRequestMethod("GET");

                    // perform the request
                    responseCode = httpConn.getResponseCode();

                    // The elapsed time is only logged.
                    elapsedTimeEnd = SystemClock.elapsedRealtime();

                    Log.d(getClass().getName(), "Response: " + responseCode + " (" + (elapsedTimeEnd - elapsedTimeStart) + " ms)");

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // Download the response body

                        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
                        responseStream = httpConn.getInputStream();
                        // The whole body is buffered in memory before decoding.
                        byte[] buf = new byte[8096];
                        int count = 0;
                        while ((count = responseStream.read(buf)) != -1) {
                            byteout.write(buf, 0, count);
                        }
                        // Closed here and again in finally; the second close sits inside its own
                        // try.
                        responseStream.close();

                        // The reply is a form-encoded string of key=value pairs, so splitQuery
                        // turns it into lists keyed by name.
                        Map<String,List<String>> videoInfo = splitQuery(byteout.toString("UTF-8"));

                        if (videoInfo.containsKey("dashmpd")) {

                            // Only the first value of a repeated key is used. A "dashmpd" key with
                            // no value gives null, which is posted as failure.
                            final String dashUrl = videoInfo.get("dashmpd").get(0);

                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onStreamResult(dashUrl != null ? YouTubeDashUrlExtractor.EXTRACTION_SUCCESS : YouTubeDashUrlExtractor.EXTRACTION_FAILED, dashUrl);
                                    }
                                }
                            });

                        } else {
                            handler.post(new Runnable() {
                                public void run() {
                                    if (listener != null) {
                                        listener.onStreamResult(YouTubeDashUrlExtractor.EXTRACTION_FAILED, null);
                                    }
                                }
                            });
                        }
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                if (listener != null) {
                                    listener.onStreamResult(YouTubeDashUrlExtractor.EXTRACTION_FAILED, null);
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any exception, such as a malformed URL, a timeout or a decoding error, is
                    // reported as failure.
                    handler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onStreamResult(YouTubeDashUrlExtractor.EXTRACTION_FAILED, null);
                            }
                        }
                    });
                } finally {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Exception e) {

                        }
                    }

                    // Releases the connection on every path.
                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        };

        downloadThread.start();
    }

    /**
     * Returns at once; the download runs on a new thread with the same timeouts and redirect
     * setting as extractDashUrl, and errors are caught without any callback.
     */
    public static void parseDashFile(final String dashUrl, final YouTubeDashParser parser) {

        Thread downloadThread = new Thread() {
            public void run() {

                HttpURLConnection httpConn = null;
                InputStream responseStream = null;
                int responseCode = 0;
                long elapsedTimeStart = 0L;
                long elapsedTimeEnd = 0L;
                final Handler handler = new Handler(Looper.getMainLooper());
                final Bundle data = new Bundle();

                try {
                    elapsedTimeStart = SystemClock.elapsedRealtime();

                    Log.d(getClass().getName(), "Parsing DASH file: " + dashUrl);

                    // initialize the http request
                    HttpURLConnection.setFollowRedirects(false);
                    httpConn = (HttpURLConnection) new URL(dashUrl).openConnection();
                    httpConn.setConnectTimeout(5000);
                    httpConn.setReadTimeout(5000);
                    httpConn.setRequestMethod("GET");

                    // perform the request
                    responseCode = httpConn.getResponseCode();

                    elapsedTimeEnd = SystemClock.elapsedRealtime();

                    Log.d(getClass().getName(), "Response: " + responseCode + " (" + (elapsedTimeEnd - elapsedTimeStart) + " ms)");

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // Download the response body

                        ByteArrayOutputStream byteout = new ByteArrayOutputStream();
                        responseStream = httpConn.getInputStream();
                        byte[] buf = new byte[8096];
                        int count = 0;
                        while ((count = responseStream.read(buf)) != -1) {
                            byteout.write(buf, 0, count);
                        }
                        responseStream.close();

                        String fileText = new String(byteout.toString("UTF-8"));

                    }
                } catch (Exception e) {

                } finally {
                    if (responseStream != null) {
                        try {
                            responseStream.close();
                        } catch (Exception e) {

                        }
                    }

                    if (httpConn != null) {
                        httpConn.disconnect();
                    }
                }
            }
        };

        downloadThread.start();
    }

    /**
     * Splits on "&", URL-decodes keys and values as UTF-8, and collects repeated keys into lists
     * in the order they first appear. For "a=1&a=2&b&c=" it returns a:[1,2], b:[null], c:[null].
     */
    public static Map<String, List<String>> splitQuery(String query) throws NullPointerException, UnsupportedEncodingException {
        final Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        // A null query throws NullPointerException; an empty string yields the single key "" with
        // the list [null].
        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int idx = pair.indexOf("=");
            // The key is the text before the first "="; a pair with no "=", or one that starts
            // with "=", is used whole and undecoded as the key, so "=x" gives the key "=x".
            final String key = idx > 0 ? URLDecoder.decode(pair.substring(0, idx), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<String>());
            }
            // The value is null when there is no "=" or nothing follows it; decoding turns "+"
            // into a space and "%xx" escapes into characters.
            final String value = idx > 0 && pair.length() > idx + 1 ? URLDecoder.decode(pair.substring(idx + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    public interface YouTubeDashParser {

    }

    public interface YouTubeDashUrlExtractor {
        /**
         * Codes passed as iError: success comes with a non-null URL, and failure comes with null.
         */
        int EXTRACTION_SUCCESS  = 0;
        int EXTRACTION_FAILED   = 1;

        void onStreamResult(int iError, String sUrl);
    }
}
