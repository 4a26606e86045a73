/*
 * Runs the report screen where the user describes a chosen problem type, sets when it happened,
 * checks the location and sends the report. Arguments from the previous screen set the event type,
 * its label and icon, and the indoor flag. A static LiveData holds the problem time: onCreateView
 * seeds it, and its observer either broadcasts the formatted time back to this fragment's receiver
 * or opens the time picker. onActivityCreated wires the header location button (with a one-time
 * tour overlay), the send button and the theme-dependent feedback-number and language fields.
 * sendReport checks the input, fills a device-state snapshot, stores and queues it, asks the
 * service to send it and then shows a confirmation that unwinds the report screens.
 */
package com.bralatro.datalogger.ui.sendreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.AppMcc;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ActivityMain;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.fragments.SetUserLocationMapFragment;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.sql.Timestamp;
import java.text.DateFormat;

import tourguide.tourguide.TourGuide;

public class ProblemMessageFragment extends BoundFragment {

    private static final String TAG = "ProblemMessageFragment";

    /**
     * Event subtype chosen on the previous screen; it picks which alert timestamps sendReport
     * clears and is passed on to the map screen.
     */
    private int mEventTypeId = 0;
    private String mEventTypeReadableString = "";
    private int mEventTypeIconResId = 0;
    /**
     * Indoor flag from the arguments; it is shown next to the accuracy, stored in the snapshot and
     * forwarded to the map screen.
     */
    private boolean mIsIndoors = false;
    /**
     * Manual location override read in onCreateView. When non-null it is treated as a user-set
     * location, both for display and when it is attached to the sent snapshot.
     */
    private Location mLocation;
    private String mUserMessage = "";
    /**
     * Non-null only while the tour overlay is on screen; the back key, the overlay tap, the
     * delayed hide action and onDestroy all clean it up and reset it to null.
     */
    private TourGuide mTourGuideHandler;
    /**
     * Set only in onCreateView, and only for two specific app themes; both flags also control the
     * layouts shown in onActivityCreated and the extra data added in sendReport.
     */
    private boolean displayFeedbackNumberPrompt = false;
    private boolean displayLanguagePrompt = false;
    private Spinner mLanguageSpinner = null;
    private EditText mFeedbackNumber = null;

    /**
     * Fallback location used by refreshUserLocation when no manual override is held. It persists
     * between calls, so a value found earlier is still shown if both sources return null later.
     */
    private Location tempLocation;

    /**
     * Time picker kept across observer calls, so a new one is built only when none exists or the
     * last one is no longer added.
     */
    private DialogFragment newFragment;

    private TextView problemDateTime;

    /**
     * Static, so it holds the problem time independently of any single fragment instance.
     * sendReport reads getProblemDateTime from it as the user's problem time.
     */
    static MutableLiveData<ProblemDateTimeModel> problemDataTimeMutableLiveData = new MutableLiveData<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only two combinations act: a zero temporary value with the finished flag set publishes
        // the final time, and a non-zero temporary value with the flag clear asks for the time.
        // Every other combination does nothing.
        Observer<ProblemDateTimeModel> problemDateTimeModelObserver = new Observer<ProblemDateTimeModel>() {
            @Override
            public void onChanged(ProblemDateTimeModel problemDateTimeModel) {

                boolean isProblemFinished = problemDateTimeModel.getTempProblemFinished();
                long itemData = problemDateTimeModel.getTempProblemDateTime();

                if (itemData == 0 && isProblemFinished) {
                    // Formats the stored problem time with the default locale's date-time format
                    // and sends it as a local broadcast. mUpdateReceiver writes it into
                    // problemDateTime, but only while it is registered, between onStart and
                    // onStop.
                    ProblemDateTimeModel problemDateTimeModel1 = problemDataTimeMutableLiveData.getValue();
                    Timestamp timestamp = new Timestamp(problemDateTimeModel1.getProblemDateTime());
                    String time = DateFormat.getDateTimeInstance().format(timestamp);
                    Intent updateIntent = new Intent(NEW_TIME_RECEIVED_ACTION);
                    updateIntent.putExtra("time", time);

                    BralatroTools.sendLocalBroadcast(getActivity(), updateIntent);
                } else if (itemData != 0 && !isProblemFinished) {

                    // A picker that is no longer added cannot be reused, so a new one is built
                    // before showing it under the "timePicker" tag.
                    if (newFragment != null) {
                        if (!newFragment.isAdded()) {
                            newFragment = new ProblemTimePicker();
                        }
                        newFragment.show(getChildFragmentManager(), "timePicker");
                    } else {
                        newFragment = new ProblemTimePicker();
                        newFragment.show(getChildFragmentManager(), "timePicker");
                    }
                }
            }
        };

