/*
 * Runs the app's home screen, either as a root grid of up to four large tiles or, when given a
 * subgrid id, as a list or grid of icons filled by an adapter. A BaseSetup picked from the
 * application theme supplies the icons. Tapping an icon calls processGridIconRequirements, which
 * checks the SIM, route recording, connectivity, location services and mapping settings, then
 * activateIcon. That step may wait for a location fix or a data download through LocationHelper
 * callbacks before startGridIconActivity hands off to the setup. It also shows registration and
 * popup state, runs a background update check that can download and install an APK, and offers
 * debug menu entries.
 */
package com.bralatro.datalogger.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.NotificationTools;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.NotificationReceiver;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.setup.BaseSetup;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.datalogger.ui.setup.GridIcon;
import com.bralatro.datalogger.ui.setup.SetupCelcom;
import com.bralatro.datalogger.ui.setup.SetupCelcomBB10;
import com.bralatro.datalogger.ui.setup.SetupDefault;
import com.bralatro.datalogger.ui.setup.SetupDefaultBB10;
import com.bralatro.datalogger.ui.setup.SetupDialog;
import com.bralatro.datalogger.ui.setup.SetupEE;
import com.bralatro.datalogger.ui.setup.SetupEsnUk;
import com.bralatro.datalogger.ui.setup.SetupFuturezone;
import com.bralatro.datalogger.ui.setup.SetupKyivstar;
import com.bralatro.datalogger.ui.setup.SetupMobilinkPk;
import com.bralatro.datalogger.ui.setup.SetupMobily;
import com.bralatro.datalogger.ui.setup.SetupRobiBd;
import com.bralatro.datalogger.ui.setup.SetupTele2;
import com.bralatro.datalogger.ui.setup.SetupTelenor;
import com.bralatro.datalogger.ui.setup.SetupTelusCa;
import com.bralatro.datalogger.ui.setup.SetupTelusCaBB10;
import com.bralatro.datalogger.ui.setup.SetupTim;
import com.bralatro.datalogger.ui.setup.SetupTimCabinet;
import com.bralatro.datalogger.ui.setup.SetupTimDev;
import com.bralatro.datalogger.ui.setup.SetupTmodeExternal;
import com.bralatro.datalogger.ui.setup.SetupZain;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.VersionCheck;
import com.bralatro.mcc.api.VersionCheckXmlParser;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.datamonitor.DataUsageReport;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.scriptprocessor.ScriptProcessorManager;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.AlertEvent;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundActivityInterface;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Implements LocationHelperListener so that the LocationHelper built in onActivityCreated can
 * report location fixes, timeouts and finished downloads back here. Those callbacks resume an icon
 * launch that activateIcon started. Each instance is either the root grid or one subgrid, fixed by
 * the arguments read in onCreateView. Opening a subgrid pushes a new instance of this same class
 * onto the back stack.
 */
public class HomeGridFragment extends BoundFragment implements LocationHelperListener {
	private static final String TAG = " HomeGridFragment";

    /**
     * Local broadcast that starts a manual update check through mUpdateCheckReceiver. Debug menu
     * item 2 sends it. The receiver is registered only between onResume and onPause, so a
     * broadcast sent while the fragment is paused has no effect here.
     */
    public static final String ACTION_CHECK_FOR_UPDATES = "com.bralatro.datalogger.ui.fragments.HomeGridFragment.ACTION_CHECK_FOR_UPDATES";
	/**
	 * Local broadcast handled by mRefreshGridReceiver, which rebuilds the icons. Like the update
	 * action, it is only received while the fragment is resumed.
	 */
	public static final String ACTION_REFRESH_GRID = "com.bralatro.datalogger.ui.fragments.HomeGridFragment.ACTION_REFRESH_GRID";
	
	/**
	 * Chosen in onActivityCreated from the application theme, with SetupDefault as the fallback.
	 * Every later grid method (refreshGrid, processGridIconRequirements, startGridIconActivity,
	 * the adapter) reads this object, so none of them may run before onActivityCreated.
	 */
	private BaseSetup mSetup;
	
	// For cases where we need location before triggering an action
	private Location mActionLocation = null;
	/**
	 * Holds the body returned by LocationHelper's data download. startGridIconActivity passes it
	 * to the setup, and it stays null until dataDownloadSuccessful sets it.
	 */
	private String mActionReceivedData = null;
	/**
	 * Non-null only when the fragment was opened with a "subgrid_id" argument. Many branches test
	 * it to tell the root grid (null) from a subgrid.
	 */
	private String mSubgridId = null;
	private String mSubgridLabel = null;

	/**
	 * Assigned only on the subgrid path in onActivityCreated, to either the list view or the grid
	 * view found in the activity. On the root grid it stays null.
	 */
	private AbsListView mListView;
	private Button mFooterButton;
	private Button mFooterButtonLeft;
	private Button mFooterButtonRight;
	/**
	 * The icon being launched, kept across asynchronous steps. Dialog callbacks, location
	 * callbacks and the download callback all read this field instead of a local, so starting a
	 * new launch replaces the pending one.
	 */
	private GridIcon mSelectedIcon = null;
	private LocationHelper mLocationHelper;
	/**
	 * Set by downloadAndInstallApk so that the progress dialog's Cancel button can stop the
	 * running download.
	 */
	private ApkDownloadThread mApkDownloadThread;
	/**
	 * Shared between the UI thread and ApkDownloadThread. The thread updates its progress and
	 * dismisses it, and displayUpdateNetworkError closes it if it is still showing.
	 */
	private ProgressDialog mUpdateProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If we are passed a "subgrid_id" then setup like a subgrid
        Bundle args = getArguments();
        // Arguments are absent when the fragment is created as the root grid.
        // processGridIconRequirements supplies both keys when it opens a subgrid.
        if (args != null) {
            mSubgridId = args.getString("subgrid_id");
            mSubgridLabel = args.getString("subgrid_label");
        }

