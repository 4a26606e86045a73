/*
 * Settings screen bound to the collection service. It picks a preference XML, fills in version
 * summaries, builds a header with a back button and handles the mapping opt-in through a
 * confirmation dialog. Settings are pushed to the service each time the screen pauses. On stop, it
 * compares the status bar icon setting with the value held since creation or the last rebuild; if
 * the setting changed while the service is bound, it rebuilds the service notification on a
 * matching channel. An options menu offers a single About box.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundPreferenceActivity;

public class ServicePreferenceActivity extends BoundPreferenceActivity implements GridActivityExtensions {

	/**
	 * Intent extra key that holds a preference XML resource id; a missing or zero value falls back
	 * to the built-in XML chosen in onCreate.
	 */
	public static final String PREFERENCES_XML_RESOURCE_ID = "preferences_xml_resource_id";
	private boolean mOrigShowStatusBarIcon = true;

	@Override
	protected void onCreate(Bundle icicle) {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
		// Window features must be requested before the content view is set, so this runs ahead of
		// super.onCreate and setContentView.
		if(ThemeTools.getThemedBoolean(this, R.attr.runFullScreen, false)) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		super.onCreate(icicle);
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Status bar icon setting last applied to the notification. onStop compares against it to
		// decide whether the service notification must be rebuilt.
		mOrigShowStatusBarIcon = sharedPreferences.getBoolean(getResources().getString(R.string.key_show_status_bar_icon), true);
		
		// An extra resource id is used only outside debug mode. getInt returns 0 when the key is
		// absent, so an intent with no extra, or any intent in debug mode, falls through to the
		// default XML below.
		boolean preferencesAdded = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			int prefsXmlResourceId = extras.getInt(PREFERENCES_XML_RESOURCE_ID);
			if (prefsXmlResourceId != 0 && !MccServiceSettings.DEBUG_MODE_ENABLED) {
				addPreferencesFromResource(prefsXmlResourceId);
				preferencesAdded = true;
			}
		}
		// Debug mode gets the full preference set; otherwise the operator set is loaded.
		if (!preferencesAdded) {
			if (MccServiceSettings.DEBUG_MODE_ENABLED) {
				addPreferencesFromResource(R.xml.preferences);
			}
			else {
				addPreferencesFromResource(R.xml.operator_preferences);
			}
		}
		
		// Either version entry may be absent from the loaded XML, hence the null checks.
		Preference versionPreference = getPreferenceManager().findPreference("appversion");
		if (versionPreference != null) {
			versionPreference.setSummary(MccServiceSettings.getAppVersion(this));
		}
		Preference aptusVersionPreference = getPreferenceManager().findPreference("aptusversion");
		if (aptusVersionPreference != null) {
			aptusVersionPreference.setSummary("2.12.0");
		}

		// The layout is set after the preferences are added, and the header views looked up below
		// come from this layout.
		setContentView(R.layout.preferences_list);

		final TextView titleTextView = (TextView) getActivity().findViewById(R.id.header_title_label);
		String title = getString(R.string.icon_settings);

		// In the shared header, back closes the screen, while the overflow button and the small
		// logo are hidden.
		ImageButton backButton = (ImageButton) getActivity().findViewById(R.id.header_btn_back);
		backButton.setImageResource(R.drawable.ic_back);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();	
			}
		});

		ImageButton overflowMenuButton = (ImageButton) getActivity().findViewById(R.id.header_btn_menu);
		overflowMenuButton.setVisibility(View.GONE);

		ImageView imgLogo = (ImageView) getActivity().findViewById(R.id.header_title_logo_small);
		imgLogo.setVisibility(View.GONE);
		titleTextView.setText(title);

		// Mapping is only switched on through this listener; where mapping is unsupported, the
		// entry is simply disabled.
		Preference preference = findPreference(getString(R.string.key_show_mapping));
		if (preference != null) {
			
			final boolean mappingSupported = CommonResources.getMappingSupported(this);
			final boolean displayMappingPrompt = CommonResources.getDisplayMappingPrompt(this);
			
			if (!mappingSupported) {
				preference.setEnabled(false);
			}
			else {
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						if (preference.getKey().equals(getString(R.string.key_show_mapping))) {
							// The checkbox has already toggled and stored its new value when this
							// listener runs, so true here means the user just ticked it. Unticking
							// returns false and needs no extra step.
							if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(getString(R.string.key_show_mapping), false)) {
								// When a prompt is required, keep mapping off until the user confirms it
								if (displayMappingPrompt) {
									setMapping(false);
									displayMappingAlert();
								}
								else {
									setMapping(true);
								}
								
								return true;
							}
						}
						return false;
					}
				});
			}
			
		}

	}
	
	/**
	 * Shows the mapping consent dialog: Yes ticks the mapping box and No leaves it off. Because
	 * the caller unticked it first, closing the dialog without a button also leaves mapping off.
	 */
	public void displayMappingAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.alert_mapping_functionality_title);
		alertBuilder.setMessage(R.string.alert_mapping_functionality_text);
		alertBuilder.setNegativeButton(R.string.alert_mapping_functionality_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMapping(false);
			}
		});
		alertBuilder.setPositiveButton(R.string.alert_mapping_functionality_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMapping(true);
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Same pattern for collecting while roaming, where the answer sets the roaming checkbox.
	 */
	public void displayRoamingAlert() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(R.string.alert_enable_roaming_title);
		alertBuilder.setMessage(R.string.alert_enable_roaming_text);
		alertBuilder.setNegativeButton(R.string.command_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRoaming(false);
			}
		});
		alertBuilder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setRoaming(true);
			}
		});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Setting the checkbox also stores the value. Nothing happens if the loaded XML has no such
	 * preference.
	 */
	public void setMapping(boolean value) {
		CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.key_show_mapping));
		if (preference != null) {
			preference.setChecked(value);
		}
	}
	
	public void setRoaming(boolean value) {
		CheckBoxPreference preference = (CheckBoxPreference) findPreference(getString(R.string.key_collect_while_roaming));
		if (preference != null) {
			preference.setChecked(value);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reloads the shared settings so the service sees what was changed here. When bound, it
		// then wakes the service and makes its data collector re-read them; getService() is null
		// while unbound.
		MccServiceSettings.refreshSharedSettings(this);
		MccService service = getService();
		if (service != null) {
			service.pingService();
			service.getDataCollector().refresh();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		MccService service = getService();
		
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean newShowStatusBarIcon = sharedPreferences.getBoolean(getResources().getString(R.string.key_show_status_bar_icon), true);
		
		// Compares against the value read in onCreate or applied at the last rebuild. The
		// notification is only rebuilt when the two differ and the service is bound.
		if (newShowStatusBarIcon != mOrigShowStatusBarIcon) {
			if (service != null) {
				// The theme may override the notification icon and the app name; otherwise the
				// fallbacks given here are used.
				int icon = ThemeTools.getThemedResourceId(this, R.attr.notificationIcon, R.drawable.operator_notification_icon);
				
				String appName = ThemeTools.getThemedString(this, R.attr.appName, "My Coverage Checker");
				// Both strings take the app name as their only format argument.
				String notificationTitle = String.format(getResources().getString(R.string.notification_service_running_title), appName);
				String notificationContent = String.format(getResources().getString(R.string.notification_service_running_text), appName);
				
				// From API 26, the channel's importance is IMPORTANCE_MIN to hide the icon and
				// IMPORTANCE_DEFAULT to show it, each on its own channel (a channel's importance
				// can't be raised once made). Below that, a placeholder icon is used instead.
				int priority = 0;				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (!newShowStatusBarIcon) {
						priority = NotificationManager.IMPORTANCE_MIN;
					} else {
						priority = NotificationManager.IMPORTANCE_DEFAULT;
					}
				} else {
					if (!newShowStatusBarIcon) {
						icon = R.drawable.ic_placeholder;
					}
				}
				// The channel id follows the icon setting, so shown and hidden icons use different
				// channels.
				service.setupServiceNotification(
					new Intent(getActivity(), NotificationActivity.class), 
					notificationTitle, 
					notificationContent, 
					icon, 
                    priority, 
                    newShowStatusBarIcon ? "channelId" : "channelIdMin", 
                    "collection");
				
				service.refreshServiceNotification(true);
				// The baseline moves only after a rebuild. If the service was unbound, the change
				// stays pending and is tried again at the next stop.
				mOrigShowStatusBarIcon = newShowStatusBarIcon;
				
				// When the theme flag is set and the icon was just hidden, a foreground service is
				// started 5000 ms later on the main thread to try to drop the icon; any failure
				// there is ignored.
				boolean attemptToHideForegroundNotification = ThemeTools.getThemedBoolean(this, R.attr.attemptToHideForegroundNotification, false);
				
				if (!newShowStatusBarIcon && attemptToHideForegroundNotification) {
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								BralatroLogger.getInstance().logInfo(getClass().getName(), "Attempting to remove foreground icon");
								startService(new Intent(getApplicationContext(), ForegroundEnablingService.class));
							}
							catch (Exception ignore) {}
						}
					}, 5000);
				}
			}
		}
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// The super result is kept, but its items are cleared, so the menu holds only About with
		// id 0, which onOptionsItemSelected matches.
		boolean result = super.onPrepareOptionsMenu(menu);
		menu.clear();
		menu.add(0, 0, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details);
        return result;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 is the About entry added in onPrepareOptionsMenu; any other id goes to the super
		// class.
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
		// about_text takes the app name and then the app version as format arguments.
		String aboutText = String.format(resources.getString(R.string.about_text), appName, MccServiceSettings.getAppVersion(this));
		new AlertDialog.Builder(this)
        .setTitle(R.string.about_title)
        .setMessage(aboutText)
        .setPositiveButton(R.string.command_ok, null)
        .show();
	}

	@Override
	public int getRequirements() {
		return DISABLE_WITH_COMPETITOR_SIM;
	}

	/**
	 * No download request or URL is offered for this screen; both methods return null.
	 */
	@Override
	public String getDownloadRequest(Context context, DataCollection collection) {
		return null;
	}

	@Override
	public String getDownloadUrl(Context context, DataCollection collection) {
		return null;
	}

}
