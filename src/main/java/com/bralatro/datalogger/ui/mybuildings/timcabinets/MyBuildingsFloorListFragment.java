/*
 * Lets the user pick a floor of a building for a cabinet survey and drives the route recording for
 * that floor. Building details arrive as fragment arguments in onCreateView and size the floor
 * list that FloorsListAdapter builds. Tapping a row stores its label in mFloor and opens a
 * confirmation popup; the popup code passed with it decides whether Yes first clears that floor's
 * points, then starts recording and opens MyBuildingsSurveyFragment. A floor counts as recorded
 * when a point tag of the running route starts with its label. Leaving through back or finish asks
 * to end the survey only while the running route has points, and stopRecording then queues, stores
 * and sends the route.
 */
package com.bralatro.datalogger.ui.mybuildings.timcabinets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.Enumeration;

public class MyBuildingsFloorListFragment extends BoundFragment {

	/**
	 * Created in onActivityCreated; the click listener reads row labels back from it, so both
	 * agree on the position-to-floor mapping.
	 */
	private FloorsListAdapter mFloorsListAdapter;
	
	private String mBuildingName = null;
	private int mBuildingType = 0;
	
	private boolean mBuildingHasBasement = false;
	/**
	 * Count of numbered floors; rows are labelled from mBuildingFloors - 1 down to 0, so the
	 * default of 1 gives just floor 0 plus Outside.
	 */
	private int mBuildingFloors = 1;
	
	/**
	 * Holds the popup being shown so its own button handlers can dismiss it; each showPopup call
	 * replaces it.
	 */
	private Dialog mDialog = null;

	/**
	 * Label of the last tapped row, set before the popup opens and read by its Yes handler to
	 * clear points and name the floor to record.
	 */
	private String mFloor = "";

