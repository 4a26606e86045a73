/*
 * Holds the home screen's icon layout and turns icon presses into navigation. Subclasses call
 * setupIcons to reset the icon lists, then fill them with addGridIcon, keyed by subgrid id, and
 * addLargeGridIcon. hideAction and showAction keep a separate set of hidden action codes that
 * survives those resets. When an icon is pressed, startAction reads its action code and picks
 * either a fragment with an argument bundle or an activity intent, then either swaps the fragment
 * container or starts the activity. Command codes instead toggle monitoring, broadcast to the home
 * grid or show an exit dialog.
 */
package com.bralatro.datalogger.ui.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.browsertest2.BrowserTest2Fragment;
import com.bralatro.datalogger.ui.callback.CallBackRequestFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerFragment;
import com.bralatro.datalogger.ui.coveragechecker.CoverageCheckerMapFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.BeaconDashboardFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.EmailSupportFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UsefulNumbersFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.myreportedproblems.MyReportedProblemsFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.poi.PoiMapViewFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.sendreport.ProblemTypeListFragment;
import com.bralatro.datalogger.ui.sendreport.RecentProblemsFragment;
import com.bralatro.datalogger.ui.speedtest.agcom.AgcomSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.exovideostream.ExoVideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment2;
import com.bralatro.datalogger.ui.speedtest.videostream.VideoStreamTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.questionnaire.RateOperatorFeedbackFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.AlertCollector;
import com.bralatro.mcc.api.CallCollector;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundActivityInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The BaseSetup class is used to define which icons will display on the home page and what will
 * happen when an icon is pressed.
 * <br>
 * This is a base class.
 */
public abstract class BaseSetup {
    private static final String TAG = " BaseSetup";
    /**
     * Icon lists keyed by subgrid id. setupIcons creates this map, so it is null until then, and
     * every accessor below catches the resulting exception instead of failing.
     */
    private Hashtable<String, ArrayList<GridIcon>> mIcons;
    /**
     * Icons for the large grid, in insertion order; like mIcons it is only created by setupIcons.
     */
    private ArrayList<GridIcon> mLargeGridIcons;
    /**
     * Refreshed from the bound activity at the start of every startAction call.
     */
    private MccService mService = null;
    /**
     * Only the keys matter: an action code counts as hidden while it is present, and the stored
     * value is always true.
     */
    private HashMap<Integer, Boolean> mHiddenIcons;
    private GridIcon mMoreButtonIcon;

    /**
     * Set from the bound service each time a report-a-problem press finds the service. They are
     * static, so every BaseSetup instance shares the last values fetched.
     */
    public static AlertCollector alertCollector;
    public static CallCollector callCollector;

    public static final String DEFAULT_SUBGRID_ID = "default";
    public static final String GRID_ICON_SUBGRID_ID = "gridid";
    
    /**
     * Action codes compared against GridIcon.getAction() in startAction, so each value must stay
     * unique. The screen actions run upward from 0x000, while the command codes below form a
     * separate block starting at 0x064.
     */
    public static final int ACTION_REPORT_A_PROBLEM = 0x000;
    public static final int ACTION_REPORTED_PROBLEMS = 0x001;
    public static final int ACTION_SETTINGS = 0x002;
    public static final int ACTION_HANDSET_STATUS = 0x003;
    public static final int ACTION_QUESTIONNAIRE = 0x004;
    public static final int ACTION_FAQ = 0x005;
    public static final int ACTION_COVERAGE_CHECKER = 0x006;
    public static final int ACTION_POI = 0x007;
    public static final int ACTION_POI_STORES = 0x008;
    public static final int ACTION_MY_PHONE = 0x009;
    public static final int ACTION_SPEED_TEST = 0x00A;
    public static final int ACTION_POI_WIFI = 0x00B;
    public static final int ACTION_LOCATION_REPORT = 0x00C;
    public static final int ACTION_ABOUT = 0x00D;
    public static final int ACTION_TANDCS = 0x00E;    
    public static final int ACTION_ROUTE_TRACKER = 0x00F;
    public static final int ACTION_BATTERY_MANAGER = 0x010;
    public static final int ACTION_BUILDING_ROUTE_TRACKER = 0x011;
    public static final int ACTION_SPEED_TEST_AGCOM = 0x012;
    public static final int ACTION_WIFI_MANAGER = 0x013;
    public static final int ACTION_SPEED_TEST_VIDEO = 0x014;
    public static final int ACTION_SPEED_TEST_VIDEO2 = 0x015;

