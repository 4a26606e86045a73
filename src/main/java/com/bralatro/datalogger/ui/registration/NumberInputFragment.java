/*
 * Collects a phone number or a fetched token, runs registration with it, then replaces itself with
 * a registered screen or an error screen. In onActivityCreated, when the current operator matches
 * the checked id, a WebView shows a CAS login page; its client watches for a ticket URL, fetches
 * that URL's body off the UI thread and passes it to startRegistration. For every other operator
 * the user types a number and taps the register button. startRegistration validates the input,
 * stores the MSISDN, shows a progress dialog and starts a RegistrationHttpThread, which ends in
 * displayError or registrationComplete; incognito mode skips validation and starts registration on
 * every resume.
 */
package com.bralatro.datalogger.ui.registration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Operators;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationException;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NumberInputFragment extends Fragment implements FragmentBackKeyHandler
{
	/**
	 * Argument key whose string prefills the number field, which is used only outside the WebView
	 * path.
	 */
	public static final String EXTRA_PHONE_NUMBER = "phone_number";

	/**
	 * Country prefix taken from the current theme, or empty; cleanNumber strips it from numbers.
	 */
	private String mCountryCode = "";
	private EditText mPhoneNumberEt;
	private String mPhoneNumber = "";
	/**
	 * The one current registration worker. Starting a new one cancels the previous one, and
	 * onDestroy and cancelRegistration cancel it as well.
	 */
	private RegistrationHttpThread mRegistrationHttpThread;

	private AlertDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{		
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_registration_number, container, false);
		CommonResources.applyCustomTypeface(viewGroup);
		return viewGroup;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		mCountryCode = ThemeTools.getThemedString(getActivity(), R.attr.themePhoneNumberCountryCode, "");

        // The WebView and progress bar are found in the activity's layout. History and cache are
        // cleared, and from KitKat on the cache mode uses cached content before the network.
        mWebView = (WebView) getActivity().findViewById(R.id.casWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.clearHistory();
        mWebView.clearCache(true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // language holds the default locale from when the fragment object was built; only ru and
        // uk change the page locale, and anything else keeps en.
        if (language.equals("ru")) {
            localeString = "ru";
        }
        if (language.equals("uk")) {
            localeString = "uk";
        }
        progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_loader);
        // Fills the %s with the locale, giving for example &compact=true&locale=uk. The field
        // itself is overwritten, so the placeholder is gone after this call.
        kyivstarCasUrlServiceParameters = String.format(kyivstarCasUrlServiceParameters, localeString);
        String encoding;
        // Both branches yield the name UTF-8; the StandardCharsets constant is only used from
        // KitKat on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
            encoding = StandardCharsets.UTF_8.name();
        } else {
            encoding = Charset.forName("UTF-8").name();
        }

        String appPackageName = getActivity().getPackageName();
        String version = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(appPackageName, 0);
            version = pInfo.versionName;
            // Keeps the version name up to the first hyphen, so 1.4.2-release becomes 1.4.2. With
            // no hyphen, indexOf gives -1 and substring throws; the exception is logged and
            // version keeps the full name. If the package lookup itself fails, version stays
            // empty.
            version = version.substring(0, version.indexOf("-"));

        } catch (Exception e) {
            BralatroTools.logException(getClass().getSimpleName(), e);
        }

        // The service URL with the version appended is encoded as a single query value after the
        // base's service= parameter, and the locale parameters are then appended unencoded. If
        // encoding fails, the full URL stays empty.
        String casUrlService = KYIVSTAR_CAS_URL_SERVICE  + version;
        try {
            kyivstarCasUrlFull = KYIVSTAR_CAS_URL_BASE + URLEncoder.encode(casUrlService, encoding) + kyivstarCasUrlServiceParameters;

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only this operator gets the web login, and mPhoneNumberEt then stays null, which later
        // code relies on to tell the two paths apart.
        if(Operators.isCurrentOperator(382L)){
            mWebView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            mWebView.loadUrl(kyivstarCasUrlFull);
            BralatroLogger.getInstance().log(getClass().getSimpleName(), "Loading URL: " + kyivstarCasUrlFull);
        } else {
            mWebView.setVisibility(View.INVISIBLE);
            // Other operators type their number, or confirm the one that header enrichment found
            mPhoneNumberEt = (EditText) getActivity().findViewById(R.id.registration_phonenumber);
            getActivity().findViewById(R.id.registration_register_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // An empty token makes startRegistration read the typed number instead.
                    startRegistration("");
                }
            });
        }

        Bundle arguments = getArguments();
		// mPhoneNumberEt is null on the WebView path, so no prefill happens there.
		if(arguments != null && mPhoneNumberEt != null)
		{
			mPhoneNumberEt.setText(arguments.getString(EXTRA_PHONE_NUMBER));
		}
	}

	@Override
	public void onDestroy()
	{
		// The cancel flag keeps the worker from showing the error or registered screen after this
		// fragment is destroyed.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		if(mRegistrationHttpThread != null)
			mRegistrationHttpThread.cancel();

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Incognito mode needs no number, so registration starts on every resume without any user
		// input.
		if(MccServiceSettings.getIncognitoModeEnabled())
		{
			startRegistration("");
		}
	}

	public void startRegistration(String token)
	{
		boolean incognitoModeEnabled = MccServiceSettings.getIncognitoModeEnabled();

        // A non-empty token, such as the fetched CAS body, is used as given; an empty one falls
        // back to the number field when that field exists.
        if(token.length() <= 0 && mPhoneNumberEt != null){
            token = mPhoneNumberEt.getText().toString();
        }

		// Outside incognito mode, input shorter than seven characters is rejected: 12345 shows the
		// illegal-input dialog, and nothing is stored or started.
		if(!incognitoModeEnabled && token.length() < 7)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			String titleString = getString(R.string.registration_phonenumber_illegal_input_title);
			String messageString = getString(R.string.registration_phonenumber_illegal_input_text);
			String positiveBtnText = getString(R.string.command_ok);

			dialog.setTitle(titleString)
					.setMessage(messageString)
					.setNegativeButton(positiveBtnText, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							dialog.cancel();
						}
					});

			AlertDialog alert = dialog.create();
			alert.show();

			return;
		}

		// Incognito mode clears the stored MSISDN instead of saving one, and mPhoneNumber is
		// updated only outside it.
		if(!incognitoModeEnabled){
			mPhoneNumber = token;
			MccServiceSettings.setMsisdn(getActivity(), mPhoneNumber);
		} else {
			MccServiceSettings.setMsisdn(getActivity(), null);
		}

		// Closes any earlier progress dialog first, so repeated starts leave only one visible.
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		AlertDialog.Builder builder = UITools.buildStandardProgressAlert(getActivity(), R.string.registration_registering_title, R.string.registration_registering_text);
		// With a null builder no dialog is shown, but registration still starts.
		if(builder != null)
		{
			// The dialog can't be dismissed with back or an outside tap; only its Cancel button
			// stops it, through cancelRegistration.
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					cancelRegistration();
				}
			});
			mProgressDialog = builder.create();
			mProgressDialog.show();
		}

		// Cancelling only sets the old worker's flag. Its check still runs to the end, but its
		// outcome is not shown.
		if(mRegistrationHttpThread != null) 
			mRegistrationHttpThread.cancel();

		mRegistrationHttpThread = new RegistrationHttpThread();
		mRegistrationHttpThread.start();

	}

	/**
	 * Normalises a number for the theme's country: after cleanMsisdn it drops leading zeros, then
	 * the country prefix if present, then leading zeros again. With prefix 44 and a cleaned
	 * 00440201234 this gives 440201234, then 0201234, then 201234. Null gives an empty string.
	 */
	public String cleanNumber(String msisdn) {
		if(msisdn == null)
			return "";

		msisdn = BralatroTools.cleanMsisdn(msisdn);

		// remove any leading "0s"
		while(msisdn.startsWith("0")) {
			msisdn = msisdn.substring(1);
		}

		if(mCountryCode.length() > 0) {
			if(msisdn.startsWith(mCountryCode)) {
				msisdn = msisdn.substring(mCountryCode.length());
			}
		}

		while(msisdn.startsWith("0")) {
			msisdn = msisdn.substring(1);
		}

		return msisdn;
	}

	
	/**
	 * Puts an ErrorFragment in the container and pushes it as registration_error, so back returns
	 * here. commitAllowingStateLoss lets the switch go through even after the activity has saved
	 * its state, where a plain commit would throw.
	 */
	public void displayError(String errorTitle, String errorMessage)
	{
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new ErrorFragment();
		
		Bundle arguments = new Bundle();
		arguments.putString(ErrorFragment.EXTRA_ERROR_TITLE, errorTitle);
		arguments.putString(ErrorFragment.EXTRA_ERROR_MESSAGE, errorMessage);
		newFragment.setArguments(arguments);
		
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.addToBackStack("registration_error");
		transaction.replace(R.id.fragment_container, newFragment, "registration_error").commitAllowingStateLoss();
	}
	
	/**
	 * Same transaction pattern as displayError, handing the details to RegisteredFragment under
	 * the key registration_details.
	 */
	public void registrationComplete(RegistrationDetails registrationDetails)
	{
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
		Fragment newFragment = new RegisteredFragment();
		
		Bundle arguments = new Bundle();
		arguments.putSerializable("registration_details", registrationDetails);
		newFragment.setArguments(arguments);
		
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		transaction.addToBackStack("registration_registered");
		transaction.replace(R.id.fragment_container, newFragment, "registration_registered").commitAllowingStateLoss();
	}
	
	/**
	 * Hides the dialog and flags the worker; the MSISDN already saved by startRegistration stays
	 * as it is.
	 */
	public void cancelRegistration()
	{
		if(mProgressDialog != null)
			mProgressDialog.dismiss();

		if(mRegistrationHttpThread != null)
			mRegistrationHttpThread.cancel();
	}

	@Override
	public boolean onBackKeyPressed() {
		// Pops the top back stack entry here, yet returns false, so the caller sees the key as not
		// consumed.
		getFragmentManager().popBackStackImmediate();
		return false;
	}

	/**
	 * Runs the registration check off the UI thread. cancel writes the volatile flag from the UI
	 * thread and run reads it here; the catch blocks also set it, so a failure never goes on to
	 * report completion.
	 */
	private class RegistrationHttpThread extends Thread
	{
		private volatile boolean mIsCancelled = false;

		public void cancel()
		{
			mIsCancelled = true;
		}

		public void run()
		{
			FragmentActivity activity = getActivity();
			RegistrationManager registrationManager = RegistrationManager.getInstance(activity);

			RegistrationDetails registrationDetails = null;
			try {
				registrationDetails = registrationManager.performRegistrationCheck(activity);

				// The popup is marked as shown and the registration time is saved only when the
				// check returns without an exception.
				registrationManager.popupDisplayed(activity);
				MccServiceSettings.setLastRegistrationTimestamp(activity, BralatroTools.currentTimeMillis());
			} catch (RegistrationException e) {
				// Shows the error screen only if nothing cancelled the worker first; setting the
				// flag afterwards makes the final check skip registrationComplete.
				if(!mIsCancelled){
					displayError(getString(R.string.registration_error_title), getString(R.string.registration_error_text));
				}
				mIsCancelled = true;
			} catch (IOException e) {
				// Only this IOException path is logged before showing the same error screen.
				BralatroTools.logException(getClass().getName(), e);
				if(!mIsCancelled){
					displayError(getString(R.string.registration_error_title), getString(R.string.registration_error_text));
				}
				mIsCancelled = true;
			}

			if(!mIsCancelled) {
				registrationComplete(registrationDetails);
			}
		}
	}

    /**
     * Pieces of the CAS login URL assembled in onActivityCreated: the base, the service URL that
     * gets the app version appended, and the locale parameter template.
     */
    private final String KYIVSTAR_CAS_URL_BASE = "https://account.kyivstar.ua/cas/login?service=";
    private String KYIVSTAR_CAS_URL_SERVICE = "https://mqa.kyivstar.ua/CAS_Hashing?version=";
    private String kyivstarCasUrlServiceParameters = "&compact=true&locale=%s";
    private String localeString = "en";

    /**
     * Read once when the fragment object is created, so a later locale change is not seen by this
     * instance.
     */
    final String language = Locale.getDefault().getLanguage();

    private WebView mWebView;
    /**
     * Empty until onActivityCreated builds it, and the target of every reload in the client.
     */
    private String kyivstarCasUrlFull = "";
    private String mCasNumberURL;


    /**
     * Whether the login URL has already been reloaded after a ticket URL; it selects the fetch
     * branch in onPageFinished.
     */
    private Boolean didReload = false;
    ProgressBar progressBar;

    /**
     * Drives the web login: until an MSISDN is received, it watches page loads for a URL
     * containing ticket, reloads the login URL, and then fetches the ticket URL's content.
     */
    private class MyWebViewClient extends WebViewClient {

        /**
         * Errors reported through this older callback are ignored; only the request-based variant
         * below shows the error screen.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // The request-based callback also fires for failed subresources, so any failed
            // resource shows the error screen and stops the page.
            displayError(getString(R.string.registration_error_title), getString(R.string.registration_error_text));
            mWebView.stopLoading();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the navigations reported here.
            return true;
        }

        public void onPageFinished(WebView view, String url) {

            // Hides the spinner 1.5 s after each finished page; the 1 s tick does nothing.
            new CountDownTimer(1500, 1000){

                @Override
                public void onTick(long lisUntilFinished) {}

                @Override
                public void onFinish() {
                    progressBar.setVisibility(View.GONE);
                }
            }.start();

            // Ticket handling runs only until receivedMsisdn is set. Before any reload, a finished
            // ticket page only reloads the full login URL and sets didReload; after that, a ticket
            // page loads its own URL and fetches its body.
            if(url.contains("ticket") && !receivedMsisdn){
                if(didReload){
                    if(url.contains("ticket")){
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        mWebView.clearHistory();
                        mWebView.clearCache(true);
                        mCasNumberURL = url;
                        BralatroLogger.getInstance().log(getClass().getSimpleName(), "Loading CAS number URL: " + mCasNumberURL);
                        mWebView.loadUrl(mCasNumberURL);

                        // getUrlContent waits for the fetch to finish before returning, so it runs
                        // on its own thread and the result is handled back on the UI thread.
                        new Thread(() -> {
                            String result = getUrlContent(mCasNumberURL);
                            BralatroLogger.getInstance().log(getClass().getSimpleName(), "Received CAS MSISDN - " + result);

                            // A null body from a failed fetch, or a detached fragment, ends here
                            // with no change of screen.
                            if(result != null && getActivity() != null) getActivity().runOnUiThread(() -> {
                                // A body shorter than 30 characters counts as a failure; a longer
                                // one becomes the token, which startRegistration stores as the
                                // MSISDN.
                                if(result.length() >= 30){
                                    receivedMsisdn = true;
                                    startRegistration(result);

                                } else {
                                    displayError(getString(R.string.registration_error_title), getString(R.string.registration_error_text));
                                    mWebView.stopLoading();
                                }
                            });
                        }).start();
                    }
                } else {
                    mWebView.getSettings().setJavaScriptEnabled(true);
                    mWebView.clearHistory();
                    mWebView.clearCache(true);
                    BralatroLogger.getInstance().log(getClass().getSimpleName(), "Loading URL: " + kyivstarCasUrlFull);
                    mWebView.loadUrl(kyivstarCasUrlFull);
                    didReload = true;
                }
            }
        }

        /**
         * A ticket URL seen at start triggers an immediate reload of the login URL and sets
         * didReload, so the next finished ticket page goes straight to the fetch branch.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            BralatroLogger.getInstance().log(getClass().getSimpleName(), "Page started loading - " + url);
            if(url.contains("ticket") && !receivedMsisdn){
                mWebView.loadUrl(kyivstarCasUrlFull);
                BralatroLogger.getInstance().log(getClass().getSimpleName(), "Loading URL: " + kyivstarCasUrlFull);
                didReload = true;
            }
        }
    }

    /**
     * Set on the UI thread once a usable body arrives; from then on both callbacks ignore ticket
     * URLs.
     */
    boolean receivedMsisdn = false;
    /**
     * Returns the body read from urlStr, or null on any failure. The read runs on a one-thread
     * executor that is shut down right after submit, while the caller blocks in future.get until
     * it finishes, so this must not run on the UI thread.
     */
    private String getUrlContent(final String urlStr)
    {
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() {
                BufferedReader reader = null;
                try {
                    URL url = new URL(urlStr);

                    InputStreamReader isr = new InputStreamReader(url.openStream());
                    reader = new BufferedReader(isr);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;

                    // readLine strips line endings and they are not added back, so a multi-line
                    // body comes out as one line.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();

                    return stringBuilder.toString();
                } catch (MalformedURLException e) {
					BralatroTools.logException(getClass().getSimpleName(), e);

                } catch (IOException e) {
					BralatroTools.logException(getClass().getSimpleName(), e);
                } catch (Exception e) {
					BralatroTools.logException(getClass().getSimpleName(), e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            BralatroTools.logException(getClass().getSimpleName(), e);
                        }
                    }
                }
                // Reached only after one of the caught exceptions.
                return null;
            }
        };

        ExecutorService exec = Executors.newFixedThreadPool(1);
        Future<String> future = exec.submit(callable);
        exec.shutdown();
        String result = null;
        try {
            result = future.get();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
