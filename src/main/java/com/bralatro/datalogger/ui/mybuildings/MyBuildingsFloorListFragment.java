/*
 * Shows the floors of one building as a list, lets the user pick a floor to survey, and ends the
 * recording when the user leaves. The building description arrives in the fragment arguments, and
 * the adapter turns it into floor labels. Each label is matched against the tags of the current
 * route's points to mark floors that are already recorded. Tapping a floor snapshots the Wi‑Fi
 * state and shows a confirmation dialog, possibly followed by a Wi‑Fi warning. It then starts
 * route recording tagged with that label and opens the survey screen. Going back with recorded
 * points offers to save, discard or cancel. Saving stops recording on a worker thread and queues
 * and stores the route.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.MainActivity;
import com.bralatro.datalogger.ui.fragments.SetUserLocationMapFragment;
import com.bralatro.datalogger.ui.fragments.UITools;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Enumeration;

public class MyBuildingsFloorListFragment extends BoundFragment {	
	
	/**
	 * Action codes passed to showPopup. They decide whether points already tagged with the chosen
	 * floor are cleared before the survey screen opens.
	 */
	private static final int POPUP_CLOSE_OPEN_SURVEY = 2;
	private static final int POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY = 3;

	/**
	 * Progress dialog created by the save branch of the finish dialog; the save thread dismisses
	 * it once recording has stopped.
	 */
	private AlertDialog mProgressDialog;
	private String mBuildingName = null;
	private int mBuildingType = 0;
	private boolean mBuildingHasBasement = false;
	private int mBuildingFloors = 1;
	private int mBuildingMaxFloors = 1;
	private int mBuildingBasements = 0;
	private boolean mBuildingIncludeOutdoors = true;
	private boolean mBuildingPerformAutomaticSpeedtests = false;
	private boolean mWifiConnected = false;
	/**
	 * Label of the floor last tapped in the list. The dialog listeners read it later, so it must
	 * be set before showPopup is called.
	 */
	private String mFloor = "";
	
	private FloorsListAdapter mFloorsListAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_floor_selector, container, false);
		CommonResources.applyCustomTypeface(v);
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys fall back to one floor, no basement and outdoors included; with no
			// arguments at all the field initialisers apply instead.
			mBuildingType = bundle.getInt("building_type", 0);
			mBuildingName = bundle.getString("building_name");
			mBuildingHasBasement = bundle.getBoolean("building_has_basement", false);
			mBuildingFloors = bundle.getInt("building_floors", 1);
			mBuildingIncludeOutdoors = bundle.getBoolean("building_include_outdoors", true);
			// The default of -1 marks a count that was not supplied, so that the check below can
			// tell it apart from an explicit zero.
			mBuildingBasements = bundle.getInt("building_basements", -1);
			mBuildingMaxFloors = bundle.getInt("building_max_floors", 1);
		}
		
		// A building flagged as having a basement but given no usable count gets exactly one
		// basement row.
		if (mBuildingHasBasement && mBuildingBasements < 0) {
			mBuildingBasements = 1;
		}
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The header views belong to the hosting activity, so they are reconfigured each time this
		// fragment's activity is created.
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
		TextView headerTitleText = (TextView)getActivity().findViewById(R.id.header_title_label); 
		headerTitleText.setVisibility(View.VISIBLE);
		headerTitleText.setText(getString(R.string.icon_my_buildings));

		LinearLayout headerLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
		headerLeftPanel.setVisibility(View.VISIBLE);
		ImageButton headerBackButton = (ImageButton)headerLeftPanel.findViewById(R.id.header_btn_back);
		headerBackButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		headerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyBuildingsFloorListFragment.this.goBack();
			}
		});
		
		LinearLayout headerRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
		// INVISIBLE rather than GONE keeps the panel's space in the header, so the title stays in
		// place when there is no map button.
		headerRightPanel.setVisibility(View.INVISIBLE);
		// The map button appears only when mapping is both supported and enabled;
		// displayUserLocation repeats the same check.
		if (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity())) {
			ImageButton headerMapButton = (ImageButton)headerRightPanel.findViewById(R.id.header_btn_menu);
			headerRightPanel.setVisibility(View.VISIBLE);
			headerMapButton.setVisibility(View.VISIBLE);
			headerMapButton.setImageDrawable(CommonResources.getNavigationMapButtonDrawable(getActivity()));
			headerMapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyBuildingsFloorListFragment.this.displayUserLocation(true);
				}
			});
			headerRightPanel.findViewById(R.id.header_registration_indicator).setVisibility(View.GONE);
		}
		
		try {
			// The adapter reads the building fields set in onCreateView, so it must be created
			// after them.
			mFloorsListAdapter = new FloorsListAdapter(getActivity());
			ListView list = (ListView)getActivity().findViewById(android.R.id.list);
			list.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
			list.setAdapter(mFloorsListAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
					// The label is stored before the connectivity check and the popup, because the
					// dialog listeners read mFloor and mWifiConnected when a button is pressed.
					mFloor = (String)mFloorsListAdapter.getItem(position);
					checkConnectivity();
					// A floor that already has tagged points gets the clear‑and‑restart popup;
					// otherwise the user is only asked to confirm starting.
					if (floorHasBeenRecorded(mFloor)) { 
						String title = getResources().getString(R.string.building_route_tracker_already_record_popup_title);
						String content = getResources().getString(R.string.building_route_tracker_already_record_popup_content);
						showPopup(title, content, POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY);
					}
					else {
						String title = getResources().getString(R.string.building_route_tracker_start_record_floor_popup_title);
						String content = String.format(getString(R.string.building_route_tracker_start_record_floor_popup_content), mFloor);
						showPopup(title, content, POPUP_CLOSE_OPEN_SURVEY);						
					}
				}
			});
			
			Button finishRecordingBtn = (Button)getActivity().findViewById(R.id.finishRecordingButton); 
			finishRecordingBtn.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
			finishRecordingBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					MyBuildingsFloorListFragment.this.goBack();
				}
			});	
		}
		catch (Exception ex) {
			BralatroTools.logException(this.getClass().getName(), ex);
		}
	}
	


	/**
	 * Takes a snapshot of whether Wi‑Fi is available and connected. A null NetworkInfo, or one
	 * that is available but not connected, counts as not connected. showPopup uses the result to
	 * decide whether to show the Wi‑Fi warning first.
	 */
	public void checkConnectivity() {
    	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiInfo != null && wifiInfo.isAvailable() && wifiInfo.isConnected()) {
        	mWifiConnected = true;
        }
        else {
        	mWifiConnected = false;
        }		
	}

	@Override
	public boolean onBackKeyPressed() {
		//We've hit the back button.
		//Check if we have any points recorded for this building.
		goBack();
		return true;
	}
	
	/**
	 * Shared by the header back button, the finish button and the hardware back key. If the active
	 * route has points, the user must choose save, discard or cancel. Otherwise the fragment is
	 * simply popped, and a null fragment manager (fragment detached) leaves it unchanged.
	 */
	public void goBack() {
		if (hasRecordedRoute()) {
			showFinishSurveyPopup();
		}
		else {
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				fragmentManager.popBackStack();
			}
		}
	}
	
	/**
	 * Builds the floor rows from the building fields of the enclosing fragment. Each row's item is
	 * its display label, and the same string is used as the route point tag for that floor.
	 */
	private class FloorsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int items;
		private Context mContext; 

		public FloorsListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}
		
		@Override
		public int getCount() {
			items = mBuildingFloors;
			if (mBuildingIncludeOutdoors) {
				items++;
			}
			items += mBuildingBasements;
			return items;
		}

		@Override
		public Object getItem(int position) {
			
			String deviceLanguage = BralatroTools.getDeviceLanguage();
			boolean useGroundFloorLabel = true;
			if (deviceLanguage != null 
					&& (deviceLanguage.equalsIgnoreCase("ru")
					|| deviceLanguage.equalsIgnoreCase("uk"))) {
				//In these languages the ground floor is counted as 1,
				//so no separate ground floor label is used.
				useGroundFloorLabel = false;
			}
			
			Object ret = "";
			
			if (mBuildingIncludeOutdoors) {
				// Example with 3 floors, ground label used: position 0 gives floor 2, position 1
				// gives floor 1 and position 2 gives the ground floor label. Without the ground
				// label the same positions give 3, 2 and 1.
				if (position < mBuildingFloors) {
					
					if (useGroundFloorLabel) {
						if (position == mBuildingFloors - 1) {
							//ground floor
							ret = MyBuildingsFloorListFragment.this.getResources().getString(R.string.building_route_tracker_ground_floor);
						}
						else {
							// When the building has reached its maximum floor count, the top row
							// gets a "+" suffix. For example, 5 floors with a maximum of 5 show
							// "4+" at position 0.
							if (mBuildingFloors >= mBuildingMaxFloors && position == 0) {
								ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position - 1) + "+");
							}
							else {							
								ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position - 1));
							}
						}
					}
					else {
						//regular floor.
						if (mBuildingFloors >= mBuildingMaxFloors && position == 0) {
							ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position) + "+");
						}
						else {							
							ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position));
						}
					}
							
				} else {
					if (position == mBuildingFloors) {
						ret = MyBuildingsFloorListFragment.this.getResources().getString(R.string.building_route_tracker_floor_outside);
					} else {
						// Outdoors occupies index mBuildingFloors, so the basement number is the
						// offset past it. With 3 floors, position 4 gives basement 1 and position
						// 5 gives basement 2.
						ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_basement_floor), (position-mBuildingFloors));
					}
				}
			} else {
				if (position < mBuildingFloors) {
					if (useGroundFloorLabel) {
						if (position == mBuildingFloors - 1) {
							//ground floor
							ret = MyBuildingsFloorListFragment.this.getResources().getString(R.string.building_route_tracker_ground_floor);
						}
						else {
							if (mBuildingFloors >= mBuildingMaxFloors && position == 0) {
								ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position - 1) + "+");
							}
							else {							
								ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position - 1));
							}
						}
					}
					else {
						//regular floor.
						if (mBuildingFloors >= mBuildingMaxFloors && position == 0) {
							ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position) + "+");
						}
						else {							
							ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_floor), (mBuildingFloors - position));
						}
					}
					
					
				} else {
					//basement floor.
					ret = String.format(MyBuildingsFloorListFragment.this.getString(R.string.building_route_tracker_basement_floor), (position-mBuildingFloors+1));
				}
			}
			
			return ret;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler works by position and label, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are inflated and given the custom typeface only when no recycled row is
			// supplied; recycled rows are fully rebound below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.building_route_tracker_floor_selector_list_item, parent, false);
				CommonResources.applyCustomTypeface(convertView);
			}
			
			//The text/tick colours depend on whether the floor has been recorded already.
			TextView textView = (TextView)convertView.findViewById(R.id.floor_name);
			textView.setText((String)getItem(position));
			ImageView imageView = (ImageView)convertView.findViewById(R.id.tick);
			
			String floor = (String)getItem(position);
			// Recorded state is looked up on every bind by scanning the current route's points, so
			// the ticks follow the points as they are added or cleared.
			boolean hasRecorded = floorHasBeenRecorded(floor);
			
			int defaultArrowIconColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
			
			if (hasRecorded) {
				int defaultRecordedTextColour = ThemeTools.getThemedColor(mContext, R.attr.myBuildingsRecordedFloorListItemColours, 0x666666);
				
				Bitmap src1 = ThemeTools.applyColourOverlay(
						MyBuildingsFloorListFragment.this.getResources(),
						R.drawable.building_route_tracker_list_item_tick_filled, 
						defaultRecordedTextColour, 
						defaultRecordedTextColour);

				textView.setTextColor(ThemeTools.getThemedColorStateList(mContext, R.attr.myBuildingsRecordedFloorListItemColours));	
		
				// The pressed-state bitmap is the tick recoloured again with the icon highlight
				// colour, so a touched row shows the highlight in place of the row colour.
				Bitmap src2 = ThemeTools.applyColourOverlay(src1, defaultArrowIconColour, defaultArrowIconColour);
				
				StateListDrawable listItemArrowDrawable = new StateListDrawable();
				// The pressed state must be added before the wildcard, because a StateListDrawable
				// uses the first entry that matches and WILD_CARD matches every state.
				listItemArrowDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(MyBuildingsFloorListFragment.this.getResources(), src2));
				listItemArrowDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(MyBuildingsFloorListFragment.this.getResources(), src1));
				imageView.setImageDrawable(listItemArrowDrawable);
			}
			else {
				int unrecordedTextColour = ThemeTools.getThemedColor(mContext, R.attr.floorNameDefaultColour, 0x666666);
				
				Bitmap src1 = ThemeTools.applyColourOverlay(
						MyBuildingsFloorListFragment.this.getResources(),
						R.drawable.building_route_tracker_list_item_tick, 
						unrecordedTextColour,
						unrecordedTextColour);

				// Same construction as the recorded branch, but using the outline tick and the
				// initial list colour attribute.
				textView.setTextColor(ThemeTools.getThemedColorStateList(mContext, R.attr.myBuildingsInitialFloorListItemColours));	
		
				Bitmap src2 = ThemeTools.applyColourOverlay(src1, defaultArrowIconColour, defaultArrowIconColour);							
				
				StateListDrawable listItemArrowDrawable = new StateListDrawable();
				listItemArrowDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(MyBuildingsFloorListFragment.this.getResources(), src2));
				listItemArrowDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(MyBuildingsFloorListFragment.this.getResources(), src1));
				imageView.setImageDrawable(listItemArrowDrawable);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Opens the map screen for setting the user location, only when mapping is supported and
	 * enabled. If the theme asks for a data usage warning and showDataWarning is true, a yes/no
	 * dialog appears first. Yes calls this method again with false to skip it, and No does
	 * nothing.
	 */
	public void displayUserLocation(boolean showDataWarning) {
		if (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity())) {
			boolean showDataUsageConfirmation = ThemeTools.getThemedBoolean(getActivity(), R.attr.displayMappingDataUsageWarning, false);
			
			if (showDataWarning && showDataUsageConfirmation) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String alertTitle = getResources().getString(R.string.alert_mapping_data_usage_title);
				String alertText = getResources().getString(R.string.alert_mapping_data_usage_text);
				String negativeText = getResources().getString(R.string.command_no);
				final String positiveText = getResources().getString(R.string.command_yes);
				
				builder.setTitle(alertTitle)
					   .setMessage(alertText)
					   .setNegativeButton(negativeText, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {					
						}
					})
					.setPositiveButton(positiveText, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displayUserLocation(false);
						}
					});
	    	
    		builder.create().show();
			} else { 

				// The map fragment replaces this one on the "buildinglocationmap" back stack
				// entry. Its continue button is labelled OK and is set to go back.
				Fragment fragment = new SetUserLocationMapFragment();
				FragmentManager fm = getFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				ft.addToBackStack("buildinglocationmap");

				Bundle args = new Bundle();
				args.putBoolean("hide_continue_button", false);
				args.putBoolean("continue_button_goes_back", true);
				args.putString("continue_button_label", getString(R.string.command_ok));			
				args.putString("title_string", getString(R.string.icon_my_buildings));
				// The service location is passed only when one is known; otherwise the map
				// fragment gets no "location" argument.
				Location loc = this.getService().getLocation();
				if (loc != null) {
					args.putParcelable("location", loc);
				}			
				if (((MainActivity) getActivity()).getManualLocationOverride() != null) {
					((MainActivity) getActivity()).getManualLocationOverride();
				}
				
				// Arguments must be attached before the transaction is committed.
				fragment.setArguments(args);
				ft.replace(R.id.fragment_container, fragment, "buildinglocationmap").commit();
			}
		}
	}
	
	/**
	 * True only while recording and when some point's tag equals the label, ignoring case; it
	 * stops at the first match. A null service or an idle tracker gives false. Each call walks
	 * every point, and getView calls it once per bound row.
	 */
	public boolean floorHasBeenRecorded(String floorToTest) {
		MccService service = getService();
		if (service == null) { return false; }
		
		RouteTrackerManager routeTracker = service.getRouteTrackerManager();
		if (routeTracker.isRecording()) {
			Route currentRoute = routeTracker.getRoute();
			Enumeration <RoutePoint> e = currentRoute.points();
			while (e.hasMoreElements()) {
				RoutePoint p = e.nextElement();
				if (p.getTag().toLowerCase().equals(floorToTest.toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * True only while recording with a non-null route holding at least one point. This decides
	 * whether leaving the screen shows the finish dialog and whether stopRecording does anything.
	 */
	public boolean hasRecordedRoute() {
		MccService service = getService();
		if (service == null) { return false; }
		
		RouteTrackerManager routeTracker = service.getRouteTrackerManager();
		if (routeTracker.isRecording()) {
			Route currentRoute = routeTracker.getRoute();
			if (currentRoute != null && currentRoute.getNumPoints() > 0) {
				return true;
			}
		}
		return false;
	}
	
	private void showFinishSurveyPopup() {
		
		// Not cancelable, so the dialog can only be closed with Save, Discard or Cancel. Cancel
		// has no listener and just closes it, so recording continues.
		final AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), 0, R.string.building_route_tracker_submit_survey_button, R.string.building_route_tracker_submit_survey_text);
    	builder.setCancelable(false);
    	
    	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { 
    			// The progress dialog is shown on the UI thread before the worker thread starts,
    			// so it is visible for the whole save.
    			final AlertDialog.Builder builder = UITools.buildStandardProgressAlert(getActivity(), R.string.processing_data_title, R.string.processing_data_text);
    			builder.setCancelable(false);
    			mProgressDialog = builder.create();
    			mProgressDialog.show();
    			
    			// Stopping and storing the route runs off the UI thread. The fragment navigation
    			// that follows is posted back to the UI thread.
    			Thread save = new Thread() {
    				public void run() {
        				stopRecording(false);
        				
        				if (mProgressDialog != null && mProgressDialog.isShowing()) {
        					mProgressDialog.dismiss();
        				}
        				
        				getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                            	//make sure all the fragments back stack is the same
                    			FragmentManager fm = getFragmentManager();
                    			if (fm != null) {
                    				// Pops everything above the "mybuildings" entry; flag 0 leaves
                    				// that entry itself on the stack, so the user lands back on
                    				// it.
                    				fm.popBackStack("mybuildings", 0);
                    			}
                            }
                        });
    				}
    			};
    			save.start();		
			}
		};
		builder.setPositiveButton(R.string.command_save, positiveListener); 
		
		
		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Discard stops recording on the UI thread and keeps nothing, then returns to the
				// same "mybuildings" entry as the save path.
				stopRecording(true);
    			Toast.makeText(getActivity(), R.string.building_route_tracker_survey_discarded, Toast.LENGTH_LONG).show();
    			
    			//make sure all the fragments back stack is the same
    			FragmentManager fm = getFragmentManager();
    			if (fm != null) {
    				fm.popBackStack("mybuildings", 0);
    			}
			}
		};
		builder.setNegativeButton(R.string.command_discard, negativeListener);
		
		builder.setNeutralButton(R.string.command_cancel, null);
		
		builder.create().show();
	}
	
	/**
	 * Shows a confirmation dialog for the floor held in mFloor; Cancel only closes it. The action
	 * code decides what Yes does before the survey opens.
	 */
	private void showPopup(String title, String text, final int action) {
		final AlertDialog.Builder builder = UITools.buildStandardAlert(getActivity(), 0, title, text);
    	builder.setCancelable(false);
    	
    	DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For an already recorded floor, the points whose tag starts with the label are
				// removed from the current route first, so the floor is surveyed again from
				// scratch. A null service aborts the whole step.
				if (action == POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY) {
					MccService service = getService();
					if (service == null) { return; }

					RouteTrackerManager routeTracker = service.getRouteTrackerManager();
					routeTracker.getRoute().removePointsWithTagStarting(mFloor);
					// mWifiConnected was captured when the row was tapped. When it was true, the
					// Wi‑Fi warning sits between this dialog and the survey screen.
					if (mWifiConnected) {		
						displayWifiWarning();
					}
					else {
						displayBuildingSurveyFragment(mFloor);
					}
				}
				else if (action == POPUP_CLOSE_OPEN_SURVEY) {
					if (mWifiConnected) {
						displayWifiWarning();
					}
					else {
						displayBuildingSurveyFragment(mFloor);
					}	
				}
			}
		};
    	builder.setPositiveButton(R.string.command_yes, positiveListener);
		builder.setNegativeButton(R.string.command_cancel, null);
		
		builder.create().show();
	}
	
	/**
	 * Warns that the device is on Wi‑Fi. OK still opens the survey for mFloor. Wi‑Fi settings
	 * opens the system settings screen without starting the survey, so the user has to tap the
	 * floor again.
	 */
	public void displayWifiWarning() {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
    	// The icon attribute setter exists only from Honeycomb on, so older releases get no icon.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		dialog.setIconAttribute(android.R.attr.alertDialogIcon); 
    	}
    	dialog.setTitle(R.string.speedtest_wifi_warning_title);
    	dialog.setMessage(R.string.speedtest_wifi_warning_text);
    	dialog.setPositiveButton(R.string.command_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				displayBuildingSurveyFragment(mFloor);
			}
		});
    	dialog.setNegativeButton(R.string.command_wifi_settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));			
			}
		});
    	dialog.create().show();
	}
	
	/**
	 * Starts route recording tagged with the floor label, then shows the survey screen. The
	 * tracker must be configured before startRecording, and the route only exists after it, so the
	 * order of these steps matters. A null service means nothing happens, including no navigation.
	 */
	private void displayBuildingSurveyFragment(String floor) {
		MccService service = getService();
		if (service == null) { return; }
		
		RouteTrackerManager routeTracker = service.getRouteTrackerManager();
		// The three durations are in milliseconds (5000, 60000 and 10000). The automatic speedtest
		// variant uses the same durations and differs only in the last argument.
		RouteTrackerSetup setup = new RouteTrackerSetup(mBuildingType, 5L * 1000L, 60L * 1000L, 10L * 1000L, RouteTrackerSetup.TRIGGER_TIMER_MASK);
		if (mBuildingPerformAutomaticSpeedtests) {
			setup = new RouteTrackerSetup(mBuildingType, 5L * 1000L, 60L * 1000L, 10L * 1000L, 33L);
		}
		
		boolean addSpeedtestsAsMarkedEvents = ThemeTools.getThemedBoolean(service, R.attr.myBuildingsSendSpeedtestsAsMarkedEvents, false);
				
		// Tracker notifications are turned off and the theme decides whether speedtests are added
		// as marked events, before recording begins.
		routeTracker.setDisplayNotifications(false);
		routeTracker.setAddSpeedtestsAsMarkedEvents(addSpeedtestsAsMarkedEvents);
		routeTracker.startRecording(mBuildingName, setup, floor, Integer.MAX_VALUE, true);
		
		Location manualLocation = ((MainActivity)getActivity()).getManualLocationOverride();
		if (manualLocation != null) {
			// A manual location chosen by the user overrides the route position; it can only be
			// set once startRecording has created the route.
			routeTracker.getRoute().setOverrideLocation(manualLocation.getLatitude(), manualLocation.getLongitude());
		}
		
		Fragment fragment = new MyBuildingsSurveyFragment();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// The survey screen is pushed on the "mybuildings_survey" entry, so back from it returns
		// to this floor list. It receives the floor label under "building_current_floor".
		ft.addToBackStack("mybuildings_survey");
		
		Bundle args = new Bundle();
		args.putString("building_current_floor", floor);
		fragment.setArguments(args);
		ft.replace(R.id.fragment_container, fragment, "mybuildings_survey").commit();
	}
	
	/**
	 * Synchronized, so concurrent calls stop and store a route one at a time. It does nothing
	 * unless the active route has points. With discard true, the stopped route is dropped.
	 * Otherwise it gets any manual location override, is added to the upload queue and to the
	 * recorded routes list (each saved right away), and sendData is called.
	 */
	public synchronized void stopRecording(boolean discard) {
		if (!hasRecordedRoute()) { return; }
		
		MccService service = getService();
		if (service == null) { return; }
		
		Route route = null;
		
		route = service.getRouteTrackerManager().stopRecording();
		if (!discard) {
			Location manualLocation = ((MainActivity)getActivity()).getManualLocationOverride();
			if (manualLocation != null) { 
				route.setOverrideLocation(manualLocation.getLatitude(), manualLocation.getLongitude());
			}
						
	    	// The queue is saved right after the add, so the route is stored even if the app stops
	    	// before sendData finishes.
	    	RouteTrackerQueue queue = RouteTrackerQueue.getInstance(getActivity());
	    	queue.add(this.getActivity(), route);
	    	queue.save(getActivity());
	    	
	    	// In debug mode the route is also written as XML to MCC/buildings/<uid>.xml and
	    	// registered; any failure there is swallowed so that queuing and sending still go
	    	// ahead.
	    	if ( MccServiceSettings.DEBUG_MODE_ENABLED ) {
		    	try {
		    		FileTools.savesBytesToFile(getActivity(), "MCC/buildings", route.getUid()+".xml", route.toXmlString(getActivity()).getBytes(), false);
		    		FileTools.registerFile(getActivity(), "MCC/buildings", route.getUid()+".xml");
		    	} catch (Exception e) {
	
		    	}
	    	}
	    	
	    	RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
	    	recordedRoutes.add(getActivity(), route);
	    	recordedRoutes.save(getActivity());
			
			service.sendData();
		}
	}
}
