/*
 * Shows the user's recorded building surveys as a list and sends each action on it to the next
 * screen. onActivityCreated sets up the activity's shared header and binds
 * RecordedBuildingRoutesListAdapter. That adapter reads building-type routes from the
 * RecordedRoutes singleton and reloads its cached uid list whenever the route count changes. A tap
 * passes the row's tag, the route uid, to displayBuildingSummary. A long press stores the row's
 * uid in mSelectedRouteUid, and the context menu's delete prompt acts on it. A local broadcast
 * receiver, registered only between onStart and onStop, refreshes the list when recorded routes
 * change.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.fragments.WebViewFragment;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.routetracker.RecordedRoute;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

/**
 * Also answers GridActivityExtensions, whose methods here return constants and read no state of
 * the fragment or its list.
 */
public class MyBuildingsListFragment extends BoundFragment implements GridActivityExtensions
{
	/**
	 * Extra keys describing a building, shared by name; this class itself reads and writes none of
	 * them.
	 */
	public static final String EXTRA_BUILDING_TYPE = "building_type";
	public static final String EXTRA_BUILDING_NAME = "building_name";
	
	public static final String EXTRA_BUILDING_HAS_BASEMENT = "building_has_basement";
	public static final String EXTRA_BUILDING_INCLUDE_OUTDOORS = "building_include_outdoors";
	
	public static final String EXTRA_BUILDING_FLOORS = "building_floors";
	public static final String EXTRA_BUILDING_BASEMENTS = "building_basements";
	public static final String EXTRA_BUILDING_CURRENT_FLOOR = "building_current_floor";
	public static final String EXTRA_BUILDING_MAX_FLOORS = "building_max_floors";
	public static final String EXTRA_BUILDING_MAX_BASEMENTS = "building_max_basements";
	
	// Bit mask of all building route types (8 to 1024)
	public static final int BUILDING_TYPES = 2040;
	
	/**
	 * Created once in onActivityCreated; onCreateContextMenu reads uids from it by row position.
	 */
	private RecordedBuildingRoutesListAdapter mRecordedBuildingRoutesListAdapter;
	private ListView mListView;	
	
