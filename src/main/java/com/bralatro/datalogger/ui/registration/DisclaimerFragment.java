package com.bralatro.datalogger.ui.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Registration screen shown by WelcomeFragment until the disclaimer has been accepted. Accepting
 * stores the DisclaimerPrefs flag WelcomeFragment checks and returns to the welcome screen, whose
 * startRegistration runs the SIM and data checks before number input. Back returns to the welcome
 * screen.
 */
public class DisclaimerFragment extends Fragment {
    private static final String TAG = "DisclaimerFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_disclaimer, container, false);
        CommonResources.applyCustomTypeface(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView titleView = (TextView) getView().findViewById(R.id.disclaimer_title);
        titleView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        titleView.setText(R.string.disclaimer_title);

        String appName = BralatroTools.getAppName(getActivity(), "MCC");
        String operator = ThemeTools.getThemedString(getActivity(), R.attr.themeOperatorName, "operator");
        TextView textView = (TextView) getView().findViewById(R.id.disclaimer_text);
        textView.setText(String.format(getString(R.string.disclaimer_text), appName, operator, getString(R.string.command_continue)));

        Button continueButton = (Button) getView().findViewById(R.id.disclaimer_continue_button);
        //noinspection deprecation
        continueButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
        continueButton.setText(R.string.command_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDisclaimer();
            }
        });
    }

    private void acceptDisclaimer() {
        SharedPreferences prefs = getActivity().getSharedPreferences("DisclaimerPrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(getString(R.string.disclaimer_reminder_key), true).apply();
        BralatroLogger.d(TAG, "disclaimer accepted");

        // Back on the welcome screen, registration goes on from its SIM and data checks
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStackImmediate();
        ((WelcomeFragment) fragmentManager.findFragmentByTag(RegistrationActivity.FRAGMENT_WELCOME)).startRegistration();
    }
}
