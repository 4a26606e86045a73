/*
 * Builds this variant's home grid in one setupIcons pass on top of the base setup. Four large
 * icons come first. Speed test opens directly, and three subgrid icons tagged "network_tests",
 * "my_network" and "about" hold the small icons, each of which is registered with addGridIcon and
 * one of those tags. Optional icons depend on a configured YouTube URL, a non-empty on-demand test
 * script, iconIsHidden and the themed performUpdateCheck flag. The more button is set to null, and
 * the "about" section has its own large icon.
 */
package com.bralatro.datalogger.ui.setup;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ServicePreferenceActivity;
import com.bralatro.datalogger.ui.browsertest.BrowserTestFragment;
import com.bralatro.datalogger.ui.fragments.BatteryManagerFragment;
import com.bralatro.datalogger.ui.fragments.DetailedHandsetStatusFragment;
import com.bralatro.datalogger.ui.fragments.MyPhoneFragment;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.mybuildings.MyBuildingsListFragment;
import com.bralatro.datalogger.ui.ondemandtest.OnDemandTestFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.datalogger.ui.setup.sections.CheckForUpdatesActivity;
import com.bralatro.datalogger.ui.setup.sections.OpcoExtraSection;
import com.bralatro.datalogger.ui.setup.sections.YourPhoneYourNetworkSection;
import com.bralatro.datalogger.ui.speedtest.video.VideoSpeedTestFragment;
import com.bralatro.datalogger.ui.speedtest.youtube.YouTubeTestFragment;
import com.bralatro.datalogger.ui.wifimanager.WifiMapFragment;
import com.bralatro.mcc.api.MccServiceSettings;

public class SetupTmodeExternal extends BaseSetup {