	/**
	 * Uid of the row last long-pressed, set in onCreateContextMenu and read when a delete is
	 * confirmed; it stays null until the first long press.
	 */
	private String mSelectedRouteUid; 
	
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_list, container, false);
			   
		// Applied once to the whole inflated tree, so every text view in this layout gets the
		// custom typeface.
		CommonResources.applyCustomTypeface(v);
		
		return v;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
      
      // The header views belong to the activity, not to this fragment's layout, so the screen sets
      // them itself: here the small logo is shown and the large one hidden.
      getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);
      
      TextView headerLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
      headerLabel.setVisibility(View.VISIBLE);
      headerLabel.setText(getString(R.string.icon_my_buildings));
      
		LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.VISIBLE);
		
		ImageButton backButton = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
		backButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goBack();
			}
		});
		
		LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
      // INVISIBLE rather than GONE keeps the panel's layout space, so the header's other views
      // keep their positions.
      rightPanel.setVisibility(View.INVISIBLE);

      try
      {
        	// Create the list adapter
      	mRecordedBuildingRoutesListAdapter = new RecordedBuildingRoutesListAdapter(getActivity());
      	
      	// Initialise the list view and add the list adapter
         this.mListView = (ListView) getActivity().findViewById(R.id.route_list);
         // The same selector is applied again in refreshRouteList each time the list is refreshed.
         mListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));         
         mListView.setAdapter(mRecordedBuildingRoutesListAdapter);
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
         {
           @Override
           public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
           {
        	   // The tag read here is the route uid set by the adapter's getView, or null for a
        	   // row whose route could not be found.
        	   displayBuildingSummary((String) view.getTag());
           }
		});
		 // Long-click plus registerForContextMenu makes a long press call onCreateContextMenu with
		 // an AdapterContextMenuInfo that carries the row position.
		 mListView.setLongClickable(true);
		 registerForContextMenu(mListView);         
         
		// Looked up through getView() rather than the activity because the button is part of this
		// fragment's own layout.
		Button newBuildingBtn = (Button) getView().findViewById(R.id.newBuildingButton);
		newBuildingBtn.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
		newBuildingBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startNewBuildingSurvey();
			}
		});
      }
      catch (Exception e)
      {
         // A failure at any step leaves the later steps undone; for example, if the list lookup
         // throws, the new-building button gets no listener.
         BralatroTools.logException(this.getClass().getName(), e);		
      }
   }
   
	@Override
	public boolean onBackKeyPressed()
	{
		goBack();
		
		// Returning true marks the key as handled, so no default back handling follows the pop.
		return true;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registering here and unregistering in onStop means route updates refresh the list only
		// while the fragment is started.
		registerReceiver();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		unregisterReceiver();
	}
	
	public void goBack()
	{
		FragmentManager fragmentManager = this.getFragmentManager();
		// getFragmentManager returns null once the fragment is detached, so a late tap does
		// nothing.
		if (null != fragmentManager)
		{
			fragmentManager.popBackStack();
		}
	}
	
	private void startNewBuildingSurvey()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The survey starts with this key absent; the contains check only skips the edit when
		// nothing is stored.
		if (prefs.contains("building_route_tracker_first_time_instructions"))
		{
			prefs.edit().remove("building_route_tracker_first_time_instructions").apply();
		}
		MyBuildingsBasicTypeFragment typeFragment = new MyBuildingsBasicTypeFragment();
		FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
		// The first pair animates this replace, and the pop pair animates its reversal when the
		// back stack is popped.
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		// Putting the transaction on the back stack lets goBack's popBackStack return to this
		// list.
		transaction.addToBackStack("mybuildings_type");
		transaction.replace(R.id.fragment_container, typeFragment, "mybuildings_type").commit();
	}
	
	/**
	 * Returns true when a dialog was shown, which happens only when there is no data connection;
	 * displayBuildingSummary then opens nothing. Both branches offer to open Wi-Fi settings and
	 * differ only in their text: one for Wi-Fi disabled, the other for Wi-Fi enabled but with no
	 * connection. With data available it returns false and shows nothing.
	 */
	private boolean displayDataConnectionWarning()
	{
		boolean hasData = BralatroNetworkTools.hasDataConnection(getActivity());
		boolean hasWifi = BralatroNetworkTools.isWifiEnabled(getActivity());
		if (!hasData)
		{
			if  (!hasWifi)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getResources().getString(R.string.alert_no_data_no_wifi_title);
				String message = getResources().getString(R.string.alert_no_data_no_wifi_text);
				String no = getResources().getString(R.string.command_no);
				String yes = getResources().getString(R.string.command_yes);
				builder.setTitle(title).setMessage(message)
				.setNegativeButton(no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).setPositiveButton(yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
				    {
			         // Opens the system Wi-Fi settings screen, with this fragment left underneath.
			         startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				    }
				});
				builder.create().show();
				return true;
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getResources().getString(R.string.alert_no_data_no_wifi_connection_title);
				String message = getResources().getString(R.string.alert_no_data_no_wifi_connection_text);
				String no = getResources().getString(R.string.command_no);
				String yes = getResources().getString(R.string.command_yes);
				builder.setTitle(title).setMessage(message)
				.setNegativeButton(no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Do nothing
					}
				}).setPositiveButton(yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				});
				builder.create().show();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Has three outcomes. A queued route gets only an information dialog. Otherwise, when the
	 * theme allows a summary and a data connection exists, a WebViewFragment opens the route's
	 * summary URL. In every other case nothing opens, apart from any connection dialog.
	 */
	public void displayBuildingSummary(String routeUid)
	{
		try
		{
			// Any exception here is logged, so a uid with no matching route shows nothing.
			boolean showSummary = ThemeTools.getThemedBoolean(getActivity(), R.attr.myBuildingsShowSummary, true);
			RecordedRoute recordedRoute = RecordedRoutes.getInstance(getActivity()).getRecordedRoute(routeUid);
			// The queued check comes first, so a queued route never causes the connection dialog,
			// whatever the network state.
			if (recordedRoute.getState() == Route.ROUTE_QUEUED)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
				String title = getResources().getString(R.string.building_route_queued_title);
				String msg = getResources().getString(R.string.building_route_queued_text);
				String ok = getResources().getString(R.string.command_ok);
				builder.setTitle(title).setMessage(msg).setPositiveButton(ok, null);
				builder.create().show();
			}
			else if (showSummary && !displayDataConnectionWarning())
			{
				// The URL is built from the uid alone by MccServiceSettings.
				String buildingSummaryUrl = MccServiceSettings.buildingSummaryUrl(routeUid);
				Fragment buildingSummaryFragment = new WebViewFragment();
				FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				transaction.addToBackStack("buildingsummary");
				// The arguments are attached before the commit, so the new fragment has them when
				// it is created.
				Bundle extras = new Bundle();
				extras.putString("title_string", getString(R.string.icon_my_buildings));
				extras.putString("url", buildingSummaryUrl);
				buildingSummaryFragment.setArguments(extras);
				transaction.replace(R.id.fragment_container, buildingSummaryFragment, "buildingsummary").commit();
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	private void unregisterReceiver()
	{
		// Unregisters through the same LocalBroadcastManager singleton used in registerReceiver,
		// so the pair stays balanced across onStart and onStop.
		if (this.mUpdateReceiver != null)
		{
			LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mUpdateReceiver);
		}
	}

	private void registerReceiver()
	{
		// This action string must match both the one the sender broadcasts and the one checked in
		// onReceive.
		LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
	}
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	try
	    	{
	    		// Refreshes only when getService() returns non-null; updates that arrive otherwise
	    		// are dropped, and the list keeps its old rows until the next refresh.
	    		if ((getService() != null) && (intent.getAction().equals("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION")))
	    		{
	    			refreshRouteList();
		    	}
	    	}
	    	catch (Exception e)
	    	{
	    		// Here this is the anonymous receiver, so the log tag is the receiver's class
	    		// name, not the fragment's.
	    		BralatroTools.logException(this.getClass().getName(), e);
	    	}
	    }
	};
	   
	/**
	 * The adapter reloads sortedUids lazily: notifyDataSetChanged makes the ListView call
	 * getCount, which fetches the uids again when the count has changed.
	 */
	private void refreshRouteList()
	{
		ListView routeLogList = (ListView) this.getActivity().findViewById(R.id.route_list);
		routeLogList.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));		
		((RecordedBuildingRoutesListAdapter) routeLogList.getAdapter()).notifyDataSetChanged();			 
		routeLogList.invalidate();
	}
	
	
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	  {
		  try
		  {
			  // The view id check limits the menu to the route list, even though that list is the
			  // only view registered for one here.
			  if (v.getId() == R.id.route_list)
			  {
				  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
				  int position = info.position;
				  // Stored now because onContextItemSelected gets no row position; the delete
				  // prompt relies on this value.
				  this.mSelectedRouteUid = (String) mRecordedBuildingRoutesListAdapter.getItem(position);
				  menu.setHeaderTitle(R.string.icon_my_buildings);
				  // Item id 0 is the value matched in onContextItemSelected.
				  menu.add(Menu.NONE, 0, Menu.NONE, R.string.command_delete_building_survey);
			  }
		  }
		  catch (Exception e)
		  {
	         BralatroTools.logException(this.getClass().getName(), e);
		  }
	  }
	  
	   @Override
	   public boolean onContextItemSelected(final MenuItem item)
	   {
		   switch (item.getItemId())
		   {
		   	case 0:
		   		displayDeleteRoutePrompt(mSelectedRouteUid);
		   		return true;

		   }
		   // Returning false leaves menu items this fragment did not add to other handlers.
		   return false;
	   }
	   
	   /**
	    * The positive button deletes the route, saves the collection and refreshes the list; the
	    * cancel button has no listener, so it only closes the dialog.
	    */
	   public void displayDeleteRoutePrompt(String routeUid)
	   {
		   try
		   {
			   	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			   	builder.setTitle(R.string.building_route_tracker_delete_building_title);
			   	builder.setMessage(R.string.building_route_tracker_delete_building_text);
			   	
			   	builder.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener()
			   	{
			   		public void onClick(DialogInterface dialog, int which)
			   		{
						RecordedRoutes routes = RecordedRoutes.getInstance(getActivity());
						routes.deleteRecordedRoute(mSelectedRouteUid, getContext());
						// Saving straight after the delete writes the removal to storage. The
						// refresh then makes getCount see the smaller size and reload the uids,
						// for example going from 5 rows to 4.
						routes.save(getActivity());
						refreshRouteList();
			   		}
			   	});
			   	builder.setNegativeButton(R.string.command_cancel, null);				   
			   	builder.create().show();
		   }
		   catch (Exception e)
		   {
		   }
	   }

	public String getDownloadUrl(Context context, DataCollection dataCollection)
	{
		return null;
	}

	public String getDownloadRequest(Context context, DataCollection dataCollection)
	{
		return null;
	}

	public int getRequirements()
	{
		// A fixed value, independent of the context and of any fragment state.
		return 1536;
	}	
	   
	   
	/**
	 * Rows are backed by uid strings, not route objects; each getView looks the route up again in
	 * RecordedRoutes, so its name, type and state are always read fresh.
	 */
	private class RecordedBuildingRoutesListAdapter extends BaseAdapter
	{
		private RecordedRoutes routes = null;
		private ArrayList<String> sortedUids = null;
		private LayoutInflater mInflater;
		/**
		 * Each pair is resolved once in the constructor from the current theme's attributes, so a
		 * theme change needs a new adapter.
		 */
		private int iconHomeResourceIds[];
		private int iconWorkResourceIds[];
		private int iconCafeResourceIds[];
		private int iconMallResourceIds[];
		private int iconSchoolResourceIds[];
		private int iconCountryHouseResourceIds[];
		private int iconSportsResourceIds[];
		private int iconOtherResourceIds[];
		private Context mContext;
			
		public RecordedBuildingRoutesListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
			routes = RecordedRoutes.getInstance(context);
			// Initial snapshot of building-route uids; getCount and getItem replace it when the
			// route count changes.
			sortedUids = routes.getSortedUids(true, BUILDING_TYPES);
			iconHomeResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconHomeQueued, R.drawable.building_type_home_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconHomeSent, R.drawable.building_type_home_sent) };
			iconWorkResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOfficeQueued, R.drawable.building_type_office_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOfficeSent, R.drawable.building_type_office_sent) };
			iconCafeResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCafeQueued, R.drawable.building_type_cafe_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCafeSent, R.drawable.building_type_cafe_sent) };
			iconMallResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconMallQueued, R.drawable.building_type_mall_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconMallSent, R.drawable.building_type_mall_sent) };
			iconSchoolResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconUniversityQueued, R.drawable.building_type_university_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconUniversitySent, R.drawable.building_type_university_sent) };
			iconCountryHouseResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCottageQueued, R.drawable.building_type_cottage_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconCottageSent, R.drawable.building_type_cottage_sent) };
			iconSportsResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconSportsQueued, R.drawable.building_type_sports_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconSportsSent, R.drawable.building_type_sports_sent) };
			iconOtherResourceIds = new int[] { ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOtherQueued, R.drawable.building_type_other_queued), ThemeTools.getThemedResourceId(context, R.attr.buildingTypeIconOtherSent, R.drawable.building_type_other_sent) };
			mContext = context;
		}
			
		@Override
		public int getCount()
		{
			try
			{
				// Reloads when the number of building routes differs from the cached size. For
				// example, with 3 cached uids and a newly saved survey, size(BUILDING_TYPES) is 4,
				// so the uid list is fetched again and 4 is returned.
				if (this.routes.size(BUILDING_TYPES) != this.sortedUids.size())
				{
					sortedUids = routes.getSortedUids(true, BUILDING_TYPES);
				}
				return this.sortedUids.size();
			}
			catch (Exception e)
			{
				// Any exception makes the list appear empty.
				return 0;
			}
		}
			
		@Override
		public Object getItem(int position)
		{
			try
			{
				if (this.routes.size(BUILDING_TYPES) != this.sortedUids.size())
				{
					this.sortedUids = routes.getSortedUids(true, BUILDING_TYPES);
				}
				// A position past the end throws, and the catch turns that into a null item.
				return this.sortedUids.get(position);
			}
			catch (Exception e)
			{
				return null;
			}
		}
		
		@Override
		public long getItemId(int position)
		{
			// Every row has id 0, so rows are identified by their view tag, not by item id.
			return 0;
		}
		
		@Override
	   	public View getView(int position, View convertView, ViewGroup parent)
		{
		    // A reused convertView already has the custom typeface, so the typeface is applied
		    // only on first inflation.
		    if (convertView == null)
		    {
		        convertView = mInflater.inflate(R.layout.standard_list_item2, parent, false);
		        CommonResources.applyCustomTypeface(convertView);
		    }
		    
		    ImageView iconImage = (ImageView) convertView.findViewById(R.id.image);
		    TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
		    TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
		    
		    String uid = (String) this.getItem(position);
		    RecordedRoute recordedRoute = RecordedRoutes.getInstance(mContext).getRecordedRoute(uid);
		    if (recordedRoute != null)
		    {
		    	// This tag is what onItemClick passes to displayBuildingSummary.
		    	convertView.setTag(recordedRoute.getRouteUid());
				// Index 1 holds the "sent" icon (state 1), index 0 the "queued" icon
				int iconResourceId = 0;
			    if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_HOME)
				{
					iconResourceId = iconHomeResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}
			    else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_WORK)
			    {
			    	iconResourceId = iconWorkResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}
				else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_COUNTRY_HOUSE)
			    {
			    	iconResourceId = iconCountryHouseResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}				
				else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_MALL)
			    {
			    	iconResourceId = iconMallResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}
				else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_CAFE)
			    {
			    	iconResourceId = iconCafeResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}				
			    else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_SCHOOL)
			    {
			    	iconResourceId = iconSchoolResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}
				else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_SPORTS)
			    {
			    	iconResourceId = iconSportsResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}				
				else if (recordedRoute.getType() == RouteTrackerSetup.ROUTE_TYPE_BUILDING_OTHER)
			    {
			    	iconResourceId = iconOtherResourceIds[recordedRoute.getState() == Route.ROUTE_SENT ? 1 : 0];	
				}
				// Zero means no building type matched, so no icon is set on this row.
				if (iconResourceId > 0)
				{
					int topColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
					int bottomColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
					int highlightColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
					// The normal icon is tinted with the top and bottom colours; the pressed
					// variant is that bitmap tinted again with the highlight colour on both.
					Bitmap buildingIcon = BitmapCache.getInstance().loadBitmapWithColourOverlay(MyBuildingsListFragment.this.getResources(), iconResourceId, topColour, bottomColour);
					Bitmap buildingHighIcon = ThemeTools.applyColourOverlay(buildingIcon, highlightColour, highlightColour);
					StateListDrawable listItemDrawable = new StateListDrawable();
					// A StateListDrawable uses the first state that matches, so the pressed entry
					// must come before WILD_CARD, which matches every state.
					listItemDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(MyBuildingsListFragment.this.getResources(), buildingHighIcon));
					listItemDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(MyBuildingsListFragment.this.getResources(), buildingIcon));
					iconImage.setImageDrawable(listItemDrawable);
				}
				text1.setText(recordedRoute.getName());
				// The route's start time is shown in wordy form under its name.
				text2.setText(BralatroTools.utcToWordyTimestamp(recordedRoute.getStartTime()));
		    }
		    else
		    {
		    	// Clearing the tag and every field keeps a recycled view from showing the previous
		    	// route's data.
		    	convertView.setTag(null);
		    	iconImage.setImageDrawable(null);
		    	text1.setText("");
		    	text2.setText("");
		    }
		    return convertView;
	   	}
	}
}
