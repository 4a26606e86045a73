/*
 * Shows an app-details preference screen in its own activity. onCreate picks a preferences XML,
 * either the one named in the launching intent or the default set, and fills row summaries with
 * app, operator, SIM and network codes. It then builds a custom header and wires the mapping
 * checkbox. onPause reloads shared settings and pings the bound service so that choices made here
 * reach data collection. onStop compares the status bar icon setting with the snapshot taken in
 * onCreate and rebuilds the service notification when it has changed.
 */
package com.bralatro.datalogger.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundPreferenceActivity;

public class DetailPreferenceActivity extends BoundPreferenceActivity implements GridActivityExtensions {
    
    private static final String TAG = " DetailPreferenceActivit";
    
    /**
     * Intent extra key that holds the XML resource id of the preferences to show; if it is absent
     * or 0, the default layout is used.
     */
    public static final String PREFERENCES_XML_RESOURCE_ID = "preferences_xml_resource_id";
    
    /**
     * Status bar icon setting as last applied to the service notification. onCreate sets it from
     * the stored preferences and onStop updates it after each rebuild; its initial true matches
     * the default used when reading the key.
     */
    private boolean mOrigShowStatusBarIcon = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Full screen mode comes from a theme attribute and is false when the theme leaves it
		// unset.
		boolean fillScreen = ThemeTools.getThemedBoolean(this, R.attr.runFullScreen, false);
		if (fillScreen) {
			// The window feature and flags are set before super.onCreate and before any content
			// view, because Android accepts requestWindowFeature only before content is added.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(savedInstanceState);
		
		// Track original icon setting
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final Resources appResources = getResources();
        // Read here; onStop compares against it to decide whether the notification must be
        // rebuilt. A key that was never written counts as true.
        mOrigShowStatusBarIcon = settings.getBoolean(appResources.getString(R.string.key_show_status_bar_icon), true);
        
        boolean parsedPrefs = false;

		// Load the preferences from an XML resource
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 for a missing key, and 0 is never a valid resource id, so that case
            // falls through to the default XML.
            int prefsXmlId = extras.getInt(PREFERENCES_XML_RESOURCE_ID);
            // In debug mode the passed layout is ignored and the default detail_preferences are
            // loaded instead.
            if (prefsXmlId != 0 && !MccServiceSettings.DEBUG_MODE_ENABLED) {
                addPreferencesFromResource(prefsXmlId);
                parsedPrefs = true;
            }
        }
        Log.d(TAG, "parsedPrefs " + parsedPrefs);
        // Exactly one XML is added: the passed one or, failing that, the default.
        if (!parsedPrefs) {
            addPreferencesFromResource(R.xml.detail_preferences);
        } 
        
        /* Update app name and version info */
		Preference theName = getPreferenceManager().findPreference("app");
		// Each row is optional. The lookup returns null when the loaded XML lacks the key, and
		// that row is then left alone, here and in every block below.
		if (theName != null) {
			// The name comes from a theme attribute, with a built-in fallback when the theme has
			// none.
			String appName = ThemeTools.getThemedString(getActivity(), R.attr.appName, "My Coverage Checker");
			theName.setSummary(appName);
		}
        
        Preference theVersion = getPreferenceManager().findPreference("app_v");
        if (theVersion != null) {
        	// The summary is the app version followed by a fixed tag in parentheses.
        	theVersion.setSummary(MccServiceSettings.getAppVersion(this) + " (10009974)");
        }
        
        Preference theAptusVersion = getPreferenceManager().findPreference("aptus_v");
        if (theAptusVersion != null) {
        	theAptusVersion.setSummary("2.12.0");
        }
        
        /* Operator */
        Preference theAppOp = getPreferenceManager().findPreference("app_op");
        if (theAppOp != null) {
            // The summary reads as "name (operator)", with both parts taken from the shared
            // service settings.
            theAppOp.setSummary(MccServiceSettings.getOperatorName() + " (" + MccServiceSettings.getAppOperator() + ")");
        }
        
