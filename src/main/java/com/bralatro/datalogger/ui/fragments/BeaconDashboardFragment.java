/*
 * Shows a web page in a WebView inside the host activity's header layout, and takes over the
 * header's title, back button and spinner. The URL comes from the fragment arguments and gets a
 * random "r" query parameter before loading. Back presses step through the WebView history or
 * close the fragment by popping the back stack. The fragment also closes when a page links to a
 * close marker URL, or on the next back press after a load error. Page events from MyWebViewClient
 * toggle the header spinner.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Random;

public class BeaconDashboardFragment extends BoundFragment implements GridActivityExtensions {
    /**
     * The argument key for the page address. A second key, "title_string", sets the header label.
     */
    public static final String EXTRA_URL = "url";

    private WebView mWebView;
    private ImageButton mBackButton;
    private ProgressBar mSpinner;

    /**
     * Set once a load error has been shown, so that any later back press closes the fragment
     * instead of walking the WebView history.
     */
    private boolean backClosesWebView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String url = null;

        Bundle args = getArguments();
        // Without arguments the header title is left as the previous screen set it, and url stays
        // null, so no page is loaded.
        if (args != null) {
            url = args.getString(EXTRA_URL);
            String title = args.getString("title_string");
            // A title shows the small logo with the label. No title shows the large logo and hides
            // the label.
            if (title != null) {
                getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
                getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
                TextView titleView = (TextView)getActivity().findViewById(R.id.header_title_label);
                if (titleView != null) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            } else {
                getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.GONE);
                getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.VISIBLE);
                TextView titleView = (TextView)getActivity().findViewById(R.id.header_title_label);
                if (titleView != null) {
                    titleView.setVisibility(View.GONE);
                }
            }
        }

        // These header views live in the activity's layout, not in this fragment's view, so they
        // are found through getActivity().
        LinearLayout leftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
        leftPanel.setVisibility(View.VISIBLE);
        mBackButton = (ImageButton)leftPanel.findViewById(R.id.header_btn_back);
        mBackButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        LinearLayout rightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
        rightPanel.setVisibility(View.VISIBLE);

        View menuButton = getActivity().findViewById(R.id.header_btn_menu);
        menuButton.setVisibility(View.GONE);

        View indicator = getActivity().findViewById(R.id.header_registration_indicator);
        indicator.setVisibility(View.GONE);

        mSpinner = (ProgressBar)getActivity().findViewById(R.id.header_spinner);
        // The spinner stays visible until onPageFinished or onReceivedError hides it.
        mSpinner.setVisibility(View.VISIBLE);

        mWebView = (WebView)getView().findViewById(R.id.webview);

        // A random number is appended to the URL before it is loaded
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.clearHistory();
        if (url != null) {
            url = url + (url.contains("?") ? "&" : "?") + "r=" + new Random().nextInt();
            BralatroTools.log(getClass().getName(), "URL: " + url);
            loadUrl(url);
        }
    }

    /**
     * Returns true when the back press was handled, either by moving back in history or by popping
     * the fragment. It returns false when there is no WebView, or when closing fails for lack of a
     * fragment manager.
     */
    public boolean goBack() {
        if (mWebView == null) {
            return false;
        }

        String pageTitle = mWebView.getTitle();
        BralatroTools.log(getClass().getName(), "PageTitle:" + pageTitle);

        // The fragment closes outright after an error, when the page has no title, when the title
        // is "first_page" or "last_page" in any case, or when the title contains "404" or "500".
        // Otherwise the WebView history is used.
        if (backClosesWebView || pageTitle == null ||
                (pageTitle != null && pageTitle.equalsIgnoreCase("first_page")) ||
                (pageTitle != null && pageTitle.equalsIgnoreCase("last_page")) ||
                (pageTitle != null && pageTitle.contains("404")) ||
                (pageTitle != null && pageTitle.contains("500"))) {
            mWebView.stopLoading();
            return closeWebView();
        } else {
            if (mWebView.canGoBack()) {
                mWebView.stopLoading();
                mWebView.goBack();
                return true;
            } else {
                mWebView.stopLoading();
                // With no history left to go back to, back leaves the fragment instead.
                return closeWebView();
            }
        }
    }


    /**
     * Does nothing before onActivityCreated has set mWebView.
     */
    public void loadUrl(String url) {
        if (mWebView != null) {
            if (!(url.toLowerCase().startsWith("http://")) && !(url.toLowerCase().startsWith("https://"))) {
                url = "http://" + url;
            }

            // History is cleared before each load, so back from the new page closes the fragment
            // instead of returning to an earlier one.
            mWebView.clearHistory();
            mWebView.loadUrl(url);
        }
    }

    /**
     * Returns false when the fragment is not attached to a fragment manager, so there is nothing
     * to pop.
     */
    public boolean closeWebView() {
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Shows the description in an OK dialog, then sets the flag that makes the next back press
     * close the fragment.
     */
    public void displayError(int code, String description) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(description)
                .setPositiveButton(R.string.command_ok, null)
                .show();
        backClosesWebView = true;
    }

    @Override
    public int getRequirements() {
        // Declares that this screen needs a data connection.
        return DATA_CONNECTION_REQUIRED;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection collection) {
        // Returns null for both download hooks, because this screen has nothing to download.
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection collection) {
        return null;
    }

    @Override
    public boolean onBackKeyPressed() {
        // The activity's back key is routed through the same logic as the header back button.
        return goBack();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The markers are matched without regard to case anywhere in the URL. Returning true
            // cancels the load and closes the fragment, and returning false lets the WebView load
            // the page itself.
            if (url.toLowerCase().contains("close_questionnaire") || (url.toLowerCase().contains("close_page"))) {
                closeWebView();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mSpinner.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mSpinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The spinner is hidden before the dialog is shown, so it does not keep spinning
            // behind the error.
            mSpinner.setVisibility(View.GONE);
            BralatroTools.log(getClass().getName(), "Error Code: " + errorCode + " ("+ description + ")");
            displayError(errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

}
