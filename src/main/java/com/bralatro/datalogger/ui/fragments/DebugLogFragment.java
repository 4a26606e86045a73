/*
 * Shows an HTML string, passed in the fragment arguments, in a WebView. When the page hits a
 * certificate problem, the user chooses whether to continue. Hardware back pops to the home
 * subgrid fragment when the "on_demand_test" entry is on the back stack, and otherwise pops one
 * entry. Each time the activity is created, an alarm is set for one minute later. It broadcasts
 * GO_HOME_ACTION to a receiver registered on the activity, which pops the back stack down to its
 * first entry. onDestroyView cancels that alarm and unregisters the receiver, so the jump home
 * cannot fire after the view is gone.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.mcc.api.tools.BralatroLogger;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

public class DebugLogFragment extends Fragment {
    /**
     * The argument key for the HTML text to display. When it is absent, the WebView is left blank.
     */
    public static final String DEBUG_STRING = "DEBUG_STRING";
    public static final String EXTRA_DISPLAY_AS_HTML = "display_as_html";
    public static final String EXTRA_DISPLAY_AS_WEB_HTML = "display_as_web_html";
    private static final String TAG = " DebugLogFragment";
    public static final String GO_HOME_ACTION = "go_home_action";
    /**
     * Both alarm fields are set only by scheduleGoHome, so they can still be null in
     * onDestroyView. That is why the cancel there is wrapped in a try.
     */
    private AlarmManager alarmManager;
    private PendingIntent goHomePendingIntent;

    private boolean doHtml;
    private boolean doWebHtml;
    private String html;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView() called with: inflater = [" + inflater + "], container = [" + container + "], savedInstanceState = [" + savedInstanceState + "]");
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_debug, container, false);

        Bundle arguments = getArguments();
        if (arguments != null) {
            doHtml = arguments.getBoolean(EXTRA_DISPLAY_AS_HTML,false);
            doWebHtml = arguments.getBoolean(EXTRA_DISPLAY_AS_WEB_HTML,false);
            String debugString = arguments.getString(DEBUG_STRING);
            if (debugString != null) {
                html = debugString;

                WebView webView = (WebView) view.findViewById(R.id.superwebview);
                // Content is loaded only on KitKat and later. On older versions the WebView stays
                // empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Base64-encoding the UTF-8 bytes keeps characters such as '#' and '%' in the
                    // HTML from being read as URL syntax by loadData.
                    webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8),Base64.DEFAULT), "text/html; charset=utf-8", "base64");

                    webView.setWebViewClient(new WebViewClient() {
                        // Override onReceivedSslError to deal with SSL errors
                        @Override
                        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                            // The handler is held by the button listeners, so the request waits
                            // until the user taps continue or cancel.
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            adb.setMessage("SSL Certificate cannot be verified. This may be unsecure if you continue");
                            adb.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            });
                            adb.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                            adb.create().show();
                        }
                    });

                }
            }
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is done here rather than in onCreateView because it needs getView(), which is only
        // set once onCreateView has returned.
        runOnFragmentHardwareBack(this, new Runnable() {
            @Override
            public void run() {
                goBack();
            }
        });

        // Each call first cancels any pending alarm with the same intent, so the one-minute
        // countdown restarts instead of stacking.
        scheduleGoHome();
    }

    public void goBack() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            // if we got here from the on-demand test, pop back to the home subgrid fragment
            if (isTagInBackStack(this, "on_demand_test")) {

                String homeFragmentTag = "home_subgrid";
                // The fragment is looked up before the pop. Passing the tag with flags 0 pops the
                // entries above "home_subgrid" and keeps that entry. The saved instance is then
                // put back into the container.
                Fragment oldFragment = fm.findFragmentByTag(homeFragmentTag);
                fm.popBackStackImmediate(homeFragmentTag, 0);

                // re-attach the home subgrid fragment
                fm.beginTransaction()
                        .replace(R.id.fragment_container, oldFragment)
                        .commit();
            } else {
                // if we got here via another route, just behave normally
                fm.popBackStack();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        BralatroLogger.d(TAG, "onDestroyView: cancelling goHome");
        try {
            // Throws when scheduling never ran and the fields are still null. The catch logs this
            // and carries on.
            alarmManager.cancel(goHomePendingIntent);
        } catch (Exception e) {
            BralatroLogger.d(TAG, "onDestroyView: alarmManager or/and goHomePendingIntent is/are null");
        }
        if (getActivity() != null)
            try {
                // unregisterReceiver throws if the receiver was never registered, for example when
                // there was no activity at scheduling time. The catch keeps teardown going.
                getActivity().unregisterReceiver(mGoHomeBroadcastReceiver);
            } catch (Exception e) {
                BralatroLogger.d(TAG, "onDestroyView: mGoHomeBroadcastReceiver is null");
            }
        else {
            BralatroLogger.d(TAG, "onDestroyView: no activity, can't unregister receiver");
        }
    }


    // go home automatically when the scheduled alarm fires
    private void goHome() {
        BralatroLogger.d(TAG, "onDestroyView: doing goHome");

        // pop the back stack down to its first entry, the home screen
        try {
            FragmentManager fm = getFragmentManager();
            // A pop with the first entry's id and flags 0 keeps that entry and everything below it
            // on screen.
            if (fm != null) {
                // Pops every entry above the first; the pop is queued rather than run at once.
                fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 0);
            } else {
                BralatroLogger.d(TAG, "goHome: can't goHome, no fragmentManager");
            }
        } catch (Exception e) {
            // Also catches an empty back stack, where getBackStackEntryAt(0) throws, so a late
            // alarm only logs instead of crashing.
            BralatroLogger.e(TAG, "goHome: can't goHome, no fragmentManager, Exception e " + e);
        }
    }

    public void scheduleGoHome() {
        if (getActivity() != null) {
            // set up receiver
            getActivity().registerReceiver(mGoHomeBroadcastReceiver, new IntentFilter(GO_HOME_ACTION));
            // Request code 0 with the same action returns an equal PendingIntent on every call.
            // This is what lets the cancel below, and the one in onDestroyView, match an alarm set
            // earlier.
            goHomePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, new Intent(GO_HOME_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(goHomePendingIntent);     // cancel in case alarm already scheduled
                long currentTimeInMillis = System.currentTimeMillis();
                // For example, scheduling at wall-clock time T fires at T + 60000 ms. RTC_WAKEUP
                // wakes the device if it is asleep.
                long delay = TimeUnit.MINUTES.toMillis(1);     // 1 minute
                alarmManager.set(AlarmManager.RTC_WAKEUP, currentTimeInMillis + delay, goHomePendingIntent);
                BralatroLogger.d(TAG, "scheduleGoHome: scheduled goHome");
            } else {
                BralatroLogger.d(TAG, "scheduleGoHome: no alarmManager, can't schedule alarm");
            }
        } else {
            BralatroLogger.d(TAG, "scheduleGoHome: no activity, can't schedule alarm");
        }
    }

    /**
     * Only GO_HOME_ACTION triggers the jump. Any other action, or a null action, is ignored.
     */
    private BroadcastReceiver mGoHomeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(GO_HOME_ACTION)) {
                goHome();
            }
        }
    };

    /**
     * Puts newView at the same child index scrapView held. scrapView must currently have a
     * ViewGroup parent.
     */
    private void swapViews(final View scrapView, final View newView) {
        ViewGroup parent = (ViewGroup) scrapView.getParent();
        int index = parent.indexOfChild(scrapView);
        parent.removeView(scrapView);
        parent.addView(newView, index);
    }

    /**
     * @return whether the tag appears in the fragment's back stack
     */
    private boolean isTagInBackStack(Fragment fragment, String tagName) {
        // The match is a substring test on the text of all entries. It holds whenever the tag text
        // appears anywhere in any entry's string form.
        return getBackStackStr(fragment).contains(tagName);
    }

    private String getBackStackStr(Fragment fragment) {
        StringBuilder sb = new StringBuilder();
        FragmentManager fm = fragment.getFragmentManager();
        int backStackEntryCount = fm.getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; i++) {
            FragmentManager.BackStackEntry backStackEntryAt = fm.getBackStackEntryAt(i);
            // Each entry becomes one line, such as "backStack[0] <entry toString>\n".
            sb.append(String.format("backStack[%s] %s\n", i, backStackEntryAt));
        }
        return sb.toString();
    }

    private void runOnFragmentHardwareBack(Fragment fragment, final Runnable thingsToRun) {
        View view = fragment.getView();
        if (view != null) {
            // The view must be focusable in touch mode and focused, or it will not receive key
            // events, and the listener will never see the back key.
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // when we detect hardware back
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        thingsToRun.run();
                        return true;  //prevent further default processing
                    }
                    // Every other key, and the back key's ACTION_UP, is left to default handling.
                    return false;
                }
            });
        }
    }


}