    public static final int ACTION_BROWSER_TEST = 0x016;
    public static final int ACTION_ON_DEMAND_SCRIPT = 0x017;

    public static final int ACTION_EMAIL_SUPPORT = 0x018;
    public static final int ACTION_CALL_BACK = 0x019;
    public static final int ACTION_LIVE_CHAT = 0x01A;
    public static final int ACTION_FORUM = 0x01B;
    public static final int ACTION_LIVE_STATUS_CHECKER = 0x01C;
    public static final int ACTION_USEFUL_NUMBERS = 0x01D;
    public static final int ACTION_SPEED_TEST_YOUTUBE = 0x01E;
    public static final int ACTION_BEACON_DASHBOARD = 0x01F;
    public static final int ACTION_SPEED_TEST_VIDEO_STREAMING = 0x020;
    public static final int ACTION_SPEED_TEST_EXO_VIDEO_STREAMING= 0x021;
    public static final int ACTION_BROWSER_TEST2 = 0x022;
    public static final int ACTION_COVERAGE_CHECKER_MAP = 0x023;


    public static final int ACTION_CHECK_FOR_UPDATES = 0x064;
    public static final int ACTION_PAUSE_RESUME_COLLECTION = 0x065;
    public static final int ACTION_EXIT_APPLICATION = 0x066;
    public static final int ACTION_APP_DETAILS = 0x067;

    public static final int ACTION_SUBGRID = 0x3E8;
    
    /**
     * Creates the hidden set lazily. Returns true only when the code was newly hidden, so hiding
     * the same code twice returns true and then false.
     */
    public boolean hideAction(int action) {
    	if (mHiddenIcons == null) {
    		mHiddenIcons = new HashMap<Integer, Boolean>();
    	}
		if (!mHiddenIcons.containsKey(action)) {
			mHiddenIcons.put(action, true);
			return true;
		} else {
			return false;
		}
    }
    
    /**
     * Returns false when the code was not hidden, including when nothing has ever been hidden and
     * the map is still null.
     */
    public boolean showAction(int action) {
    	if (mHiddenIcons != null && mHiddenIcons.containsKey(action)) {
			mHiddenIcons.remove(action);
			return true;
		} else {
			return false;
		}
    }
    
    public boolean iconIsHidden(int action) {
    	if (mHiddenIcons != null) {
    		return mHiddenIcons.containsKey(action);
    	} else {
    		return false;
    	}
    }
    
    /**
     * Replaces both icon collections with empty ones, so any icons added earlier are dropped. The
     * hidden set is kept, which means hidden codes persist across repeated setups.
     */
    public void setupIcons(Context c) {
    	mIcons = new Hashtable<String, ArrayList<GridIcon>>();
    	mLargeGridIcons = new ArrayList<GridIcon>();
		if (mHiddenIcons == null) {
    		mHiddenIcons = new HashMap<Integer, Boolean>();
    	}
    }
    
    /**
     * Gives 0 both for an unknown subgrid id and before setupIcons has run, because the null map
     * throws and the catch returns 0.
     */
    public int getNumberOfIcons(String id) {
    	try {
	    	ArrayList<GridIcon> gridIcons = mIcons.get(id);
	    	
	    	if (gridIcons != null) {
	    		return gridIcons.size();
	    	} else {
	    		return 0;
	    	}
    	} catch (Exception e) {
    		return 0;
    	}
    	
    }
    
