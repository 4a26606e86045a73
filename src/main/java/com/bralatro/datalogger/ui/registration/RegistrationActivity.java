/*
 * Hosts the registration screens in a single fragment container under a themed header. On a fresh
 * start it shows PermissionFragment directly for a registered user and WelcomeFragment otherwise.
 * The Back key is first offered to the fragment at the top of the back stack, when it implements
 * FragmentBackKeyHandler.
 */
package com.bralatro.datalogger.ui.registration;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;

/**
 * Handles the necessary registration screens.
 */
public class RegistrationActivity extends FragmentActivity {

    /**
     * Used both as fragment tags and back stack names; onBackPressed finds a fragment by treating
     * the top entry's name as its tag, so the two must match.
     */
    public static final String FRAGMENT_WELCOME = "registration_welcome";
    public static final String FRAGMENT_NUMBER_INPUT = "registration_number_input";
    public static final String FRAGMENT_ERROR = "registration_error";
    public static final String FRAGMENT_DISCLAIMER = "disclaimer_continue";
    /**
     * Also the tag given to PermissionFragment in both permission flows.
     */
    public static final String FRAGMENT_REGISTERED = "registration_registered";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonResources.loadFonts(this);

        // Settings and registration details are loaded before any view is set up; the details
        // decide the first fragment below.
        MccServiceSettings.updateSettings(this);
        RegistrationManager rm = RegistrationManager.getInstance(this);
        RegistrationDetails registrationDetails = rm.getRegistrationDetails();

        // The theme attribute defaults to false when absent; the window feature must be requested
        // before setContentView, which is why this block comes first.
        if (ThemeTools.getThemedBoolean(this, R.attr.runFullScreen, false)) {
            // Hide the window title. In this state the window uses the entire screen.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        this.setContentView(R.layout.fragment_container);

        findViewById(R.id.header_title_logo_small).setVisibility(View.GONE);
        findViewById(R.id.header_title_logo_large).setVisibility(View.VISIBLE);
        findViewById(R.id.header_btn_menu).setVisibility(View.GONE);

        int resId = ThemeTools.getThemedResourceId(this, R.attr.pageBannerRegistrationAppTitle, 0);
        // A result of 0 means the theme gives no banner, so the layout's own image is kept.
        if (resId > 0) {
            ((ImageView) findViewById(R.id.header_title_logo_large)).setImageResource(resId);
        }

        TextView headerTitleLabel = (TextView) findViewById(R.id.header_title_label);
        if (headerTitleLabel != null) {
            headerTitleLabel.setVisibility(View.GONE);
        }

        // Users already registered skip the welcome screen and go straight to permissions.
        // A recreated activity keeps the fragments restored from its saved state.
        if (savedInstanceState == null && registrationDetails.isRegistered()) {
            startPermissionFlow();
        }
        else if (savedInstanceState == null) {
            // Show welcome fragment - we may need to register
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, new WelcomeFragment(), FRAGMENT_WELCOME)
                    .commit();
        }
    }

    public void startPermissionFlow() {
        // Replaces without adding to the back stack, so Back on this screen finds no entry to
        // consult and falls through to the default handling.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, new PermissionFragment(), FRAGMENT_REGISTERED)
                .commit();

    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // Only the top entry is examined; after RegisteredFragment starts the permission
                // flow, that entry's tag finds PermissionFragment, which returns false, so the
                // default runs.
                FragmentManager.BackStackEntry backStackEntryAt = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1);

                Fragment fragmentByTag = fragmentManager.findFragmentByTag(backStackEntryAt.getName());
                // A hidden fragment with that tag, or one lacking the handler interface, is
                // skipped.
                if (fragmentByTag != null && fragmentByTag.isVisible() && fragmentByTag instanceof FragmentBackKeyHandler) {
                    boolean handled = ((FragmentBackKeyHandler) fragmentByTag).onBackKeyPressed();
                    if (handled) {
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            // Ignored; fall back to the default back handling
        }

        // Reached when no handler consumed the key, including when the lookup threw.
        super.onBackPressed();
    }
}
