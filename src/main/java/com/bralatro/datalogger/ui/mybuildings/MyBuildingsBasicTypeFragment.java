/*
 * Lets the user pick a building type, home or work, as the first step of adding a building. It
 * sets up the shared header with a small logo, title and back button and hides the right panel. It
 * shows two icons tinted with theme colours through BitmapCache. Each type button opens
 * MyBuildingsNameFragment with a bundle holding the type, a hint and default and maximum floor and
 * basement counts. That step goes on the back stack, so back from it returns here, while goBack
 * here pops this screen.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.ui.BoundFragment;

public class MyBuildingsBasicTypeFragment extends BoundFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_route_tracker_basic_type, container, false);
		// The custom typeface is applied to the whole inflated tree before it is returned.
		CommonResources.applyCustomTypeface(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Configure the top bar
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

		// Configure the title label
		TextView textTitleLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
		textTitleLabel.setVisibility(View.VISIBLE);
		textTitleLabel.setText(getString(R.string.icon_my_buildings));

		LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.VISIBLE);

		ImageButton backButton = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
		backButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		((LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel)).setVisibility(View.INVISIBLE);

		ImageView homeIcon = (ImageView) getActivity().findViewById(R.id.building_route_tracker_home_icon);
		ImageView workIcon = (ImageView) getActivity().findViewById(R.id.building_route_tracker_work_icon);

		// Top and bottom overlay colours come from the theme attributes, with the basic light
		// colour resources passed as the second argument.
		int iconTopColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
		int iconBottomColour = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);

		BitmapCache bitmapCache = BitmapCache.getInstance();
		// Both icons use the same colour pair; the work slot shows the indoor icon.
		Bitmap homeIconBmp = bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.building_route_tracker_home_icon, iconTopColour, iconBottomColour);
		Bitmap indoorIconBmp = bitmapCache.loadBitmapWithColourOverlay(getResources(), R.drawable.indoor_icon, iconTopColour, iconBottomColour);

		homeIcon.setImageBitmap(homeIconBmp);
		workIcon.setImageBitmap(indoorIconBmp);

		Button homeTypeButton = (Button) getActivity().findViewById(R.id.typeHomeButton);
		homeTypeButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
		homeTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int styleRef = getActivity().getApplicationInfo().theme;
				// Home: hint index 0, 2 floors and 0 basements to start, at most 5 floors and 2
				// basements.
				displayBuildingNameFragment(RouteTrackerSetup.ROUTE_TYPE_BUILDING_HOME, 0, 2, 0, 5, 2);
			}
		});

		Button workTypeButton = (Button) getActivity().findViewById(R.id.typeWorkButton);
		workTypeButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));

		workTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Work: hint index 1, 5 floors and 2 basements to start, at most 50 floors and 10
				// basements.
				displayBuildingNameFragment(RouteTrackerSetup.ROUTE_TYPE_BUILDING_WORK, 1, 5, 2, 50, 10);
			}
		});
	}

	//goBack will be called when the 'back' button is pressed
	public void goBack()
	{
		FragmentManager fragmentManager = getFragmentManager();
		// If the fragment is detached and has no manager, back does nothing.
		if (fragmentManager != null)
		{
			fragmentManager.popBackStack();
		}
	}

	/**
	 * Opens the naming step for the chosen type; the floor and basement values become that
	 * fragment's arguments.
	 */
	private void displayBuildingNameFragment(int buildingType, int hintArrayIndex, int floors, int basements, int maxFloors, int maxBasements)
	{
		Fragment nameFragment = new MyBuildingsNameFragment();

		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

		fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// The back stack entry lets back from the naming step pop it and return to this type
		// screen.
		fragmentTransaction.addToBackStack("mybuildings_name");

		// Set the hint that should be displayed
		String hintArray[] = getResources().getStringArray(R.array.hints_building_types);
		// hintArrayIndex must be within hints_building_types; the callers pass 0 for home and 1
		// for work.
		String hintString = hintArray[hintArrayIndex];

		Bundle args = new Bundle();
		args.putInt("building_type", buildingType);
		args.putString("hint", hintString);
		args.putInt("building_floors", floors);
		args.putInt("building_basements", basements);
		args.putInt("building_max_floors", maxFloors);
		args.putInt("building_max_basements", maxBasements);

		nameFragment.setArguments(args);
		// replace swaps out this fragment in fragment_container, and the same tag as the back
		// stack entry lets the name fragment be found later.
		fragmentTransaction.replace(R.id.fragment_container, nameFragment, "mybuildings_name").commit();
	}
}
