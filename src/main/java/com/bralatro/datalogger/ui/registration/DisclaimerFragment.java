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
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Registration screen shown by WelcomeFragment until the disclaimer has been accepted. Accepting
 * stores the DisclaimerPrefs flag WelcomeFragment checks, then goes on to number input exactly as
 * WelcomeFragment does once the flag is set. Back returns to the welcome screen.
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

        // From here on as WelcomeFragment.displayPhoneNumberInput: the stored number is handed to
        // the input screen and cleared.
        String phoneNumber = MccServiceSettings.getMsisdn(getActivity());
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        MccServiceSettings.setMsisdn(getActivity(), "");

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        NumberInputFragment numberInputFragment = new NumberInputFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone_number", phoneNumber);
        numberInputFragment.setArguments(bundle);
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.addToBackStack(RegistrationActivity.FRAGMENT_WELCOME);
        fragmentTransaction.replace(R.id.fragment_container, numberInputFragment, RegistrationActivity.FRAGMENT_NUMBER_INPUT).commit();
    }
}
