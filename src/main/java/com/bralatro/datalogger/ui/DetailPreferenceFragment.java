/*
 * Fills the same app-details list as DetailPreferenceActivity, but inside a
 * PreferenceFragmentCompat hosted by another activity. onCreate chooses the XML from the fragment
 * arguments and sets summaries for the app, operator, SIM and network rows. Outside debug mode, it
 * then removes the six MCC and MNC rows from the screen. The header is styled through the host
 * activity's views, and its back button pops the fragment back stack. The mapping and roaming
 * dialogs report their answers through setMapping and setRoaming, which tick the matching
 * checkboxes.
 */
package com.bralatro.datalogger.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;

public class DetailPreferenceFragment extends PreferenceFragmentCompat implements GridActivityExtensions {
    
    private static final String TAG = " DetailPreferenceFragment";
    
    /**
     * Argument key for the preferences XML resource id; if it is absent or 0, the default layout
     * is used.
     */
    public static final String PREFERENCES_XML_RESOURCE_ID = "preferences_xml_resource_id";
    
    private boolean mOrigShowStatusBarIcon = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets up the PreferenceManager and calls onCreatePreferences, which adds
        // nothing here, so the XML must be added below, after this call.
        super.onCreate(savedInstanceState);

        // Track original icon setting
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        final Resources appResources = getResources();
        mOrigShowStatusBarIcon = settings.getBoolean(appResources.getString(R.string.key_show_status_bar_icon), true);

        boolean parsedPrefs = false;

        // Load the preferences from an XML resource
        Bundle extras = getArguments();
        if (extras != null) {
            // getInt returns 0 for a missing key, which routes to the default XML; debug mode also
            // forces the default.
            int prefsXmlId = extras.getInt(PREFERENCES_XML_RESOURCE_ID);
            if (prefsXmlId != 0 && !MccServiceSettings.DEBUG_MODE_ENABLED) {
                addPreferencesFromResource(prefsXmlId);
                parsedPrefs = true;
            }
        }
        // Log only: records whether the passed XML was used.
        Log.d(TAG, "parsedPrefs222 " + parsedPrefs);
        if (!parsedPrefs) {
            addPreferencesFromResource(R.xml.detail_preferences);
        }

        /* Update app name and version info */
        Preference theName = getPreferenceManager().findPreference("app");
        // Rows missing from the loaded XML come back null and are skipped, here and in every
        // lookup below.
        if (theName != null) {
            String appName = ThemeTools.getThemedString(getActivity(), R.attr.appName, "My Coverage Checker");
            theName.setSummary(appName);
        }
        
        Preference theVersion = getPreferenceManager().findPreference("app_v");
        if (theVersion != null) {
            // The summary is the app version followed by a fixed tag in parentheses.
            theVersion.setSummary(MccServiceSettings.getAppVersion(getContext()) + " (10009974)");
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
        	theAppMcc.setSummary(String.valueOf(MccServiceSettings.getOperatorMcc()));
        }
        