    /**
     * Returns null for an unknown id, for an index outside the list, or before setupIcons has run;
     * callers must check for null.
     */
    public GridIcon getGridIcon(int iconNumber, String id) {
    	try {
    		return mIcons.get(id).get(iconNumber);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    public int getNumberOfIconsOnLargeGrid() {
    	if (mLargeGridIcons == null) {
    		return 0;
    	} else {
    		return mLargeGridIcons.size();
    	}
    }
    
    /**
     * An out-of-range index or a missing list makes get throw, and the catch turns that into null.
     */
    public GridIcon getLargeGridIcon(int iconNumber) {
    	try {
    		return mLargeGridIcons.get(iconNumber);
    	} catch (Exception e) {
    		return null;
    	}
    }
    
    /**
     * Does nothing if setupIcons has not run yet, since the exception from the null list is
     * swallowed.
     */
    public void addLargeGridIcon(GridIcon icon) {
	    	try {
				mLargeGridIcons.add(icon);
		} catch (Exception e) {}
    }
    
    /**
     * Creates the list for a subgrid id the first time it is used, then appends. Icons therefore
     * keep the order in which they were added for each id.
     */
    public void addGridIcon(GridIcon icon, String id) {
	    	try {
				if (!mIcons.containsKey(id)) {
					mIcons.put(id, new ArrayList<GridIcon>());
				}
				mIcons.get(id).add(icon);
			} catch (Exception e) {}
    }

    /**
     * Returns true in this base class; subclasses can override it to change how subgrids are
     * presented.
     */
    public boolean displaySubgridAsList() {
        return true;
    }

    /**
     * Called when an icon is pressed.  This will launch whatever action is associated with the
     * icon.
     * @param activity
     * @param icon
     */
    public void startAction(BoundActivityInterface activity, GridIcon icon, Location location, String downloadedData) {
    	// mService is refreshed before the null check, so even a press with no icon updates it.
    	mService = activity.getService();
    	
    	if (icon == null) return;
    	
    	Fragment frag = null;
    	Intent intent = null;
    	String title = "";
    	int action = icon.getAction();
    	
    	// Collects arguments for a chosen fragment. Location and downloaded data are added only
    	// after the branch, and only when a fragment was chosen.
    	Bundle bundle = new Bundle();
    	if (icon.getLabel() != null) {
    		title = icon.getLabel();
    		bundle.putString("title_string", title);
    	}
    	
    	Activity realActivity = activity.getActivity();
    	realActivity.getResources();
        FragmentManager fragmentManager = activity.getSupportFragmentManager();

        String transactionName = "";
        
        // Picks the problem screen. If the alert or call collector recorded a matching event
        // within the last 600000 ms (10 minutes), the recent problems list opens; otherwise the
        // problem type list opens. For example, a dropped call 5 minutes ago gives now minus
        // timestamp = 300000, which is below 600000, so the recent problems list opens. One 11
        // minutes old gives 660000, which is not below, so the type list opens.
        if (action == ACTION_REPORT_A_PROBLEM) {
            boolean alertRecent = false;
            try {
                MccService service = activity.getService();
                if (service != null) {
                    long now = BralatroTools.currentTimeMillis();

                    alertCollector = service.getAlertCollector();
                    callCollector = service.getCallCollector();

                    // An alert within the last 10 minutes shows the recent problems list
                    if (alertCollector != null && (now - alertCollector.getLastNoServiceAlertTimestamp() < 600000L
                            || now - alertCollector.getLastEmergencyOnlyAlertTimestamp() < 600000L
                            || now - alertCollector.getLastNoDataAlertTimestamp() < 600000L
                            || now - alertCollector.getLastEmergencyOnlyAlertTimestamp() < 600000L)) {
                        alertRecent = true;
                    }
                    
                    if (callCollector != null && (now - callCollector.getLastDroppedCallAlertTimestamp() < 600000L
                            || now - callCollector.getLastCallSetupFailureAlertTimestamp() < 600000L)) {
                        alertRecent = true;
                    }

                }
            } catch (Exception e) {}

            long elapsedSinceBoot = SystemClock.elapsedRealtime();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity.getActivity());
            long lastReportTime = prefs.getLong("previous_report", 0L);
            long now = System.currentTimeMillis();
            BralatroTelephonyManager mtm = BralatroTelephonyManager.getInstance(activity.getActivity());
            boolean isDualSim = mtm.isDualSim();

            if (alertRecent) {
                frag = new RecentProblemsFragment();

                transactionName = "recentproblems";
            } else {
                frag = new ProblemTypeListFragment();

                transactionName = "reportaproblem";
            }
        } else if (action == ACTION_REPORTED_PROBLEMS) {
            frag = new MyReportedProblemsFragment();

            transactionName = "myreportedproblems";
        } else if (action == ACTION_HANDSET_STATUS) {
            frag = new DetailedHandsetStatusFragment();

            transactionName = "detailedstatus";
        } else if (action == ACTION_QUESTIONNAIRE && icon.getGridActivity() instanceof RateOperatorFeedbackFragment) {
            // A questionnaire tile that names the rate-operator form (Telenor's) opens that form.
            frag = new RateOperatorFeedbackFragment();

            transactionName = "ratefeedback";
        } else if (action == ACTION_QUESTIONNAIRE) {
        	// The questionnaire URL is built from the screen size in pixels, the handset IMEI and
        	// an operator id.
        	DisplayMetrics metrics = new DisplayMetrics();
			activity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenHeight = metrics.heightPixels;
			int screenWidth = metrics.widthPixels;
			int questionnaireOperatorId = -1;
			// A themed id that is missing or not a number leaves -1 in place, because the parse
			// exception is caught. That -1 then triggers the fallback to the app operator below.
			try {
				questionnaireOperatorId = Integer.parseInt(ThemeTools.getThemedString(activity.getActivity(),
                        R.attr.themeQuestionnaireOperatorId, "-1"));
			} catch(Exception e) {}
			if (questionnaireOperatorId == -1){
				questionnaireOperatorId = MccServiceSettings.getAppOperator();
			} 
        	String questionnaireUrl = MccServiceSettings.questionnaireUrl(
        		(BralatroTools.getImei(activity.getActivity())),
        		questionnaireOperatorId,
        		screenWidth,
        		screenHeight);


            frag = new WebViewFragment();
            bundle.putString("url", questionnaireUrl);

            transactionName = "webview";
        } else if (action == ACTION_FAQ) {
        	// FAQ, terms and about pages all reuse WebViewFragment with a themed URL, falling back
        	// to a built-in default when the theme gives none.
        	String faqUrl = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_faq, "http://www.product.example/mcc/faq_mcc.html");

            frag = new WebViewFragment();
            bundle.putString("url", faqUrl);

            transactionName = "webview";
        } else if (action == ACTION_TANDCS) {
        	String termsUrl = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_terms_and_conditions, "http://www.product.example/mcc/terms_mcc.html");

            frag = new WebViewFragment();
            bundle.putString("url", termsUrl);

            transactionName = "webview";
        } else if (action == ACTION_ABOUT) {
        	String aboutUrl = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_about, "http://www.product.example/mcc/about_mcc.html");

