package com.bralatro.mcc.api.speedtest;

import android.content.Context;
import android.os.AsyncTask;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.HttpTools;

/**
 * Fetches the speed test setup file and hands its URLs to the SpeedTestTaskInterface.
 *
 * Setup file format: plain UTF-8 text, one key=value pair per line. The keys are
 *
 *   download_url_wifi=http://host/path/large-file
 *   upload_url_wifi=http://host/path/upload-handler
 *   download_url_cellular=http://host/path/large-file
 *   upload_url_cellular=http://host/path/upload-handler
 *   ping_url_cellular=http://host/path/small-file
 *   ping_url_wifi=http://host/path/small-file
 *
 * The split is at the first '=' and keys and values are trimmed. Lines without '=' (such as
 * blank lines or comments) and unknown keys are ignored. A key that is missing or has an empty
 * value is passed on as null, and the manager then keeps the URLs it already had: download and
 * upload URLs are used only when all four are given, and ping URLs only when both are.
 *
 * If the file cannot be fetched, testError is called instead.
 */
public class SetupTestTask extends AsyncTask<Void, Void, String> {

    public static final String KEY_DOWNLOAD_URL_WIFI = "download_url_wifi";
    public static final String KEY_UPLOAD_URL_WIFI = "upload_url_wifi";
    public static final String KEY_DOWNLOAD_URL_CELLULAR = "download_url_cellular";
    public static final String KEY_UPLOAD_URL_CELLULAR = "upload_url_cellular";
    public static final String KEY_PING_URL_CELLULAR = "ping_url_cellular";
    public static final String KEY_PING_URL_WIFI = "ping_url_wifi";

    private SpeedTestTaskInterface mParent;
    private Context mContext;
    private String mConfigUrl;
    private String mError = null;

    public SetupTestTask(SpeedTestTaskInterface parent, Context context, String configUrl) {
        super();
        mParent = parent;
        mContext = context;
        mConfigUrl = configUrl;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            BralatroTools.log(getClass().getName(), "Fetching speed test setup from " + mConfigUrl);
            return HttpTools.getData(mContext, mConfigUrl);
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            mError = "Network Error";
            return null;
        }
    }

    @Override
    protected void onPostExecute(String setup) {
        super.onPostExecute(setup);
        if (isCancelled()) {
            return;
        }
        if (setup == null) {
            mParent.testError(mError != null ? mError : "Network Error");
            return;
        }

        String downloadUrlWifi = null;
        String uploadUrlWifi = null;
        String downloadUrlCellular = null;
        String uploadUrlCellular = null;
        String pingUrlCellular = null;
        String pingUrlWifi = null;

        String[] lines = setup.split("\r?\n");
        for (String line : lines) {
            int separator = line.indexOf('=');
            if (separator < 0) {
                continue;
            }
            String key = line.substring(0, separator).trim();
            String value = line.substring(separator + 1).trim();
            if (value.length() == 0) {
                value = null;
            }

            if (key.equals(KEY_DOWNLOAD_URL_WIFI)) {
                downloadUrlWifi = value;
            } else if (key.equals(KEY_UPLOAD_URL_WIFI)) {
                uploadUrlWifi = value;
            } else if (key.equals(KEY_DOWNLOAD_URL_CELLULAR)) {
                downloadUrlCellular = value;
            } else if (key.equals(KEY_UPLOAD_URL_CELLULAR)) {
                uploadUrlCellular = value;
            } else if (key.equals(KEY_PING_URL_CELLULAR)) {
                pingUrlCellular = value;
            } else if (key.equals(KEY_PING_URL_WIFI)) {
                pingUrlWifi = value;
            }
        }

        mParent.speedTestSetupFinished(downloadUrlWifi, uploadUrlWifi, downloadUrlCellular, uploadUrlCellular,
                mConfigUrl, pingUrlCellular, pingUrlWifi);
    }
}
