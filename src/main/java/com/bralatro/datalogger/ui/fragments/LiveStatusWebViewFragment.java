/*
 * A WebView fragment that reports a fixed requirements value and returns null from both the
 * download URL and the download request hooks, whatever context and collection are passed.
 */
package com.bralatro.datalogger.ui.fragments;

import android.content.Context;

import com.bralatro.mcc.api.types.DataCollection;

public class LiveStatusWebViewFragment extends WebViewFragment {

    public LiveStatusWebViewFragment() {

    }
    
    @Override
    public int getRequirements() {
        return 525;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        return null;
    }

}