        /* Country Code */
        Preference theCountryCode = getPreferenceManager().findPreference("app_cc");
        if (theCountryCode != null) {
        	// The summary is empty when the theme defines no country code.
        	theCountryCode.setSummary(ThemeTools.getThemedString(getActivity(), R.attr.themePhoneNumberCountryCode, ""));
        }
        
        Preference theAppMcc = getPreferenceManager().findPreference("app_mcc");
        if (theAppMcc != null) {
        	theAppMcc.setSummary(MccServiceSettings.getOperatorMcc() + "");
        }
        
        // could be multiple
        Preference theAppMnc = getPreferenceManager().findPreference("app_mnc");
        if (theAppMnc != null) {
        	StringBuilder sb = new StringBuilder();
        	int[] internationalMncs = MccServiceSettings.getOperatorMnc();
        	
        	// Joins the codes with ", " and leaves no trailing separator, so {10, 20, 30} gives
        	// "10, 20, 30" and an empty array leaves the summary empty.
        	for (int i = 0; i < internationalMncs.length; ++i) {
        		sb.append(internationalMncs[i]);
        		if (i != internationalMncs.length - 1) {
        			sb.append(", "); 
        		}
        	}
        	
        	theAppMnc.setSummary(sb);
        }
        
        /* SIM MCC MNC details */
        String simMccMnc = BralatroTools.getSimMccMncString(getActivity());
        // Null or empty leaves both SIM rows as the XML defines them.
        if (!TextUtils.isEmpty(simMccMnc)) {
        	// The first three characters are taken as the MCC and the rest as the MNC, so "23415"
        	// gives MCC 234 and MNC 15. Parsing to int drops leading zeros, so an MNC of "01"
        	// shows as 1.
        	String simMccStr = simMccMnc.substring(0, 3);
        	String simMncStr = simMccMnc.substring(3);
        	int simMcc = Integer.parseInt(simMccStr);
        	int simMnc = Integer.parseInt(simMncStr);
        	
        	Preference theSimMcc = getPreferenceManager().findPreference("sim_mcc");
        	if (theSimMcc != null) {
        		theSimMcc.setSummary(simMcc + "");
        	}
        	
        	Preference theSimMnc = getPreferenceManager().findPreference("sim_mnc");
        	if (theSimMnc != null) {
        		theSimMnc.setSummary(simMnc + "");
        	}
        }
        
        /* Connected MCC MNC details */
        String connectedMccMnc = BralatroTools.getNetworkMccMncString(getActivity());
        // The string for the connected network is split the same way; null or empty leaves the
        // con_ rows untouched.
        if (!TextUtils.isEmpty(connectedMccMnc)) {
        	String conneceedMccStr = connectedMccMnc.substring(0, 3);
        	String connectedMnc = connectedMccMnc.substring(3);
        	int conneceedMcc = Integer.parseInt(conneceedMccStr);
        	int connectedMncNum = Integer.parseInt(connectedMnc);
        	
        	Preference theConnectedMcc = getPreferenceManager().findPreference("con_mcc");
        	if (theConnectedMcc != null) {
        		theConnectedMcc.setSummary(conneceedMcc + "");
        	}
        	
        	Preference theConnectedMnc = getPreferenceManager().findPreference("con_mnc");
        	if (theConnectedMnc != null) {
        		theConnectedMnc.setSummary(connectedMncNum + "");
        	}
        }

		// setup Action bar
        setContentView(R.layout.preferences_list);
        // The content view is set only after the preferences are added, and all header views below
        // are looked up in this layout.
        findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
        TextView headerTitle = (TextView) findViewById(R.id.header_title_label);
        if (headerTitle != null) {
            // If no title font is loaded, the TextView keeps its own typeface.
            if (CommonResources.getTitleFont() != null) {
                headerTitle.setTypeface(CommonResources.getTitleFont());
            }
            headerTitle.setText(getString(R.string.icon_app_details));
        }
        