    @Override
    public void setupIcons(Context context) {
        super.setupIcons(context);

        Resources resources = context.getResources();

        String string;

        ThemeTools.getThemedString(context, R.attr.themeName, "OPCO");

        // Speed test is a large icon with no tag, so it opens SpeedTestFragment directly rather
        // than a section.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_speed_test),
                ACTION_SPEED_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestLargeIcon, R.drawable.grid_large_icon_speedtest),
                new SpeedTestFragment()));

        // Small icons tagged "network_tests" land under this icon. It uses
        // YourPhoneYourNetworkSection, while the next two large icons both use OpcoExtraSection
        // and differ by tag.
        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_network_tests),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestLargeIcon, R.drawable.grid_large_icon_operator_test),
                new YourPhoneYourNetworkSection(),
                "network_tests"));

        addLargeGridIcon(new GridIcon(resources.getString(R.string.icon_your_home_your_net),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridYourNetworkLargeIcon, R.drawable.grid_large_icon_my_network),
                new OpcoExtraSection(),
                "my_network"));

        String appName;

        // If the label cannot be read, for instance when getString throws because labelRes names
        // no string, appName falls back to an empty name so that both About titles below can still
        // be built.
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            appName = resources.getString(applicationInfo.labelRes);
        } catch (Exception e) {
            appName = "";
        }

        // Tagged "about", this large icon gives the settings, about and update icons a section, in
        // place of the more button this variant leaves unset.
        addLargeGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName),
                ACTION_SUBGRID,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutLargeIcon, R.drawable.grid_large_icon_about),
                new OpcoExtraSection(),
                "about"));



        // Route tracker and my buildings sit under "network_tests" here, whereas SetupTimDev puts
        // them under "my_network".
        addGridIcon(new GridIcon(resources.getString(R.string.icon_route_tracker),
                ACTION_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridRouteTrackerIcon, R.drawable.grid_icon_route_tracker),
                new RouteTrackerFragment()
        ), "network_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_buildings),
                ACTION_BUILDING_ROUTE_TRACKER,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyBuildingsIcon, R.drawable.grid_icon_my_buildings),
                new MyBuildingsListFragment()
        ), "network_tests");

        // A non-empty URL from either the theme or the service settings shows the YouTube test.
        // Each check can only set the flag, never clear it.
        boolean showYouTubeTest = false;

        string = ThemeTools.getThemedString(context, R.attr.url_youtube_test, "");
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        string = MccServiceSettings.getYouTubeTestUrl(context);
        if (string != null && string.length() > 0) {
            showYouTubeTest = true;
        }

        if (showYouTubeTest) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_youtube_speed_test),
                    ACTION_SPEED_TEST_YOUTUBE,
                    ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestYoutubeIcon, R.drawable.grid_icon_speedtest_youtube),
                    new YouTubeTestFragment()
            ), "network_tests");
        }

        // This variant uses VideoSpeedTestFragment under ACTION_SPEED_TEST_VIDEO, where
        // SetupTimDev uses VideoSpeedTestFragment2.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_video_speed_test),
                ACTION_SPEED_TEST_VIDEO,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestVideoIcon, R.drawable.grid_icon_speedtest_video),
                new VideoSpeedTestFragment()
        ), "network_tests");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_browser_test),
                ACTION_BROWSER_TEST,
                ThemeTools.getThemedResourceId(context, R.attr.gridSpeedTestBrowserIcon, R.drawable.grid_icon_browser_test),
                new BrowserTestFragment()
        ), "network_tests");

        // Shown only when a non-empty on-demand test script is configured. The && short-circuits,
        // so length() runs only when the first call returned non-null.
        if (MccServiceSettings.getOnDemandTestScript(context) != null &&
                MccServiceSettings.getOnDemandTestScript(context).length() > 0) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_operator_test),
                    ACTION_ON_DEMAND_SCRIPT,
                    ThemeTools.getThemedResourceId(context, R.attr.gridOperatorTestIcon, R.drawable.grid_icon_settings),
                    new OnDemandTestFragment()
            ), "network_tests");
        }



        addGridIcon(new GridIcon(resources.getString(R.string.icon_my_phone),
                ACTION_MY_PHONE,
                ThemeTools.getThemedResourceId(context, R.attr.gridMyPhoneIcon, R.drawable.grid_icon_phone),
                new MyPhoneFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_battery_manager),
                ACTION_BATTERY_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridBatteryManagerIcon, R.drawable.grid_icon_battery),
                new BatteryManagerFragment()
        ), "my_network");

        addGridIcon(new GridIcon(resources.getString(R.string.icon_wifi_manager),
                ACTION_WIFI_MANAGER,
                ThemeTools.getThemedResourceId(context, R.attr.gridWifiManagerIcon, R.drawable.grid_icon_wifi_manager),
                new WifiMapFragment()
        ), "my_network");

        // The number checked matches the icon's own number. Keep the two equal if the icon is
        // renumbered.
        if (!iconIsHidden(ACTION_HANDSET_STATUS)) {
            addGridIcon(new GridIcon(resources.getString(R.string.icon_detailed_handset_status),
                    ACTION_HANDSET_STATUS,
                    ThemeTools.getThemedResourceId(context, R.attr.gridHandsetStatusIcon, R.drawable.grid_icon_status),
                    new DetailedHandsetStatusFragment()
            ), "my_network");
        }

        // Settings passes an activity object in the slot that other icons fill with fragments.
        addGridIcon(new GridIcon(resources.getString(R.string.icon_settings),
                ACTION_SETTINGS,
                ThemeTools.getThemedResourceId(context, R.attr.gridSettingsIcon, R.drawable.grid_icon_settings),
                new ServicePreferenceActivity()
        ), "about");

        addGridIcon(new GridIcon(String.format(resources.getString(R.string.icon_about), appName),
                ACTION_ABOUT,
                ThemeTools.getThemedResourceId(context, R.attr.gridAboutIcon, R.drawable.grid_icon_about),
                new WebViewFragment()
        ), "about");

        // Defaults to true, so the check-for-updates icon appears unless the theme sets the
        // attribute to false.
        boolean performUpdateCheck = ThemeTools.getThemedBoolean(context, R.attr.performUpdateCheck, true);
        if (performUpdateCheck) {
            addGridIcon(new GridIcon(resources.getString(R.string.menu_check_for_updates),
                    ACTION_CHECK_FOR_UPDATES,
                    ThemeTools.getThemedResourceId(context, R.attr.gridCheckForUpdatesIcon, R.drawable.grid_icon_check_for_updates),
                    new CheckForUpdatesActivity()
            ), "about");
        }



        // Passing null sets no more button here, and the "about" icons are reached through the
        // large icon tagged "about" instead.
        setMoreButtonIcon(null);

    }

}