        // Observed with this fragment as the lifecycle owner, so the observer is removed when the
        // fragment is destroyed. Because the LiveData is static, a value left from an earlier
        // screen is delivered once this fragment becomes active.
        problemDataTimeMutableLiveData.observe(this, problemDateTimeModelObserver);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Create the view and get handles to views we'll need to adjust
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_report_a_problem_message,
                container, false);

        problemDateTime = rootView.findViewById(R.id.problem_datetime);
        mFeedbackNumber = rootView.findViewById(R.id.feedbackNumber);
        mLanguageSpinner = rootView.findViewById(R.id.preferredLanguage);

        // The app-level theme resource identifies the operator variant; the same check decides the
        // confirmation message in displayReportSentFragment.
        final ApplicationInfo applicationInfo = getActivity().getApplicationInfo();

        // If this is Zain, we need the feedback number too
        if (applicationInfo.theme == R.style.ZainTheme || applicationInfo.theme == R.style.ZainPlayTheme) {
            displayFeedbackNumberPrompt = true;
            displayLanguagePrompt = true;
        }

        // Missing keys fall back to Bundle defaults: 0 for the ints, false for the flag and null
        // for the label.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mEventTypeId = arguments.getInt("eventTypeId");
            mEventTypeReadableString = arguments.getString("eventTypeString");
            mEventTypeIconResId = arguments.getInt("eventTypeIconResId");
            mIsIndoors = arguments.getBoolean("isIndoors");

        }

        // Retrieve the saved location if it exists
        mLocation = SetUserLocationMapFragment.getManualLocationOverride(getActivity());

        // Apply Typeface
        CommonResources.applyCustomTypeface(rootView);

        // Tapping the time text starts the selection with the date picker. This local newFragment
        // is separate from the field reused for the time picker.
        rootView.findViewById(R.id.problem_datetime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                DialogFragment newFragment = new ProblemDatePicker();
                newFragment.show(getChildFragmentManager(), "datePicker");
            }
        });

        // Seeds the shared time with the current moment so the time field has a value before the
        // user picks one. postValue delivers it to the observer later, on the main thread.
        problemDataTimeMutableLiveData.postValue(new ProblemDateTimeModel(System.currentTimeMillis(), 0, true));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Unused here; the theme checks that need it were already made in onCreateView.
        final ApplicationInfo applicationInfo = getActivity().getApplicationInfo();

        TextView messageHint = getActivity().findViewById(R.id.optionalMessageHint);

        ImageButton headerBtnMenu = getActivity().findViewById(R.id.header_btn_menu);

        ImageButton locationBtn = headerBtnMenu.findViewById(R.id.header_btn_menu);
        locationBtn.setVisibility(View.VISIBLE);
        locationBtn.setImageDrawable(CommonResources.getNavigationMapButtonDrawable(getActivity()));


        // Get preferences - is this the first launch?
        SharedPreferences prefs = getActivity().getSharedPreferences("tour_guide", Context.MODE_PRIVATE);
        // The preference is written before the tour is shown, so the tour appears at most once
        // even if the screen closes while it is up.
        if (prefs.getBoolean("is_first_tour", true)) {

            // Next time we won't show the tour guide
            prefs.edit().putBoolean("is_first_tour", false).apply();

            // Build the click action of the overlay
            Runnable overlayClickAction = new Runnable() {
                @Override
                public void run() {
                    if (mTourGuideHandler != null) {
                        mTourGuideHandler.cleanUp();
                        mTourGuideHandler = null;
                    }
                }
            };

            // Create the overlay action
            final Runnable showTourAction = new Runnable() {
                @Override
                public void run() {
                    // Anchors the tour to the header location button, placed to its left, with the
                    // map tour title and an empty description.
                    mTourGuideHandler = AppMcc.addTourToView(getActivity(),
                            locationBtn,
                            getString(R.string.map_tour_title),
                            "",
                            Gravity.LEFT,
                            overlayClickAction);
                }
            };

            // Create the hide action
            final Runnable hideTourAction = new Runnable() {
                // Until this runs, three seconds after the tour appears, this fragment has set no
                // click listener on the location button, so a tap during the tour does not open
                // the map.
                @Override
                public void run() {
                    if (mTourGuideHandler != null) {
                        mTourGuideHandler.cleanUp();
                        mTourGuideHandler = null;
                    }

                    locationBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            displayUserLocation(false);
                        }
                    });

                    getActivity();
                }
            };

            // Run the show then hide actions
            Handler handler = new Handler();
            // A Handler with no looper argument uses the current thread's looper, which is the
            // main thread here, so both actions run on the UI thread.
            handler.post(showTourAction);
            // The tour overlay is removed after 3000 ms, and the location button gets its click
            // action then.
            handler.postDelayed(hideTourAction, 3 * 1000);

        } else {

            // Show the keyboard over the fragment
            showKeyboard(getActivity(), R.id.message);

            // Set the click action
            locationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing false skips the mapping data-usage confirmation and opens the map
                    // screen directly.
                    displayUserLocation(false);
                }
            });
        }

        // Display the header button
        headerBtnMenu.setVisibility(View.VISIBLE);

        // Find the send report button
        Button button = (Button) getView().findViewById(R.id.sendReportButton);

        // Set the colors of the button
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_kyivstar_default));

        // Set the click action
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All validation and error dialogs are handled inside sendReport.
                sendReport();
            }
        });

        // Refresh the location details on screen
        refreshUserLocation();

        // Any exception here is swallowed, so the feedback-number and language layouts then stay
        // as the layout inflated them.
        try {
            if (displayFeedbackNumberPrompt) {

                RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());

                getActivity().findViewById(R.id.feedbackNumberLayout).setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.feedbackNumberLayout).setVisibility(View.GONE);
            }

            if (displayLanguagePrompt) {

                getActivity().findViewById(R.id.preferredLanguageLayout).setVisibility(View.VISIBLE);

                // Spinner positions 0, 1 and 2 map to en, ar and ur; sendReport reads the
                // positions back in the same order. Any other device language keeps the spinner's
                // default selection.
                String language = BralatroTools.getDeviceLanguage();
                if (language.equalsIgnoreCase("en")) {
                    mLanguageSpinner.setSelection(0);
                } else if (language.equalsIgnoreCase("ar")) {
                    mLanguageSpinner.setSelection(1);
                } else if (language.equalsIgnoreCase("ur")) {
                    mLanguageSpinner.setSelection(2);
                }

            } else {
                getActivity().findViewById(R.id.preferredLanguageLayout).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getActivity() != null) {
            // Hides the header button made visible in onActivityCreated, so it does not stay
            // visible after this screen goes away.
            getActivity().findViewById(R.id.header_btn_menu).setVisibility(View.GONE);
        }

        if (mTourGuideHandler != null) {
            mTourGuideHandler.cleanUp();
            mTourGuideHandler = null;
        }
    }

    public void displayReportSentFragment() {

        // Set the title
        String title = ThemeTools.getThemedString(getActivity(), R.attr.gridReportProblemLabel, getString(R.string.icon_report_a_problem));
        // When attached to an activity, the fixed report-sent title replaces the themed label.
        if (getActivity() != null) {
            title = getString(R.string.problem_report_sent);
        }

        String message = getResources().getString(R.string.report_sent);
        final ApplicationInfo applicationInfo = getActivity().getApplicationInfo();
        // Picks an operator-specific confirmation text from the app theme; any other theme keeps
        // the generic report_sent text.
        if ((applicationInfo.theme == R.style.ZainTheme) || (applicationInfo.theme == R.style.ZainPlayTheme)) {
            message = getResources().getString(R.string.report_sent_zain);
        } else if (applicationInfo.theme == R.style.KyivstarUaTheme) {
            message = getResources().getString(R.string.report_sent_kyivstar);
        } else if (applicationInfo.theme == R.style.TelenorMmTheme) {
            message = getResources().getString(R.string.report_sent_telenor);
        }

        String ok = getResources().getString(R.string.command_ok);

        android.app.AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), 0, title, message);
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The back-stack count is taken before closeSelf, so a change afterwards shows
                // that closeSelf already popped entries immediately.
                FragmentManager supportFragmentManager = getActivity().getSupportFragmentManager();
                int entries = supportFragmentManager.getBackStackEntryCount();
                closeSelf();

                // Pop the remaining report screens off the back stack, unless closeSelf has
                // already popped them synchronously (from the operator grid).
                if (supportFragmentManager.getBackStackEntryCount() != entries) return;
                // These further pops are only queued and run after this handler returns.
                if (supportFragmentManager.getBackStackEntryCount() == 4) {
                    supportFragmentManager.popBackStack();
                    supportFragmentManager.popBackStack();
                    supportFragmentManager.popBackStack();

                } else {
                    supportFragmentManager.popBackStack();
                    supportFragmentManager.popBackStack();
                    supportFragmentManager.popBackStack();
                    supportFragmentManager.popBackStack();
                }

            }
        });

        // On Jelly Bean and older the dialog cannot be cancelled, so only OK closes it. On newer
        // versions any dismissal, including the one caused by pressing OK, also runs the dismiss
        // listener.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {

            // Set not cancelable
            builder.setCancelable(false);

        } else {

            // Trigger onDismiss
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    closeSelf();

                    // Unwinds the back stack until only its first entry remains.
                    popToBackStackFirstEntry(ProblemMessageFragment.this);
                }
            });
        }

        android.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Pops the "recentproblems" entry and everything above it when that entry exists. Only when
     * that pop returns false, meaning there was no such entry, does it pop back through
     * "reportaproblem" instead. Both pops run immediately, and a detached fragment does nothing.
     */
    public void closeSelf() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            if (fragmentManager.popBackStackImmediate("recentproblems", FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                // We have just popped the recent problems screen, do nothing
            } else {
                // No recent problem screen, so pop the report a problem screen
                fragmentManager.popBackStackImmediate("reportaproblem", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void displayUserLocation(boolean confirm_mapping_data_usage) {

        // Themed attribute that defaults to false, so the data-usage warning appears only for
        // themes that enable it and only when the caller asks for confirmation.
        boolean showMappingDataUsageDialog = ThemeTools.getThemedBoolean(getActivity(), R.attr.displayMappingDataUsageWarning, false);

        if (confirm_mapping_data_usage && showMappingDataUsageDialog) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getResources().getString(R.string.alert_mapping_data_usage_title);
            String message = getResources().getString(R.string.alert_mapping_data_usage_text);
            String no_button = getResources().getString(R.string.command_no);
            String yes_button = getResources().getString(R.string.command_yes);

            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(no_button, new DialogInterface.OnClickListener() {
                        // Choosing No simply closes the dialog and leaves the user on this screen.
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked No button
                        }
                    })
                    .setPositiveButton(yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked Yes button
                            displayUserLocation(false);
                        }
                    });
            android.app.AlertDialog alert = builder.create();
            alert.show();

        } else {

            // Replaces this screen in fragment_container and records it under
            // "reportaproblem_map", so going back returns here. The event details are passed along
            // so the map screen can carry the report.
            final SetUserLocationMapFragment nextSubFragment = new SetUserLocationMapFragment();
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            transaction.addToBackStack("reportaproblem_map");

            // Create pass message args
            Bundle args = new Bundle();
            args.putInt("eventTypeId", mEventTypeId);
            args.putInt("eventTypeIconResId", mEventTypeIconResId);
            args.putString("eventTypeString", mEventTypeReadableString);
            args.putBoolean("isIndoors", mIsIndoors);
            args.putBoolean("hide_continue_button", false);
            // Makes the map's continue button, labelled OK, return to this screen rather than move
            // forward.
            args.putBoolean("continue_button_goes_back", true);
            args.putString("continue_button_label", getString(R.string.command_ok));

            if (mLocation != null) {
                mLocation = getService().getLocation();
            }

            // Pass the args to the mapping fragment
            nextSubFragment.setArguments(args);

            transaction.replace(R.id.fragment_container, nextSubFragment, "reportaproblem_map")
                    .commit();
        }
    }

    public void sendReport() {

        try {

            // Get the mMccService layer
            final MccService mccService = getService();
            final AlertCollector alertCollector = mccService.getAlertCollector();
            final CallCollector callCollector = mccService.getCallCollector();

            // A theme that needs the feedback number refuses to send while that field is empty and
            // shows an alert instead.
            if (displayFeedbackNumberPrompt && mFeedbackNumber.getText().toString().isEmpty()) {
                android.app.AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), 0, getString(R.string.alert_feedback_number_title), getString(R.string.alert_feedback_number_text));
                builder.setPositiveButton(getString(R.string.command_ok), null);
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            EditText editMessageText = (EditText) getActivity().findViewById(R.id.message);
            mUserMessage = editMessageText.getText().toString().trim();
            // The message is trimmed before this check, so a message of only spaces counts as
            // empty when the theme makes it mandatory.
            boolean mandatory = ThemeTools.getThemedBoolean(getActivity(), R.attr.reportAProblemMessageMandatory, false);
            if (mandatory && mUserMessage.isEmpty()) {
                android.app.AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), 0, getString(R.string.alert_optional_message_empty_title), getString(R.string.alert_optional_message_empty_text));
                builder.setPositiveButton(getString(R.string.command_ok), null);
                android.app.AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            try {
                if (alertCollector != null) {

                    // Clears the last-alert timestamps that match the reported problem type. Any
                    // failure here is swallowed, so the report is still built and sent.
                    if (mEventTypeId == DataCollection.EVENT_SUBTYPE_NO_SERVICE) {

                        alertCollector.clearLastNoServiceAlertTimestamp();
                        alertCollector.clearLastEmergencyOnlyAlertTimestamp();
                        alertCollector.clearLastNoDataAlertTimestamp();

                    } else if (mEventTypeId == DataCollection.EVENT_SUBTYPE_NO_DATA) {

                        alertCollector.clearLastNoDataAlertTimestamp();
                        alertCollector.setNoDataAlertEvent(null);

                    }
                }

                // Dropped-call and setup-failure reports clear both call timestamps and all of the
                // service-related alert state.
                if (callCollector != null && (mEventTypeId == DataCollection.EVENT_SUBTYPE_DROPPED_CALL || mEventTypeId == DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE)) {
                    callCollector.clearLastDroppedCallAlertTimestamp();
                    callCollector.clearLastCallSetupFailureAlertTimestamp();

                    alertCollector.clearLastNoServiceAlertTimestamp();
                    alertCollector.clearLastEmergencyOnlyAlertTimestamp();
                    alertCollector.clearLastNoDataAlertTimestamp();
                    alertCollector.setNoDataAlertEvent(null);
                }

            } catch (Exception e) {
            }

            MccService service = getService();

            // Get the current device state
            DataCollection snapshot = service.getCurrentStateSnapshot();
            // Marks the snapshot as an unhappy-face event with the chosen subtype and attaches the
            // user's message, indoor flag and chosen problem time.
            snapshot.setEventType(DataCollection.EVENT_TYPE_UNHAPPY_FACE, mEventTypeId);
            snapshot.setMessage(mUserMessage);
            snapshot.setIsIndoors(mIsIndoors);
            snapshot.setUserUtcTime(problemDataTimeMutableLiveData.getValue().getProblemDateTime());

            // The location is set once with its own provider, then again after being relabelled as
            // network. setProvider changes mLocation itself, so the field keeps the network
            // provider afterwards.
            if (mLocation != null) {
                snapshot.setLocation(mLocation, true);
                // This may be network
                mLocation.setProvider("network");
                snapshot.setLocation(mLocation, true);
            }

            if (displayFeedbackNumberPrompt) {

                // Prefixes the message with the feedback number and a colon; for example, number
                // 42 and message "no signal" become "42:no signal".
                mUserMessage = mFeedbackNumber.getText() + ":" + mUserMessage;
                snapshot.setMessage(mUserMessage);

            }

            // Spinner position 0, 1 or 2 gives device_language en, ar or ur; any other position
            // adds no language.
            if (displayLanguagePrompt) {
                if (mLanguageSpinner.getSelectedItemPosition() == 0) {
                    snapshot.putString("device_language", "en");
                } else if (mLanguageSpinner.getSelectedItemPosition() == 1) {
                    snapshot.putString("device_language", "ar");
                } else if (mLanguageSpinner.getSelectedItemPosition() == 2) {
                    snapshot.putString("device_language", "ur");
                }
            }

            // Send it for processing
            ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
            // The reported-problems list is saved only when add reports success, but the event
            // queue below is always updated and saved.
            boolean success = reportedProblems.add(snapshot);
            if (success) {
                reportedProblems.saveReportedProblems(getActivity());
            }

            // Add the event to the queue
            EventQueue eventQueue = EventQueue.getInstance(getActivity());
            eventQueue.add(getActivity(), snapshot);
            eventQueue.saveQueue(getActivity());

            // Asks the service to send the queued data now rather than waiting.
            service.sendData();

            // Only these two host activity types are expected. With any other host the cast
            // throws, the outer catch logs it and no confirmation appears.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).clearManualLocationOverride();
            } else {
                ((ActivityMain) getActivity()).clearManualLocationOverride();
            }

            // Display the message to tell the user the report was sent successfully
            displayReportSentFragment();

        } catch (Exception e) {

            // Any failure during sending is only logged, and the user stays on this screen without
            // a confirmation.
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void refreshUserLocation() {

        // The location text is looked up through the activity but the accuracy text through this
        // fragment's view, so both must be in the current hierarchy.
        TextView problemLocation = (TextView) getActivity().findViewById(R.id.problem_location);
        problemLocation.setVisibility(View.VISIBLE);
        TextView problemAccuracy = (TextView) getView().findViewById(R.id.problem_accuracy);

        // Get the mMccService layer
        MccService mccService = getService();

        // Without a bound service nothing is updated, and the text keeps whatever it showed
        // before.
        if (mccService != null) {

            double lat, lon;
            int acc;
            boolean manualLocation = false;

            // If we pass a Location, use this as the "last known" location
            if (mLocation != null) {

                // Retrieve the saved location if it exists
                mLocation = SetUserLocationMapFragment.getManualLocationOverride(getActivity());
                manualLocation = true;
            }

            if (mLocation != null) {

                lat = mLocation.getLatitude();
                lon = mLocation.getLongitude();
                // Accuracy is rounded to whole metres here, so 12.6 shows as "13m", while the
                // fallback branch prints the raw float, for example "12.6m".
                acc = Math.round(mLocation.getAccuracy());

                Resources resource = getResources();
                String indoorOutdoorText = resource.getString(R.string.indoors_label);
                if (!mIsIndoors) {
                    indoorOutdoorText = resource.getString(R.string.outdoors_label);
                }

                // The two branches differ only by a trailing newline after the coordinates.
                if (manualLocation) {
                    problemLocation.setText(CommonResources.latLonToDMS(lat, lon, false));
                    problemAccuracy.setText(acc + "m (" + indoorOutdoorText + ")");
                } else {
                    problemLocation.setText(CommonResources.latLonToDMS(lat, lon, false) + "\n");
                    problemAccuracy.setText(acc + "m (" + indoorOutdoorText + ")");
                }

            } else {

                // Get the current device state
                DataCollection snapshot = mccService.getCurrentState();
                Location lastLocation = BralatroLocationManager.getLastKnownLocation(getContext());

                // Retrieve the saved location
                Location savedLocation = SetUserLocationMapFragment.getManualLocationOverride(getActivity());

                // The device's last known location takes priority over the saved override; when
                // both are null, tempLocation keeps any value from an earlier call.
                if (lastLocation != null) {
                    tempLocation = lastLocation;
                } else if (savedLocation != null) {
                    tempLocation = savedLocation;
                }

                // Coordinates are shown only when the current state has a cell identity and some
                // location is known. Otherwise a fixed message is shown, which leaves the accuracy
                // text unchanged.
                if (snapshot.hasCidLac() && tempLocation != null) {

                    snapshot.getCid();
                    snapshot.getLac();

                    Resources resource = getResources();
                    String indoorOutdoorText = resource.getString(R.string.indoors_label);
                    if (!mIsIndoors) {
                        indoorOutdoorText = resource.getString(R.string.outdoors_label);
                    }

                    problemLocation.setText(CommonResources.latLonToDMS(tempLocation.getLatitude(), tempLocation.getLongitude(), false));
                    problemAccuracy.setText(tempLocation.getAccuracy() + "m (" + indoorOutdoorText + ")");
                } else {
                    problemLocation.setText("Unable to obtain location");
                }
            }
        }
    }

    /**
     * Only pops the back stack when no tour is showing. onBackKeyPressed handles the tour first,
     * so calls from there always reach the pop.
     */
    private void goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (mTourGuideHandler != null) {
            mTourGuideHandler.cleanUp();
            mTourGuideHandler = null;
        } else {
            if (fragmentManager != null) {
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Returns true in both cases. With the tour showing, the first back press only removes the
     * overlay and a second press leaves the screen.
     */
    @Override
    public boolean onBackKeyPressed() {

        if (mTourGuideHandler != null) {
            // We are showing the guided tour, so cancel this
            mTourGuideHandler.cleanUp();
            mTourGuideHandler = null;

            return true;
        } else {
            goBack();

            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // One receiver is registered for both location changes and new problem times; the
            // single unregister in onStop removes it from both.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter(NEW_TIME_RECEIVED_ACTION));
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (mUpdateReceiver != null) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
            }
        } catch (Exception e) {
        }

        try {
            // Hides the soft keyboard opened by showKeyboard when the screen stops; any failure,
            // such as a missing view, is ignored.
            EditText editMessageText = (EditText) getActivity().findViewById(R.id.message);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editMessageText.getWindowToken(), 0);

        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the location on every return, for example after the map screen changes the
        // manual override.
        refreshUserLocation();
    }

    /**
     * Pops immediately one entry at a time until one remains; with 4 entries it pops three. With 0
     * or 1 entries it does nothing, and any failure is only logged.
     */
    private void popToBackStackFirstEntry(Fragment fragment) {

        try {
            FragmentManager fragmentManager = fragment.getFragmentManager();
            int backStackCount = fragmentManager.getBackStackEntryCount();

            while (backStackCount > 1) {
                fragmentManager.getBackStackEntryAt(backStackCount - 1);
                fragmentManager.popBackStackImmediate();
                backStackCount = fragmentManager.getBackStackEntryCount();
            }

        } catch (Exception e) {
            BralatroLogger.e(this.getClass().getSimpleName(), e.toString());
        }
    }

    /**
     * The same action string is used for the broadcast in the onCreate observer and for the filter
     * registered in onStart.
     */
    private final String NEW_TIME_RECEIVED_ACTION = "com.bralatro.datalogger.ui.sendreport.NEW_TIME_RECEIVED_ACTION";
    /**
     * Ignores every broadcast while no service is bound. A location change refreshes the location
     * text, and a new time replaces the time text with the broadcast's preformatted value.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (getService() != null) {
                    String action = intent.getAction();

                    if (action.equals("com.bralatro.mcc.api.MccService.LOCATION_CHANGED_ACTION")) {
                        refreshUserLocation();
                    } else if (action.equals(NEW_TIME_RECEIVED_ACTION)) {

                        problemDateTime.setText(intent.getStringExtra("time"));
                    }
                }

            } catch (Exception e) {
                BralatroTools.logException(this.getClass().getName(), e);
            }

        }

    };

    /**
     * Focuses the given EditText and asks for the keyboard with SHOW_IMPLICIT; a null activity
     * skips everything, and a missing input manager is only logged.
     */
    private void showKeyboard(Activity activity, int editTextResId) {
        if (activity != null) {
            EditText editText = (EditText) activity.findViewById(editTextResId);
            editText.requestFocus();

            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                BralatroTools.log(getClass().getSimpleName(), "showKeyboard: null InputMethodManager");
            }
        }
    }
}
