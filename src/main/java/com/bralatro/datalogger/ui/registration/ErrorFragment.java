/*
 * Shows a registration error screen whose title and message come from the fragment's arguments,
 * falling back to "Error" and an empty message. Once the activity exists it fills the two text
 * views, hides the activity's header button panels and makes the activity's OK button return to
 * the welcome entry on the back stack. The OK button and the back key both take that route, and
 * onBackKeyPressed reports the key as handled.
 */
package com.bralatro.datalogger.ui.registration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;

public class ErrorFragment extends Fragment implements FragmentBackKeyHandler{

	public static final String EXTRA_ERROR_MESSAGE = "error_message";
	public static final String EXTRA_ERROR_TITLE = "error_title";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_registration_error, container, false);
		CommonResources.applyCustomTypeface(viewGroup);
		return viewGroup;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String errorTitle = "Error";
		String errorMessage = "";

		Bundle args = getArguments();
		if(args != null){
			if(args.containsKey(EXTRA_ERROR_TITLE)){
				// A key that is present but mapped to null gives a null title, and that null
				// replaces the default.
				errorTitle = args.getString(EXTRA_ERROR_TITLE);
			}
			if(args.containsKey(EXTRA_ERROR_MESSAGE)){
				errorMessage = args.getString(EXTRA_ERROR_MESSAGE);
			}
		}
		
		TextView titleTextView = (TextView)getView().findViewById(R.id.registration_general_error_title);
		titleTextView.setText(errorTitle);
		
		TextView messageTextView = (TextView)getView().findViewById(R.id.registration_general_error_text);
		messageTextView.setText(errorMessage);
		
		
		// These views and the OK button are looked up on the activity, not on this fragment's
		// view, so the hosting layout must contain them; INVISIBLE panels keep their space in the
		// header.
		LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.INVISIBLE);
		LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
		rightPanel.setVisibility(View.INVISIBLE);
		
		Button button = (Button) getActivity().findViewById(R.id.okButton);
		button.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showWelcomeScreen();
			}
		});
		button.setText(R.string.command_ok);
	}
	
	public void showWelcomeScreen(){
		FragmentManager fragmentManager = getFragmentManager();
		// Null once the fragment is detached, and then the tap or key press does nothing.
		if(fragmentManager != null) {
			// Flag 0 pops every entry above the one named registration_welcome and leaves that
			// entry on top; if no entry has that name, nothing is popped.
			fragmentManager.popBackStackImmediate("registration_welcome", 0);
		}
	}
	
	@Override
	public boolean onBackKeyPressed() {
		showWelcomeScreen();
		return true;
	}
}
