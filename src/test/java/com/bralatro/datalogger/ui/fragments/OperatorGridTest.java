package com.bralatro.datalogger.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.setup.BaseSetup;
import com.bralatro.datalogger.ui.setup.GridIcon;
import com.bralatro.mcc.api.MccServiceSettings;

import host.AppRun;
import host.Phone;
import host.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OperatorGridTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    /** One application theme per setup that HomeGridFragment chooses; AppTheme (the manifest's) gives SetupDefault. */
    private static final String[] THEMES = {"AppTheme", "EETheme", "KyivstarUaTheme", "TelenorMmTheme", "ZainTheme",
            "MobilyThemeV6", "MobilinkPkTheme", "TimDevTheme", "TimTheme", "TimCabinetSurveyTheme", "CelcomMyTheme",
            "Tele2Theme", "CelcomMyBB10Theme", "MTNSouthAfricaThemeBB10", "DeutscheTelekomExternalTheme", "TelusCaTheme",
            "TelusCaBB10Theme", "EsnUkTheme", "RobiBdTheme", "DialogLkTheme", "FutureZoneTheme"};

    private final List<String> mOpened = new ArrayList<>();
    private final List<String> mFailed = new ArrayList<>();

    private static AbsListView subgridList(Activity grid) {
        View list = grid.findViewById(R.id.list_view);
        return list != null && list.isShown() ? (AbsListView) list : (AbsListView) grid.findViewById(R.id.grid_view);
    }

    /**
     * The user taps a tile (performs the click); what it opens is its screen: a fragment over the
     * grid, an activity, or a dialog. Returns the subgrid it opened, if it opened one.
     */
    private boolean tapTile(Activity grid, Runnable tap, String name, int action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        Fragment before = Phone.shownFragment(grid);
        Dialog dialogBefore = ShadowDialog.getLatestDialog();
        boolean monitoringDisabled = MccServiceSettings.isMonitoringDisabled(grid);
        tap.run();
        Phone.passTime(0);
        Phone.newGpsFix();
        Phone.until(() -> Phone.shownFragment(grid) != before || shadowOf(app).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != dialogBefore && ShadowDialog.getLatestDialog().isShowing()
                        && !showsProgress(ShadowDialog.getLatestDialog().getWindow().getDecorView()))
                || MccServiceSettings.isMonitoringDisabled(grid) != monitoringDisabled, 10_000);
        Fragment shown = Phone.shownFragment(grid);
        if (shown != before) {
            if (shown instanceof HomeGridFragment) {
                mOpened.add(name + " -> subgrid");
                return true;
            }
            if (shown.getView() == null) {
                mFailed.add(name + " -> " + shown.getClass().getSimpleName() + " without its view");
            }
            mOpened.add(name + " -> " + shown.getClass().getSimpleName());
            Phone.back(grid);
            if (Phone.shownFragment(grid) == shown) {
                mFailed.add(name + ": back stays on " + shown.getClass().getSimpleName());
                grid.onBackPressed();
                ((androidx.fragment.app.FragmentActivity) grid).getSupportFragmentManager().popBackStackImmediate();
            }
            return false;
        }
        if (shadowOf(app).peekNextStartedActivity() != null) {
            android.content.Intent intent = shadowOf(app).getNextStartedActivity();
            mOpened.add(name + " -> activity " + (intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData()));
            return false;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != dialogBefore && dialog != null && dialog.isShowing()) {
            CharSequence title = dialog instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) dialog).getTitle() : "";
            mOpened.add(name + " -> dialog " + title);
            dialog.dismiss();
            Phone.passTime(0);
            return false;
        }
        if (action == BaseSetup.ACTION_PAUSE_RESUME_COLLECTION && MccServiceSettings.isMonitoringDisabled(grid) != monitoringDisabled) {
            mOpened.add(name + " -> monitoring " + (monitoringDisabled ? "resumed" : "paused"));
            MccServiceSettings.setMonitoringDisabled(grid, monitoringDisabled);
            return false;
        }
        mFailed.add(name + " opens nothing");
        return false;
    }

    /** A dialog that says the app is busy (a search for a location, a download) is not the tile's screen. */
    private static boolean showsProgress(View view) {
        if (view instanceof android.widget.ProgressBar) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (showsProgress(((android.view.ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void walkSubgrid(Activity grid, String path) throws Exception {
        int count = subgridList(grid).getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            AbsListView list = subgridList(grid);
            GridIcon icon = (GridIcon) list.getAdapter().getItem(i);
            View entry = list.getAdapter().getView(i, null, list);
            TextView label = entry.findViewById(android.R.id.text1);
            ImageView image = entry.findViewById(android.R.id.icon);
            if ((image == null || image.getDrawable() == null) && label.getCompoundDrawables()[1] == null) {
                mFailed.add(path + "/" + icon.getLabel() + " has no image");
            }
            final int position = i;
            tapTile(grid, () -> {
                try {
                    Phone.tapAdapterEntry(subgridList(grid), position);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, path + "/" + icon.getLabel() + " (" + icon.getAction() + ")", icon.getAction());
        }
    }

    @Test
    public void everySetupsGridOpensEachTilesScreen() throws Exception {
        AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        mServer.get().offerVersion("1.0.0");

        for (String theme : THEMES) {
            long start = System.currentTimeMillis();
            AppRun.useTheme(theme);
            Activity grid = Phone.openActivity(MainActivity.class);
            assertEquals(theme, grid.getResources().getResourceEntryName(grid.getApplicationInfo().theme));
            ImageView indicator = grid.findViewById(R.id.header_registration_indicator);
            assertTrue(indicator.isShown());
            assertNotNull(indicator.getDrawable());

            int[] sections = {R.id.section1, R.id.section2, R.id.section3, R.id.section4, R.id.footerButtonRight};
            for (int id : sections) {
                View section = grid.findViewById(id);
                if (!section.isShown()) {
                    continue;
                }
                String name = theme + "/" + (id == R.id.footerButtonRight ? "More" : grid.getResources().getResourceEntryName(id));
                if (tapTile(grid, section::performClick, name, 0)) {
                    walkSubgrid(grid, name);
                    Phone.back(grid);
                }
            }
            grid.finish();
            Phone.closeFinished(grid);
            System.out.println("[grid] " + theme + " walked in " + (System.currentTimeMillis() - start) + " ms");
        }
        for (String opened : mOpened) {
            System.out.println("[grid] " + opened);
        }
        assertEquals(new ArrayList<String>(), mFailed);
        // Robi's problem reporting icons are among the screens its grid opens
        assertTrue(mOpened.stream().anyMatch(o -> o.startsWith("RobiBdTheme/") && o.endsWith("-> ProblemTypeListFragment")));
        assertTrue(mOpened.stream().anyMatch(o -> o.startsWith("RobiBdTheme/") && o.endsWith("-> MyReportedProblemsFragment")));
    }
}