        LinearLayout leftHeaderPanel = (LinearLayout) findViewById(R.id.header_btn_left_panel);
        leftHeaderPanel.setVisibility(View.VISIBLE);
        ImageButton leftHeaderButton = (ImageButton) leftHeaderPanel.findViewById(R.id.header_btn_back);
        // The back button closes this activity, and onPause and onStop still run on the way out.
        leftHeaderButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        LinearLayout rightHeaderPanel = (LinearLayout) findViewById(R.id.header_btn_right_panel);
        // This screen has no right-hand header action, so the panel is hidden.
        rightHeaderPanel.setVisibility(View.GONE);
        
        Preference mappingPref = findPreference(getString(R.string.key_show_mapping));
        if (mappingPref != null) {
	        // Both flags are read once, when the listener is built, and are not re-read on later
	        // clicks.
	        final boolean mappingSupported = CommonResources.getMappingSupported(this);
	        final boolean showMappingAlert = CommonResources.getDisplayMappingPrompt(this);
	        if (!mappingSupported) {
	        	// Without mapping support the checkbox stays visible but cannot be changed.
	        	mappingPref.setEnabled(false);
	        } else {
		        mappingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// Returning false lets default click handling go on. Only a stored true
						// value on the mapping key counts as handled.
						boolean handled = false;
						
						if (arg0.getKey().equals(getString(R.string.key_show_mapping))) {
							//if mapping not disabled and mapping pref is selected
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							
							// The stored value is read after the checkbox has toggled, so true
							// means the user just ticked it. Unticking falls through and is not
							// handled here.
							if (prefs.getBoolean(getString(R.string.key_show_mapping), false)) {
								handled = true;
								// With the prompt enabled, the box is unticked at once, and only
								// the dialog's positive answer ticks it again.
								if (showMappingAlert) {
									// turn off for now
									setMapping(false);
									// msg the user
								    displayMappingAlert();
								} else {
									setMapping(true);
                                }
							}
						}
						
						return handled;
					}
		        });
	        }
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume() called");
	}

	/**
	 * Builds and shows a two-button dialog. "No" keeps mapping unticked and "yes" ticks the
	 * mapping checkbox; nothing else changes.
	 */
	public void displayMappingAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.alert_mapping_functionality_title)
				.setMessage(R.string.alert_mapping_functionality_text)
				.setNegativeButton(R.string.alert_mapping_functionality_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// user declined to enable mapping
								setMapping(false);
							}
						})
				.setPositiveButton(R.string.alert_mapping_functionality_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// user wants to enable mapping
								setMapping(true);
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Follows the same pattern as the mapping dialog, applied to the roaming-collection checkbox
	 * through setRoaming.
	 */
	public void displayRoamingAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.alert_enable_roaming_title)
				.setMessage(R.string.alert_enable_roaming_text)
				.setNegativeButton(R.string.command_no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// user declined to enable roaming collection
								setRoaming(false);
							}
						})
				.setPositiveButton(R.string.command_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// user wants to enable roaming collection
								setRoaming(true);								
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	public void setMapping(boolean b) {
		// setChecked also stores the value under the preference's key. Nothing happens if the
		// loaded XML has no such row.
		CheckBoxPreference mappingPref = (CheckBoxPreference) findPreference(getString(R.string.key_show_mapping));
		if (mappingPref != null) {
			mappingPref.setChecked(b);
		}
	}

	public void setRoaming(boolean b) {
		CheckBoxPreference roamingPref = (CheckBoxPreference) findPreference(getString(R.string.key_collect_while_roaming));
		if (roamingPref != null) {
			roamingPref.setChecked(b);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Reloads the shared settings so that changes made on this screen take effect in the
		// service. With no bound service, only this reload happens.
		MccServiceSettings.refreshSharedSettings(this);
		
		MccService service = getService();
		if (service != null) {
			service.pingService();
			// Pings the service and refreshes its data collector so that both pick up the settings
			// just reloaded.
			service.getDataCollector().refresh();
		}
	}

    /**
     * Rebuilds the service notification when the status bar icon setting differs from the value
     * last applied.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        MccService service = getService();
        
        // See if the notification setting has changed
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final Resources appResources = getResources();
        // Uses the same key and the same default of true as onCreate, so an unset key never counts
        // as a change.
        boolean showStatusBarIcon = settings.getBoolean(appResources.getString(R.string.key_show_status_bar_icon), true);
        // The snapshot is updated after each rebuild, so later stops compare with the value last
        // applied. Nothing is rebuilt while no service is bound.
        if (showStatusBarIcon != mOrigShowStatusBarIcon && service != null) {
            // The icon, app name and texts are rebuilt from theme attributes with built-in
            // fallbacks. The app name is passed to String.format for both the title and the text
            // templates.
            int iconResId = ThemeTools.getThemedResourceId(this, R.attr.notificationIcon, R.drawable.operator_notification_icon);
            String appName = ThemeTools.getThemedString(this, R.attr.appName, "My Coverage Checker");
            String title = String.format(getResources().getString(
                    R.string.notification_service_running_title), appName);
            String msg = String.format(getResources().getString(
                    R.string.notification_service_running_text), appName);
    
            int desiredIconResId = iconResId;
            // IMPORTANCE_DEFAULT is kept when the icon should show; from API 26 IMPORTANCE_MIN
            // hides it, on a channel of its own (a channel's importance can't be raised once made).
            int desiredImportance = NotificationManager.IMPORTANCE_DEFAULT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!showStatusBarIcon) {
                    desiredImportance = NotificationManager.IMPORTANCE_MIN;
                }
            } else {
                // Below API 26 the importance can't hide the icon, so a placeholder icon is used instead
                if (!showStatusBarIcon) {
                    desiredIconResId = R.drawable.ic_placeholder;
                }
            }
            
            Intent notificationIntent = new Intent(getActivity(), NotificationActivity.class);
            // The channel id follows the setting: "channelId" when the icon shows and
            // "channelIdMin" when it is hidden, so each importance stays on its own channel.
            service.setupServiceNotification(notificationIntent, title, msg, desiredIconResId, desiredImportance, showStatusBarIcon ? "channelId" : "channelIdMin", "collection");
            service.refreshServiceNotification(true);
            mOrigShowStatusBarIcon = showStatusBarIcon;
            
            // This extra step is switched on by a theme attribute and is off by default.
            boolean doWorkaround = ThemeTools.getThemedBoolean(this, R.attr.attemptToHideForegroundNotification, false);
            
            // Only when hiding: 5000 ms later, on the main thread, ForegroundEnablingService is
            // started. It enters and leaves the foreground and then stops itself, and any
            // exception from starting it is ignored.
            if (!showStatusBarIcon && doWorkaround) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        try {
                        	BralatroLogger.getInstance().logInfo(getClass().getName(), "Attempting to remove foreground icon");
                            startService(new Intent(getApplicationContext(), ForegroundEnablingService.class));
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }, 5000);
            }
        }
        
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // The menu is cleared on every prepare, so only the single About item with id 0 remains.
        menu.clear();
        menu.add(0, 0, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Id 0 is the About item added in onPrepareOptionsMenu; any other id goes to the
        // superclass.
        switch (item.getItemId()) {
        case 0:
            displayAboutBox();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    

    public void displayAboutBox() {
        Resources resources = getResources();
		String appName = ThemeTools.getThemedString(this, R.attr.appName, "My Coverage Checker");
        // The about text receives the app name and the app version as its two format arguments.
        String about = String.format(resources.getString(R.string.about_text), appName, MccServiceSettings.getAppVersion(this));
        
        new AlertDialog.Builder(this)
        .setTitle(R.string.about_title)
        .setMessage(about)
        .setPositiveButton(R.string.command_ok, null)
        .show();
    }

    @Override
    public int getRequirements() {
        // Reports DISABLE_WITH_COMPETITOR_SIM as this screen's requirement to
        // GridActivityExtensions.
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection dataCollection) {
        // This screen makes no download, so the request and the URL are both null.
        return null;
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection dataCollection) {
        return null;
    }
    
}
