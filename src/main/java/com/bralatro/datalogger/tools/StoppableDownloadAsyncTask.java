package com.bralatro.datalogger.tools;

import android.os.AsyncTask;

import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.HttpTools;

/**
 * Downloads one URL as a string off the main thread. Run with execute(url, request): a null
 * request GETs the URL, otherwise the request string is POSTed to it as form data. The listener
 * hears downloadFinished or downloadError, or downloadStopped if the task was cancelled.
 */
public class StoppableDownloadAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "StoppableDownloadAsyncTask";

    private StoppableDownloadAsyncTaskListener mListener;

    private Exception mException = null;

    public StoppableDownloadAsyncTask(StoppableDownloadAsyncTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        String request = params[1];
        try {
            // HttpTools does not use its context argument.
            if (request == null) {
                BralatroTools.log(TAG, "GET " + url);
                return HttpTools.getData(null, url);
            } else {
                BralatroTools.log(TAG, "POST " + url);
                return HttpTools.postData(null, url, request.getBytes("UTF-8"), HttpTools.MIME_TYPE_URL_ENCODED_FORM_DATA, false);
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
            mException = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mException != null) {
            mListener.downloadError(this, mException);
        } else {
            mListener.downloadFinished(this, result);
        }
    }

    @Override
    protected void onCancelled(String result) {
        mListener.downloadStopped(this);
    }
}
