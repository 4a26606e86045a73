/*
 * Shows a web page inside the activity's shared header and handles back navigation for it.
 * onActivityCreated reads the URL and "title_string" from the arguments and sets up the header
 * title, back button and logo. For questionnaire or FAQ titles it replaces the URL, then installs
 * a client and hands the URL to loadUrl. The header back button and onBackKeyPressed both go
 * through goBack, which either steps back in WebView history or pops the fragment through
 * closeWebView. A load error shows a dialog through displayError and sets backClosesWebView, so
 * the next back press closes the fragment instead of walking history.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

public class WebViewFragment extends BoundFragment implements GridActivityExtensions{

    private static final String TAG = " WebViewFragment";
    
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_BROWSER_URL = "browser_url";

    private ImageButton mBackButton;
    /**
     * Set only by displayError; once true, goBack closes the fragment whatever the page title or
     * history.
     */
    private boolean backClosesWebView = false;
    private WebView mWebView;

    private ProgressBar mSpinner;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        return inflater.inflate(R.layout.fragment_webview, container, false);
        
    }
    
    /**
     * Method that is called when the WebViewFragment is destroyed.
     * Responsible for cleaning the cache.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWebView.clearCache(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        String url = null;
        
        Bundle bundle = getArguments();
        
        if (bundle != null) {
            
            // Get the URL that should be loaded
            url = bundle.getString(WebViewFragment.EXTRA_URL);
            
            // The screen size is read here but used only when building the questionnaire URL.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            
            // Change the title label caption
            TextView textTitleLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
            String titleString = bundle.getString("title_string");
            // Titles containing "Registration" leave the header label untouched; the branch
            // further down shows the large logo and hides the menu button for them instead.
            if (!titleString.contains("Registration")){
                textTitleLabel.setText(titleString);
                textTitleLabel.setVisibility(View.VISIBLE);
            }

            // Configure the back button
            ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
            backButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                   // The result of goBack is ignored here; the click always just navigates back or
                   // closes.
                   goBack();
                }
            });

            backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
            backButton.setVisibility(View.VISIBLE);

            // Determine if the registration logo should be shown
            ImageView logoImageView = (ImageView) getActivity().findViewById(R.id.header_title_logo_large);
            // The large logo is hidden by default and made visible again only for registration
            // titles.
            logoImageView.setVisibility(View.INVISIBLE);

            // Choose the header layout or the URL based on the title
            if (titleString.contains("Registration")) {
                ((ImageButton) getActivity().findViewById(R.id.header_btn_menu)).setVisibility(View.GONE);
                logoImageView.setVisibility(View.VISIBLE);
            }


            else if (titleString.contains(getResources().getString(R.string.icon_feedback_questionnaire))) {
                String imei = BralatroTools.getImei(getContext());
                String appOperator = 382 + "";
                // The questionnaire URL is built from the IMEI, the fixed app operator 382 and the
                // screen size in pixels, for example 1080 by 2340.
                url = MccServiceSettings.questionnaireUrl(imei, Integer.parseInt(appOperator), width, height);
            }

            else if (titleString.contains(getResources().getString(R.string.icon_faqs))) {
                url = "https://downloads.example/app/faq";
            }

        }


        mWebView = (WebView) getView().findViewById(R.id.webview);

        //making the WebView buttons clickeable
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The client set here is replaced further down by the anonymous subclass, which is the one
        // that handles page events.
        mWebView.setWebViewClient(new MyWebViewClient());
        // Disable the saving of history and  caching content
        mWebView.clearHistory();
        mWebView.clearCache(true);



        WebViewClient mWebViewClient = new MyWebViewClient()
        {
            // Per client instance, so only the first load error on this view checks connectivity;
            // later errors skip the no-data dialog.
            private boolean isFirstFail=true;
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // "CLOSE_QUESTIONNAIRE" is left to load, so onPageStarted thanks the user as it closes.
                return !url.contains("CLOSE_QUESTIONNAIRE") && super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.contains("CLOSE_QUESTIONNAIRE")) {

                    // This is the only close path that thanks the user; lowercase close URLs are
                    // caught earlier by the base shouldOverrideUrlLoading and close without the
                    // toast.
                    Toast.makeText(getContext(),getString(R.string.questionnaire_feedback_response),Toast.LENGTH_SHORT).show();

                    mWebView.stopLoading();

                    closeWebView();
                }
            }

            @Override
            public void onPageFinished (WebView view, String url){
                super.onPageFinished(view, url);
            }


            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);


                //if it's the first fail and there is no internet, throw alert
                if (isFirstFail) {
                    isFirstFail = false;
                    // The dialog is shown only if the first error happens while the device has no
                    // data connection.
                    if (!BralatroNetworkTools.hasDataConnection(getActivity())) {
                        //get resources
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String title = getActivity().getString(R.string.registration_no_data_connection_title);
                                String message = getActivity().getString(R.string.registration_no_data_connection_text);
                                String btnOk = getActivity().getString(R.string.command_ok);

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setPositiveButton(btnOk, new DialogInterface.OnClickListener() {
                                            // Pressing OK stops the load, hides the spinner and
                                            // pops this fragment, returning to the previous
                                            // screen.
                                            public void onClick(DialogInterface dialog, int id) {
                                                mWebView.stopLoading();
                                                if (mSpinner != null)
                                                    mSpinner.setVisibility(View.GONE);
                                                if (getFragmentManager() != null)
                                                    getFragmentManager().popBackStack();
                                            }
                                        });
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        };

        mWebView.setWebViewClient(mWebViewClient);

        // Only attempt to load the URL if it was received
        if (url != null) {

            BralatroTools.log(getClass().getName(), "URL: " + url);
            loadUrl(url);

        }
        
    }
    
    
    public void onBackPressed()
    {
        // With returnValue fixed at false, this method only logs; real back-key handling goes
        // through onBackKeyPressed.
        Boolean returnValue = false;    //return value of whether backpress functionality has been intercepted
        if (returnValue == false) {
            Log.d(TAG,"onBackPressed: SAM");
        }
        else {
            super.onBackKeyPressed();
        }
    }
    
    /**
     * Returns true when it stepped back in history or popped the fragment, and false when there is
     * no WebView yet or no fragment manager.
     */
    public boolean goBack() {
        
        if (mWebView == null) return false;
        
        String pageTitle = mWebView.getTitle();
        
        // If the webview has no history or a 404 has been thrown, then this will be a single page
        if (backClosesWebView ||
                pageTitle == null ||
                pageTitle.equalsIgnoreCase("first_page") ||
                pageTitle.equalsIgnoreCase("last_page") ||
                pageTitle.contains("404") ||
                pageTitle.contains("500")) {
            
            mWebView.stopLoading();
            return closeWebView();
            
        }
        // Otherwise, if there is history then go back through the history
        else {
            
            if (mWebView.canGoBack()) {

                mWebView.stopLoading();
                mWebView.goBack();
                return true;
                
            }
            
            
        }
        
        // Reached when the page is not a single page but there is no history to go back to, so
        // back leaves the screen.
        mWebView.stopLoading();
        return closeWebView();
        
        
    }

    /**
     * Does nothing until onActivityCreated has assigned mWebView.
     */
    public void loadUrl(String url) {
        
        // Check that the webView is not null (i.e. WebView has been created)
        if (mWebView != null) {
            
            // Check if the URL starts with http (lower case) or https (lower case)
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
                
                // If it does not then we will append http to it
                url = "http://" + url; 
            }
            
            // Clearing history before the load makes the new page the first entry, so goBack
            // closes the fragment from it instead of returning to an earlier page.
            mWebView.clearHistory();

            mWebView.loadUrl(url);
            
        }
        
    }

    /**
     * Returns true only if a fragment manager was available to pop the back stack.
     */
    public boolean closeWebView() {
        
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
            return true;
        }
        
        return false;

    }

    /**
     * Only the message is shown; after the dialog, back presses close the fragment rather than
     * stepping through history.
     */
    public void displayError(int errorCode, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton(R.string.command_ok, null);
        
        builder.show();
        
        backClosesWebView = true;
        
    }

    /**
     * Base client behaviour: closes on close URLs, drives the spinner on page start and finish,
     * and reports load errors.
     */
    private class MyWebViewClient extends WebViewClient {
        
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Matching is case-insensitive here, so "CLOSE_PAGE" and "close_page" both close the
            // fragment and block the load.
            if (url.toLowerCase().contains("close_questionnaire") || url.toLowerCase().contains("close_page")) {
                
                closeWebView();
                return true;
                
            }
            
            return false;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            
            if (mSpinner != null) mSpinner.setVisibility(View.GONE);

        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	super.onPageStarted(view, url, favicon);
        	        	
        	if (mSpinner != null) mSpinner.setVisibility(View.VISIBLE);
        	
        }
        
        /**
         * Legacy error callback: hides the spinner, logs the code and description, and shows them
         * in the error dialog.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            
            if (mSpinner != null) mSpinner.setVisibility(View.GONE);

            BralatroTools.log(getClass().getName(), "Error Code: " + errorCode + " (" + description + ")");
            
            displayError(errorCode, description);
            
            super.onReceivedError(view, errorCode, description, failingUrl);
       
        }

    }

    @Override
    public String getDownloadUrl(Context context, DataCollection identity) {
        // No download URL or request is supplied by this screen; both methods return null.
        return null;
    }

    @Override
    public boolean onBackKeyPressed() {
        // Hardware back delegates to goBack, so it behaves exactly like the header back button.
        return goBack();
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection identity) {
        return null;
    }

    @Override
    public int getRequirements() {
        return 513;
    }
}
