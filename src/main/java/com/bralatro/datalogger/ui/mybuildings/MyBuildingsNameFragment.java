/*
 * Collects a building's name, floor count, basement count and an outdoors flag, then opens the
 * floor list screen with them. onCreateView reads the incoming arguments and turns the floor count
 * into a zero-based index. It maps floors and basements onto two seekbars with ten progress units
 * per step. The seekbar listeners recompute the index fields as the user drags. onActivityCreated
 * wires the continue button, which packs the fields into arguments for
 * MyBuildingsFloorListFragment and turns the floor index back into a count.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.ui.BoundFragment;

public class MyBuildingsNameFragment extends BoundFragment {
	// data
	private String mHint = "";

	// arguments
	public static final String EXTRA_HINT = "hint";
	// UI
	private	EditText	mBuildingNameEt;
	private SeekBar 	mFloorsSeekbar;
	private SeekBar 	mBasementsSeekbar;
	private CheckBox	mIncludeOutdoorsCheckbox;
	private TextView 	mFloorsLabel;
	private TextView 	mBasementsLabel;
	/**
	 * Upper bounds for the two seekbars, counted in steps; these defaults apply only when no
	 * arguments bundle arrives, otherwise 9 and 2 are the fallbacks.
	 */
	private int			mMaxFloors = 10;
	private int			mMaxBasements = 10;
	
	private int mBuildingType;
	/**
	 * Holds a floor count until onCreateView converts it, and a zero-based floor index after that;
	 * the label code and the outgoing arguments depend on which one it holds.
	 */
	private int mBuildingFloors = 1;
	/**
	 * False while mBuildingFloors is a count, true once onCreateView has converted it to an index.
	 */
	private boolean mFloorsZeroBased = false;
	private int mBuildingBasements = 0;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_name, container, false);
        CommonResources.applyCustomTypeface(v);

		mBuildingNameEt	= (EditText)	v.findViewById(R.id.building_name_text);

		Bundle args = getArguments();
		if (args != null) {
			// Missing keys fall back to 2 floors, 0 basements, 9 max floors and 2 max basements;
			// the type selector passes only the type and the hint, so a fresh building starts from
			// these fallbacks.
			mBuildingType = args.getInt("building_type", 0);
			mBuildingFloors = args.getInt("building_floors", 2);
			mFloorsZeroBased = false;
			mBuildingBasements = args.getInt("building_basements", 0);

			mMaxFloors = args.getInt("building_max_floors", 9);
			mMaxBasements = args.getInt("building_max_basements", 2);
			
			mHint = args.getString(EXTRA_HINT);
			if (mHint==null) {
				mHint="";
			}
		}
		
		mFloorsLabel = (TextView) v.findViewById(R.id.floorsLabel);
		mBasementsLabel = (TextView) v.findViewById(R.id.basementsLabel);

		mIncludeOutdoorsCheckbox = (CheckBox) v.findViewById(R.id.includeOutdoorsCheckbox);
		
		mFloorsSeekbar = (SeekBar) v.findViewById(R.id.floorsSeekBar);
		mBasementsSeekbar = (SeekBar) v.findViewById(R.id.basementsSeekBar);

		// Every callback reads the current progress, so the label and mBuildingFloors follow the
		// thumb during and after a drag.
		mFloorsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateFloorsLabel(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateFloorsLabel(seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateFloorsLabel(seekBar.getProgress());
			}
		});

		mBasementsSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateBasementsLabel(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateBasementsLabel(seekBar.getProgress());
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateBasementsLabel(seekBar.getProgress());
			}
		});

		mFloorsSeekbar.setThumb(CommonResources.getSliderThumbDrawable(getActivity()));
		mBasementsSeekbar.setThumb(CommonResources.getSliderThumbDrawable(getActivity()));

		// mFloorsZeroBased is still false here, so the count becomes an index: 2 floors gives
		// index 1.
		int localBuildingFloors = mFloorsZeroBased ? mBuildingFloors : mBuildingFloors - 1;
		mFloorsZeroBased = true;
		int localBuildingBasements = mBuildingBasements;
		// Ten units per step, minus one so the last step has exactly ten units: 9 max floors gives
		// max 99, and progress 0..99 divided by 10 yields indices 0..9.
		mFloorsSeekbar.setMax((mMaxFloors+1)*10 -1);
		mBasementsSeekbar.setMax((mMaxBasements+1)*10 -1);
		mBuildingFloors = localBuildingFloors;
		mBuildingBasements = localBuildingBasements;

		// Places each thumb at the start of its step, so index 1 becomes progress 10; the
		// listeners are attached above, so a change here runs through the label methods.
		mFloorsSeekbar.setProgress(mBuildingFloors*10);
		mBasementsSeekbar.setProgress(mBuildingBasements*10);
		
        return v;
    }

	public void updateFloorsLabel(final int progress) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Truncating division by 10 turns progress into a step index, e.g. progress 57
				// gives index 5.
				mBuildingFloors = (int)(progress / 10.0f);
				
				// The top step, where the index equals mMaxFloors, shows the index followed by a
				// plus sign; the other steps show the index plus one, so index 5 reads as 6.
				if (mBuildingFloors==mMaxFloors) {
					mFloorsLabel.setText(getString(R.string.building_route_tracker_floors) + ": " + mBuildingFloors + "+");
				} else {
					mFloorsLabel.setText(getString(R.string.building_route_tracker_floors) + ": " + (mBuildingFloors + 1));
				}
			}
		});
	}
	
	public void updateBasementsLabel(final int progress) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Basements stay zero-based throughout: progress 23 gives 2, and the label shows
				// 2.
				mBuildingBasements = (int)(progress / 10.0f);
				
				mBasementsLabel.setText(getString(R.string.building_route_tracker_basements) + ": " + mBuildingBasements);
			}
		});
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The continue button is looked up in the activity's views rather than in this fragment's
		// own view.
		Button btn = (Button) getActivity().findViewById(R.id.continueToFloorsSelectorButton);
		btn.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displayFloorListFragment();
			}
		});
		
		mBuildingNameEt.setHint(mHint);
	}

	public void goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm!=null) {
			fm.popBackStack();
		}
	}

	private void displayFloorListFragment() {
		
		String mBuildingName = "";

		// An empty field falls back to the hint, so the next screen always receives a name string.
		if (mBuildingNameEt.length()>0) {
			mBuildingName = mBuildingNameEt.getText().toString();
		} else {
			mBuildingName = mBuildingNameEt.getHint().toString();
		}
		
		Fragment fragment = new MyBuildingsFloorListFragment();
		// Create new fragment and transaction
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

		// Add this transaction to the back stack
		transaction.addToBackStack("mybuildings_floorlist");
		
		Bundle args = new Bundle();
		args.putInt("building_type", mBuildingType);
		args.putString("building_name", mBuildingName);
		args.putInt("building_basements", mBuildingBasements);
		// Turns the zero-based index back into a count for the next screen, while the basement
		// count is passed unchanged.
		args.putInt("building_floors", mBuildingFloors + 1);
		args.putInt("building_max_floors", mMaxFloors);
		args.putBoolean("building_include_outdoors", mIncludeOutdoorsCheckbox.isChecked());

		fragment.setArguments(args);
		
		// Replacing the container and recording the back stack entry lets popBackStack on the next
		// screen return here.
		transaction.replace(R.id.fragment_container, fragment, "mybuildings_floorlist").commit();
	}

	
	@Override
	public void onStop() {
		super.onStop();

		// hide the keyboard when leaving this fragment
		try {
			// Any failure, such as the activity being gone or the field not being found, is
			// swallowed, so this block never throws.
			EditText v = (EditText) getActivity().findViewById(R.id.building_name_text);
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		} catch (Exception e) {
			// failed to close the keyboard
		}
	}
}
