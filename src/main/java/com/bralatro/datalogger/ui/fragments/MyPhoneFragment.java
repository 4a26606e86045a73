/*
 * Shows a list of phone status rows (operator, battery, signal, mobile data, Wi-Fi, network
 * technology, calls/texts and internet/email quality) built from the bound service's current
 * DataCollection. refreshMyPhone fills a key-to-row map and a separate ordered key list. The
 * adapter reads both of those same collections, so each refresh mutates them in place and then
 * notifies the adapter. onActivityCreated must resolve the themed icon id arrays before the first
 * refresh, because refreshMyPhone indexes them. A local broadcast receiver, registered in onStart
 * and unregistered in onStop, triggers refreshes, and onResume asks the data collector to refresh
 * before redrawing.
 */
package com.bralatro.datalogger.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class MyPhoneFragment extends BoundListFragment implements GridActivityExtensions {

    private static final String TAG = " MyPhoneFragment";

    /**
     * Argument key for the header title read in onCreateView; setupNavigation, which runs
     * afterwards in onActivityCreated and onResume, overwrites that title with the fixed My Phone
     * string.
     */
    public static final String EXTRA_TITLE_STRING = "title_string";

    private MyPhoneListAdapter mListAdapter;
    /**
     * Rows keyed by stat name. Entries are overwritten but never removed, so a row that drops out
     * of the order list (for example Wi-Fi calling once inactive) stays here but is not displayed.
     */
    private HashMap<String,MyPhoneStat> mMyPhoneStats = new HashMap<String,MyPhoneStat>();
    /**
     * Decides which rows appear and in what order; the adapter's count is this list's size. Keys
     * starting with "-" are section separators and have no entry in the map.
     */
    private ArrayList<String> mMyPhoneStatsOrder = new ArrayList<String>();

    /**
     * Four battery icons, indexed by refreshMyPhone as 0 for level at or below 20, 1 for the
     * middle range, 2 for level at or above 85 and 3 for charging.
     */
    private int mBatteryDrawableIds[];
    /**
     * Six signal icons indexed directly by bar count 0 to 5; index 0 is also used when the signal
     * is unavailable.
     */
    private int mSignalDrawableIds[];
    private int mOperatorDrawableId;
    private int mServiceStateDrawableId;
    private int mWifiDrawableId;
    private int mDataDrawableId;
    private int mCallsTextsDrawableId;
    private int mInternetEmailDrawableId;
    private int mPhoneDrawableId;
    private int mVowifiDrawableId;
    /**
     * Technology icons in order 2G, 3G, 4G, chosen by the technology value 2, 3 or 4.
     */
    private int mTechDrawableIds[];

    /**
     * Rebuilds the list only when the service is bound and the intent carries the
     * data-collector-updated action; any exception is logged rather than propagated to the
     * broadcast dispatcher.
     */
    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (getService() != null) {
                    if (intent.getAction().equals("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION")) {
                        refreshMyPhone();
                    }
                }
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_phone, container, false);

        // The header views belong to the activity layout, not to this fragment's view, so they are
        // looked up through the activity.
        TextView tvTitle = getActivity().findViewById(R.id.header_title_label);
        tvTitle.setVisibility(View.VISIBLE);

        ImageButton btnBack = getActivity().findViewById(R.id.header_btn_back);
        btnBack.setImageDrawable(getResources().getDrawable(R.drawable.ic_back));
        btnBack.setVisibility(View.VISIBLE);

        ImageView logo = getActivity().findViewById(R.id.header_title_logo_large);
        logo.setVisibility(View.INVISIBLE);

        // Requires an arguments bundle; the title string inside it may be absent, in which case
        // the label is set to null text.
        Bundle args = getArguments();
        String title = args.getString(EXTRA_TITLE_STRING);

        tvTitle.setText(title);

        // ListFragment-style hosts find the list by android.R.id.list, so the layout must use that
        // id.
        ListView list = rootView.findViewById(android.R.id.list);
        list.setDividerHeight(1);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated() called with: savedInstanceState = [" + savedInstanceState + "]");

        // This listener pops the back stack, but setupNavigation later in this method installs a
        // listener that calls onBackPressed, which replaces it.
        ImageButton btnBack = getActivity().findViewById(R.id.header_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // The order of attributes in each array fixes the index meaning used by refreshMyPhone, so
        // reordering them changes which icon each state gets.
        mBatteryDrawableIds = ThemeTools.getThemedResourceIds(getActivity(), new int[] {
                R.attr.myPhoneIconBattery_0,
                R.attr.myPhoneIconBattery_1,
                R.attr.myPhoneIconBattery_2,
                R.attr.myPhoneIconBattery_3
        });

        mSignalDrawableIds = ThemeTools.getThemedResourceIds(getActivity(), new int[] {
                R.attr.myPhoneIconSignalStrength_0,
                R.attr.myPhoneIconSignalStrength_1,
                R.attr.myPhoneIconSignalStrength_2,
                R.attr.myPhoneIconSignalStrength_3,
                R.attr.myPhoneIconSignalStrength_4,
                R.attr.myPhoneIconSignalStrength_5
        });

        // Each attribute is resolved from the current theme, with the given drawable as fallback
        // when the theme does not define it.
        mOperatorDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconOperator, R.drawable.my_phone_icon_operator);
        mServiceStateDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconServiceState, R.drawable.my_phone_icon_service);
        mWifiDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconWifi, R.drawable.my_phone_icon_wifi);
        mDataDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconData, R.drawable.my_phone_icon_mobile_data);
        mCallsTextsDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconCallsTexts, R.drawable.my_phone_icon_callstexts);
        mInternetEmailDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconInternetEmail, R.drawable.my_phone_icon_internetemail);
        mPhoneDrawableId = ThemeTools.getThemedResourceId(getActivity(), R.attr.myPhoneIconPhone, R.drawable.my_phone_icon_phone);
        // The Wi-Fi calling icon is not themed and always uses the same drawable.
        mVowifiDrawableId = R.drawable.my_phone_icon_vowifi;

        mTechDrawableIds = ThemeTools.getThemedResourceIds(getActivity(), new int[] {
                R.attr.myPhoneIconTech2g,
                R.attr.myPhoneIconTech3g,
                R.attr.myPhoneIconTech4g
        });

        setupNavigation();

        // Set up the adapter for My Phone.
        mListAdapter = new MyPhoneListAdapter(getActivity(),
                mMyPhoneStats,
                mMyPhoneStatsOrder);
        // The adapter holds references to mMyPhoneStats and mMyPhoneStatsOrder, so those fields
        // must be mutated, not reassigned, for refreshes to show up.
        setListAdapter(mListAdapter);

        // If the service is not bound yet this does nothing and the list stays empty until a
        // broadcast or onResume refreshes it.
        refreshMyPhone();
    }

    public void setupNavigation() {
        // Everything is wrapped because the activity or any header view may be missing; in that
        // case the header is left partially configured.
        try {
            // Setup Title Bar
            getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

            TextView tvTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
            tvTitle.setVisibility(View.VISIBLE);

            tvTitle.setText(getString(R.string.icon_my_phone));

            LinearLayout llLeft = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
            llLeft.setVisibility(View.VISIBLE);
            ImageButton btnBack = (ImageButton) llLeft.findViewById(R.id.header_btn_back);

            btnBack.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));

            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the activity's back handling, unlike goBack, which pops the fragment
                    // back stack directly.
                    getActivity().onBackPressed();
                }
            });

            LinearLayout llRightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
            // INVISIBLE rather than GONE keeps the right panel's space, so the title stays in the
            // same position.
            llRightPanel.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            // Header views may be unavailable; ignore.
        }
    }

    /**
     * Guarded because the fragment may already be detached when the click arrives.
     */
    public void goBack() {
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Reads the service's current state, derives display strings and icon ids, writes them as
     * MyPhoneStat rows into the shared map, rebuilds the order list and notifies the adapter. Does
     * nothing when no service is bound.
     */
    public void refreshMyPhone() {

        MccService service = getService();

        if (service != null) {
            Resources resources = getResources();

            DataCollection currentState = service.getCurrentState();

            int signalStrength;
            int signalStrengthBars;
            int batteryLevel;
            int technology; // 0 for unknown; 2 for 2G; 3 for 3G or 4 for LTE
            String networkType = null;
            String serviceState = null;
            String batteryStatus;
            String networkOperatorName;
            String simCardOperatorName;
            String msisdnNumber;
            boolean mobileDataEnabled;
            boolean wifiDataEnabled;

            // While on Wi-Fi the mobile network type is replaced by the localized unavailable
            // text, which the literal comparisons below then classify like any other unrecognised
            // type.
            if (BralatroNetworkTools.isWifiConnected(getActivity())) {
                networkType = getString(R.string.phone_status_unavailable);
            } else {
                networkType = (String) currentState.get("network_type");
            }

            serviceState = currentState.getString("service_state");

            if (networkType == null) networkType = getString(R.string.phone_status_unavailable);
            if (serviceState == null) serviceState = getString(R.string.phone_status_unavailable);

            // Maps type to generation: "EDGE" or "GPRS" gives 2, "LTE" gives 4, "Unknown" gives 0,
            // and any other text, such as "HSPA" or "UMTS", gives 3.
            if (networkType.equals("EDGE") || networkType.equals("GPRS")) {
                technology = 2;
            } else if (networkType.equals("LTE")) {
                technology = 4;
            } else if (networkType.equals("Unknown")) {
                technology = 0;
            } else {
                technology = 3;
            }

            // The 2G dBm-to-bars mapping is the default and the 4G mapping replaces it for LTE. A
            // reading of -1 dBm means no measurement, so the stored bar count is used instead.
            // Out-of-service or telephony-off finally forces -1 bars, overriding both earlier
            // steps.
            signalStrength = currentState.getInt("signal_strength");
            signalStrengthBars = BralatroTools.dbmToSignalBars2g(signalStrength);
            if (technology == 4) {
                // 4G
                signalStrengthBars = BralatroTools.dbmToSignalBars4g(signalStrength);
            }
            if (signalStrength == -1) {
                signalStrengthBars = currentState.getInt("signal_strength_bars");
            }
            if (serviceState.equalsIgnoreCase("out_of_service") || serviceState.equalsIgnoreCase(
                    "telephony_off")) {
                signalStrengthBars = -1;
            }

            // Defaults to 0 percent when the state holds no battery level.
            batteryLevel = currentState.getInt("battery_level", 0);

            batteryStatus = (String) currentState.get("battery_status");
            if (batteryStatus == null) batteryStatus = "unknown";

            networkOperatorName = null;

            msisdnNumber = (String) currentState.get("msisdn");
            if (msisdnNumber == null || msisdnNumber.length() == 0 || msisdnNumber.equals("0")) {
                // No MSISDN; information won't be available.
            }

            // Mobile Data
            String dataState = "";
            // For available mobile data the text is the network type followed by the localized
            // state, for example "LTE (" plus the connected text plus ")". An unmatched state
            // leaves empty parentheses.
            String mobileDataEnabledString = "";
            mobileDataEnabled = currentState.getBoolean("mobile_data_available");

            if (mobileDataEnabled) {
                if (currentState.getString("mobile_data_state").equalsIgnoreCase("disconnected"))
                    dataState = resources.getString(R.string.phone_status_data_state_disconnected);
                else if (currentState.getString("mobile_data_state").equalsIgnoreCase("connecting"))
                    dataState = resources.getString(R.string.phone_status_data_state_connecting);
                else if (currentState.getString("mobile_data_state").equalsIgnoreCase("connected"))
                    dataState = resources.getString(R.string.phone_status_data_state_connected);
                else if (currentState.getString("mobile_data_state").equalsIgnoreCase("suspended"))
                    dataState = resources.getString(R.string.phone_status_data_state_suspended);

                mobileDataEnabledString = networkType + " (" + dataState + ")";
            } else {
                mobileDataEnabledString = resources.getString(R.string.phone_status_unavailable);
            }

            String wifiEnabledString = "";
            wifiDataEnabled = currentState.getBoolean("wifi_data_available");

            // Starts as enabled or disabled text; when Wi-Fi is available the connection state is
            // appended in parentheses.
            wifiEnabledString = resources.getString(wifiDataEnabled ? R.string.phone_status_enabled : R.string.phone_status_disabled);

            // Wifi data
            if (wifiDataEnabled) {
                // Reset so that the mobile data state text from above cannot carry over when the
                // Wi-Fi state matches none of the four values.
                dataState = "";
                if (currentState.getString("wifi_data_state").equalsIgnoreCase("disconnected"))
                    dataState = resources.getString(R.string.phone_status_data_state_disconnected);
                else if (currentState.getString("wifi_data_state").equalsIgnoreCase("connecting"))
                    dataState = resources.getString(R.string.phone_status_data_state_connecting);
                else if (currentState.getString("wifi_data_state").equalsIgnoreCase("connected"))
                    dataState = resources.getString(R.string.phone_status_data_state_connected);
                else if (currentState.getString("wifi_data_state").equalsIgnoreCase("suspended"))
                    dataState = resources.getString(R.string.phone_status_data_state_suspended);

                wifiEnabledString = wifiEnabledString + " (" + dataState + ")";
            }

            // Get the carrier name of the SIM card itself (may be different from the network operator).
            simCardOperatorName = (String) currentState.get("sim_operator_name");
            // The SIM's carrier name is preferred. An empty name counts as missing and falls back
            // to the connected network operator, then to the unavailable text.
            if (simCardOperatorName != null && simCardOperatorName.length() != 0) {
                networkOperatorName = simCardOperatorName;

            } else {
                // There isn't a SIM card name. We'll show the operator to which we're connected instead.
                networkOperatorName = (String) currentState.get("network_operator_name");
                if (networkOperatorName == null || networkOperatorName.length() == 0) {
                    networkOperatorName = resources.getString(R.string.phone_status_unavailable);
                }
            }

            // Stored under "sim_operator_name" whichever source supplied the name.
            mMyPhoneStats.put("sim_operator_name",
                    new MyPhoneStat(resources.getString(R.string.phone_status_network_operator), networkOperatorName, mOperatorDrawableId));

            String callsTexts = resources.getString(R.string.phone_status_calls_texts_unknown);
            String internetEmail = resources.getString(R.string.phone_status_internet_email_unknown);
            String summaryStatus = "";

            // Each array is indexed by bar count 0 to 5. The 3G arrays serve technology 3 and 4;
            // the 2G arrays serve technology 0 and 2.
            String indexCallsTexts[] = resources.getStringArray(R.array.calls_texts_3g);
            String index2g[] = resources.getStringArray(R.array.calls_texts_2g);
            String indexInternetEmail2g[] = resources.getStringArray(R.array.internet_email_2g);
            String indexInternetEmail3g[] = resources.getStringArray(R.array.internet_email_3g);

            // Signal, technology, calls/texts and internet/email rows are written only for bar
            // counts -1 to 5. A stored bar count outside that range leaves these map entries as an
            // earlier refresh set them.
            if (signalStrengthBars >= -1 && signalStrengthBars <= 5) {
                if (signalStrengthBars == -1) {
                    // With -1 bars the calls/texts and internet/email texts keep their "unknown"
                    // defaults.
                    mMyPhoneStats.put("signal_strength",
                            new MyPhoneStat(resources.getString(R.string.phone_status_signal_strength),
                                    resources.getString(R.string.phone_status_unavailable), mSignalDrawableIds[0], true));
                } else {
                    // If the mapper returns 3 bars for -95, the row shows "-95 dBm" with signal
                    // icon index 3. When the bars came from the stored count because dBm was -1,
                    // the value shows unavailable instead.
                    mMyPhoneStats.put("signal_strength",
                            new MyPhoneStat(resources.getString(R.string.phone_status_signal_strength),
                                    (signalStrength == -1) ? resources.getString(R.string.phone_status_unavailable) : signalStrength + " dBm",
                                    mSignalDrawableIds[signalStrengthBars], true));

                    callsTexts = (technology >= 3) ? indexCallsTexts[signalStrengthBars] : index2g[signalStrengthBars];

                    // With mobile data unavailable the index-0 entry is used regardless of signal,
                    // so good signal cannot suggest working internet.
                    internetEmail = (!mobileDataEnabled) ? ((technology >= 3) ? indexInternetEmail3g[0] : indexInternetEmail2g[0]) :
                            ((technology >= 3) ? indexInternetEmail3g[signalStrengthBars] : indexInternetEmail2g[signalStrengthBars]);
                }

                // Technology 0 adds no technology row. Otherwise the summary reads like "4G (LTE)"
                // or "3G (HSPA)", and technology 2 keeps the default 2G icon.
                if (technology >= 2) {
                    summaryStatus = technology + "G (" + networkType + ")";

                    int technologyIconResourceId = mTechDrawableIds[0];

                    if (technology == 3) {
                        technologyIconResourceId = mTechDrawableIds[1];
                    } else if (technology == 4) {
                        technologyIconResourceId = mTechDrawableIds[2];
                    }

                    mMyPhoneStats.put("Technology",
                            new MyPhoneStat(resources.getString(R.string.phone_status_technology), summaryStatus, technologyIconResourceId));
                }

                mMyPhoneStats.put("CallsTexts",
                        new MyPhoneStat(resources.getString(R.string.phone_status_calls_texts), callsTexts, mCallsTextsDrawableId));

                mMyPhoneStats.put("InternetEmail",
                        new MyPhoneStat(resources.getString(R.string.phone_status_internet_email), internetEmail, mInternetEmailDrawableId));

            }

            int batteryIconId = mBatteryDrawableIds[1];
            String batteryDetail;

            // "full" reuses the not-charging text, and "unknown" or any unrecognised status shows
            // the discharging text.
            if (batteryStatus.equalsIgnoreCase("charging")) batteryDetail = resources.getString(R.string.phone_status_battery_charging);
            else if (batteryStatus.equalsIgnoreCase("discharging")) batteryDetail = resources.getString(R.string.phone_status_battery_discharging);
            else if (batteryStatus.equalsIgnoreCase("not_charging")) batteryDetail = resources.getString(R.string.phone_status_battery_not_charging);
            else if (batteryStatus.equalsIgnoreCase("full")) batteryDetail = resources.getString(R.string.phone_status_battery_not_charging);
            else batteryDetail = resources.getString(R.string.phone_status_battery_discharging);

            // Charging overrides the level-based icon. For example, 50% discharging keeps index 1,
            // 90% gives 2 and 15% gives 0.
            if (batteryStatus.equalsIgnoreCase("Charging")) {
                batteryIconId = mBatteryDrawableIds[3];
            } else {
                if (batteryLevel >= 85) {
                    batteryIconId = mBatteryDrawableIds[2];
                } else if (batteryLevel <= 20) {
                    batteryIconId = mBatteryDrawableIds[0];
                }
            }

            // Value is the percentage followed by the battery detail in parentheses.
            mMyPhoneStats.put("battery_level",
                    new MyPhoneStat(resources.getString(R.string.phone_status_battery_level), batteryLevel + "% (" + batteryDetail + ")", batteryIconId));

            mMyPhoneStats.put("mobile_data_state",
                    new MyPhoneStat(resources.getString(R.string.phone_status_mobile_data), mobileDataEnabledString, mDataDrawableId));

            mMyPhoneStats.put("wifi_data_state",
                    new MyPhoneStat(resources.getString(R.string.phone_status_wifi_network), wifiEnabledString, mWifiDrawableId));

            // Defaults to false when the key is absent; the row is added only while active.
            boolean isWifiCallingActive = currentState.getBoolean("is_wifi_calling_active", false);
            if (isWifiCallingActive) {
                mMyPhoneStats.put("is_wifi_calling_active",
                        new MyPhoneStat("Wi-Fi Calling", "Active", mVowifiDrawableId));
            }

            // Unrecognised states are shown raw. The row is never stored, though, because
            // shouldShowServiceState returns false.
            String serviceStateString = null;
            if (serviceState.equals("in_service")) serviceStateString = resources.getString(R.string.phone_status_service_state_in_service);
            else if (serviceState.equals("out_of_service")) serviceStateString = resources.getString(R.string.phone_status_service_state_out_of_service);
            else if (serviceState.equals("emergency_only")) serviceStateString = resources.getString(R.string.phone_status_service_state_emergency_only);
            else if (serviceState.equals("telephony_off")) serviceStateString = resources.getString(R.string.phone_status_service_state_telephony_off);
            else serviceStateString = serviceState;

            if (shouldShowServiceState())
                mMyPhoneStats.put("service_state",
                        new MyPhoneStat(resources.getString(R.string.phone_status_service_state), serviceStateString, mServiceStateDrawableId));

            // Rebuilt from scratch each time: technology if known, calls/texts, internet/email, a
            // separator, operator, battery, signal if in range, mobile data, Wi-Fi, then Wi-Fi
            // calling if active.
            mMyPhoneStatsOrder.clear();

            if (technology >= 2) {
                mMyPhoneStatsOrder.add("Technology");
            }

            mMyPhoneStatsOrder.add("CallsTexts");
            mMyPhoneStatsOrder.add("InternetEmail");
            // The separator key is "-" plus the localized section header; the adapter detects the
            // prefix and renders a separator row.
            mMyPhoneStatsOrder.add("-" + getResources().getString(R.string.phone_status_handset_details));
            mMyPhoneStatsOrder.add("sim_operator_name");
            mMyPhoneStatsOrder.add("battery_level");

            if (signalStrengthBars >= -1 && signalStrengthBars <= 5) {
                mMyPhoneStatsOrder.add("signal_strength");
            }

            // Data
            mMyPhoneStatsOrder.add("mobile_data_state");
            mMyPhoneStatsOrder.add("wifi_data_state");

            if (isWifiCallingActive) {
                mMyPhoneStatsOrder.add("is_wifi_calling_active");
            }

            // Called only after both the map and the order list are complete, so the list never
            // sees a half-built order.
            mListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Registration here is paired with unregistration in onStop, so updates are received only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
            localBroadcastManager.registerReceiver(mUpdateReceiver,
                    new IntentFilter("com.bralatro.mcc.api.MccService.DATA_COLLECTOR_UPDATED_ACTION"));
        } catch (Exception e) {
            // DO NOTHING
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
            if (mUpdateReceiver != null) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                localBroadcastManager.unregisterReceiver(mUpdateReceiver);
            }
		} catch (Exception e) {
            // Do nothing
        }
	}

	@Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Requests a fresh collection, then redraws right away from the current state. Failures are
     * swallowed so that resume always completes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            MccService service = getService();
            if (service != null) service.getDataCollector().refresh();

            setupNavigation();
            refreshMyPhone();
        } catch (Exception e) {
            //** ============================================
            //** Do not throw exceptions out of the onResume()
            //** ============================================
        }
    }

    /**
     * Upper-cases only the first character, for example "wifi" becomes "Wifi". Null returns null
     * and an empty string is returned unchanged.
     */
    public String capitalise(String str) {
        if (str == null) return null;
        if (str.length() == 0) return str;
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * One displayed row: label, value text, icon resource id and whether the icon is drawn through
     * the bitmap cache. The three-argument constructor enables that overlay.
     */
    private class MyPhoneStat {
        public String name = ""; // Signal Strength, Internet Data
        public String value = ""; // -52 dBm, Wifi Active
        public int iconResourceId;
        public boolean applyColourOverlay = false;

        public MyPhoneStat(String name, String value, int iconResourceId) {
            this.name = name;
            this.value = value;
            this.iconResourceId = iconResourceId;
            this.applyColourOverlay = true;
        }

        public MyPhoneStat(String name, String value, int iconResourceId, boolean applyColourOverlay) {
            this.name = name;
            this.value = value;
            this.iconResourceId = iconResourceId;
            this.applyColourOverlay = applyColourOverlay;
        }

    }

    /**
     * Adapts the fragment's shared map and order list to the ListView, using two view types: 0 for
     * stat rows and 1 for separators.
     */
    private class MyPhoneListAdapter extends BaseAdapter {
        private  LayoutInflater mInflater;
        private HashMap<String,MyPhoneStat> mListArray;
        private ArrayList<String> mListArrayOrder;
        private Context mContext;

        public MyPhoneListAdapter(Context context, HashMap<String,MyPhoneStat> list, ArrayList<String> listOrder) {
            mInflater = LayoutInflater.from(context);
            mListArray = list;
            mListArrayOrder = listOrder;
            mContext = context;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean isEnabled(int pos) {
            // Every row is disabled, so rows cannot be clicked or selected.
            return false;
        }

        public int getCount() {
            return mListArrayOrder.size();
        }

        /**
         * Returns null for separator keys, which have no map entry, and for out-of-range
         * positions.
         */
        public Object getItem(int position) {
            try {
                return mListArray.get(mListArrayOrder.get(position));
            } catch (Exception e) {
                return null;
            }
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            try {
                String key = mListArrayOrder.get(position);
                // Separators get their own view type so that a recycled convertView always matches
                // the layout expected for the position.
                if (key.startsWith("-")) return 1;
                return 0;
            } catch (Exception e) {
                // DO NOTHING
            }
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            String key = mListArrayOrder.get(position);

            // Separator rows are inflated from their own layout and nothing is bound to them here.
            if (key.startsWith("-")) {
                key.substring(1);
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.my_phone_list_separator, null);
                }

            } else {

                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.my_phone_list_item, null);
                }

                // When the key has no row yet (for example CallsTexts before a valid signal
                // reading), the item is null and the view is returned without binding.
                MyPhoneStat item = (MyPhoneStat) getItem(position);

                if (item != null) {

                    TextView title = (TextView) convertView.findViewById(R.id.listviewTitle);
                    title.setText(item.name);
                    if(CommonResources.getNormalFont()!=null){
                        title.setTypeface(CommonResources.getNormalFont());
                    }

                    TextView def = (TextView) convertView.findViewById(R.id.listviewDescription);
                    def.setText(item.value);
                    if(CommonResources.getBoldFont()!=null){
                        def.setTypeface(CommonResources.getBoldFont());
                    }

                    ImageView icon = (ImageView) convertView.findViewById(R.id.image);

                    // Because the sentinel is written onto the shared MyPhoneStat, the stored icon
                    // id stays overwritten until the next refresh creates a new object.
                    item.iconResourceId = Integer.MIN_VALUE;   // Forces icons to be hidden.
                    if (item.iconResourceId == Integer.MIN_VALUE) {
                        icon.setVisibility(View.GONE);
                    } else if (item.iconResourceId != 0) {
                        icon.setVisibility(View.VISIBLE);

                        if (item.applyColourOverlay) {
                            Bitmap bm = BitmapCache.getInstance().loadBitmap(getResources(), item.iconResourceId);
                            if (bm != null) {
                                icon.setImageBitmap(bm);
                            }
                        } else {
                            icon.setImageResource(item.iconResourceId);
                        }
                    } else {
                        icon.setVisibility(View.INVISIBLE);
                    }
                }
            }
            return convertView;
        }

    }

    /**
     * Returns false, so refreshMyPhone never stores a service state row.
     */
    private boolean shouldShowServiceState() {
        return false;
    }

    /**
     * Returns the DISABLE_WITH_COMPETITOR_SIM constant to the host grid.
     */
    @Override
    public int getRequirements() {
        return DISABLE_WITH_COMPETITOR_SIM;
    }

    /**
     * Returns null; this screen supplies no download request.
     */
    @Override
    public String getDownloadRequest(Context appContext, DataCollection data) {
        return null;
    }

    /**
     * Returns null; this screen supplies no download URL.
     */
    @Override
    public String getDownloadUrl(Context appContext, DataCollection data) {
        return null;
    }
}
