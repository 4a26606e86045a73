/*
 * Shows the problems held in the shared ReportedProblems store as a list, and opens a per-report
 * discussion screen when a row is tapped. onActivityCreated configures the host activity's shared
 * header and binds ReportedProblemsListAdapter to the list. The adapter reads uids in sorted order
 * from the store and maps each problem's state, closed flag and rating to an icon and a bold or
 * normal typeface. Each row's view tag carries its uid, which the click listener passes to
 * displayReport. The list is redrawn through refreshList on every resume and, between onStart and
 * onStop, whenever a local broadcast announces that the store changed.
 */
package com.bralatro.datalogger.ui.myreportedproblems;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.bralatro.datalogger.ui.NotificationReceiver;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

public class MyReportedProblemsFragment extends BoundFragment implements GridActivityExtensions {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching, because the fragment manager adds the returned view to
		// container itself; the custom typeface is applied to the whole tree once here.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_my_reported_problems, container, false);		
		CommonResources.applyCustomTypeface(root);
		return root;
	}
	
	/**
	 * Runs after the host activity's layout exists, which the header lookups through
	 * getActivity().findViewById need; getView() is also non-null here because onCreateView has
	 * already returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View v = getActivity().findViewById(R.id.header_title_logo_small);
		v.setVisibility(View.VISIBLE);
		v = getActivity().findViewById(R.id.header_title_logo_large);
		v.setVisibility(View.GONE);
		
		TextView labelView = (TextView)getActivity().findViewById(R.id.header_title_label);
		labelView.setVisibility(View.VISIBLE);	
		// The label is looked up through the gridReportedProblemsLabel theme attribute, with the
		// icon_my_reported_problems string passed as the default; a non-null title_string argument
		// replaces it just below.
		labelView.setText(ThemeTools.getThemedString(getActivity(), R.attr.gridReportedProblemsLabel, getString(R.string.icon_my_reported_problems)));
		
		Bundle arguments = getArguments();
		if (arguments!=null) {
			String titleText = arguments.getString("title_string");
			if (titleText!=null) labelView.setText(titleText);
		}

		View backButton;
		// Only the left panel with the back button is shown, and its click delegates to the
		// activity's own back handling.
		LinearLayout headerLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
		headerLeftPanel.setVisibility(View.VISIBLE);
		backButton = (ImageButton)headerLeftPanel.findViewById(R.id.header_btn_back);
		((ImageButton)backButton).setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		((ImageButton)backButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
			
		});
		// The right panel, registration indicator and spinner belong to the shared header and are
		// hidden for this screen.
		LinearLayout headerRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
		headerRightPanel.setVisibility(View.GONE);
		
		v = getActivity().findViewById(R.id.header_registration_indicator);
		v.setVisibility(View.GONE);
		
		v = getActivity().findViewById(R.id.header_spinner);
		v.setVisibility(View.GONE);

        // Adapter listing the reported problems
        ReportedProblemsListAdapter adapter = new ReportedProblemsListAdapter(getActivity());
        ListView listView = (ListView)getView().findViewById(android.R.id.list);

        // refreshList sets the same selector again on every refresh.
        listView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag is the problem uid set in getView; rows whose state matched no branch
				// there keep a null tag and ignore the click.
				String uid = (String)view.getTag();
				if (uid!=null) {
					displayReport(uid);
				}
			}        	
        });
        
        // Opening this screen clears pending message notifications.
        NotificationReceiver.clearMessageNotifications(getActivity());
    }
	
	/**
	 * Refreshes the list when the store broadcasts an update; exceptions are logged instead of
	 * propagating out of onReceive.
	 */
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context,Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) {
					refreshList();
				}
			} catch (Exception e) {
				BralatroTools.logException(getClass().getName(), e);
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
			// Registered in onStart and removed in onStop, so updates arrive only while the
			// fragment is started, which is also while getView() used by refreshList is non-null.
			lbm.registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
		}
		catch (Exception e) {
			// Ignore
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		try {
			if (mUpdateReceiver!=null) {
				LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
				// Pairs with the registration in onStart; any failure while unregistering is
				// absorbed by the handler below.
				lbm.unregisterReceiver(mUpdateReceiver);
			}
		}
		catch (Exception e) {
			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on every resume, so changes made while the fragment was stopped, when no
		// receiver was registered, still appear.
		refreshList();
	}
	
	/**
	 * Requires the fragment's view to exist because getView() is dereferenced; the adapter's
	 * notifyDataSetChanged override re-reads the sorted uids before the list redraws.
	 */
	public void refreshList() {
		ListView listView = (ListView)getView().findViewById(android.R.id.list);
		listView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
		((ReportedProblemsListAdapter)listView.getAdapter()).notifyDataSetChanged();		
		listView.invalidate();
	}
	
	/**
	 * Backs the list directly from the ReportedProblems singleton; mSortedUids is a snapshot of
	 * the store's uid order, refreshed on notifyDataSetChanged or whenever its size differs from
	 * the store's.
	 */
	private class ReportedProblemsListAdapter extends BaseAdapter {
	
		private LayoutInflater mInflater = null;
		private ReportedProblems mProblems = null;
		private ArrayList<String> mSortedUids = null;
		private int [] mIconResourceIds;
		private Context mContext;

		public ReportedProblemsListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mProblems = ReportedProblems.getInstance(context);
			mSortedUids = mProblems.getSortedUids(true);
			
			// The order of this array fixes what mIconResourceIds[n] means in getView: 0 queued, 1
			// sent, 2 unread, 3 read, 4 extra, 5 unread closed, 6 read closed, 7 unread rated, 8
			// read rated; reordering the attributes changes the icon every state shows.
			mIconResourceIds = ThemeTools.getThemedResourceIds(context, new int [] { R.attr.problemQueuedIcon, R.attr.problemSentIcon ,
					R.attr.problemReportUnreadIcon, R.attr.problemReportReadIcon, R.attr.problemReportExtraIcon, R.attr.problemReportUnreadClosedIcon,
					R.attr.problemReportReadClosedIcon, R.attr.problemReportUnreadRatedIcon, R.attr.problemReportReadRatedIcon });
			
			mContext = context;
		}

		@Override
		public void notifyDataSetChanged() {
			try {
				// Re-fetches the uid order before notifying so getView reads the current order; if
				// this throws, the notification is skipped and the old list stays on screen.
				mSortedUids = mProblems.getSortedUids(true);
				super.notifyDataSetChanged();
			}
			catch (Exception e) {
				
			}
		}
		
		@Override
		public int getCount() {
			try {
				// Check for changes in problems list
				if (mProblems.size()!=mSortedUids.size()) mSortedUids = mProblems.getSortedUids(true);
				return mSortedUids.size();
			}
			catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			try {
				// Check for changes in problems list
				if (mProblems.size()!=mSortedUids.size()) mSortedUids = mProblems.getSortedUids(true);
				// An out-of-range position or other failure returns null, and getView then fills
				// nothing for that row.
				String uid = mSortedUids.get(position);
				return mProblems.get(uid);
			}
			catch (Exception e) {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; clicks identify the problem through the view tag instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	        View view;

	        // Recycles convertView when given; the typeface is applied only to newly inflated
	        // rows, since a recycled one already has it.
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.standard_list_item2, parent, false);
	            CommonResources.applyCustomTypeface(view);
	        } else {
	            view = convertView;
	        }
	        
	        ImageView iconView = (ImageView)view.findViewById(R.id.image);	       
	        TextView titleTextView = (TextView)view.findViewById(android.R.id.text1);	       
	        TextView subtitleTextView = (TextView)view.findViewById(android.R.id.text2);
	        
	        boolean isBold = false;
	        int iconResourceId = 0;
	        	        
	        // getItem re-checks the uid snapshot against the store, so this row reads the current
	        // problem for its position.
	        ReportedProblem rp = (ReportedProblem)getItem(position);
	        if (rp!=null) {
	        	// Clearing the tag first matters because the view may be recycled: otherwise a
	        	// problem whose state matches no branch below would keep the previous row's uid
	        	// and open that report on click.
	        	view.setTag(null);
	        	// Queued and sent are checked before the closed flag, so they apply whatever the
	        	// closing or rating; closed reports then split on rating (0 or more counts as
	        	// rated, -1 as not yet rated), and every branch uses bold for REPORT_RECEIVED and
	        	// REPORT_RECEIVED_EXTRA and normal for REPORT_READ.
	        	if (rp.getState()==ReportedProblem.PROBLEM_QUEUED) {
	        		view.setTag(rp.getUid());
	        		isBold = false;
	        		iconResourceId = mIconResourceIds[0]; 
	        	}
	        	else if (rp.getState()==ReportedProblem.PROBLEM_SENT) {
	        		view.setTag(rp.getUid());
	        		isBold = false;
	        		iconResourceId = mIconResourceIds[1]; 
	        	}
	        	else if (rp.isClosed()) {
	        		if (rp.getRating()>=0) {
	        			// Rated
	        			if (rp.getState()==ReportedProblem.REPORT_RECEIVED) {
	        				view.setTag(rp.getUid());
	        				isBold = true;
	        				iconResourceId = mIconResourceIds[7]; 
	        			}
	        			else if (rp.getState()==ReportedProblem.REPORT_READ) {
	        				view.setTag(rp.getUid());
	        				isBold = false;
	        				iconResourceId = mIconResourceIds[8]; 
	        			}
	        			else if (rp.getState()==ReportedProblem.REPORT_RECEIVED_EXTRA) {
	        				view.setTag(rp.getUid());
	        				isBold = true;
	        				iconResourceId = mIconResourceIds[4]; 
	        			}
	        		}
	        		else {
	            		// Not yet rated
	        			if (rp.getState()==ReportedProblem.REPORT_RECEIVED) {
	        				view.setTag(rp.getUid());
	        				isBold = true;
	        				iconResourceId = mIconResourceIds[5];
	        			}
	        			else if (rp.getState()==ReportedProblem.REPORT_READ) {
	        				view.setTag(rp.getUid());
	        				isBold = false;
	        				iconResourceId = mIconResourceIds[6]; 
	        			}
	        			else if (rp.getState()==ReportedProblem.REPORT_RECEIVED_EXTRA) {
	        				view.setTag(rp.getUid());
	        				isBold = true;
	        				iconResourceId = mIconResourceIds[4]; 
	        			}
	        		}
	        	}
	        	else {
	        		// Not closed
	        		if (rp.getState()==ReportedProblem.REPORT_RECEIVED) {
	        			view.setTag(rp.getUid());
	        			isBold = true;
	        			iconResourceId = mIconResourceIds[2]; 
	        		}
	        		else if (rp.getState()==ReportedProblem.REPORT_READ) {
	        			view.setTag(rp.getUid());
	        			isBold = false;
	        			iconResourceId = mIconResourceIds[3]; 
	        		}
	        		else if (rp.getState()==ReportedProblem.REPORT_RECEIVED_EXTRA) {
	        			view.setTag(rp.getUid());
	        			isBold = true;
	        			iconResourceId = mIconResourceIds[4]; 
	        		}
	        	}
		        // Zero means no branch matched, and the icon view is then left as it is; the
		        // normal bitmap is tinted with the top and bottom icon colours, and the pressed
		        // one is re-tinted wholly with the highlight colour.
		        if (iconResourceId>0) {
		        	int color1 = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
		        	int color2 = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
		        	int color3 = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
		            Bitmap normalBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), iconResourceId, color1, color2);
		            Bitmap pressedBitmap = ThemeTools.applyColourOverlay(normalBitmap, color3, color3);
		            StateListDrawable stateDrawable = new StateListDrawable();
		            // Pressed is added before the wildcard because StateListDrawable uses the
		            // first matching state set; with WILD_CARD first, the pressed image would
		            // never show.
		            stateDrawable.addState(new int [] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), pressedBitmap));
		            stateDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), normalBitmap));
		            
		            iconView.setImageDrawable(stateDrawable);
		        }
	        				
				// The subtitle is the problem's UTC timestamp rendered in words, and the title
				// comes from the problem subtype below, with any unmatched subtype shown as
				// Unknown Problem.
				String dateStr = ""+BralatroTools.utcToWordyTimestamp(rp.getTimestamp());
				String typeStr = null;
				switch (rp.getProblemType()) {
					case DataCollection.EVENT_SUBTYPE_NO_DATA:
						typeStr = getString(R.string.reported_status_no_data);
						break;
					case DataCollection.EVENT_SUBTYPE_DROPPED_CALL:
						typeStr = getString(R.string.reported_status_dropped_call);
						break;
					case DataCollection.EVENT_SUBTYPE_NO_SERVICE:
						typeStr = getString(R.string.reported_status_no_service);
						break;
					case DataCollection.EVENT_SUBTYPE_BAD_QUALITY:
						typeStr = getString(R.string.reported_status_bad_quality);
						break;					
					case DataCollection.EVENT_SUBTYPE_SLOW_DATA:
						typeStr = getString(R.string.reported_status_slow_data);
						break;
					case DataCollection.EVENT_SUBTYPE_USER_SPECIFIED:
						typeStr = getString(R.string.reported_status_other_problem);
						break;
					case DataCollection.EVENT_SUBTYPE_CALL_SETUP_FAILURE:
						typeStr = getString(R.string.reported_status_call_setup_failure);
						break;
					default: 
						typeStr = "Unknown Problem";
				}
				titleTextView.setText(typeStr);
				subtitleTextView.setText(""+dateStr);
				
				// Both branches set the typeface explicitly so a recycled row never keeps bold
				// from an earlier unread entry; custom fonts from CommonResources are used when
				// present, otherwise the platform defaults.
				if (isBold) {
					if (CommonResources.getBoldFont()!=null) {
						titleTextView.setTypeface(CommonResources.getBoldFont());
						subtitleTextView.setTypeface(CommonResources.getBoldFont());
					}
					else {
						titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
						subtitleTextView.setTypeface(Typeface.DEFAULT_BOLD);
					}
				}
				else {
					if (CommonResources.getNormalFont()!=null) {
						titleTextView.setTypeface(CommonResources.getNormalFont());
						subtitleTextView.setTypeface(CommonResources.getNormalFont());
					}
					else {
						titleTextView.setTypeface(Typeface.DEFAULT);
						subtitleTextView.setTypeface(Typeface.DEFAULT);
					}
				}								
	        }
			return view;
		}
		
	}

	/**
	 * Returns null: this screen supplies no download URL.
	 */
	@Override
	public String getDownloadUrl(Context context, DataCollection dc) {
		return null;
	}

	/**
	 * Returns null: this screen supplies no download request.
	 */
	@Override
	public String getDownloadRequest(Context context, DataCollection dc) {
		return null;
	}

	/**
	 * Reports DISABLE_WITH_COMPETITOR_SIM as this screen's requirement value.
	 */
	@Override
	public int getRequirements() {
		return DISABLE_WITH_COMPETITOR_SIM;
	}
	
	/**
	 * Tapping a row does nothing when the theme sets myReportedProblemsShowSelfcare to false; true
	 * is passed as the default.
	 */
	private void displayReport(String uid) {
		if (ThemeTools.getThemedBoolean(getActivity(), R.attr.myReportedProblemsShowSelfcare, true)==false) {
			return;
		}
		
		ReportedProblems problems = ReportedProblems.getInstance(getActivity());
		ReportedProblem entry = problems.get(uid);
		if (entry!=null) {
			BralatroTools.logInfo(getClass().getName(), entry.toString());
			// Queued and sent reports only get an informational dialog, whose OK button just
			// dismisses it.
			if (entry.getState()==ReportedProblem.PROBLEM_QUEUED) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.warning_report_queued_message_title)
					.setMessage(R.string.warning_report_queued_message_text)
					.setPositiveButton(R.string.command_ok, null)
					.show();
			}
			else if (entry.getState()==ReportedProblem.PROBLEM_SENT) {
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.warning_report_sent_message_title)
					.setMessage(R.string.warning_report_sent_message_text)
					.setPositiveButton(R.string.command_ok, null)
					.show();
			}
			else {
				// Mark unread or live reports as read
				if (entry.getState()==ReportedProblem.REPORT_RECEIVED || entry.getState()==ReportedProblem.REPORT_RECEIVED_EXTRA) {
					// The store is saved only when setStatus returns true.
					if (problems.setStatus(ReportedProblem.REPORT_READ, uid)) {
						problems.saveReportedProblems(getActivity());
					}
				}
				
				Fragment fragment = new ProblemDiscussionFragment();	
				FragmentManager fragmentManager = getFragmentManager();			
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				// Animations are set before replace so they apply to it; the back stack entry lets
				// back navigation return to this list, and the uid goes to
				// ProblemDiscussionFragment under the key uid.
				transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
				transaction.addToBackStack("problemdiscussion");

				Bundle arguments = new Bundle();
				arguments.putString("uid", uid);
				fragment.setArguments(arguments);

				// commit schedules the transaction on the main thread rather than running it
				// immediately.
				transaction.replace(R.id.fragment_container, fragment, "problemdiscussion").commit();
			}
		}		
	}
	
}
