/*
 * Runs the first screen of registration. When the activity is created, it asks whether collection
 * is allowed and sets the title, the body text and the shared continue button from that answer.
 * When collection is allowed, continue leads to the disclaimer or to phone number input; otherwise
 * it closes the app. startRegistration runs SIM and network checks in a fixed order and then
 * either shows an error screen or moves on to number input. On the mobile-data path it first shows
 * a progress dialog while a background thread runs the header enrichment check. mProgressDialog
 * and mHeCheckHttpThread are shared by that path, cancellation and onDestroy.
 */
package com.bralatro.datalogger.ui.registration;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.Notifications;
import com.bralatro.mcc.api.Permissions;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Arrays;

public class WelcomeFragment extends Fragment {
    private static final String TAG = "WelcomeFragment";
    /**
     * Progress dialog for the header enrichment check. It is dismissed on completion, on cancel,
     * when a new check starts and in onDestroy.
     */
    private AlertDialog mProgressDialog;
    /**
     * Thread for the check now in progress, or null before the first one. startRegistration
     * replaces it, and cancel() only marks it so it will not navigate when it finishes.
     */
    private HeCheckHttpThread mHeCheckHttpThread = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_registration_welcome, container, false);
        CommonResources.applyCustomTypeface(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // show a notification if running a non-release build
        try {
            // Reads manifest meta-data of the MccService component. If the component is not
            // declared, NameNotFoundException is printed and the notification step is skipped.
            ComponentName cn = new ComponentName(getContext(), "com.bralatro.mcc.api.MccService");
            ServiceInfo si = getContext().getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
            boolean nonRelease = si.metaData.getBoolean("non_release_build");
            if (nonRelease) {
                String text = "This app has been built as a non-release build, for testing purposes, with an MCC value of " + MccServiceSettings.getOperatorMcc() + " and MNC values of " + Arrays.toString(MccServiceSettings.getOperatorMnc());
                Notifications.createNotification(getContext(), null, text, R.drawable.aptus_notification_icon);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This single answer picks the title, the body text and what the continue button does
        // below.
        boolean collectionAllowed = BralatroTelephonyManager.getInstance(getContext()).isCollectionAllowed();
        BralatroLogger.d(TAG, "collection allowed: " + collectionAllowed);

        String welcomeTitle;
        String welcomeText;

        TextView titleView = (TextView) getView().findViewById(R.id.registration_welcome_screen_title);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        if (collectionAllowed) {
            welcomeTitle = getString(R.string.registration_welcome_title);
        } else {
            welcomeTitle = getString(R.string.registration_attention_title);
        }
        titleView.setText(welcomeTitle);

        String appName = BralatroTools.getAppName(getActivity(), "MCC");


        if (!collectionAllowed) {
            welcomeText = getString(R.string.incorrect_sim_card_used);
        } else {
            // The first placeholder gets the app name (default "MCC" from getAppName) and the
            // second gets the continue label, so the text names the button the user must press.
            welcomeText = String.format(getString(R.string.registration_welcome_text), appName, getString(R.string.command_continue));

            // if on android 6 or above we need to add the permissions required
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                welcomeText += String.format(getString(R.string.registration_welcome_permissions_text), appName);
            }
        }
        TextView welcomeTextView = (TextView) getView().findViewById(R.id.registration_welcome_screen_text);
        welcomeTextView.setText(welcomeText);

        // Both header panels are hidden on this screen. The right panel is shown again only in
        // debug mode, to expose the settings button.
        getActivity().findViewById(R.id.header_btn_left_panel).setVisibility(View.INVISIBLE);
        LinearLayout rightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
        rightPanel.setVisibility(View.GONE);

        ImageButton settingsButton = (ImageButton) rightPanel.findViewById(R.id.header_btn_menu);
        settingsButton.setVisibility(View.GONE);
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            rightPanel.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    displaySettings();
                }
            });
        }

        // The button is looked up in the activity layout, not in this fragment's view, so its
        // listener and text are overwritten each time this runs.
        Button continueButton = (Button) getActivity().findViewById(R.id.continueButton);
        //noinspection deprecation
        continueButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));

        if (collectionAllowed) {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the disclaimer reminder key the default is false, so the first tap
                    // shows DisclaimerFragment. Only a stored true goes straight to number input.
                    SharedPreferences prefs = getActivity().getSharedPreferences("DisclaimerPrefs", Context.MODE_PRIVATE);
                    boolean skipDisclaimer = prefs.getBoolean(getString(R.string.disclaimer_reminder_key), false);
                    if (skipDisclaimer) {
                        displayPhoneNumberInput();
                    } else {
                        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                        // The back stack entry lets back navigation return from the disclaimer to
                        // this screen.
                        fragmentTransaction.addToBackStack("registration_welcome");
                        fragmentTransaction.replace(R.id.fragment_container, new DisclaimerFragment(), "registration_welcome").commit();
                    }
                }
            });
            continueButton.setText(R.string.command_continue);
        } else {
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (getActivity() != null) {
                            // On API 21 and above, finishAndRemoveTask also drops the task from
                            // recents; older versions finish every activity in the affinity. The
                            // process is then killed so nothing keeps running.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                getActivity().finishAndRemoveTask();
                            } else {
                                getActivity().finishAffinity();
                            }
                            Process.killProcess(Process.myPid());
                        }
                    } catch (Exception e) {
                        BralatroLogger.e(TAG, "exitApplication: " + e);
                    }
                }
            });
            continueButton.setText(R.string.command_ok);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 2 is handled; results for other codes are passed to super and
        // otherwise ignored.
        switch(requestCode) {
            case 2: {
                // An empty grantResults array means the request was interrupted, so it counts as
                // denied and shows the alert.
                if (grantResults.length > 0 && Permissions.hasPermissions(grantResults)) {
                    displayPhoneNumberInput();
                } else {
                    // On denial the alert's OK button only closes it, leaving the user on this
                    // screen to try again.
                    AlertDialog.Builder dlgAlert = UITools.buildStandardAlert(getContext(), R.drawable.dialog_alert_icon, R.string.error_no_core_permission_title, R.string.error_no_core_app_permission_text);
                    dlgAlert.setPositiveButton(R.string.command_ok, null);
                    dlgAlert.show();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog from outliving the fragment's window. Cancelling the
        // thread stops it from posting heCheckComplete if its check has not yet returned.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mHeCheckHttpThread != null) {
            mHeCheckHttpThread.cancel();
        }
        super.onDestroy();
    }

    public void displaySettings() {
        // Opens the preference screen; it is reachable only through the settings button wired up
        // in debug mode.
        Intent intent = new Intent(getActivity(), ServicePreferenceActivity.class);
        getActivity().startActivity(intent);
    }

    public void startRegistration() {
        // Checks run in this order and the first match wins: competitor SIM when that is disabled,
        // then no data on a single-SIM device, then a non-operator SIM outside debug mode. For
        // example, in debug mode a non-operator SIM with data on Wi-Fi passes all three and goes
        // straight to number input.
        boolean isUsingCompetitorSim = MccServiceSettings.isUsingCompetitorSim(getActivity());

        // get the telephony manager instance
        final BralatroTelephonyManager phoneManager = BralatroTelephonyManager.getInstance(getContext());

        // only the operator's sim card is allowed in the app (can be disabled in debug mode)
        boolean correctSim = MccServiceSettings.isOperatorSim(String.valueOf(phoneManager.getSimOperator(getContext())));

        // These three lines only write diagnostics; none of their values affects the branches
        // below.
        BralatroLogger.getInstance().log("pallet", "hasOperatorSim: " + phoneManager.hasOperatorSim());
        BralatroLogger.getInstance().log("pallet", "isOperatorSim: " + MccServiceSettings.isOperatorSim(String.valueOf(phoneManager.getSimOperator(getContext()))));
        BralatroLogger.getInstance().log("pallet", "SIM operator: " + phoneManager.getSimOperator(getContext()));

        if (MccServiceSettings.getDisableWithCompetitorSim() && isUsingCompetitorSim) {
            String operator = ThemeTools.getThemedString(getActivity(), R.attr.themeOperatorName, "operator");
            String errorText = String.format(getString(R.string.registration_competitor_sim_text), operator);
            displayError(getString(R.string.registration_competitor_sim_title), errorText);
        } else if (!phoneManager.isDualSim() && !BralatroNetworkTools.hasDataConnection(getActivity())) {
            // if its a single sim device and data is disabled - we warn user
            String errorText = getString(R.string.registration_no_data_connection_text);
            displayError(getString(R.string.registration_no_data_connection_title), errorText);
        } else if (!correctSim && !MccServiceSettings.DEBUG_MODE_ENABLED) {
            String operator = ThemeTools.getThemedString(getActivity(), R.attr.themeOperatorName, "operator");
            String errorText = String.format(getString(R.string.registration_operator_sim_missing_text), operator);
            displayError(getString(R.string.registration_operator_sim_missing_title), errorText);
        } else {
            // if on an operator network enrich headers - otherwise continue
            if (BralatroNetworkTools.isWifiConnected(getActivity())) {
                displayPhoneNumberInput();
            } else {

                BralatroLogger.getInstance().log("pallet", "isEnabledDataOnOperatorSim " + String.valueOf(phoneManager.isEnabledDataUsingOperatorSim()));

                // Any earlier dialog is dismissed before the field is reassigned; otherwise it
                // would stay on screen with nothing left to dismiss it.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                AlertDialog.Builder dlgAlert = UITools.buildStandardProgressAlert(getActivity(), R.string.registration_checkinghe_title, R.string.registration_checkinghe_text);
                // Because the dialog cannot be cancelled, back cannot close it while the thread
                // runs. The only way out is the Cancel button, which goes through cancelHeCheck.
                dlgAlert.setCancelable(false);
                dlgAlert.setNegativeButton(R.string.command_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelHeCheck();
                    }
                });
                mProgressDialog = dlgAlert.create();
                mProgressDialog.show();
                // Cancelling an earlier thread keeps its completion from opening number input a
                // second time.
                if (mHeCheckHttpThread != null) {
                    mHeCheckHttpThread.cancel();
                }
                mHeCheckHttpThread = new HeCheckHttpThread();
                mHeCheckHttpThread.start();
            }

        }
    }

    private void displayPhoneNumberInput() {
        // prepare phone number for input by retrieving any stored phone number
        String phoneNumber = MccServiceSettings.getMsisdn(getActivity());
        if (phoneNumber == null) {
            phoneNumber = "";
        }

        // After this reset, the earlier number survives only in the argument bundle, not in
        // settings.
        MccServiceSettings.setMsisdn(getActivity(), "");

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        NumberInputFragment numberInputFragment = new NumberInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone_number", phoneNumber);
        numberInputFragment.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.addToBackStack("registration_welcome");
        // commitAllowingStateLoss lets this run from a posted callback even after the activity has
        // saved its state, where a plain commit would throw IllegalStateException.
        fragmentTransaction.replace(R.id.fragment_container, numberInputFragment, "registration_number_input").commitAllowingStateLoss();
    }

    private void displayError(String errorTitle, String errorText) {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        ErrorFragment errorFragment = new ErrorFragment();
        Bundle bundle = new Bundle();
        bundle.putString("error_title", errorTitle);
        bundle.putString("error_message", errorText);
        errorFragment.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.addToBackStack("registration_error");
        // Unlike number input, this uses a plain commit, so it expects to be called while the
        // fragment's state is not yet saved.
        fragmentTransaction.replace(R.id.fragment_container, errorFragment, "registration_error").commit();
    }

    /**
     * Runs on the UI thread, posted by the check thread, and always ends on number input.
     */
    public void heCheckComplete() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        displayPhoneNumberInput();
    }

    /**
     * Leaves the user on the welcome screen. The thread may still finish its request, but it will
     * not call heCheckComplete.
     */
    private void cancelHeCheck() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        if (mHeCheckHttpThread != null) {
            mHeCheckHttpThread.cancel();
        }
    }

    private class HeCheckHttpThread extends Thread {
        /**
         * volatile makes the flag set by cancel() on the UI thread visible to the worker thread
         * when it reads the flag.
         */
        private volatile boolean mIsCancelled = false;

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void run() {
            // The activity is fetched once when the thread starts, and the same reference is used
            // for the request and for posting completion.
            FragmentActivity activity = getActivity();
            RegistrationManager registrationManager = RegistrationManager.getInstance(activity);

            try {
                // Exceptions are logged and swallowed, so unless the thread was cancelled, a
                // failed check still leads to heCheckComplete and number input, just as a
                // successful one does.
                registrationManager.performHeaderEnrichementCheck(activity);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }

            // cancel() only sets this flag and does not stop the request. The flag is read only
            // after the check returns. Completion touches the dialog and fragments, so it runs on
            // the UI thread.
            if (!mIsCancelled) {
                activity.runOnUiThread(WelcomeFragment.this::heCheckComplete);
            }
        }
    }
}