            frag = new WebViewFragment();
            bundle.putString("url", aboutUrl);

            transactionName = "webview";
        } else if (action == ACTION_SETTINGS) {
			// Settings opens as a separate activity rather than a fragment, so it takes the intent
			// path at the end.
			intent = new Intent(activity.getActivity(),
					ServicePreferenceActivity.class);
		} else if (action == ACTION_POI) {
        	frag = new PoiMapViewFragment();
	    	// The title is stored again here with the raw label, which may be null; that
	    	// overwrites the title put in the bundle earlier.
	    	bundle.putString("title_string", icon.getLabel());

            transactionName = "poi";
        } else if (action == ACTION_POI_STORES) {

        	frag = new PoiMapViewFragment();
	    	// "poi_types" narrows the shared PoiMapViewFragment to one kind of point; the generic
	    	// POI action passes no type.
	    	bundle.putString("poi_types", "store");
	    	bundle.putString("title_string", icon.getLabel());

            transactionName = "poi";
        } else if (action == ACTION_MY_PHONE) {
        	frag = new MyPhoneFragment();

            transactionName = "myphone";
        } else if (action == ACTION_POI_WIFI) {
        	frag = new PoiMapViewFragment();
	    	bundle.putString("poi_types", "wifi");
	    	bundle.putString("title_string", icon.getLabel());

            transactionName = "poi";
        } else if (action == ACTION_WIFI_MANAGER) {       	
        	frag = new WifiMapFragment();

        	transactionName = "wifimanager";

        } else if (action == ACTION_SPEED_TEST) {        	
        	frag = new SpeedTestFragment();

        	transactionName = "speedtest";

        } else if (action == ACTION_SPEED_TEST_AGCOM) {        	
        	frag = new AgcomSpeedTestFragment();

        	transactionName = "speedtest_agcom";

        } else if (action == ACTION_SPEED_TEST_VIDEO) {        	
        	frag = new VideoSpeedTestFragment();

        	transactionName = "speedtest_video";

        } else if (action == ACTION_SPEED_TEST_VIDEO2) {
			frag = new VideoSpeedTestFragment2();

			transactionName = "speedtest_video2";

		} else if (action == ACTION_SPEED_TEST_YOUTUBE) {
        	frag = new YouTubeTestFragment();

        	transactionName = "speedtest_youtube";

        } else if (action == ACTION_SPEED_TEST_VIDEO_STREAMING) {
            frag = new VideoStreamTestFragment();

            transactionName = "speedtest_video_streaming";

        } else if (action == ACTION_SPEED_TEST_EXO_VIDEO_STREAMING) {
            frag = new ExoVideoStreamTestFragment();

            transactionName = "speedtest_exo_video_streaming";

        } else if (action == ACTION_BROWSER_TEST) {
        	frag = new BrowserTestFragment();

        	transactionName = "browser_test";

        } else if (action == ACTION_BROWSER_TEST2) {
            frag = new BrowserTest2Fragment();

            // Both browser tests share the back-stack name and tag "browser_test", just as every
            // web-view action shares "webview".
            transactionName = "browser_test";

        } else if (action == ACTION_ROUTE_TRACKER) {
        	frag = new RouteTrackerFragment();

            transactionName = "myroutes";
        } else if (action == ACTION_COVERAGE_CHECKER) {
        	frag = new CoverageCheckerFragment();

            transactionName = "coveragechecker";
        } else if (action == ACTION_COVERAGE_CHECKER_MAP) {
            frag = new CoverageCheckerMapFragment();

            transactionName = "coveragecheckermap";
        } else if (action == ACTION_CHECK_FOR_UPDATES) {
            // No screen opens for this command; the broadcast is left to whatever receiver listens
            // for it, and neither frag nor intent is set.
            LocalBroadcastManager.getInstance(realActivity).sendBroadcast(new Intent("com.bralatro.datalogger.ui.fragments.HomeGridFragment.ACTION_CHECK_FOR_UPDATES"));

        } else if (action == ACTION_BATTERY_MANAGER) {
            frag = new BatteryManagerFragment();

            transactionName = "batterymanager";
        } else if (action == ACTION_BUILDING_ROUTE_TRACKER) {
        	frag = new MyBuildingsListFragment();

            transactionName = "mybuildings";
        } else if (action == ACTION_EMAIL_SUPPORT) {
            frag = new EmailSupportFragment();

            transactionName = "emailsupport";
        } else if (action == ACTION_CALL_BACK) {
            frag = new CallBackRequestFragment();

            transactionName = "callback";
        } else if (action == ACTION_USEFUL_NUMBERS) {
            frag = new UsefulNumbersFragment();

            transactionName = "usefulnumbers";
        } else if (action == ACTION_LIVE_CHAT) {
        	String url = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_live_chat, "https://app.product.example/Collect/LiveChat.aspx");
            // Live chat and the forum open through ACTION_VIEW, so the system picks an app that
            // can show the URL, such as a browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        } else if (action == ACTION_FORUM) {
        	String url = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_forum, "http://www.vendor.example/");
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        } else if (action == ACTION_LIVE_STATUS_CHECKER ) {
        	RegistrationDetails rd = RegistrationManager.getInstance(activity.getActivity()).getRegistrationDetails();

        	// Without a location the URL is built with latitude 0, longitude 0 and accuracy 0. The
        	// accuracy cast drops the fraction, so 12.7 metres becomes 12.
        	double latitude = 0;
        	double longitude = 0;
        	int accuracy = 0;

        	if (location != null) {
        		latitude = location.getLatitude();
        		longitude = location.getLongitude();
        		accuracy = (int)location.getAccuracy();
        	}

        	String cid = "";
        	String lac = "";

        	// If the service or snapshot is unavailable, cid and lac stay empty strings. If the
        	// snapshot just lacks those keys, they become "0".
        	try {
                DataCollection dc = activity.getService().getCurrentStateSnapshot();
                cid = dc.getString("cell_location_gsm_cid","0");
                lac = dc.getString("cell_location_gsm_lac","0");

            } catch(Exception e) {}


            String livestatusUrl = MccServiceSettings.liveStatusUrl(rd.getRegistrationId(), latitude, longitude, accuracy, cid, lac);

            frag = new WebViewFragment();
            bundle.putString("url", livestatusUrl);

            transactionName = "webview";
        }  else if (action == ACTION_ON_DEMAND_SCRIPT) {
			String testScript = MccServiceSettings.getOnDemandTestScript(realActivity);

			frag = new OnDemandTestFragment();
			bundle.putString("testscript", testScript);

			transactionName = "on_demand_test";
			
		} else if (action == ACTION_PAUSE_RESUME_COLLECTION) {
			// Flips the monitoring-disabled setting, then reinitialises the service if it is bound
			// so the new setting is applied. Finally it broadcasts a grid refresh so the home grid
			// can redraw.
			if (MccServiceSettings.isMonitoringDisabled(realActivity)) {
				MccServiceSettings.setMonitoringDisabled(realActivity, false);
			} else {
				MccServiceSettings.setMonitoringDisabled(realActivity, true);
			}
			MccService service = activity.getService();
			if (service != null) {
				service.reinit(false);
			}
			LocalBroadcastManager.getInstance(realActivity).sendBroadcast(new Intent("com.bralatro.datalogger.ui.fragments.HomeGridFragment.ACTION_REFRESH_GRID"));
        } else if (action == ACTION_EXIT_APPLICATION) {
        	// Builds the exit confirmation dialog. Under the KyivstarUaTheme style it uses a
        	// custom three-button layout; under any other theme it uses the standard OK and Cancel
        	// buttons.
        	AlertDialog.Builder builder = new AlertDialog.Builder(realActivity);
        	builder.setTitle(R.string.exit_application_title);
			final View l = realActivity.getLayoutInflater().inflate(R.layout.vertial_dialogue, null);
			final int realtheme = realActivity.getApplicationInfo().theme;
        	if(realtheme == R.style.KyivstarUaTheme){
				builder.setView(l);
			} else {
				builder.setMessage(R.string.exit_application_text)
						.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								exitApplication(realActivity);
							}
						})
						.setNegativeButton(R.string.command_cancel, null);
			}
			AlertDialog alert = builder.create();
        	alert.show();
			// The custom buttons are wired only after create() and show(), because their listeners
			// need the built dialog in order to dismiss it.
			if(realtheme == R.style.KyivstarUaTheme) {
				final Button btn1 = (Button) l.findViewById(R.id.btn1);
				btn1.setText(realActivity.getString(R.string.exit_application_cancel));
				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						alert.dismiss();
					}
				});

				final Button btn2 = (Button) l.findViewById(R.id.btn2);
				btn2.setText(realActivity.getString(R.string.exit_application_close));
				// Close exits and disables monitoring, while the third button exits with
				// dontDisable set, so monitoring stays enabled.
				btn2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						exitApplication(realActivity);
					}
				});

				final Button btn3 = (Button) l.findViewById(R.id.btn3);
				btn3.setText(realActivity.getString(R.string.exit_application_background));
				btn3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						exitApplication(realActivity, true);
					}
				});
			}
		}
        else if (action == ACTION_BEACON_DASHBOARD) {
            // The default here is null, so a theme with no beacon dashboard URL leaves frag unset,
            // and the press does nothing.
            String url = ThemeTools.getThemedString(activity.getActivity(), R.attr.url_beacon_dashboard, null);

            if (url != null) {
                frag = new BeaconDashboardFragment();

                bundle.putString("url", url);

                transactionName = "beacon_dashboard";
            }
        }


        // Any action with no matching branch leaves frag and intent both null, so the press ends
        // here without navigating. A fragment takes priority; an intent is only used when no
        // fragment was chosen.
        if (frag != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            // Each fragment is pushed onto the back stack under its transaction name, so Back
            // returns to the previous screen. The name is also used as the fragment tag.
            fragmentTransaction.addToBackStack(transactionName);

            if (location != null) {
                bundle.putParcelable("location", location);
            }
            if (downloadedData != null) {
                bundle.putString("downloaded_data", downloadedData);
            }

            frag.setArguments(bundle);
            fragmentTransaction.replace(R.id.fragment_container, frag, transactionName).commit();
        } else if (intent != null) {

            // Extras the intent already carries are kept; the location and downloaded data passed
            // in only fill gaps.
            if (location != null && intent.getParcelableExtra("location") == null) {
                intent.putExtra("location", location);
            }

            if (downloadedData != null && intent.getStringExtra("downloaded_data") == null){
                intent.putExtra("downloaded_data", downloadedData);
            }

            activity.getActivity().startActivity(intent);
        }
    }
    
    /**
     * Toggles monitoring. When it switches monitoring off, it also stores the current time and a
     * notification interval of 120 × 60 × 1000 = 7,200,000 ms (two hours) in the default
     * preferences.
     */
    private void pauseCollection(Context c) {

		if (MccServiceSettings.isMonitoringDisabled(c)) {
			MccServiceSettings.setMonitoringDisabled(c, false);
		} else {
			MccServiceSettings.setMonitoringDisabled(c, true);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            long timeNow = System.currentTimeMillis();
            editor.putLong("background_collection_notification_time", timeNow);
            long notificationIntervalMillis = 120 * 60 * 1000L;
            editor.putLong("background_collection_next_notification_interval", notificationIntervalMillis);
            editor.apply();
		}
	}

    public GridIcon getMoreButtonIcon() {
        return mMoreButtonIcon;
    }

    public void setMoreButtonIcon(GridIcon moreButtonIcon) {
        mMoreButtonIcon = moreButtonIcon;
    }
    
    private void exitApplication(Activity activity) {
        exitApplication(activity, false);
    }

    /**
     * Always sets "resume_monitoring_on_launch" to true, even when dontDisable keeps monitoring
     * running. On API 21 and above it also removes the task from recents; older versions only
     * finish the activity.
     */
    private void exitApplication(Activity activity, boolean dontDisable) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("resume_monitoring_on_launch", true);
            editor.apply();

            if (!dontDisable) {
                MccServiceSettings.setMonitoringDisabled(activity, true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.finishAndRemoveTask();
            } else {
                activity.finish();
            }
        } catch (Exception err) {
            Log.e(TAG, "exitApplication: e ",err);
        }
    }
}