	/**
	 * Popup codes passed to showPopup; the Yes handler compares against them to pick its action.
	 */
	private static final int POPUP_CLOSE_OPEN_SURVEY = 2;
	private static final int POPUP_END_SURVEY = 4;
	private static final int POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY = 3;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// Inflated without attaching, since the fragment manager adds the returned view to the
		// container.
		ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_my_buildings_floor_selector, container, false);
		CommonResources.applyCustomTypeface(rootView);
		
		// With no arguments the defaults stand: type 0, null name, no basement, one floor.
		Bundle bundle = getArguments();
		if (bundle!=null)
		{
			mBuildingType = bundle.getInt("building_type", 0);
			mBuildingName = bundle.getString("building_name");
			mBuildingHasBasement = bundle.getBoolean("building_has_basement", false);
			mBuildingFloors = bundle.getInt("building_floors", 1);
		}
		
		return rootView;
	}	
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Header widgets live in the hosting activity's layout, not in this fragment's view, so
		// they are looked up through getActivity().
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
		
		TextView vTitleLabel = (TextView)getActivity().findViewById(R.id.header_title_label);
		vTitleLabel.setVisibility(View.VISIBLE);
		vTitleLabel.setText("Cabinet Survey");
		
		LinearLayout vLeftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		vLeftPanel.setVisibility(View.VISIBLE);
		
		ImageButton vBackButton = (ImageButton)vLeftPanel.findViewById(R.id.header_btn_back);
		vBackButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		vBackButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) 
			{
				goBack();
			}
		});
		
		
		LinearLayout vRightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
		// INVISIBLE rather than GONE keeps the panel's space, so the title stays where it is.
		vRightPanel.setVisibility(View.INVISIBLE);
		

		// Any failure while wiring the list or finish button is logged and the rest of this block
		// is skipped, leaving those widgets without listeners.
		try {

			mFloorsListAdapter = new FloorsListAdapter(getActivity());
			
			// getView() is the root returned by onCreateView, which has already run by this point.
			ListView vFloorList = (ListView) getView().findViewById(android.R.id.list);
			vFloorList.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
			vFloorList.setAdapter(mFloorsListAdapter);
			vFloorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// The label string, not the row id, identifies the floor, since getItemId
					// returns 0 for every row.
					mFloor = (String) mFloorsListAdapter.getItem(position);
					
					// A floor that already has tagged points gets the overwrite prompt, whose Yes
					// removes those points before recording again.
					if (floorHasBeenRecorded(mFloor))
					{
						String title = getResources().getString(R.string.building_route_tracker_already_record_popup_title);
						String message = getResources().getString(R.string.building_route_tracker_already_record_popup_content);
						showPopup(title, message , POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY);
					}
					else
					{
						String title = getResources().getString(R.string.building_route_tracker_start_record_floor_popup_title);
						// The start prompt's format string takes the floor label as its argument.
						String message = String.format(getString(R.string.building_route_tracker_start_record_floor_popup_content), mFloor);
						showPopup(title, message , POPUP_CLOSE_OPEN_SURVEY);
					}
				}
			});
			
			// Finish leads to the same confirm-or-leave path as the header back button.
			Button vFinishButton = (Button)getActivity().findViewById(R.id.finishRecordingButton);
			vFinishButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
			vFinishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    goBack();
                }
            });

		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	

	@Override
	public boolean onBackKeyPressed() {
		// Sends the hardware back key through the same logic as the header button and reports it
		// as handled by returning true.
		goBack();
		return true;
	}

	/**
	 * Leaving with a non-empty running route needs confirmation because confirming ends, queues
	 * and submits the survey; an empty or stopped route just pops one back-stack entry.
	 */
	public void goBack() {

		if (hasRecordedRoute()) {
			final String title = getResources().getString(R.string.building_route_tracker_exit_record_popup_title);
			final String message = getResources().getString(R.string.building_route_tracker_exit_record_popup_content);
			showPopup(title, message, POPUP_END_SURVEY);
		} else {
			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Walks every point of the route being recorded and returns true on the first one whose tag
	 * starts with the given label, ignoring case; with no bound service or no recording in
	 * progress it returns false.
	 */
	public boolean floorHasBeenRecorded(String tag)
	{
		final MccService service = getService();
		if (service != null) {
			
			RouteTrackerManager manager = service.getRouteTrackerManager();
			if (manager.isRecording())
			{
				Route route  = manager.getRoute();
				Enumeration<RoutePoint> points = route.points();
				while (points.hasMoreElements())
				{
					RoutePoint cp = points.nextElement();
					if (cp.getTag().toLowerCase().startsWith(tag.toLowerCase())) return true;
				}
			}
		}  
		return false;
	}
	

	 /**
	  * True only when the service is bound, a recording is running and its route exists with at
	  * least one point.
	  */
	 public boolean hasRecordedRoute()
     {
  	   MccService service = getService();
  	   if (service != null)
  	   {
  		   RouteTrackerManager manager = service.getRouteTrackerManager();
  		   if (manager.isRecording())
  		   {
  			   Route r = manager.getRoute();
  				if ((r != null) && (r.getNumPoints() > 0))
  				{
                       return true;
  				}
  		   }
  	   }
  	   
  	   return false;
     }
	 
	/**
	 * Builds and shows a translucent, untitled dialog; No only dismisses it, while Yes dismisses
	 * it and then runs the action chosen by from.
	 */
	private void showPopup(String title, String message, final int from) {
		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
		LayoutInflater flater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup vRecordedPopup = (ViewGroup) flater.inflate(R.layout.building_route_tracker_popup_message, null);
		CommonResources.applyCustomTypeface(vRecordedPopup);
		
		TextView vTitle = (TextView) vRecordedPopup.findViewById(R.id.building_route_tracker_popup_title);
		vTitle.setText(title);
		
		TextView vMessage = (TextView) vRecordedPopup.findViewById(R.id.building_route_tracker_popup_message);
		vMessage.setText(message);
		
		Button vYesButton = (Button) vRecordedPopup.findViewById(R.id.building_route_tracker_popup_Yes);
		vYesButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
		vYesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();

				// Clears the floor's earlier points using the same label as a tag prefix, then
				// records it afresh; if the service is not bound nothing happens after dismissal.
				if (from == POPUP_CLOSE_CLEAR_POINTS_OPEN_SURVEY) {
					MccService service = getService();
					if (service != null) {
						RouteTrackerManager manager = service.getRouteTrackerManager();
						Route r = manager.getRoute();
						r.removePointsWithTagStarting(mFloor);
						
						displayBuildingSurveyFragment(mFloor);
					}
				} else if (from == POPUP_CLOSE_OPEN_SURVEY) {
					displayBuildingSurveyFragment(mFloor);
				} else if (from == POPUP_END_SURVEY) {
					// Stops and submits the route before navigation so the survey is saved even
					// though the fragment is leaving.
					stopRecording();
					// Toast to indicate the route has been logged and submitted
					Toast.makeText(getActivity(), R.string.building_route_tracker_survey_submited, Toast.LENGTH_LONG)
							.show();

					// With flags 0 this pops every entry above the one named mybuildings and
					// leaves that entry showing.
					getFragmentManager().popBackStack("mybuildings", 0);
				}
			}
		});

		Button vNoButton = (Button) vRecordedPopup.findViewById(R.id.building_route_tracker_popup_No);
		vNoButton.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
		vNoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		
		mDialog.setContentView(vRecordedPopup);
		
		// Width is fixed at 300 density-independent pixels converted to pixels; for example a
		// density of 2.0 gives a 600 pixel wide dialog, with height wrapping the content.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		float dpWidth = 300.0f;
		int w = (int) (dpWidth * dm.density);
		
		mDialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mDialog.show();
	}
	

	/**
	 * Starts recording for the chosen floor and only then swaps in the survey screen, passing the
	 * floor label as building_current_floor; without a bound service neither happens.
	 */
	private void displayBuildingSurveyFragment(String floor)
	{
		MccService service = getService();
		if (service != null) {
			
			RouteTrackerManager manager = service.getRouteTrackerManager();
			
			// Uses the building type with fixed timing values and the timer trigger mask; 30000 *
			// 2 evaluates to 60000.
			RouteTrackerSetup setup = new RouteTrackerSetup(mBuildingType, 5000, 30000 * 2, 10000, RouteTrackerSetup.TRIGGER_TIMER_MASK);
			manager.setDisplayNotifications(false);
			manager.startRecording(mBuildingName, setup, floor, Integer.MAX_VALUE, true);
			
			Fragment f = new MyBuildingsSurveyFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			// Named back-stack entry lets the survey screen be popped back to this floor list.
			ft.addToBackStack("mybuildings_survey");
			
			Bundle bundle = new Bundle();
			bundle.putString("building_current_floor", floor);
			f.setArguments(bundle);
			
			// Replaces the shared container content, so this list leaves the screen until the
			// survey entry is popped.
			ft.replace(R.id.fragment_container, f, "mybuildings_survey").commit();
		}
	}
	
	
    /**
     * Does nothing unless the running route has points; otherwise stops it and saves the returned
     * route both to the upload queue and to the recorded routes list before asking the service to
     * send data.
     */
    public synchronized void stopRecording() {
        if (hasRecordedRoute()) {
            final MccService service = getService();
            if (service != null) {

                // stop the recording
                Route r = service.getRouteTrackerManager().stopRecording();
                
                // put the route in the queue
                RouteTrackerQueue routeQueue = RouteTrackerQueue.getInstance(getActivity());
                // Each store is saved right after adding so the route is persisted before sending
                // starts.
                routeQueue.add(getActivity(), r);
                routeQueue.save(getActivity());

                // In debug mode the route is also written as XML named by its uid and registered
                // as a file; any failure there is ignored so it cannot stop the submission.
                if (MccServiceSettings.DEBUG_MODE_ENABLED) {
                    try {
                        String path = SdCardTools.savesBytesToFile("MCC/buildings", r.getUid() + ".xml", r.toXmlString(getActivity()).getBytes());
                        SdCardTools.registerFile(getActivity(), path);
                    } catch (Exception e) {
                    }
                }

                // add it to the logged ones
                RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(getActivity());
                recordedRoutes.add(getActivity(), r);
                recordedRoutes.save(getActivity());

                // trigger queue processing
                service.sendData();
            }
        }
    }
	
	/*  List Adapter  */
	private class FloorsListAdapter extends BaseAdapter {

		/**
		 * Inflates row layouts in getView.
		 */
		private LayoutInflater mInflater ;

		private int count;
		
		/**
		 * Context used to resolve themed colours for rows.
		 */
		private Context mContext = null;

		public FloorsListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mContext = context;
		}

		@Override
		public int getCount() {
			// One row per numbered floor plus Outside, and one more for Basement; for example 3
			// floors with a basement gives 5 rows.
			int c = mBuildingFloors + 1; // Outside
			if (mBuildingHasBasement) c++; // Basement
			this.count = c;
			return count;
		}

		@Override
		public Object getItem(int position) {

			// With 3 floors, positions 0 to 2 give floors 2, 1 and 0, position 3 gives -1 for
			// Outside and position 4 gives -2 for Basement.
			if ((mBuildingFloors-(position+1)) == -1) return getResources().getString(R.string.building_route_tracker_floor_outside);
            else if ((mBuildingFloors-(position+1)) == -2) return getResources().getString(R.string.building_route_tracker_floor_basement);
			else return String.format(getString(R.string.building_route_tracker_floor), mBuildingFloors-(position+1));
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports id 0; callers here identify rows by position.
			return 0;
		}

		@Override
		public View  getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows keep their inflated layout and typeface, so only text, colour and tick
			// are reset below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.building_route_tracker_floor_selector_list_item, parent, false);
				CommonResources.applyCustomTypeface(convertView);
			}
			
			TextView vFloorName = (TextView) convertView.findViewById(R.id.floor_name);
			vFloorName.setText((String) getItem(position));
			
			ImageView vTick = (ImageView) convertView.findViewById(R.id.tick);
			String s = (String) getItem(position);
			
			// Recorded floors take the recorded colour set and others the initial set; each path
			// builds a tick bitmap in the text colour and a pressed copy overlaid with the
			// highlight colour.
			if (floorHasBeenRecorded(s)) 
			{
				int textColor = ThemeTools.getThemedColor(mContext, R.attr.myBuildingsRecordedFloorListItemColours, 6710886);
				int imageBackgroundColor = textColor;
				Bitmap b = ThemeTools.applyColourOverlay(getResources(), R.drawable.building_route_tracker_list_item_tick, imageBackgroundColor, textColor);
				vFloorName.setTextColor(ThemeTools.getThemedColorStateList(mContext, R.attr.myBuildingsRecordedFloorListItemColours));
				
	            int pressedImageBackgroundColor = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
	            Bitmap b2 = ThemeTools.applyColourOverlay(b, pressedImageBackgroundColor, pressedImageBackgroundColor);
	            
	            StateListDrawable stateList = new StateListDrawable();
                // The pressed state is added before the wild card because a StateListDrawable uses
                // the first state that matches, and the wild card matches every state.
                stateList.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), b2));
                stateList.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), b));
                
                vTick.setImageDrawable(stateList);
			} 
			else 
			{
				int textColor = ThemeTools.getThemedColor(mContext, R.attr.floorNameDefaultColour, 6710886);
				int imageBackgroundColor = textColor;
                Bitmap b = ThemeTools.applyColourOverlay(getResources(), R.drawable.building_route_tracker_list_item_tick, imageBackgroundColor, textColor);
                vFloorName.setTextColor(ThemeTools.getThemedColorStateList(mContext, R.attr.myBuildingsInitialFloorListItemColours));
                int pressedImageBackgroundColor = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
                Bitmap b2 = ThemeTools.applyColourOverlay(b, pressedImageBackgroundColor, pressedImageBackgroundColor);
                
                StateListDrawable stateList = new StateListDrawable();
                stateList.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), b2));
                stateList.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), b));
                vTick.setImageDrawable(stateList);
			}
			
			return convertView;
		}

	}
	
}
