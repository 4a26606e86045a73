/*
 * Shows the outcome of registration using RegistrationDetails passed in the fragment arguments. A
 * registered result shows the success layout, whose Continue button replaces this fragment with
 * PermissionFragment on the back stack. Any other case, including missing details, shows the
 * failure layout, whose OK button returns to the welcome entry. The back key follows the same
 * split: it is swallowed after success and returns to the welcome entry after failure.
 */
package com.bralatro.datalogger.ui.registration;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.registration.RegistrationDetails;

public class RegisteredFragment extends Fragment implements FragmentBackKeyHandler {

    /**
     * Argument key under which the caller stores a Serializable RegistrationDetails.
     */
    public static final String EXTRA_REGISTRATION_DETAILS = "registration_details";

    /**
     * Null when no arguments or no value were supplied; both the view choice and back handling
     * treat null as not registered.
     */
    private RegistrationDetails mDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDetails = (RegistrationDetails)bundle.getSerializable(EXTRA_REGISTRATION_DETAILS);
        }

        if (mDetails != null && mDetails.isRegistered()) {

            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_registration_success, container, false);
            CommonResources.applyCustomTypeface(layout);

            TextView title = (TextView) layout.findViewById(R.id.registration_success_title);
            title.setTypeface(Typeface.DEFAULT_BOLD);

            TextView textView = (TextView) layout.findViewById(R.id.registration_success_textview);
            textView.setText(mDetails.getRegistrationMessage());

            TextView textViewText = (TextView) layout.findViewById(R.id.registration_success_text);
            // The success text is a format string whose placeholder receives the Continue label,
            // so it names the button shown below it.
            textViewText.setText(String.format(getString(R.string.registration_success_text),
                    getString(R.string.command_continue)));

            Button continueButton = (Button) layout.findViewById(R.id.continueButton);
            continueButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startPermissionFlow();
                }
            });
            continueButton.setText(R.string.command_continue);

            return layout;
        }
        else {
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_registration_failure, container, false);
            CommonResources.applyCustomTypeface(layout);

            TextView textView = (TextView) layout.findViewById(R.id.registration_failure_textview);
            // With no details, the failure text stays as defined in the layout.
            if (mDetails != null) {
                textView.setText(mDetails.getRegistrationMessage());
            }

            Button continueButton = (Button) layout.findViewById(R.id.continueButton);
            continueButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayWelcomeScreen();
                }
            });
            continueButton.setText(R.string.command_ok);

            return layout;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Make back button invisible on this page
        LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
        // The header panel belongs to the host activity's layout, so it is found through
        // getActivity() once the activity exists; nothing here shows it again.
        leftPanel.setVisibility(View.INVISIBLE);
    }

    public void startPermissionFlow() {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        PermissionFragment fragment = new PermissionFragment();

        // Animations are set before replace because they apply only to operations added after the
        // call; the pop pair plays when this entry is popped.
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        // Name and tag are both FRAGMENT_REGISTERED, so RegistrationActivity.onBackPressed, which
        // uses the top entry's name as a tag, finds the PermissionFragment and lets it decide.
        transaction.addToBackStack(RegistrationActivity.FRAGMENT_REGISTERED);
        transaction.replace(R.id.fragment_container, fragment, RegistrationActivity.FRAGMENT_REGISTERED)
                .commit();
    }

    public void displayWelcomeScreen() {
        FragmentManager fragmentManager = getFragmentManager();
        if (null != fragmentManager) {
            // With flags 0 the pop stops at the most recent entry named FRAGMENT_WELCOME and keeps
            // it; if no such entry exists, nothing is popped.
            fragmentManager.popBackStackImmediate(RegistrationActivity.FRAGMENT_WELCOME, 0);
        }
    }

    @Override
    public boolean onBackKeyPressed() {
        if (mDetails != null && mDetails.isRegistered()) {
            // True consumes Back, so a registered user cannot step back from the success screen.
            return true;
        }
        else {
            FragmentManager fragmentManager = getFragmentManager();
            if (null != fragmentManager) {
                fragmentManager.popBackStackImmediate(RegistrationActivity.FRAGMENT_WELCOME, 0);
            }
            // True after the pop, so the activity does not also run its default back handling.
            return true;
        }
    }
}