        // The root grid and subgrids inflate different layouts. refreshGrid expects the section1
        // to section4 views from the large layout only when mSubgridId is null.
        ViewGroup rootView;
        if (mSubgridId == null) {
            // Root grid
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_grid_large2, container, false);
        } else {
            // Subgrid
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_grid, container, false);
        }
        // Applies the app's custom typeface to every text view in the freshly inflated hierarchy
        // before it is returned.
        CommonResources.applyCustomTypeface(rootView);

        // Capture the footer buttons to be used later
        mFooterButton = (Button) rootView.findViewById(R.id.footerButton);
        // All three footer buttons are looked up for both layouts. Only the root-grid path in
        // onActivityCreated configures them.
        mFooterButtonLeft = (Button) rootView.findViewById(R.id.footerButtonLeft);
        mFooterButtonRight = (Button) rootView.findViewById(R.id.footerButtonRight);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are never invoked
        // for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast means the host activity must be a MainActivity. startGridIconActivity casts the
        // same way.
        mLocationHelper = new LocationHelper((MainActivity) getActivity(), this);

        // Setup the grid content
        int appTheme = getActivity().getApplicationInfo().theme;
        // Compares the app's manifest theme resource id against known themes. The first match
        // picks the setup subclass, and any unmatched theme falls through to SetupDefault. Several
        // themes can map to one setup, as with the three themes sharing SetupDefaultBB10.
        if (appTheme == R.style.EETheme) {
            mSetup = new SetupEE();
        } else if (appTheme == R.style.KyivstarUaTheme) {
            mSetup = new SetupKyivstar();
        } else if(appTheme == R.style.TelenorMmTheme) {
        	mSetup = new SetupTelenor();
        } else if(appTheme == R.style.ZainTheme || appTheme == R.style.ZainPlayTheme) {
        	mSetup = new SetupZain();
        } else if(appTheme == R.style.MobilyThemeV6) {
        	mSetup = new SetupMobily();
        } else if(appTheme == R.style.MobilinkPkTheme || appTheme == R.style.MobilinkPkTheme_GooglePlay) {
        	mSetup = new SetupMobilinkPk();
        } else if(appTheme == R.style.TimDevTheme) {
            mSetup = new SetupTimDev();
        } else if(appTheme == R.style.TimTheme) {
            mSetup = new SetupTim();
        } else if(appTheme == R.style.TimCabinetSurveyTheme) {
        	mSetup = new SetupTimCabinet();
        } else if(appTheme == R.style.CelcomMyTheme || appTheme == R.style.CelcomMyDevTheme) {
            mSetup = new SetupCelcom();
        } else if(appTheme == R.style.Tele2Theme) {
            mSetup = new SetupTele2();
        } else if(appTheme == R.style.CelcomMyBB10Theme) {
            mSetup = new SetupCelcomBB10();
        } else if(appTheme == R.style.MTNSouthAfricaThemeBB10
                || appTheme == R.style.TimThemeBB10
                || appTheme == R.style.AzerfonAzThemeBB10) {
            mSetup = new SetupDefaultBB10();
        } else if(appTheme == R.style.DeutscheTelekomExternalTheme) {
            mSetup = new SetupTmodeExternal();
        } else if(appTheme == R.style.TelusCaTheme) {
            mSetup = new SetupTelusCa();
        } else if(appTheme == R.style.TelusCaBB10Theme) {
            mSetup = new SetupTelusCaBB10();
        } else if(appTheme == R.style.EsnUkTheme) {
            mSetup = new SetupEsnUk();
        } else if(appTheme == R.style.RobiBdTheme || appTheme == R.style.RobiBdSalesTheme) {
            mSetup = new SetupRobiBd();
        } else if(appTheme == R.style.DialogLkTheme) {
            mSetup = new SetupDialog();
        } else if(appTheme == R.style.FutureZoneTheme) {
            mSetup = new SetupFuturezone();
        } else  {
            mSetup = new SetupDefault();
        }

        // Handle showing of list or grid
        if (mSubgridId != null) {
            // The list and grid views live in the activity's layout, not in the inflated root
            // view, so they are found through getActivity(). Only one of the two is made visible
            // and stored in mListView, according to displaySubgridAsList.
            View listContainerLayout = getActivity().findViewById(R.id.home_list_container);
            listContainerLayout.setVisibility(View.VISIBLE);
            if (mSetup.displaySubgridAsList()) {
                getActivity().findViewById(R.id.grid_view).setVisibility(View.GONE);
                mListView = (AbsListView) getActivity().findViewById(R.id.list_view);
                mListView.setVisibility(View.VISIBLE);
            } else {
                getActivity().findViewById(R.id.list_view).setVisibility(View.GONE);
                mListView = (GridView) getActivity().findViewById(R.id.grid_view);
                mListView.setVisibility(View.VISIBLE);
            }
        }

        // Any failure while reading preferences or showing the prompt is logged and skipped, so
        // setupIcons below still runs.
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean mappingSupported = CommonResources.getMappingSupported(getActivity());
            // Checks whether the key exists at all, not its value. Once setMapping has written the
            // key, whether true or false, the prompt is never shown again.
            boolean mappingSettingAmended = settings.contains(getString(R.string.key_show_mapping));

            // If mapping feature is supported by the app and the setting hasn't been amended, ask user
            if (mappingSupported && !mappingSettingAmended) {
                boolean displayMappingPrompt = CommonResources.getDisplayMappingPrompt(getActivity());

                // When the app is configured not to prompt, mapping is turned on silently.
                // Otherwise the dialog stores the user's choice through setMapping, which also
                // refreshes the grid.
                if (!displayMappingPrompt) {
                    setMapping(true);
                } else {
                    String title = getResources().getString(R.string.alert_mapping_functionality_title);
                    String message = getResources().getString(R.string.alert_mapping_functionality_text);
                    String negativeButton = getResources().getString(R.string.alert_mapping_functionality_no);
                    String positiveButton = getResources().getString(R.string.alert_mapping_functionality_yes);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(title)
                            .setMessage(message)
                            .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setMapping(false);
                                }
                            })
                            .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    setMapping(true);
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            // Resource strings hold the default values, parsed with Boolean.parseBoolean. Any text
            // other than "true" (ignoring case) yields false.
            boolean showDetail = settings.getBoolean(getActivity().getString(R.string.key_show_detailed_handset_status), Boolean.parseBoolean(getActivity().getString(R.string.default_show_detailed_handset_status)));
            boolean showMapping = settings.getBoolean(getActivity().getString(R.string.key_show_mapping), Boolean.parseBoolean(getActivity().getString(R.string.default_show_mapping)));
            // Mapping icons are shown only when the app supports mapping and the user setting is
            // on. For example, supported = false with the setting true still hides all three POI
            // actions.
            showMapping = (mappingSupported) && showMapping;

            if (showDetail) {
                mSetup.showAction(BaseSetup.ACTION_HANDSET_STATUS);
            } else {
                mSetup.hideAction(BaseSetup.ACTION_HANDSET_STATUS);
            }
            if (showMapping) {
                mSetup.showAction(BaseSetup.ACTION_POI);
                mSetup.showAction(BaseSetup.ACTION_POI_STORES);
                mSetup.showAction(BaseSetup.ACTION_POI_WIFI);
            } else {
                mSetup.hideAction(BaseSetup.ACTION_POI);
                mSetup.hideAction(BaseSetup.ACTION_POI_STORES);
                mSetup.hideAction(BaseSetup.ACTION_POI_WIFI);
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        // Called after the show and hide decisions above, the same order refreshGrid uses, so the
        // icon set is built with the current visibility choices.
        mSetup.setupIcons(getActivity());

        if (mSubgridId == null) {
            // The more-button icon, if the setup has one, takes over the right footer button and
            // hides the other two. Without one, all three footers are hidden but keep their layout
            // space (INVISIBLE, not GONE).
            GridIcon moreButtonIcon = mSetup.getMoreButtonIcon();
            if (moreButtonIcon != null) {
                String moreButtonLabel = moreButtonIcon.getLabel();

                // Setup the right button as the more button
                mFooterButtonRight.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
                mFooterButtonRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-reads the icon at click time instead of capturing the earlier local,
                        // so a later setupIcons call that changes it is respected.
                        GridIcon moreButtonIcon = mSetup.getMoreButtonIcon();
                        if (moreButtonIcon != null) {
                            processGridIconRequirements(moreButtonIcon);
                        }
                    }
                });
                mFooterButtonRight.setText(moreButtonLabel);
                mFooterButtonRight.setVisibility(View.VISIBLE);
                mFooterButton.setVisibility(View.INVISIBLE);
                mFooterButtonLeft.setVisibility(View.INVISIBLE);
            } else {
                mFooterButton.setVisibility(View.INVISIBLE);
                mFooterButtonLeft.setVisibility(View.INVISIBLE);
                mFooterButtonRight.setVisibility(View.INVISIBLE);
            }

            // Root grid view, no back button
            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.GONE);
            getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.header_btn_left_panel).setVisibility(View.INVISIBLE);
            getActivity().findViewById(R.id.header_title_label).setVisibility(View.GONE);

            // mListView is only assigned in the subgrid branch above, so on the root grid this
            // check skips the listener. There, the tiles get their click handlers in refreshGrid
            // instead.
            if (mListView != null) {
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(android.widget.AdapterView<?> parentView,
                            View view, int position, long id) {
                        GridIcon icon = (GridIcon) parentView.getAdapter().getItem(position);
                        processGridIconRequirements(icon);
                    };
                });
            }
        } else {
            // Subgrid view, setup the left back button
            getActivity().findViewById(R.id.header_btn_left_panel).setVisibility(View.VISIBLE);
            // Subgrids show a back button that routes through the activity's back handling, which
            // reaches onBackKeyPressed.
            ImageButton mButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
            mButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
            TextView titleLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
            titleLabel.setText(mSubgridLabel);
            titleLabel.setVisibility(View.VISIBLE);

            // In list mode the rows get the themed selector. In grid mode the default selector is
            // kept.
            if (mSetup.displaySubgridAsList()) {
                mListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
            }

            // mListView is always set on this path, because the subgrid branch near the start of
            // this method assigned it. The clicked item's GridIcon comes from the adapter.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parentView,
                        View view, int position, long id) {
                    GridIcon icon = (GridIcon) parentView.getAdapter().getItem(position);
                    processGridIconRequirements(icon);
                };
            });
        }

        // The registration indicator is shown and the spinner and menu button are hidden for both
        // root and subgrid. updateRegistrationIndicator then colours the indicator.
        getActivity().findViewById(R.id.header_registration_indicator).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.header_spinner).setVisibility(View.GONE);
        getActivity().findViewById(R.id.header_btn_menu).setVisibility(View.GONE);

        // Update the registration indicator
        updateRegistrationIndicator();

        // getService() can be null before the bound service connects, so the send is skipped in
        // that case.
        MccService mService = getService();
        if (mService != null) {
            mService.sendData();
        }

        processPopups();

        // If not within a sub-grid perform an Update Check
        if (mSubgridId == null) {
            // Only the root grid triggers the automatic update check, so opening a subgrid does
            // not start a second one.
            performUpdateCheck(false, getActivity());
        }
    }

    @Override
	public void onPause() {
        super.onPause();
        // Unregisters the three receivers registered in onResume. Any failure is ignored, so
        // broadcasts stop reaching this fragment while it is paused.
        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.unregisterReceiver(mUpdateCheckReceiver);
            broadcastManager.unregisterReceiver(mUpdateMessagesReceiver);
			broadcastManager.unregisterReceiver(mRefreshGridReceiver);
        } catch (Exception e) {
        	// Do nothing on fail
        }
	}

    @Override
	public void onResume() {
        super.onResume();

        processPopups();
        updateRegistrationIndicator();

        // Check for updates whenever the app becomes visible
        if (mSubgridId == null && getActivity() != null) {
            performUpdateCheck(false, getActivity());
        }

        // Register to receive local broadcasts for refreshing the app components
        try {
            // Pairs with the unregister calls in onPause. The reported-problems action makes
            // refreshGrid redraw the unread-message badges.
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            broadcastManager.registerReceiver(mUpdateCheckReceiver, new IntentFilter(ACTION_CHECK_FOR_UPDATES));
            broadcastManager.registerReceiver(mUpdateMessagesReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
			broadcastManager.registerReceiver(mRefreshGridReceiver, new IntentFilter(ACTION_REFRESH_GRID));
        } catch (Exception e) {
        	// Do nothing on fail
        }
	}

    @Override
    public void onStart() {
        super.onStart();

        // Trigger DataCollector to refresh
        if (getService() != null && getService().getDataCollector() != null) {
            getService().getDataCollector().refresh();
        }

        // Update the grid data
        refreshGrid();

        // Update the registration indicator
        updateRegistrationIndicator();
    }

    @Override
    public boolean onBackKeyPressed() {
        // If we're on home grid view then close the application
        if (mSubgridId == null) {
            getActivity().finish();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	/**
	 * Unlike onBackKeyPressed, this pops the subgrid itself through the fragment manager.
	 * getFragmentManager() can be null when the fragment is detached.
	 */
	public void goBack() {
        // If we're on home grid view then close the application
        if (mSubgridId == null) {
            getActivity().finish();
        } else {
            // Otherwise pop the back stack
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                fm.popBackStack();
            }
        }
    }
	
	/**
	 * Updates the Registration Indicator
	 */
	public void updateRegistrationIndicator() {
		// Every failure, such as a missing view or the activity being detached, is logged and
		// leaves the indicator as it was.
		try {
			RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
			RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();
			
			View registrationButtonLayout = getActivity().findViewById(R.id.header_btn_right_panel);
			// Uses the theme's drawable when the pageBannerRegistrationIndicator attribute is set,
			// and otherwise falls back to the operator_registration_indicator resource.
			int indicatorResource = ThemeTools.getThemedResourceId(getActivity(), R.attr.pageBannerRegistrationIndicator, R.drawable.operator_registration_indicator);
			ImageView registrationImgView = (ImageView) getActivity().findViewById(R.id.header_registration_indicator);
			
			registrationButtonLayout.setVisibility(View.VISIBLE);
			registrationImgView.setVisibility(View.VISIBLE);
			
			long timestamp = MccServiceSettings.getLastRegistrationTimestamp(getActivity());
			String msisdn = MccServiceSettings.getMsisdn(getActivity());
			
			if (registrationDetails.isRegistered()) {
				// Update the indicator to green
				long timestampDifference = BralatroTools.currentTimeMillis() - timestamp;
				
				if (timestampDifference > 21600000L) {
					// If the registration is older than 6hrs mark the color as amber
					int indicatorColour = ThemeTools.getThemedColor(getActivity(), R.attr.registrationIndicatorAmber, 0xFFD800);
					registrationImgView.setImageBitmap(ThemeTools.applyColourOverlay(getResources(), indicatorResource, indicatorColour, indicatorColour));
				} else {
					int indicatorColour = ThemeTools.getThemedColor(getActivity(), R.attr.registrationIndicatorGreen, 0x00D000);
					registrationImgView.setImageBitmap(ThemeTools.applyColourOverlay(getResources(), indicatorResource, indicatorColour, indicatorColour));
				}
			} else {
				// Update the indicator to red
				int indicatorColour = ThemeTools.getThemedColor(getActivity(), R.attr.registrationIndicatorRed, 0xD00000);
				registrationImgView.setImageBitmap(ThemeTools.applyColourOverlay(getResources(), indicatorResource, indicatorColour, indicatorColour));

				// Display dialog to notify of failure to be registered
				if (!registrationDetails.hasRegistrationPopupBeenDisplayed()) {		
					registrationManager.popupDisplayed(getActivity());
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					String title = getString(R.string.registration_deregistered_title);
					String message = registrationDetails.getRegistrationMessage();
					String buttonText = getString(R.string.command_ok);
					builder.setTitle(title)
						   .setCancelable(false)
						   .setMessage(message)
					       .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					        	   getActivity().finish();
					           }
					       });
					builder.create().show();
				}
			}
			
			// The indicator is clickable only in debug mode. Tapping it then reopens the options
			// menu with the debug entries.
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				registrationImgView.setEnabled(true);
			} else {
				registrationImgView.setEnabled(false);
			}
			
			registrationImgView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {		
					try {
						if (hasOptionsMenu()) {
							getActivity().closeOptionsMenu();
							getActivity().openOptionsMenu();
						}
					} catch (Exception e) {
						// Do nothing
					}
				}
			});
		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}		
	}
	
	public void processPopups() {
		try {
			// The file holds an AlertEvent left by the dropped-call handling. It is consumed on
			// both paths: displayDroppedCallPopup deletes it, and the else branch deletes it
			// directly.
			if (FileTools.privateFileExists(getActivity(), "last_dropped_call.alert")) {
				// There's a dropped call alert showing, read it
				AlertEvent alertEvent = (AlertEvent)FileTools.loadObjectFromPrivateFile(getActivity(), "last_dropped_call.alert");
				// The string resource id is passed as the notification id. displayDroppedCallPopup
				// dismisses that id before deciding whether to show anything.
				if (CommonResources.getDisplayDroppedCallNotifications(getActivity())) {
					// Display the notification
					displayDroppedCallPopup(alertEvent.getStartTime(), R.string.notification_dropped_call_title);
				} else {
					// No longer need to report of a dropped call
					FileTools.deletePrivateFile(getActivity(), "last_dropped_call.alert");
					NotificationReceiver.clearDroppedCallNotifications(getActivity());
				}
			}
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Shows a single-button dialog from string resources. The ctx parameter is not read, because
	 * the builder uses getActivity().
	 */
	public void displayNoUpdateAvailablePopup(Context ctx) {
		String buttonOk = getResources().getString(R.string.command_ok);
		String title = getResources().getString(R.string.no_updates_available_title);
		String text = getResources().getString(R.string.no_updates_available_text);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
			   .setMessage(text)
		       .setPositiveButton(buttonOk, null);
		
		builder.create().show();
	}
	
	/**
	 * Deletes the stored version_check file before any other check, so even a null or non-http
	 * check clears it. The dialog appears at most once for that file.
	 */
	public void displayUpdateCheckPopup(final Context ctx, VersionCheck check, int notificationId) {
		NotificationTools.dismissNotification(ctx, notificationId);
		
		// Removing the version_check so that it only displays once
		FileTools.deletePrivateFile(getActivity(), "version_check");

		if (check == null) return;
		final String url = check.getUrl();
		// The scheme test ignores case and only looks at the prefix, so both http and https URLs
		// pass. Any other URL ends the method without a dialog.
		if (!url.toLowerCase().startsWith("http")) return;
		String title = check.getTitle();
		String message = check.getMessage();
		String noButtonLabel = check.getNoButtonLabel();
		String yesButtonLabel = check.getYesButtonLabel();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
			   .setMessage(message)
			   .setCancelable(false)
			   .setNegativeButton(noButtonLabel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try {
		        		   // 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms. This still fits in an
		        		   // int before widening to long. performUpdateCheck skips automatic
		        		   // checks until that time passes.
		        		   long twoWeeks = 14 * 24 * 60 * 60 * 1000;
		        		   long nextUpdateCheckTime = BralatroTools.currentTimeMillis() + twoWeeks;
		        		   PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("next_update_check", nextUpdateCheckTime).apply();
		        		   BralatroTools.log(getClass().getName(), "Next update check: " + BralatroTools.utcToWordyTimestamp(nextUpdateCheckTime));
		        	   } catch (Exception e) {
		        		   // Do nothing
		        	   }
		           }
		       })
		       .setPositiveButton(yesButtonLabel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try {
		        		   // The browser is opened first, and the two-week delay is stored whether
		        		   // or not the launch succeeded, because the two steps have separate try
		        		   // blocks.
		        		   Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		        		   browserIntent.setData(Uri.parse(url));
		        		   startActivity(browserIntent);		        		   
		        	   } catch (Exception e) {
		        		   BralatroTools.logException(getClass().getName(), e);
		        	   }
		        	   
		        	   try {
		        		   long twoWeeks = 14 * 24 * 60 * 60 * 1000;
		        		   long nextUpdateCheckTime = BralatroTools.currentTimeMillis() + twoWeeks;
		        		   PreferenceManager.getDefaultSharedPreferences(ctx).edit().putLong("next_update_check", nextUpdateCheckTime).apply();
		        		   BralatroTools.log(getClass().getName(), "Next update check: " + BralatroTools.utcToWordyTimestamp(nextUpdateCheckTime));
		        	   } catch (Exception e) {
		        		   // Do nothing
		        	   }
		           }
		       });
		 
		builder.create().show();
	}
	
	public void displayDroppedCallPopup(long alertStartTime, int notificationId) {
		NotificationTools.dismissNotification(getActivity(),notificationId);
		
		// An alert older than the threshold is dropped silently. For example, with a threshold T,
		// an alert that started T + 1 ms ago deletes the file and returns without a dialog.
		final long droppedCallNotificationThreshold = CommonResources.DROPPED_CALL_NOTIFICATION_THRESHOLD;
		long currentTime = BralatroTools.currentTimeMillis();
		long timeSinceAlert = currentTime - alertStartTime;
			
		if (timeSinceAlert > droppedCallNotificationThreshold) {
			FileTools.deletePrivateFile(getActivity(), "last_dropped_call.alert");
			return;
		}
			
		String startTimeString = BralatroTools.utcToWordyTimestamp(alertStartTime);
		// The resource string has a format slot filled with the alert's start time rendered by
		// utcToWordyTimestamp.
		String message = String.format(getResources().getString(R.string.notification_dropped_call_dialog_text), startTimeString);
		String buttonOk = getResources().getString(R.string.command_ok);
		String title = getResources().getString(R.string.notification_dropped_call_title);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
			   .setMessage(message)
		       .setPositiveButton(buttonOk, null);
		
		builder.create().show();
		
		// Clear the dropped call
		FileTools.deletePrivateFile(getActivity(), "last_dropped_call.alert");
	}
	
	/**
	 * The preference is written only when mapping is supported. The grid is refreshed either way,
	 * so calling this on an unsupported app only redraws.
	 */
	public void setMapping(boolean mapping) {
		boolean mappingSupported = CommonResources.getMappingSupported(getActivity());
		if (mappingSupported) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putBoolean(getString(R.string.key_show_mapping), mapping);
			editor.apply();
		}
		refreshGrid();
	}
	
	// Adjust the grid to show a message indicator if there are unread messages in the stored queue
	// Adjust the grid to show/hide active tests and speed mapping according to mapping settings
	public void refreshGrid() {
		// Repeats the preference logic from onActivityCreated, so a change to either preference
		// takes effect on the next refresh without recreating the fragment.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean showDetail = settings.getBoolean(getActivity().getString(R.string.key_show_detailed_handset_status), Boolean.parseBoolean(getActivity().getString(R.string.default_show_detailed_handset_status)));
		boolean mappingSupported = CommonResources.getMappingSupported(getActivity());		
		boolean showMapping = settings.getBoolean(getActivity().getString(R.string.key_show_mapping), Boolean.parseBoolean(getActivity().getString(R.string.default_show_mapping)));
		showMapping = (mappingSupported) && showMapping;
		
		if (showDetail) {
			mSetup.showAction(BaseSetup.ACTION_HANDSET_STATUS);
		} else {
			mSetup.hideAction(BaseSetup.ACTION_HANDSET_STATUS);
		}
		if (showMapping) {
			mSetup.showAction(BaseSetup.ACTION_POI);
			mSetup.showAction(BaseSetup.ACTION_POI_STORES);
			mSetup.showAction(BaseSetup.ACTION_POI_WIFI);
		} else {
			mSetup.hideAction(BaseSetup.ACTION_POI);
			mSetup.hideAction(BaseSetup.ACTION_POI_STORES);
			mSetup.hideAction(BaseSetup.ACTION_POI_WIFI);
		}
		mSetup.setupIcons(getActivity());

        // Count the number of reports with unread messages
        ReportedProblems problems = ReportedProblems.getInstance(getActivity());
        // Counts reports that have unread messages, not the total of unread messages. Two reports
        // with 3 and 0 unread give a badge of 1.
        int messageCount = 0;
        for (String key : problems.getSortedUids(false)) {
            int unreadMessages = problems.get(key).getUnreadMessages();
            if (unreadMessages > 0) {
                messageCount++;
            }
        }
		
		// The theme is read here but not used later in this method.
		int theme = getActivity().getApplicationInfo().theme;
		if (mSubgridId == null) {
            // Main grid
            BitmapCache bitmapCache = BitmapCache.getInstance();
            // Walks the four fixed tile slots. With a setup that has 2 large icons, i = 2 hides
            // the whole second row (sections 3 and 4) and shows the spacers, and i = 3 just
            // continues. With 1 icon, section2 is hidden as well.
            for (int i = 0; i < 4; i++) {
                if (i >= mSetup.getNumberOfIconsOnLargeGrid()) {
                    // Remove sections we're not going to use
                    if (i == 0) {
                        LinearLayout section_1 = (LinearLayout) getActivity().findViewById(R.id.section1);
                        section_1.setVisibility(View.GONE);
                    } else if (i == 1) {
                        LinearLayout section_2 = (LinearLayout) getActivity().findViewById(R.id.section2);
                        section_2.setVisibility(View.GONE);
                    } else if (i == 2) {

                        LinearLayout section_3_4 = (LinearLayout) getActivity().findViewById(R.id.main_grid_second_row);
                        section_3_4.setVisibility(View.GONE);
                        getActivity().findViewById(R.id.grid_spacer_top).setVisibility(View.VISIBLE);
                        getActivity().findViewById(R.id.grid_spacer_bottom).setVisibility(View.VISIBLE);

                    }
                    continue;
                }
                final GridIcon icn = mSetup.getLargeGridIcon(i);

                StateListDrawable icon = new StateListDrawable();

                // White overlay arguments are passed for both colour parameters, and the cached
                // bitmap is used for the pressed and normal states alike. Only the background
                // changes when pressed.
                Bitmap iconBitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), icn.getIconResourceId(), 0xFFFFFF, 0xFFFFFF);
                if (iconBitmap != null) {
                    // StateListDrawable picks the first matching state, so the pressed entry must
                    // come before the WILD_CARD entry. Reversing them would make the wildcard
                    // match every state.
                    icon.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), iconBitmap));
                    icon.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), iconBitmap));
                }

                int selectedHighlightColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, 0);
                // The pressed colour is the themed tile colour darkened by 20, while the theme
                // colour itself stays the resting background.
                int selectedGradientColour = ThemeTools.darkenColor(selectedHighlightColour, 20);

                TextView label;
                RelativeLayout messageIndicatorContainer;
                TextView messageIndicatorTextView;
                LinearLayout layout;
                if (i == 0) {
                    layout = (LinearLayout) getActivity().findViewById(R.id.section1);
                    label = (TextView) getActivity().findViewById(R.id.section1_label);
                    messageIndicatorContainer = (RelativeLayout) getActivity().findViewById(R.id.section1_message_indicator);
                    messageIndicatorTextView = (TextView) getActivity().findViewById(R.id.section1_message_indicator_text);
                } else if (i == 1) {
                    layout = (LinearLayout) getActivity().findViewById(R.id.section2);
                    label = (TextView) getActivity().findViewById(R.id.section2_label);
                    messageIndicatorContainer = (RelativeLayout) getActivity().findViewById(R.id.section2_message_indicator);
                    messageIndicatorTextView = (TextView) getActivity().findViewById(R.id.section2_message_indicator_text);
                } else if (i == 2) {
                    layout = (LinearLayout) getActivity().findViewById(R.id.section3);
                    label = (TextView) getActivity().findViewById(R.id.section3_label);
                    messageIndicatorContainer = (RelativeLayout) getActivity().findViewById(R.id.section3_message_indicator);
                    messageIndicatorTextView = (TextView) getActivity().findViewById(R.id.section3_message_indicator_text);
                } else if (i == 3) {
                    layout = (LinearLayout) getActivity().findViewById(R.id.section4);
                    label = (TextView) getActivity().findViewById(R.id.section4_label);
                    messageIndicatorContainer = (RelativeLayout) getActivity().findViewById(R.id.section4_message_indicator);
                    messageIndicatorTextView = (TextView) getActivity().findViewById(R.id.section4_message_indicator_text);
                } else {
                    layout = null;
                    label = null;
                    messageIndicatorContainer = null;
                    messageIndicatorTextView = null;
                }

                // The label is non-null here because the loop never goes past index 3. The else
                // branch above that nulls it cannot be reached.
                if (CommonResources.getNormalFont() != null) {
                    label.setTypeface(CommonResources.getNormalFont());
                }

                if (layout != null && label != null) {
                    StateListDrawable listItemBackground = new StateListDrawable();
                    listItemBackground.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(selectedGradientColour));
                    listItemBackground.addState(StateSet.WILD_CARD, new ColorDrawable(selectedHighlightColour));

                    layout.setBackgroundDrawable(listItemBackground);
                    // Captures the final icn for this slot. Each refresh replaces the listener, so
                    // a tap always uses the icon from the latest setupIcons call.
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            processGridIconRequirements(icn);
                        }
                    });
                    layout.setClickable(true);

                    label.setText(icn.getLabel());
                    label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);

                    // The badge appears only on tiles that ask for it, and only when at least one
                    // report has unread messages. Its text uses the tile colour so it stands out
                    // against the badge background.
                    if (icn.getShowMessagesIndicator() && messageCount > 0) {
                        messageIndicatorTextView.setTextColor(selectedHighlightColour);
                        messageIndicatorTextView.setText(messageCount + "");
                        messageIndicatorContainer.setVisibility(View.VISIBLE);
                    } else {
                        messageIndicatorContainer.setVisibility(View.GONE);
                    }
                }
			} // End for
		} else {
            // A new adapter is built on every refresh. Its constructor recounts unread reports, so
            // the subgrid badges pick up the change.
            ListViewAdapter adapter = new ListViewAdapter(getActivity(), mSetup, mSubgridId);
            if (mListView instanceof GridView) {
                ((GridView)mListView).setAdapter(adapter);
            } else if(mListView instanceof ListView) {
                ((ListView)mListView).setAdapter(adapter);
            }
		}
	}
	
	/**
	 * Works out what we have to do before the grid action can be started, e.g. does it know its location or is it connected to a data connection
	 * @param gridItem
	 */
	public void processGridIconRequirements(GridIcon gridItem) {
        // Subgrid items
        if (gridItem.getAction() == BaseSetup.ACTION_SUBGRID) {
            // Pushes a new instance of this fragment onto the back stack with the subgrid id and
            // label as arguments. The current fragment's view is replaced, and back returns to it.
            String subgridId = gridItem.getSubgridId();
            FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new HomeGridFragment();
            Bundle args = new Bundle();
            args.putString("subgrid_id", subgridId);
            args.putString("subgrid_label", gridItem.getLabel());
            fragment.setArguments(args);
            trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            trans.addToBackStack("home_subgrid");
            trans.replace(R.id.fragment_container, fragment, "home_subgrid").commit();
            return;
        }

        // If Monitoring has been disabled with a Competitor Sim we won't allow Active Tests to start
        boolean usingCompetitorSim = MccServiceSettings.isUsingCompetitorSim(getActivity());
        boolean competitorCheckEnabled = usingCompetitorSim;
        // The competitor SIM check is skipped in debug mode
        if (MccServiceSettings.DEBUG_MODE_ENABLED)  {
            competitorCheckEnabled = false;
        }

        boolean displayMappingDataUsageWarning = ThemeTools.getThemedBoolean(getActivity(), R.attr.displayMappingDataUsageWarning, false);
        int requirements = gridItem.getRequirements();
		if ((requirements & GridActivityExtensions.DISABLE_WITH_COMPETITOR_SIM) != 0) {
            if (MccServiceSettings.getDisableWithCompetitorSim()) {
                // Start Active Task block
                if (competitorCheckEnabled) {
                    // Abort.  Competitor SIM card is active.
                    String title = getResources().getString(R.string.alert_competitor_sim_title);
                    String message = getResources().getString(R.string.alert_competitor_sim_text);
                    String operatorName = ThemeTools.getThemedString(getActivity(), R.attr.themeOperatorName, "Operator");
                    message = String.format(message, operatorName);


                    // The SIM operator code is appended in brackets after the formatted message,
                    // so the user sees which SIM triggered the block.
                    BralatroTelephonyManager telephonyManager = BralatroTelephonyManager.getInstance(getContext());
                    message += " (" + telephonyManager.getSimOperator(getContext()) + ")";

                    String button = getResources().getString(R.string.command_ok);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(button, null);

                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }
            }
        }

        // Determine if we can run Active Tests or not
        boolean activeTestsAvailable = true;
        // Route recording of rail, road or walk type blocks icons flagged
        // DISABLE_WHILE_RECORDING_ROUTE. A missing service or route tracker throws, which is
        // swallowed and leaves active tests allowed.
        try {
            RouteTrackerManager routeTracker = getService().getRouteTrackerManager();
            boolean isRouteRecording = routeTracker.isRecording();
            if (isRouteRecording) {
                Route routeRecording = routeTracker.getRoute();
                if (routeRecording.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_RAIL
                        || routeRecording.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_ROAD
                        || routeRecording.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_WALK
                        ) {
                    activeTestsAvailable = false;
                }
            }
        } catch (Exception e) {
            // Do nothing ...
        }
        if ((requirements & GridActivityExtensions.DISABLE_WHILE_RECORDING_ROUTE) != 0) {
            if (activeTestsAvailable == false) {
                // An active task is in progress ...
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                String title = getResources().getString(R.string.alert_route_recording_title);
                String message = getResources().getString(R.string.alert_route_recording_text);
                String button = getResources().getString(R.string.command_ok);

                builder.setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(button, null);

                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }

		// Only the first unmet condition in this chain is handled. Its order is data connection,
		// location services, mapping disabled, mapping data warning, then background monitoring.
		// An icon needing both data and location with neither available only gets the data prompt.
		if (!mLocationHelper.hasDataConnection() && (requirements & GridActivityExtensions.DATA_CONNECTION_REQUIRED) != 0) {
			mLocationHelper.displayNoDataConnectionPrompt();
		} else if (!mLocationHelper.isLocationServiceAvailable() && (requirements & GridActivityExtensions.LOCATION_SERVICES_REQUIRED) != 0) {
			mLocationHelper.displayNoLocationServicesAlert();
		} else if (CommonResources.getMappingSupported(getActivity()) &&
				!CommonResources.getMappingEnabled(getActivity()) && (requirements & GridActivityExtensions.MAPPING_FUNCTIONALITY_REQUIRED) != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = getResources().getString(R.string.alert_enable_mapping_functionality_title);
			String message = getResources().getString(R.string.alert_enable_mapping_functionality_text);
			String negativeButton = getResources().getString(R.string.command_no);
			String positiveButton = getResources().getString(R.string.command_yes);
			builder.setTitle(title)
				   .setMessage(message)
				   .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Do nothing
					       }
					   })
			       .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Opens settings through a GridIcon built on the spot. It goes straight
			        	   // to startGridIconActivity, skipping the requirement checks and
			        	   // location search.
			        	   startGridIconActivity(new GridIcon("Settings", BaseSetup.ACTION_SETTINGS, R.drawable.grid_icon_settings, new ServicePreferenceActivity()));
			           }
			       });
			 
			builder.create().show();
		} else if (CommonResources.getMappingSupported(getActivity()) &&
				CommonResources.getMappingEnabled(getActivity()) && displayMappingDataUsageWarning && (requirements & GridActivityExtensions.DISPLAY_MAPPING_DATA_USAGE_WARNING) != 0) {
			// Saved because the positive-button callback runs later and reads mSelectedIcon rather
			// than the parameter.
			this.mSelectedIcon = gridItem;
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = getResources().getString(R.string.alert_mapping_data_usage_title);
			String message = getResources().getString(R.string.alert_mapping_data_usage_text);
			String negativeButton = getResources().getString(R.string.command_no);
			String positiveButton = getResources().getString(R.string.command_yes);
			builder.setTitle(title)
				   .setMessage(message)
				   .setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // Do nothing
					       }
					   })
			       .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   activateIcon(mSelectedIcon);
			           }
			       });
			 
			builder.create().show();
		} else if ((requirements & GridActivityExtensions.BACKGROUND_MONITORING_REQUIRED) != 0) {
			this.mSelectedIcon = gridItem;
			if (MccServiceSettings.isMonitoringDisabled(getActivity())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getResources().getString(R.string.alert_enable_background_collection_title);
				String message = getResources().getString(R.string.alert_enable_background_collection_text);
				
				builder.setTitle(title)
					   .setMessage(message)
					   .setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Tell the MccService to start up
								MccServiceSettings.setMonitoringDisabled(getActivity(), false);
								// Clears the disabled flag before reinit so the restarted service
								// runs monitoring. The same icon is then checked again from the
								// start, and this time it should reach activateIcon through the
								// monitoring branch.
								getService().reinit(false);
								processGridIconRequirements(mSelectedIcon);
							}
					   })
					   .setNegativeButton(R.string.command_cancel, null);
				builder.create().show();
			} else {
				activateIcon(gridItem);
			}
		} else {
			activateIcon(gridItem);
		}
	}

    /**
     * Displays an alert dialog to notify the user that they tested on the non-primary SIM
     * @param context
     */
    public static void showDualSimTestNotSavedMessage(Activity context) {
        // Static, so callers without this fragment can show it. The resource strings are read
        // through the application context, while the operator name comes from the activity's
        // theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        Context appContext = context.getApplicationContext();
        String title = appContext.getResources().getString(R.string.alert_multi_sim_test_not_saved_title);
        String message = appContext.getResources().getString(R.string.alert_multi_sim_test_not_saved_text);
        String operatorName = ThemeTools.getThemedString(context, R.attr.themeOperatorName, "Operator");
        // Both the title and the message have a format slot for the operator name, which defaults
        // to "Operator" when the theme has none.
        title = String.format(title, operatorName);
        message = String.format(message, operatorName);
        String button = appContext.getResources().getString(R.string.command_ok);

        builder.setTitle(title)
               .setMessage(message)
               .setPositiveButton(button, null);

        AlertDialog alert = builder.create();
        alert.show();
    }
	
	/**
	 * Start the GridActivity that is associated with the relevant icon
	 * @param gridItem
	 */
	public void activateIcon(GridIcon gridItem) {
		int requirements = gridItem.getRequirements();
		this.mSelectedIcon = gridItem;
		
		// Any of the three good-location flags needs a fix the helper counts as good. Otherwise a
		// search starts, and the launch resumes in locationSearchSuccessful or
		// locationSearchTimedOut.
		if ((requirements & GridActivityExtensions.GOOD_LOCATION_REQUIRED) != 0 || (requirements & GridActivityExtensions.GOOD_LOCATION_OR_CID_REQUIRED) != 0 || (requirements & GridActivityExtensions.GOOD_LOCATION_OPTIONAL) != 0) {
			if (mLocationHelper.isCurrentLocationGood()) {
				Location currentLocation = mLocationHelper.getCurrentLocation();
				// A new Location is built from the helper's current fix, so later updates to that
				// fix do not change the location handed to the action.
				mActionLocation = new Location(currentLocation);
				BralatroTools.log(getClass().getName(), "Already got a good location, using that");
				if ((requirements & GridActivityExtensions.DATA_DOWNLOAD_REQUIRED) != 0) {
					startGridIconDataDownload(mSelectedIcon);
				} else {
					startGridIconActivity(mSelectedIcon);
				}
			} else {
				// Stops at the first fix of any quality, with 30000 passed as the search limit.
				// The good-location requirement is therefore not enforced again when the result
				// arrives.
				mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, 30000L);
			}
		} else if ((requirements & GridActivityExtensions.ANY_LOCATION_REQUIRED) != 0) {
			// Any known location is enough here. Without one, the same search as above starts.
			Location currentLocation = mLocationHelper.getCurrentLocation();
			if (currentLocation != null) {
				mActionLocation = new Location(currentLocation);
				BralatroTools.log(getClass().getName(), "Already got a location, using that");
				if ((requirements & GridActivityExtensions.DATA_DOWNLOAD_REQUIRED) != 0) {
					startGridIconDataDownload(mSelectedIcon);
				} else {
					startGridIconActivity(mSelectedIcon);
				}
			} else {
				mLocationHelper.startSearchingForLocation(LocationHelper.SETUP_STOP_AFTER_ANY_FIX, 30000L);
			}
		} else if ((requirements & GridActivityExtensions.DATA_DOWNLOAD_REQUIRED) != 0) {
			startGridIconDataDownload(mSelectedIcon);
		} else {
			startGridIconActivity(mSelectedIcon);
		}
	}
	
	/**
	 * If required, download data for a given icon, on success it will try to start that GridActivity
	 * @param gridItem
	 */
	public void startGridIconDataDownload(GridIcon gridItem) {
		// The download URL and request body come from the icon's GridActivityExtensions, built
		// from the service's current state. getService() must be non-null at this point. Success
		// arrives in dataDownloadSuccessful.
		GridActivityExtensions activity = gridItem.getGridActivity();
		String urlString = activity.getDownloadUrl(getActivity(), getService().getCurrentState());
		String downloadRequest = activity.getDownloadRequest(getActivity(), getService().getCurrentState());
		
		mLocationHelper.startDownloadingData(urlString, downloadRequest);		
	}
	
	/**
	 * Starts the relevant grid icon activity
	 * @param gridItem
	 */
	public void startGridIconActivity(GridIcon gridItem) {
		// A null icon is ignored, for example when a location callback fires without a pending
		// launch.
		if (gridItem == null) {
			return;
		} 
		((MainActivity)getActivity()).clearManualLocationOverride();
		mSetup.startAction((BoundActivityInterface)getActivity(), gridItem, mActionLocation, mActionReceivedData);
	}
	
	/**
	 * When a gps reading has been received it's time to activate the selected GridIcon
	 */
	@Override
	public void locationSearchSuccessful(LocationHelper locationHelper, Location location) {
		// The fix is stored even if no icon is pending, so a later launch could use it.
		mActionLocation = location;
		if (mSelectedIcon != null) {
			if ((mSelectedIcon.getRequirements() & GridActivityExtensions.DATA_DOWNLOAD_REQUIRED) != 0) {
				startGridIconDataDownload(mSelectedIcon);
			} else {
				startGridIconActivity(mSelectedIcon);
			}
		}
	}

	/**
	 * Called when a location search has timed out.
	 * If the icon can work with cell information alone and it is available, the action is started anyway
	 */
	@Override
	public void locationSearchTimedOut(LocationHelper locationHelper) {
		try {
			// A timed-out search still starts icons that accept cell information, provided the
			// service state has a CID and LAC. In that case mActionLocation keeps whatever it held
			// before. Any failure, including a null mSelectedIcon, is swallowed.
			int requirements = mSelectedIcon.getRequirements();
			if ( (requirements & GridActivityExtensions.GOOD_LOCATION_OR_CID_REQUIRED) != 0 || (requirements & GridActivityExtensions.ANY_LOCATION_REQUIRED) != 0) {
				MccService mService = getService();
				if (mService != null && mService.getCurrentState().hasCidLac()) {
					startGridIconActivity(mSelectedIcon);
				} else {
					mLocationHelper.displayNoLocationAlert();
				}
			} else {
				mLocationHelper.displayNoLocationAlert();
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * When data has finished downloading we activate the grid icon
	 */
	@Override
	public void dataDownloadSuccessful(LocationHelper locationHelper, String data) {
		// Stores the downloaded text for startGridIconActivity, which passes it to the setup
		// together with mActionLocation.
		mActionReceivedData = data;
		startGridIconActivity(mSelectedIcon);
	}
	
	/*
	 * MENU ITEM FUNCTIONALITY
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids match those added in onCreateOptionsMenu. Ids 0 and 8 exist in every build, and
        // the rest only in debug mode. Cases 6 and 7 break and fall through to return false even
        // after acting.
        switch (item.getItemId()) {
        case 0:
        	// About
        	displayAboutBox();
            return true;
        case 1:
        	// Remote Settings
        	String remoteSettingsXmlRequest = "XML Request:\n" + MccServiceRemoteSettings.getInstance(getActivity()).xmlRequestString() + "\n\n";
        	String remoteSettingsValues = "Current Settings:\n" + MccServiceRemoteSettings.getInstance(getActivity()).toString();
        	// Splits the settings' toString output at each semicolon so every setting appears on
        	// its own line in the debug view.
        	remoteSettingsValues = remoteSettingsValues.replace(";", "\n");
        	remoteSettingsValues += "\n\n";
        	String dumpString = remoteSettingsXmlRequest + remoteSettingsValues;
        	dumpString += "AlertCollector: " + (getService().getAlertCollector() != null) + "\n";
        	dumpString += "DataMonitorManager: " + (getService().getDataMonitorManager() != null) + "\n";
        	dumpString += "SmsMonitor: " + (getService().getSmsMonitor() != null) + "\n";
        	dumpString += "SessionMonitor: " + (getService().getSessionMonitor() != null) + "\n";
            dumpString += "Is Sleeping: " + (MccServiceSettings.isSleeping(getActivity())) + "\n";

        	// Scheduled Test Manager details
	        ScriptProcessorManager testScriptProcessorManager = getService().getScheduledTestManager();
	        if (testScriptProcessorManager != null) {
                dumpString += "\n" + "ScheduledTestManager: Running=" + testScriptProcessorManager.isRunning();
                dumpString += "\n" + "Test Schedule:" + "\n" + testScriptProcessorManager.currentTestScriptToString() + "\n";
            }

        	displayDebugString(dumpString);
        	return true;
        case 2:
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            // Goes through the local broadcast so mUpdateCheckReceiver runs performUpdateCheck
            // with manualCheck = true, which bypasses the time and roaming checks.
            broadcastManager.sendBroadcast(new Intent(HomeGridFragment.ACTION_CHECK_FOR_UPDATES));
        	return true;
        case 3:
        	// JSON String
        	DataCollection dc = getService().getCurrentStateSnapshot();
            displayDebugString(dc.toJsonString(true));
        	return true;
        case 4:
        	// Refresh Settings
        	Toast.makeText(getActivity(), "Refreshing sections ...", Toast.LENGTH_SHORT).show();
            // A global broadcast, unlike the local ones used elsewhere in this fragment, so it can
            // reach receivers outside this process's local manager.
            getActivity().sendBroadcast(new Intent("com.bralatro.mcc.api.remotesettings.MANUAL_REFRESH_SETTINGS_ACTION"));
        	return true;
        case 5:
        	// DataCollection String
        	DataCollection dataCollection = getService().getCurrentStateSnapshot();
        	displayDebugString("Not available");
        	return true;
        case 6:
            // SharedPreferences
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append("SDK Preferences\n");
                SharedPreferences prefs = getActivity().getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                Map<String, ?> keysAndValues = prefs.getAll();
                for (Map.Entry<String, ?> entry : keysAndValues.entrySet()) {
                    // Each value is printed with toString(), so a string set prints in Java's
                    // collection format.
                    buffer.append(entry.getKey() + ": " + entry.getValue().toString() + "\n");
                }
                buffer.append("\nDefault Preferences\n");
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                Map<String, ?> defaultKeysAndValues = defaultPrefs.getAll();
                for (Map.Entry<String, ?> entry : defaultKeysAndValues.entrySet()) {
                    buffer.append(entry.getKey() + ": " + entry.getValue().toString() + "\n");
                }

                displayDebugString(buffer.toString());
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        	break;
        case 7:
        	// MiniTracker content
        	Fragment miniTrackerFragment = new MiniTrackerFragment();
            // Opens the MiniTrackerFragment on the back stack with an empty argument bundle, using
            // the same animations as the other fragment swaps.
            FragmentTransaction trans = getFragmentManager().beginTransaction();
            trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            trans.addToBackStack("minitracker");
            miniTrackerFragment.setArguments(new Bundle());
            trans.replace(R.id.fragment_container, miniTrackerFragment, "minitracker").commit();
        	break;
        case 8:
            ScriptProcessorManager scheduledTestManager = getService().getScheduledTestManager();
	        String script;
	        if (scheduledTestManager != null) {
                script = "ScheduledTestManager: running=" + scheduledTestManager.isRunning();
                script += "\n\nTest Schedule:" + "\n" + scheduledTestManager.currentTestScriptToString() + "\n";
            } else {
                script = "ScheduledTestManager: running=false";
            }
	        displayDebugString(script);
        	return true;
        case 11:
             /*
             * HEARTBEAT
             */
            Intent heartBeatIntent = new Intent("com.bralatro.mcc.api.heartbeat.HeartbeatScheduler.HEART_BEAT");
            getActivity().sendBroadcast(heartBeatIntent);
            Toast.makeText(getActivity(), "Performing manual heartbeat", Toast.LENGTH_SHORT).show();
        	return true;
        case 12:
        	// DataReport
        	DataUsageReport dataReport = getService().getDataMonitorManager().getDataUsageReport();
            // A new DataUsageReport is built from the live one, and stopAllConnections and the XML
            // export run on that new object.
            dataReport = new DataUsageReport(dataReport);
        	dataReport.stopAllConnections();
        	String dataReportXMLEscaped = dataReport.toXmlString("1234");
        	displayDebugString(dataReportXMLEscaped);
        	return true;
        case 13:
        	// Refresh broadcasts
        	getService().refreshBroadcastMessages();
        	Toast.makeText(getActivity(), "Refreshing broadcast messages ...", Toast.LENGTH_SHORT).show();
        	return true;
        case 14:
            // Fill the EventQueue with events
            EventQueue eventQueue = EventQueue.getInstance(getActivity());
            // Adds 1500 snapshots of the current state, each tagged with event type (9, 24), then
            // saves the queue once after the loop rather than after each add.
            for (int i = 0; i < 1500; i++) {
                DataCollection dataCollection2 = getService().getCurrentStateSnapshot();
                dataCollection2.setEventType(9, 24);
                eventQueue.add(getContext(), dataCollection2);
            }
            eventQueue.saveQueue(getActivity());
        	return true;
        case 15:
        	// Terminate
            ((MainActivity) getActivity()).preventServiceRestart = true;
        	getActivity().stopService(new Intent(getActivity(), MccService.class));
        	getActivity().finish();
        	return true;
        case 16:
            CookieManager.getInstance().removeAllCookie();
            Toast.makeText(getActivity(), "WebView cookies reset", Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            // Debug mode clears any items already in the menu before adding its own. The About and
            // test-schedule items below are added in both modes.
            menu.clear();
            menu.add(0, 1, 0, "Remote Settings").setIcon(android.R.drawable.ic_menu_preferences);
            menu.add(0, 4, 0, "Refresh Settings").setIcon(android.R.drawable.ic_menu_save);
            menu.add(0, 2, 0, "Check for Updates").setIcon(android.R.drawable.ic_menu_revert);
            menu.add(0, 3, 0, "JSON Output").setIcon(android.R.drawable.ic_menu_view);
            menu.add(0, 5, 0, "DataCollection Output").setIcon(android.R.drawable.ic_menu_view);
            menu.add(0, 12, 0, "DataReport Output").setIcon(android.R.drawable.ic_menu_day);
            menu.add(0, 6, 0, "SharedPreferences").setIcon(android.R.drawable.ic_menu_preferences);
            menu.add(0, 7, 0, "MiniTracker Table").setIcon(android.R.drawable.ic_menu_slideshow);
            menu.add(0, 11, 0, "Do Heartbeat");
            menu.add(0, 13, 0, "Refresh Broadcast Messages");
            menu.add(0, 14, 0, "Fill EventQueue");
            menu.add(0, 15, 0, "Shutdown Service");
            menu.add(0, 16, 0, "Clear WebView Cookies");
        }

        menu.add(0, 0, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, 8, 0, R.string.command_test_schedule).setIcon(android.R.drawable.ic_menu_my_calendar);

        super.onCreateOptionsMenu(menu,inflater);
    }

	/**
	 * Shows the text in a DebugLogFragment, passed under the "DEBUG_STRING" argument key. It
	 * replaces the current fragment on the back stack, so back returns to the grid.
	 */
	private void displayDebugString(String string) {
		Fragment logFragment = new DebugLogFragment();
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		trans.addToBackStack("debuglog");
		Bundle args = new Bundle();
		args.putString("DEBUG_STRING", string);
		logFragment.setArguments(args);
		trans.replace(R.id.fragment_container, logFragment, "debuglog").commit();
	}
	
	/* Temp SMS test */
	public void tempSmsTest() {
		// Builds a one-test scheduled_tests script and starts it on a fresh ScriptProcessorManager
		// bound to the service. Any failure, including a null service, is swallowed.
		try {
			String xml = "<" + "scheduled_tests" + ">";
				xml += "<test type=\"smstest\" " +
				  "duration=\"20000\" " +
				  "timeout=\"30000\" " +
				  "order=\"0\" " +
				  "number=\"150\" " +
				  "message=\"ba\" />";
			xml += "</" + "scheduled_tests" + ">";
			
	        ScriptProcessorManager testScriptProcessorManager = new ScriptProcessorManager(getService(), false, false);
	        testScriptProcessorManager.start(true, xml);
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/* Temp email test */
	public void tempEmailTest() {		
		// Same pattern as tempSmsTest, with a single email test entry in the script.
		try {
			String xml = "<" + "scheduled_tests" + ">";
				xml += "<test type=\"emailtest\" " +
							  "host=\"mail.example\" " +
							  "port=\"25\" " +
							  "size=\"8192\" " +
							  "email_from=\"tester@mail.example\" " +
							  "email_to=\"tester@mail.example\" " +
							  "secure=\"true\" " +
							  "password=\"YOUR_PASSWORD\" />";
			xml += "</" + "scheduled_tests" + ">";
			
	        ScriptProcessorManager testScriptProcessorManager = new ScriptProcessorManager(getService(), false, false);
	        testScriptProcessorManager.start(true, xml);
		} catch (Exception e) {
			// Do nothing
		}
	}

	public void displayAboutBox() {
		Resources r = getResources();
		String appName = ThemeTools.getThemedString(getActivity(), R.attr.appName, "My Coverage Checker");
		// The about_text resource takes two format values: the themed app name, and the version
		// followed by the operator id in brackets.
		String message = String.format(r.getString(R.string.about_text), appName,
				MccServiceSettings.getAppVersion(getActivity()) + " (" + MccServiceSettings.getAppOperator() + ")");

		message += "\nAPI Version: 2.12.0\n";

		message += "\nApp Operator ID: " + MccServiceSettings.getAppOperator();
		message += "\nApp Operator Collection URL: " + MccServiceSettings.getBaseUrl(false).replaceAll("http://", "");
		message += "\nApp Country Code: " + ThemeTools.getThemedString(getActivity(), R.attr.themePhoneNumberCountryCode, "");
        message += "\nApp MCC: " + MccServiceSettings.getOperatorMcc();
        StringBuilder operatorMncArray = new StringBuilder();
        int[] operatorMnc = MccServiceSettings.getOperatorMnc();
        // Joins the operator's MNC list with commas. For example, {1, 20} becomes "1, 20".
        for (int i = 0; i < operatorMnc.length; i++) {
            operatorMncArray.append(operatorMnc[i]);
            if (i != operatorMnc.length - 1) {
                operatorMncArray.append(", ");
            }
        }
        message += "\nApp MNC: " + operatorMncArray;
        String simMccmnc = BralatroTools.getSimMccMncString(getActivity());
        if(!TextUtils.isEmpty(simMccmnc)) {
            // The first three characters are the MCC and the rest the MNC, each parsed as an int,
            // so leading zeros are lost. For example, "310004" shows MCC 310 and MNC 4.
            int smcc = Integer.parseInt(simMccmnc.substring(0, 3));
            int smnc = Integer.parseInt(simMccmnc.substring(3));
            message += "\nSim MCC: " + smcc;
            message += "\nSim MNC: " + smnc;
        }
        String connectedMccMnc = BralatroTools.getNetworkMccMncString(getActivity());
        if(!TextUtils.isEmpty(connectedMccMnc)) {
            int cmcc = Integer.parseInt(connectedMccMnc.substring(0, 3));
            int cmnc = Integer.parseInt(connectedMccMnc.substring(3));
            message += "\nConnected MCC: " + cmcc;
            message += "\nConnected MNC: " + cmnc;
        }
		message += "\n";

		RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity());
		RegistrationDetails regDetails = registrationManager.getRegistrationDetails();

		message += "\nRegistration ID:\n" + regDetails.getRegistrationId();
		message += "\n\nMSISDN: " + regDetails.getMsisdn();
		message += "\nIMSI: " + regDetails.getImsi();
		message += "\nIMEI: " + regDetails.getImei() + "\n";

        // Debug builds add internal identifiers and the sizes of both upload queues to the about
        // text.
        if (MccServiceSettings.DEBUG_MODE_ENABLED) {
            // More details to be displayed in debug mode
            message += "\n\nSubscriber ID:\n" + regDetails.getSubscriberId();
            message += "\nInstallation ID:\n" + regDetails.getInstallationId();
            EventQueue eventQueue = EventQueue.getInstance(getActivity());
            message += "\nEventQueue Size: " + eventQueue.size();
            DataMonitorQueue dataMonitorQueue = DataMonitorQueue.getInstance(getActivity());
            message += "\nDataMonitorQueue Size: " + dataMonitorQueue.size();
        }

		try {
			new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.about_title)
			    .setMessage(message)
			    .setPositiveButton(R.string.command_ok, null)
			    .show();
		} catch(Exception e) { /* Do nothing */ }

	}

	/**
	 * Static, so it is shared by every instance of this fragment, root or subgrid. A check started
	 * by one instance blocks others until its thread clears the flag.
	 */
	private static boolean mIsPerformingUpdateCheck;

	public void performUpdateCheck(final boolean manualCheck, final Activity activity) {
        try {
            boolean allowUpdateCheck = ThemeTools.getThemedBoolean(getActivity(), R.attr.performUpdateCheck, true);

            if (!allowUpdateCheck) {
                return;
            }

            // Defaults to now, so when next_update_check has never been stored the time condition
            // below passes at once.
            long nextCheckTime = System.currentTimeMillis();

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (prefs.contains("next_update_check")) {
                    nextCheckTime = prefs.getLong("next_update_check", 0L);
                }
            } catch (Exception e) {
                // Do nothing
            }

            // Abort update check if user is roaming and not on Wi-Fi
            if (!manualCheck && MccServiceSettings.isUserRoaming(getActivity()) && !BralatroNetworkTools.isWifiConnected(getActivity())) {
                BralatroTools.log(getClass().getName(), "User is roaming and not on Wi-Fi, aborting automatic update check");
                return;
            }

            // A manual check ignores the stored time but still respects the in-progress flag. So
            // while a background check is running, a manual request does nothing and shows no
            // dialog.
            if (!mIsPerformingUpdateCheck && (manualCheck || System.currentTimeMillis() >= nextCheckTime)) {
                mIsPerformingUpdateCheck = true;
                new Thread() {
                    public void run() {
                        // Set when the next update check time must not be rescheduled
                        boolean done = false;
                        // The theme may name a different operator id for update lookups. A missing
                        // or non-numeric value keeps -1, which is then replaced by the app's own
                        // operator id.
                        int operatorId = -1; // -1 means use the app's operator ID
                        // Ask the theme for an operator ID to use for finding updates
                        try {
                            operatorId = Integer.parseInt(ThemeTools.getThemedString(getActivity(), R.attr.themeUpdateOperatorId, "-1"));
                        } catch (Exception e) { /* Do nothing - just means no operatorId using - expected */ }

                        try {
                            if (operatorId == -1) {
                                operatorId = MccServiceSettings.getAppOperator();
                            }

                            // The query carries the platform, operator id and device language. The
                            // server's XML reply is parsed into a VersionCheck.
                            String url = MccServiceSettings.updateCheckUrl() + "?os=android";
                            url += "&operatorid=" + operatorId;
                            url += "&language=" + BralatroTools.getDeviceLanguage();

                            String xml = HttpTools.getData(getActivity(), url);

                            // A null reply counts as done, so no four-hour delay is stored. The
                            // next resume whose stored time has passed will try again.
                            if (xml == null) {
                                if (manualCheck) {
                                    displayNoUpdateAlert(activity);
                                }
                                done = true;
                            } else {
                                VersionCheckXmlParser parser = new VersionCheckXmlParser();
                                VersionCheck versionInfo = parser.parse(xml);

                                // A parsed version that is not newer leaves done false, so the
                                // finally block schedules the next check four hours later. A newer
                                // one goes to displayUpdatePrompt, which stores its own two-day
                                // delay.
                                if (versionInfo != null) {
                                    BralatroTools.logInfo(getClass().getName(), versionInfo.toString());
                                    if (versionInfo.getVersion() != null
                                            && versionInfo.isNewer(BralatroTools.getBaseAppVersion(getActivity()))) {
                                        displayUpdatePrompt(versionInfo, activity);
                                        done = true;
                                    } else if (manualCheck) {
                                        displayNoUpdateAlert(activity);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            BralatroTools.logException(getClass().getName(), e);
                            // The error dialog must be posted to the UI thread because this runs
                            // on the check thread. Code 3 marks a failed update check in the
                            // dialog title.
                            if (manualCheck && getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayUpdateNetworkError(3);
                                    }
                                });
                            }
                            done = true;
                        } finally {
                            try {
                                // 4 × 60 × 60 × 1000 = 14,400,000 ms. It is only written when no
                                // earlier branch set done, so it never overwrites the two-day
                                // delay stored by displayUpdatePrompt.
                                long fourHours = 4 * 60 * 60 * 1000;
                                if (!done) {
                                    long nextUpdateCheckTime = System.currentTimeMillis() + fourHours;
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putLong("next_update_check", nextUpdateCheckTime);
                                    editor.apply();

                                    BralatroTools.log(getClass().getName(), "Next update check: " + BralatroTools.utcToWordyTimestamp(nextUpdateCheckTime));
                                }
                            } catch (Exception e) {
                                // Do nothing
                            }
                        }

                        // Cleared only after the finally block, so a new check cannot start while
                        // the next time is still being written.
                        mIsPerformingUpdateCheck = false;
                    }
                }.start();
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
    }

    public void displayNoUpdateAlert(final Activity activity) {
        // Called from the update-check thread, so the dialog is built on the UI thread of the
        // activity passed in.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String buttonOk = getResources().getString(R.string.command_ok);
                String title = getResources().getString(R.string.no_updates_available_title);
                String text = getResources().getString(R.string.no_updates_available_text);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(buttonOk, null);

                builder.create().show();
            }
        });
    }

	public void displayUpdatePrompt(final VersionCheck versionInfo, final Activity activity) {		
		// Called from the update-check thread. It stops quietly if the fragment has been detached
		// or the version has no usable http or https URL.
		if (versionInfo == null || getActivity() == null) {
			return;
		}
		final String url = versionInfo.getUrl();
		if (url == null || !url.toLowerCase().startsWith("http")) {
			return;
		}
		
		try {
			// 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. It is stored before the prompt is shown,
			// so automatic checks pause for two days whatever the user answers.
			long twoDays = 2 * 24 * 60 * 60 * 1000;
      long nextUpdateCheckTime = System.currentTimeMillis() + twoDays;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putLong("next_update_check", nextUpdateCheckTime);
      editor.apply();
		
    		BralatroTools.log(getClass().getName(), "Next update check: " + BralatroTools.utcToWordyTimestamp(nextUpdateCheckTime));
		} catch ( Exception e) {
			// Do nothing
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String title = versionInfo.getTitle();
				String message = versionInfo.getMessage();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(title)
					   .setMessage(message)
					   .setCancelable(false)
					   .setNegativeButton(R.string.command_no, null)
					   .setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   try {
					        	   // Downloads in-app only when external storage is mounted, has
					        	   // more than 50MB free, the manufacturer is neither of the two
					        	   // listed names, and the URL ends in .apk. For example, a URL
					        	   // ending in .apk with a full card opens the browser instead.
					        	   boolean downloadApkAllowed = true;
					        	   
					        	   // Check that we have an SD card to download to
					        	   if (	downloadApkAllowed &&
					        			!(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
					        		   downloadApkAllowed = false;
					        	   }
					        	   
					        	   // Check that we have more than 50MB available on our SD card for downloading to
					        	   if (	downloadApkAllowed &&
					        			Environment.getExternalStorageDirectory().getFreeSpace() <= 52428800L) {
					        		   downloadApkAllowed = false;
					        	   }	
					        	   
					        	   // BlackBerry 10 constraints
					        	   if (	downloadApkAllowed &&
					        			(Build.MANUFACTURER.equalsIgnoreCase("blackberry") || Build.MANUFACTURER.equalsIgnoreCase("research in motion")) ) {
					        		   downloadApkAllowed = false;
					        	   }
					        	   
					        	   if (downloadApkAllowed && url.toLowerCase().endsWith(".apk")) {
						        	   downloadAndInstallApk(url);
					        	   } else {
					        		   Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					        		   browserIntent.setData(Uri.parse(url));
					        		   startActivity(browserIntent);
					        	   }
				        	   } catch (Exception e) {
				        		   BralatroTools.logException(getClass().getName(), e);
				        	   }
				           }
				       });
				 
				builder.create().show();
			}
		});
	}
	
	public void downloadAndInstallApk(String url) {
		try {
			// A horizontal bar from 0 to 100. It cannot be cancelled by back or an outside tap, so
			// the Cancel button is the only way out.
			mUpdateProgressDialog = new ProgressDialog(getActivity());
			mUpdateProgressDialog.setTitle(R.string.menu_check_for_updates);
			mUpdateProgressDialog.setMessage(getString(R.string.progress_downloading_update));
			mUpdateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mUpdateProgressDialog.setProgress(0);
			mUpdateProgressDialog.setMax(100);
			mUpdateProgressDialog.setCancelable(false);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			    // Hides the "current/max" counter so only the percentage shows.
			    // setProgressNumberFormat exists only from Honeycomb on, hence the version check.
			    mUpdateProgressDialog.setProgressNumberFormat(null);
			}
			
			mUpdateProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.command_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The thread field is assigned after show(), so an immediate tap may find
						// it null and just dismiss the dialog.
						if (mApkDownloadThread != null) {
							mApkDownloadThread.cancel();
						}
						dialog.dismiss();
					} catch (Exception e) {
						// Do nothing
					}
				}
			});
			mUpdateProgressDialog.show();
			
			mApkDownloadThread = new ApkDownloadThread(url);
			mApkDownloadThread.start();
			
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	/**
	 * Downloads the update APK to update.apk in an MCC folder on external storage, reporting
	 * progress to mUpdateProgressDialog. When it finishes uncancelled, it launches the package
	 * installer. Streams and the connection are kept in fields so cancel() and the finally block
	 * can close them.
	 */
	private class ApkDownloadThread extends Thread {
		private FileOutputStream mFos;
		private InputStream mIs;
		private HttpURLConnection mConnection;
		/**
		 * Volatile because cancel() sets it from the UI thread while run() reads it on this
		 * thread.
		 */
		private volatile boolean isCancelled;
		private String mUrl;
		
		public ApkDownloadThread(String url) {
			isCancelled = false;
			mUrl = url;
		}
		
		public void cancel() {
			// The flag is set before closing the streams. A read blocked in run() then fails, and
			// the catch blocks see the flag and skip the error dialog.
			isCancelled = true;
			try {
				if (mFos != null) {
					mFos.close();
				}
				if (mIs != null) {
					mIs.close();
				}				
			} catch (Exception e) {
				// Do nothing
			}
		}
		
		public void run() {
			try {
				isCancelled = false;

	        	// Check that we have an SD card to download to
	        	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	 
		        	// Check that we have more than 50MB available on our SD card for downloading to
		        	if (Environment.getExternalStorageDirectory().getFreeSpace() > 52428800L) {
		        	   	BralatroTools.log(getClass().getName(), "Downloading apk from " + mUrl);				
	
		    			// Create the download directory on the SD card if it doesn't exist
		        	   	File sdCard = Environment.getExternalStorageDirectory();
	        	   		File dir = new File (sdCard.getAbsolutePath() + "/MCC/");
		        	    if (!dir.exists()) {
		        	    	dir.mkdirs();
		        	    }
		        	    
		        	    // Download from URL and store in the download directory
					    URL url = new URL(mUrl);
					    String path = url.getFile();
					    // Create a connection to a given URL
					    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					    mConnection = urlConnection;
					    urlConnection.setRequestMethod("GET");
					    // Only the connection timeout is set. A socket timeout during connect is
					    // reported as error 2 by the catch below.
					    urlConnection.setConnectTimeout(5000);
					    
					    urlConnection.connect();
					 
					    // Determine if we have a successful connection
					    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					        // Setup getting our download stream
					    	long fileSize = urlConnection.getHeaderFieldInt("Content-Length", 0);
					    	BralatroTools.log(getClass().getName(), "Content-Length: " + fileSize);
				    	
					    	// If we don't  have a Content-Length header then change the progress dialog to indeterminate
					    	if (fileSize <= 0) {
						    	getActivity().runOnUiThread(new Runnable() {
						    		public void run() {
						    			mUpdateProgressDialog.setIndeterminate(true);
						    		}
						    	});
					    	}
					    	
					    	// Remove any old update.apk
					    	File f = new File (dir, "update.apk");
					    	// Any earlier update.apk is removed before the new one is written, so
					    	// a partial or old file is never installed.
					    	if (f.exists()) {
					    		BralatroTools.log(getClass().getName(), "Deleting existing update file");
					    		f.delete();
					    	}
					    	String outputFileName = f.getAbsolutePath();
	 
					    	// Setup our FileOutputStream to the file we're going to download to
					    	mFos = new FileOutputStream(f);
	 
					    	// Open our input stream for receiving data
					    	mIs = urlConnection.getInputStream();
	 
					    	byte[] buffer = new byte[1024];
					    	int bufferLength = 0;
					    	int size = 0;
	 
					    	// Loop reading data until no more is left or the user has cancelled the download
					    	int percentageDone = 0;
					    	// The cancel flag is checked before each read, so a cancel stops the
					    	// loop at the next chunk even if the close did not interrupt the read.
					    	while (!isCancelled && (bufferLength = mIs.read(buffer)) != -1) {
					    		// Write the bytes to our file output stream
					            mFos.write(buffer, 0, bufferLength);
					            
					            // Update main percentage 
					    		size += bufferLength;
					    		// A percentage can only be worked out when the file size is known
					    		if (fileSize > 0) {
						    		// size*100L widens to long, so large files do not overflow
						    		// int. For example, 5120 bytes of 10240 gives 50. A UI update
						    		// is posted only when the whole percentage changes.
						    		int currentPercentage = (int)((size*100L)/fileSize);
						    		if (currentPercentage != percentageDone) {
						    			final int fCurrentPercentage = currentPercentage; 
						    			percentageDone = fCurrentPercentage;
						    	    	getActivity().runOnUiThread(new Runnable() {
						    	    		public void run() {
						    	    			mUpdateProgressDialog.setProgress(fCurrentPercentage);
						    	    		}
						    	    	});
						    		}
					    		}
					    	}
					    	
					    	// If we're not cancelled start the install process
					    	if (!isCancelled) {
								BralatroTools.log(getClass().getName(), "Downloaded APK: " + mUrl + " (" + size + " bytes)");
				    			
				    	    	mUpdateProgressDialog.dismiss();
				    	    	
				    	    	// Installing below
				    			Intent intent = new Intent(Intent.ACTION_VIEW); 
				    	        // The downloaded file is passed as a file URI with the
				    	        // package-archive MIME type. NEW_TASK lets the installer start
				    	        // from this thread's call.
				    	        intent.setDataAndType(Uri.fromFile(new File(outputFileName)), "application/vnd.android.package-archive"); 
				    	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				    	        startActivity(intent);
					    	}
					    } else {
							BralatroTools.log(getClass().getName(), "Response: " + urlConnection.getResponseCode());
					    	// Any non-200 status, such as 404, is shown as the number in the error
					    	// dialog's title.
					    	final int responseCode = urlConnection.getResponseCode();
				           	getActivity().runOnUiThread(new Runnable() {
								public void run() {
								   	displayUpdateNetworkError(responseCode);
								}
				           	});
					    }
		        	}
	        	}	
			} catch (SocketTimeoutException ste) {
				BralatroTools.logException(getClass().getName(), ste);
				
	        	// A timeout caused by the user's cancel is not reported. Otherwise error 2 marks a
	        	// socket timeout and error 1 any other failure.
	        	if (!isCancelled && getActivity() != null) {
		           	getActivity().runOnUiThread(new Runnable() {
						public void run() {
						   	displayUpdateNetworkError(2);
						}
		           	});
	        	}
			} catch (Exception e) { 
				BralatroTools.logException(getClass().getName(), e);
				
	        	if (!isCancelled && getActivity() != null) {
		           	getActivity().runOnUiThread(new Runnable() {
						public void run() {
						   	displayUpdateNetworkError(1);
						}
		           	});
	        	}
			} finally {
				// Runs on every path, including cancel and failure, to release the connection and
				// both streams. Closing errors are ignored, since cancel() may already have closed
				// them.
				if (mConnection != null) {
					mConnection.disconnect();
				}
				try {
					if (mFos != null) {
						mFos.close();
					}
					if (mIs != null) {
						mIs.close();
					}
				} catch (Exception e) {
					// Do nothing
				}
			}
		}
	}
	
	public void displayUpdateNetworkError(int errorCode) {
		// Closes a still-open download dialog so the error dialog is not hidden behind it.
		if (mUpdateProgressDialog != null && mUpdateProgressDialog.isShowing()) {
			mUpdateProgressDialog.dismiss();
		}

	 	AlertDialog.Builder builder;
    	String errorMsg = "";

 		builder = new AlertDialog.Builder(getActivity());
    	errorMsg = getString(R.string.error_connection_error_text);
 	 	
		// The numeric code follows the title text after a space. For example, 2 gives "<title> 2",
		// and the same message body is used for every code.
		builder.setTitle(getString(R.string.error_connection_error_title) + " " + errorCode)
			   .setMessage(errorMsg)
		       .setPositiveButton(R.string.command_ok, null);
		builder.create().show();
	}

    /**
     * Always runs a manual update check, from ACTION_CHECK_FOR_UPDATES, so the no-update or
     * network-error dialogs can appear.
     */
    private BroadcastReceiver mUpdateCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            performUpdateCheck(true, getActivity());
        }
    };

    /**
     * Fired when the service updates reported problems, so unread-message badges are recounted.
     */
    private BroadcastReceiver mUpdateMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGrid();
        }
    };

	private BroadcastReceiver mRefreshGridReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshGrid();
		}
	};

    /**
     * Feeds subgrid icons from the shared BaseSetup to the list or grid view. With a null grid id
     * it would serve the large-grid icons instead. The unread-report count is taken once in the
     * constructor, which is why refreshGrid builds a new adapter each time.
     */
    private class ListViewAdapter extends BaseAdapter {
        private Context mContext;
        private BaseSetup mGridSetup = null;
        private String mGridId;
        int unreadMessages = 0;

        public ListViewAdapter(Context context, BaseSetup gridSetup, String gridId) {
            mContext = context;
            mGridSetup = gridSetup;
            mGridId = gridId;

            // Count the number of reports with unread messages
            ReportedProblems problems = ReportedProblems.getInstance(getActivity());
            for (String key : problems.getSortedUids(false)) {
                int theseUnreadMessages = problems.get(key).getUnreadMessages();
                if (theseUnreadMessages > 0) {
                    unreadMessages++;
                }
            }
        }

        /**
         * Exceptions from the setup are turned into an empty count, so a bad grid id shows an
         * empty list instead of crashing.
         */
        public int getCount() {
            try {
                if (mGridId != null) {
                    return mGridSetup.getNumberOfIcons(mGridId);
                } else {
                    return mGridSetup.getNumberOfIconsOnLargeGrid();
                }
            } catch (Exception e) {
                return 0;
            }
        }

        public Object getItem(int position) {
            try {
                if (mGridId != null) {
                    return mGridSetup.getGridIcon(position, mGridId);
                } else {
                    return mGridSetup.getLargeGridIcon(position);
                }
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Uses the icon's action code as the row id. A null or failed lookup gives 0.
         */
        public long getItemId(int position) {
            try {
                GridIcon icon = (GridIcon) getItem(position);
                return icon.getAction();
            } catch (Exception e) {
                return 0;
            }
        }

        // Create or reuse the view for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View gridView;

            // Recycled views are reused as they are, so every view state set below must be set on
            // each call or it leaks between rows.
            if (convertView == null) {
                // If it's not recycled, initialize some attributes
                if (mGridId == null) {
                    gridView = layoutInflator.inflate(R.layout.large_icon_view, parent, false);
                } else {
                    if (mSetup.displaySubgridAsList()) {
                        gridView = layoutInflator.inflate(R.layout.home_list_item_view, parent, false);
                    } else {
                        gridView = layoutInflator.inflate(R.layout.home_grid_item_view, parent, false);
                    }
                }
            } else {
                gridView = convertView;
            }

            final GridIcon icon =  (GridIcon) getItem(position);
            if (icon != null) {
                TextView gridTextView = (TextView) gridView.findViewById(android.R.id.text1);
                gridTextView.setText(icon.getLabel());

                if (CommonResources.getNormalFont() != null) {
                    gridTextView.setTypeface(CommonResources.getNormalFont());
                }

                // Apply the button colours
                int topColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, mContext.getResources().getColor(R.color.basicLightIconTopColour));
                int bottomColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, mContext.getResources().getColor(R.color.basicLightIconBottomColour));
                int selectedColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, mContext.getResources().getColor(R.color.basicLightIconHighlightColour));
                BitmapDrawable iconDrawable = null;
                Bitmap iconBitmap;

                BitmapCache bitmapCache = BitmapCache.getInstance();

                if (mSetup.displaySubgridAsList()) {
                    ImageView gridImageView = (ImageView) gridView.findViewById(android.R.id.icon);
                    iconBitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), icon.getIconResourceId(), topColour, bottomColour);
                    // The pressed-state bitmap is the normal icon tinted again in the highlight
                    // colour, kept in the StateListDrawable ahead of the wildcard entry.
                    Bitmap selectedIconBitmap = ThemeTools.applyColourOverlay(iconBitmap, selectedColour, selectedColour);

                    if (iconBitmap != null && selectedIconBitmap != null && gridImageView != null) {
                        StateListDrawable d = new StateListDrawable();
                        d.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), selectedIconBitmap));
                        d.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), iconBitmap));
                        gridImageView.setImageDrawable(d);
                    }

                    RelativeLayout messageIndicatorView = (RelativeLayout) gridView.findViewById(R.id.message_indicator);
                    if (icon.getShowMessagesIndicator() && unreadMessages > 0) {
                        try {
                            ImageView messageBackgroundImageView = (ImageView) gridView.findViewById(R.id.message_indicator_background);

                            // Recolours the last child of the badge background's state list, cast
                            // to GradientDrawable, with the top colour. If any cast or lookup
                            // fails, the empty catch leaves the badge's previous visibility, which
                            // on a recycled row may still be visible.
                            StateListDrawable messageIndicatorDrawable = (StateListDrawable) messageBackgroundImageView.getBackground();
                            DrawableContainer.DrawableContainerState containerState = (DrawableContainer.DrawableContainerState) messageIndicatorDrawable.getConstantState();
                            GradientDrawable iconGradient = (GradientDrawable) (containerState.getChildren()[containerState.getChildCount() - 1]);
                            iconGradient.setColor(topColour);

                            TextView messageIndicatorTextView = (TextView) gridView.findViewById(R.id.message_indicator_text);
                            // Pressed text uses the top colour and the resting text the highlight
                            // colour. The pressed row comes first because the first matching state
                            // set wins.
                            ColorStateList cs = new ColorStateList(
                                    new int[][]{
                                            new int[]{android.R.attr.state_pressed},
                                            StateSet.WILD_CARD
                                    },
                                    new int[]{
                                            topColour,
                                            selectedColour
                                    });
                            messageIndicatorTextView.setTextColor(cs);
                            messageIndicatorTextView.setText(unreadMessages + "");
                            messageIndicatorView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    } else {
                        messageIndicatorView.setVisibility(View.GONE);
                    }
                } else {
                    // One theme tints grid icons with the highlight colour for both overlay
                    // inputs. All other themes use the top-to-bottom colour pair.
                    if (getActivity().getApplicationInfo().theme == R.style.TimTheme) {
                        iconDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), icon.getIconResourceId(), selectedColour, selectedColour);
                    } else {
                        iconDrawable = bitmapCache.loadBitmapDrawableWithColourOverlay(getResources(), icon.getIconResourceId(), topColour, bottomColour);
                    }

                    if (iconDrawable != null) {
                        gridTextView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
                    }
                }
            }
            return gridView;
        }
    }
}