        // could be multiple
        Preference theAppMnc = getPreferenceManager().findPreference("app_mnc");
        if (theAppMnc != null) {
        	StringBuilder sb = new StringBuilder();
        	int[] internationalMncs = MccServiceSettings.getOperatorMnc();
        	
        	// Joins with ", " and leaves no trailing separator: {10, 20, 30} gives "10, 20, 30",
        	// and an empty array gives an empty summary.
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
        // Both rows are looked up before the emptiness check so that the removal step below can
        // reach them even when no SIM code is available.
        Preference theSimMcc = getPreferenceManager().findPreference("sim_mcc");
        Preference theSimMnc = getPreferenceManager().findPreference("sim_mnc");
        if (!TextUtils.isEmpty(simMccMnc)) {
        	// The first three characters are the MCC and the rest the MNC, so "23415" gives 234
        	// and 15. Parsing to int drops leading zeros, so "01" shows as 1.
        	String simMccStr = simMccMnc.substring(0, 3);
        	String simMncStr = simMccMnc.substring(3);
        	int simMcc = Integer.parseInt(simMccStr);
        	int simMnc = Integer.parseInt(simMncStr);
        	
        	if (theSimMcc != null) {
        		theSimMcc.setSummary(simMcc + "");
        	}
        	
        	if (theSimMnc != null) {
        		theSimMnc.setSummary(simMnc + "");
        	}
        }
        
        /* Connected MCC MNC details */
        String connectedMccMnc = BralatroTools.getNetworkMccMncString(getActivity());
        // Looked up outside the check for the same reason as the SIM rows; an empty network string
        // leaves their summaries unset.
        Preference theConnectedMcc = getPreferenceManager().findPreference("con_mcc");
        Preference theConnectedMnc = getPreferenceManager().findPreference("con_mnc");
        if (!TextUtils.isEmpty(connectedMccMnc)) {
        	String conneceedMccStr = connectedMccMnc.substring(0, 3);
        	String connectedMnc = connectedMccMnc.substring(3);
        	int conneceedMcc = Integer.parseInt(conneceedMccStr);
        	int connectedMncNum = Integer.parseInt(connectedMnc);
        	
        	if (theConnectedMcc != null) {
        		theConnectedMcc.setSummary(conneceedMcc + "");
        	}
        	
        	if (theConnectedMnc != null) {
        		theConnectedMnc.setSummary(connectedMncNum + "");
        	}
        }
        
        // Outside debug mode, the six code rows are removed after their summaries are set, so they
        // appear only in debug mode.
        if(!MccServiceSettings.DEBUG_MODE_ENABLED) {
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference("prefScreen");
            boolean anyRemoved = false;
            // Rows the layout lacks are skipped. A layout without "prefScreen" throws a
            // NullPointerException, which is logged, and the rows stay on screen.
            try {
                anyRemoved |= removeIfPresent(prefScreen, theAppMcc);
                anyRemoved |= removeIfPresent(prefScreen, theAppMnc);
                anyRemoved |= removeIfPresent(prefScreen, theSimMcc);
                anyRemoved |= removeIfPresent(prefScreen, theSimMnc);
                anyRemoved |= removeIfPresent(prefScreen, theConnectedMcc);
                anyRemoved |= removeIfPresent(prefScreen, theConnectedMnc);
                // The log line is written when none of the six rows was found or removed.
                if (!anyRemoved) {
                    BralatroLogger.d(TAG, "onCreate: Problem hiding null prefs");
                }
            } catch (NullPointerException e) {
                BralatroLogger.e(TAG, "onCreate: Problem removing null pref, e " + e);
            }
        }

        // setup Action bar
        if(getActivity() != null) {
            // The header views belong to the host activity's layout, so that layout must already
            // hold them when this fragment is created.
            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
        }
        getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
        TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
        if (headerTitle != null) {
            if (CommonResources.getTitleFont() != null) {
                headerTitle.setTypeface(CommonResources.getTitleFont());
            }
            headerTitle.setText(getString(R.string.icon_app_details));
        }

        LinearLayout leftHeaderPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        leftHeaderPanel.setVisibility(View.VISIBLE);
        ImageButton leftHeaderButton = (ImageButton) leftHeaderPanel.findViewById(R.id.header_btn_back);
        leftHeaderButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        leftHeaderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the fragment back stack and leaves the host activity open.
                getFragmentManager().popBackStack();
            }
        });

        LinearLayout rightHeaderPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
        rightHeaderPanel.setVisibility(View.GONE);

        Preference mappingPref = findPreference(getString(R.string.key_show_mapping));
        if (mappingPref != null) {
            // Both flags are read once, when the listener is built, and are not re-read on later
            // clicks.
            final boolean mappingSupported = CommonResources.getMappingSupported(getContext());
            final boolean showMappingAlert = CommonResources.getDisplayMappingPrompt(getContext());
            if (!mappingSupported) {
                // Without mapping support the checkbox stays visible but cannot be changed.
                mappingPref.setEnabled(false);
            } else {
                mappingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        // Returning false lets default click handling continue. Only a stored true
                        // value on the mapping key counts as handled.
                        boolean handled = false;

                        if (arg0.getKey().equals(getString(R.string.key_show_mapping))) {
                            //if mapping not disabled and mapping pref is selected
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

                            // The stored value is read after the checkbox has toggled, so true
                            // means the user just ticked it. Unticking falls through.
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

    /**
     * Builds and shows a two-button dialog. "No" keeps mapping unticked and "yes" ticks the
     * mapping checkbox through setMapping.
     */
    public void displayMappingAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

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
     * Follows the same pattern as the mapping dialog, applied to the roaming-collection checkbox.
     */
    public void displayRoamingAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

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
        // loaded XML lacks the row.
        CheckBoxPreference mappingPref = (CheckBoxPreference) findPreference(getString(R.string.key_show_mapping));
        if (mappingPref != null) {
            mappingPref.setChecked(b);
        }
    }

    private static boolean removeIfPresent(PreferenceScreen screen, Preference pref) {
        // Returns true only when the row exists and the screen reports it as removed. A null row
        // is skipped without touching the screen, while a null screen with a real row throws.
        return pref != null && screen.removePreference(pref);
    }

    public void setRoaming(boolean b) {
        CheckBoxPreference roamingPref = (CheckBoxPreference) findPreference(getString(R.string.key_collect_while_roaming));
        if (roamingPref != null) {
            roamingPref.setChecked(b);
        }
    }

    /**
     * The about text receives the app name and the app version as its two format arguments.
     */
    public void displayAboutBox() {
        Resources resources = getResources();
        String appName = ThemeTools.getThemedString(getContext(), R.attr.appName, "My Coverage Checker");
        String about = String.format(resources.getString(R.string.about_text), appName, MccServiceSettings.getAppVersion(getContext()));

        new AlertDialog.Builder(getContext())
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

	/**
	 * Preferences are added in onCreate instead, so this callback has nothing to do.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}

}
