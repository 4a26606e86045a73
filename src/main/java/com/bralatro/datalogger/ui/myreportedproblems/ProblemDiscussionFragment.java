/*
 * Shows the message thread for one reported problem, chosen by the "uid" argument, and lets the
 * user reply while the ticket is open or give a one-to-five star rating once it is closed.
 * onActivityCreated builds the themed icon tables and the header bar, then refreshDiscussion runs
 * generateDiscussionList, which turns the stored problem's messages into DiscussionMessage items
 * in mListItems, and then generateList, which inflates one row per item and calls
 * refreshClosedStatus to choose between the reply box and the rating bar. Replies and ratings are
 * written to the ReportedProblems store and to ReportedProblemMessageQueue, and the bound
 * MccService is then asked to send data. The thread is rebuilt on every onResume and on each local
 * update broadcast received between onStart and onStop. A star tap is submitted after a 3 second
 * pause, or at onStop if the timer has not yet fired.
 */
package com.bralatro.datalogger.ui.myreportedproblems;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.ActivityMain;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.NotificationReceiver;
import com.bralatro.datalogger.ui.fragments.LocationHelper;
import com.bralatro.datalogger.ui.fragments.SpeedTestFragment;
import com.bralatro.datalogger.ui.fragments.UserLocationMapFragment;
import com.bralatro.datalogger.ui.routetracker2.RouteTrackerFragment;
import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.Route;
import com.bralatro.mcc.api.routetracker.RouteTrackerManager;
import com.bralatro.mcc.api.routetracker.RouteTrackerSetup;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets the MccService through BoundFragment's getService, which can return null, so every use here
 * either checks for null or sits inside a catch.
 */
public class ProblemDiscussionFragment extends BoundFragment {

	private static final String TAG = " ProblemDiscussionFragment";
	
	/**
	 * Stays empty when the fragment has no arguments; every store lookup and every outgoing
	 * message uses this uid.
	 */
	private String mProblemUid = "";
	/**
	 * Rebuilt from scratch by generateDiscussionList and read by generateList, so the two must run
	 * in that order, as refreshDiscussion does; generateList run before any build would find this
	 * null.
	 */
	private ArrayList<GeneralListItem> mListItems;

	/**
	 * Holds seven themed icons, indexed by the problem-type position that generateList finds in
	 * values_problem_types.
	 */
	private int[] mProblemTypeDrawableIds;

	/**
	 * Maps a lower-cased operator message type to a themed drawable id; generateList falls back to
	 * the "message" entry when a type has no entry of its own.
	 */
	private HashMap<String, Integer> mMessageTypeDrawableIds;
    /**
     * Used by generateList only when the map has no "message" entry.
     */
    private int mDefaultMessageTypeDrawableId = 0;
    
    private ScrollView mMessagesContainerScrollView;
    private TextView mSendUserMessageButton;
    private EditText mUserMessageEditText;
    /**
     * Holds the trimmed reply only while sendUserMessage runs and is cleared at its end.
     */
    private String mCurrentUserMessage = "";

    /**
     * Its slots stay null until refreshClosedStatus fills them with the five star views for a
     * closed ticket, so updateQualityStars must not run before that.
     */
    private ImageView[] mQualityStars = new ImageView[5];
    /**
     * Zero-based star index from 0 to 4; submitRating stores it plus one.
     */
    private int mSelectedStars = 0;
    
    private LocationHelper mLocationHelper;
    
    private Bitmap mQualityStarOnBitmap;
    
    private Handler mSubmitRatingHandler;
    /**
     * True while a star tap waits on the timer; onStop checks it so that a pending choice is still
     * submitted.
     */
    private boolean mRatingPending = false;
 	/**
 	 * Calls submitRating(true) when the 3000 ms delay set in updateQualityStars runs out.
 	 */
 	private Runnable mSubmitRatingRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_problem_discussion, container, false);
		
		CommonResources.applyCustomTypeface(v);
		
		Bundle extras = getArguments();
		if (extras != null) {
			// Bundle.getString returns null when the arguments have no "uid" entry.
			mProblemUid = extras.getString("uid");
		}
		
		mMessagesContainerScrollView = (ScrollView)v.findViewById(R.id.reported_problem_messages_scrollview);
		
		mSendUserMessageButton = (TextView)v.findViewById(R.id.send_user_message_button);
		mSendUserMessageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendUserMessage();
			}
		});
		// Starts disabled because the edit box starts empty; the TextWatcher below enables it once
		// the text holds a non-blank character.
		mSendUserMessageButton.setClickable(false);
		mSendUserMessageButton.setEnabled(false);
		mSendUserMessageButton.setText(R.string.problem_discussion_message_send);
		
		mUserMessageEditText = (EditText)v.findViewById(R.id.user_message);
		mUserMessageEditText.setHint(R.string.problem_discussion_message_hint);
		mUserMessageEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text made only of spaces trims to length 0 and keeps the button disabled.
				if (s.toString().trim().length() > 0) {
					mSendUserMessageButton.setClickable(true);
					mSendUserMessageButton.setEnabled(true);
				} else {
					mSendUserMessageButton.setClickable(false);
					mSendUserMessageButton.setEnabled(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		// Created on the main thread here, so the delayed submitRating also runs on the UI thread
		// and may touch views.
		mSubmitRatingHandler = new Handler();
	 	mSubmitRatingRunnable = new Runnable() {
			@Override
			public void run() {
				submitRating(true);
			}
		};
		
    	return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Used only by launchRouteTest, to check that location services are available and to show
		// the alert when they are not.
		mLocationHelper = new LocationHelper(getActivity(), null); 
		
		int topColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
		int bottomColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
		// The lit-star bitmap is built once, with the theme's top and bottom icon colours; unlit
		// stars use the plain quality_star_off resource.
		mQualityStarOnBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), R.drawable.quality_star_on, topColor, bottomColor);
		
		// setup problem icons
		mProblemTypeDrawableIds = ThemeTools.getThemedResourceIds(
				getActivity(), 
				new int[] {R.attr.droppedCallIcon, R.attr.callSetupFailureIcon, R.attr.noServiceIcon, R.attr.noDataIcon, R.attr.slowDataIcon, R.attr.badQualityIcon, R.attr.anotherProblemIcon});

		// setup message icons
		mDefaultMessageTypeDrawableId = ThemeTools.getThemedResourceId(
				getActivity(),
				R.attr.selfcareMessageIcon,
				R.drawable.discussion_operator_message_msg_icon);
		
		// Keys are lower case, matching generateList, which lower-cases each message type before
		// looking it up.
		mMessageTypeDrawableIds = new HashMap<String, Integer>();
		mMessageTypeDrawableIds.put("header", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareHeaderIcon, R.drawable.discussion_operator_message_location_icon));
		mMessageTypeDrawableIds.put("phone signal", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcarePhoneSignalIcon, R.drawable.discussion_operator_message_phone_icon));
		mMessageTypeDrawableIds.put("planned coverage", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcarePlannedCoverageIcon, R.drawable.discussion_operator_message_signal_icon));
		mMessageTypeDrawableIds.put("service availability", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareServiceAvailabilityIcon, R.drawable.discussion_operator_message_signal_icon));
		mMessageTypeDrawableIds.put("serving site", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareServingSiteIcon, R.drawable.discussion_operator_message_signal_icon));
		mMessageTypeDrawableIds.put("other customer reports", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareUsersIcon, R.drawable.discussion_operator_message_users_icon));
		mMessageTypeDrawableIds.put("battery", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareBatteryIcon, R.drawable.discussion_operator_message_battery_icon));
		mMessageTypeDrawableIds.put("message", ThemeTools.getThemedResourceId(getActivity(), R.attr.selfcareMessageIcon, R.drawable.discussion_operator_message_msg_icon));

		// restore logo icon
		View headerTitleAppIcon = getActivity().findViewById(R.id.header_title_logo_small);
		headerTitleAppIcon.setVisibility(View.VISIBLE);
		View headerTitleAppLogo = getActivity().findViewById(R.id.header_title_logo_large);
		headerTitleAppLogo.setVisibility(View.GONE);
		
		// update title label
		TextView headerTitleLabel = (TextView)getActivity().findViewById(R.id.header_title_label);
		headerTitleLabel.setVisibility(View.VISIBLE);
		headerTitleLabel.setText(ThemeTools.getThemedString(getActivity(), R.attr.gridReportedProblemsLabel, getString(R.string.icon_my_reported_problems)));

		// handle custom back button
		LinearLayout headerBtnLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
		headerBtnLeftPanel.setVisibility(View.VISIBLE);
		
		ImageButton headerLeftBtn = (ImageButton)headerBtnLeftPanel.findViewById(R.id.header_btn_back);
		headerLeftBtn.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		headerLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// handle map button
		LinearLayout headerBtnRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
		// Hidden by default and shown again below only when mapping is both supported and enabled.
		headerBtnRightPanel.setVisibility(View.GONE);
		
		View headerTitleSpinner = getActivity().findViewById(R.id.header_registration_indicator);
		headerTitleSpinner.setVisibility(View.GONE);
		
		View headerTitleLoadingSpinner = getActivity().findViewById(R.id.header_spinner);
		headerTitleLoadingSpinner.setVisibility(View.GONE);
		
		if (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity())) {
			ImageButton headerRightBtn = (ImageButton)headerBtnRightPanel.findViewById(R.id.header_btn_menu);
			headerBtnRightPanel.setVisibility(View.VISIBLE);
			headerRightBtn.setVisibility(View.VISIBLE);
			headerRightBtn.setImageDrawable(CommonResources.getNavigationMapButtonDrawable(getActivity()));
			headerRightBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					displayReportedProblemOnMap(true);
				}
			});
		}
		
		// The thread is built before the closed status is applied; notifications are then cleared
		// because the user is now viewing the messages.
		refreshDiscussion();
		refreshClosedStatus();
		NotificationReceiver.clearMessageNotifications(getActivity());
	}
	
	/**
	 * Lights star i when i <= rating, so a rating of 2 lights stars 0, 1 and 2 and leaves stars 3
	 * and 4 off. Each call restarts the 3000 ms timer, so taps at 0 s and at 2 s lead to one
	 * submission at about 5 s, carrying the last choice.
	 */
	public void updateQualityStars(int rating) {
		mSelectedStars = rating; // 0 - 4
		
		for (int i = 0; i < mQualityStars.length; i++) {
			if (i <= rating) {
				mQualityStars[i].setImageBitmap(mQualityStarOnBitmap);
			} else {
				mQualityStars[i].setImageResource(R.drawable.quality_star_off);
			}
		}
		
		// Removing the queued runnable first keeps at most one submission waiting.
		mSubmitRatingHandler.removeCallbacks(mSubmitRatingRunnable);
		mRatingPending = true;
		mSubmitRatingHandler.postDelayed(mSubmitRatingRunnable, 3000);
	}
	
	/**
	 * For a closed ticket, hides the reply box and shows the rating bar; otherwise hides the
	 * rating bar and shows the reply box only when user feedback is enabled. Any exception, such
	 * as a missing problem or view, is swallowed and leaves the layout as it was.
	 */
	private void refreshClosedStatus() {
		// refresh quality and closed status
		try {
			ReportedProblem problem = ReportedProblems.getInstance(getActivity()).get(mProblemUid);
			View v = getView();
			if (problem.getTicketState() == ReportedProblem.REPORT_TICKET_CLOSED) {
				v.findViewById(R.id.user_message_container).setVisibility(View.GONE);
				v.findViewById(R.id.user_service_quality_container).setVisibility(View.VISIBLE);
				// The star views are looked up again on each call, so the array always points at
				// the current view.
				mQualityStars = new ImageView[5];
				mQualityStars[0] = (ImageView)v.findViewById(R.id.quality_star0);
				mQualityStars[1] = (ImageView)v.findViewById(R.id.quality_star1);
				mQualityStars[2] = (ImageView)v.findViewById(R.id.quality_star2);
				mQualityStars[3] = (ImageView)v.findViewById(R.id.quality_star3);
				mQualityStars[4] = (ImageView)v.findViewById(R.id.quality_star4);
				// A stored rating of 0 or more means the problem is already rated: the stars show
				// that rating and lose their click listeners. updateQualityStars still arms the
				// timer here, but the submitRating that follows finds the rating no longer -1 and
				// stores nothing.
				if (problem.getRating() >= 0) {
					updateQualityStars(problem.getRating());
					for (int i = 0; i < mQualityStars.length; i++) {
						mQualityStars[i].setOnClickListener(null);
					}
					
					((TextView)getView().findViewById(R.id.problem_resolved_rate_quality)).setText(R.string.my_reported_problems_rating_submitted);
				
					// Stretches the scroll view between the header and the rating bar, so the last
					// messages are not hidden beneath the bar.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							RelativeLayout.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.ABOVE, R.id.user_service_quality_container);
					lp.addRule(RelativeLayout.BELOW, R.id.reported_problem_header_container);
					mMessagesContainerScrollView.setLayoutParams(lp);
				} else {
					for (int i = 0; i < mQualityStars.length; i++) {
						// Captured per star, so each listener passes its own index, from 0 for the
						// first star to 4 for the last.
						final int starIndex = i; 
						mQualityStars[i].setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								updateQualityStars(starIndex);
							}
						});
					}
					
					((TextView)getView().findViewById(R.id.problem_resolved_rate_quality)).setText(R.string.my_reported_problems_rate_quality);
					
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, 
							RelativeLayout.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.ABOVE, R.id.user_service_quality_container);
					lp.addRule(RelativeLayout.BELOW, R.id.reported_problem_header_container);
					mMessagesContainerScrollView.setLayoutParams(lp);
					
				}
			} else {
				// With feedback disabled, the reply box keeps whatever visibility the layout or an
				// earlier call gave it.
				if (CommonResources.getSelfcareUserFeedbackEnabled(getActivity())) {
					v.findViewById(R.id.user_message_container).setVisibility(View.VISIBLE);
				}
				v.findViewById(R.id.user_service_quality_container).setVisibility(View.GONE);
				
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// Pins the scroll view above the reply box instead of the rating bar.
				lp.addRule(RelativeLayout.ABOVE, R.id.user_message_container);
				lp.addRule(RelativeLayout.BELOW, R.id.reported_problem_header_container);
				mMessagesContainerScrollView.setLayoutParams(lp);
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Clears the timer and the pending flag first, so the runnable cannot submit a second time. A
	 * rating is stored only for a closed ticket whose rating is still -1; displayAlert is true
	 * when the timer fires and false when onStop submits.
	 */
	public void submitRating(boolean displayAlert) {
        if (mSubmitRatingHandler != null && mSubmitRatingRunnable != null) mSubmitRatingHandler.removeCallbacks(mSubmitRatingRunnable);
        mRatingPending = false;
        
        try {
        	// check if we have already had a rating for this problem
			ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
			ReportedProblem problem = reportedProblems.get(mProblemUid);
            // The check for -1 makes a second submission for the same problem do nothing.
            if (problem.getTicketState() == ReportedProblem.REPORT_TICKET_CLOSED && problem.getRating() == -1 && mSelectedStars >= 0) {
                // set on reported problem
                problem.setRating(mSelectedStars);
            
                // set as reported problem message
                long currMillis = BralatroTools.currentTimeMillis();
                // The rating is sent as a user message whose text is "#rating#" followed by the
                // one-based star count, so index 2 gives "#rating#3"; the same timestamp also
                // serves as the message id.
                ReportedProblemMessage msg = new ReportedProblemMessage("normal", "#rating#" + (mSelectedStars+1), currMillis);
                msg.setMessageId(currMillis);
                msg.setEventUid(mProblemUid);
                msg.setIsUserMessage(true);
                
                // add to reported problem messages queue
                ReportedProblemMessageQueue queue = ReportedProblemMessageQueue.getInstance(getActivity());
                // Added to the outgoing queue and saved before sendData is requested.
                queue.add(getActivity(), msg);
                queue.save(getActivity());
                		
        		// trigger data post
        		MccService service = getService();
        		if (service != null) {
        			service.sendData();
        		}
        		
                // Saves the problem store, so the rating set above persists and later refreshes
                // show the stars as read-only.
                reportedProblems.saveReportedProblems(getActivity());
                
                // Only the timer path refreshes the layout and shows the dialog; the onStop path
                // does neither.
                if (displayAlert) {
                	// refresh the display
                	refreshClosedStatus();
                	
                	// display alert dialog
		        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					String title = getResources().getString(R.string.icon_my_reported_problems);
					String message = getResources().getString(R.string.my_reported_problems_rating_submitted);
					String positiveButton = getResources().getString(R.string.command_ok);
					builder.setTitle(title)
							.setMessage(message)
							.setPositiveButton(positiveButton, null);
					// Not cancelable, so the dialog closes only through its OK button.
					builder.setCancelable(false);
					builder.create().show();
                }
            }
            
        } catch (Exception e) {}
	}
    
	/**
	 * Row model: messageType picks the user or operator layout, messageSubType picks the operator
	 * icon, isUnread drives the scroll to the bottom, and the tag picks a row's click action.
	 */
	private class DiscussionMessage extends GeneralListItem {
    	
    	public static final int TYPE_USER_MESSAGE = 0;
    	public static final int TYPE_OPERATOR_MESSAGE = 1;
    	
    	/**
    	 * User messages are always built with isUnread false, so only an operator message as the
    	 * last row can trigger the scroll.
    	 */
    	public int messageType = TYPE_USER_MESSAGE;
    	public boolean isUnread = false;
    	public String messageSubType = "message";
    	
		public DiscussionMessage(int itemId, int messageType, String subType, String label, String sublabel, boolean isUnread, String tag) {
			super(itemId, 0, label, sublabel);
			this.messageType = messageType;
			this.messageSubType = subType;
			this.isUnread = isUnread;
			setTag(tag);
		}
		
		public String getType() {
			return messageSubType;
		}
	}
	
	/**
	 * Marks the problem's messages as read and saves the store only when setMessagesRead reports a
	 * change, then builds one item per message in getMessageUids order. A missing problem leaves
	 * the list empty.
	 */
	public void generateDiscussionList() {
		mListItems = new ArrayList<GeneralListItem>();
		ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
		ReportedProblem problem = reportedProblems.get(mProblemUid);
		if (problem != null) {
			
			if (problem.getUnreadMessages() > 0) {
				// mark as read
				if (reportedProblems.setMessagesRead(mProblemUid)) {
					// save change
					reportedProblems.saveReportedProblems(getActivity());
				}
			}
			
			for (Long messageUid : problem.getMessageUids()) {
				ReportedProblemMessage msg = problem.getMessage(messageUid);
				
				// Messages with null or empty text get no row.
				if (msg.getMessage() == null || msg.getMessage().length() <= 0) continue;
				
				if (msg.isUserMessage()) {
					mListItems.add(new DiscussionMessage(
							0, 
							DiscussionMessage.TYPE_USER_MESSAGE,
							msg.getType(),
							msg.getMessage(),
							BralatroTools.utcToWordyTimestamp(msg.getDate()),
							false,
							msg.getTag()));
				} else {
					mListItems.add(new DiscussionMessage(
							0, 
							DiscussionMessage.TYPE_OPERATOR_MESSAGE,
							msg.getType(),
							msg.getMessage(),
							BralatroTools.utcToWordyTimestamp(msg.getDate()),
							msg.isUnread(),
							msg.getTag()));
				}					
			}
		}
	}
	
	/**
	 * A null view argument falls back to the fragment's own view. Fills the header with the
	 * problem's type label, icon and wordy timestamp, then rebuilds every message row.
	 */
	public void generateList(View v) {
		if (v == null) {
    		v = getView();
    	}
		
		int topColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
		int bottomColor = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
		BitmapCache cache = BitmapCache.getInstance();
		
		// Report Problem Header Item
		ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
		ReportedProblem problem = reportedProblems.get(mProblemUid);
		if (problem != null) {
			int type = problem.getProblemType();
			
			// Stays 0 when the problem type is not found in values_problem_types, so an unknown
			// type shows the first label and icon.
			int index = 0;
			int[] typeIds = getResources().getIntArray(R.array.values_problem_types);
			for (int i = 0; i < typeIds.length; i++) {
				if (typeIds[i] == type) {
					index = i;
					break;
				}
			}
			
			String typeLabel = getResources().getStringArray(R.array.labels_problem_types)[index];
			// Relies on mProblemTypeDrawableIds having an entry at the same index as the label
			// array.
			int drawableId = mProblemTypeDrawableIds[index];

			((TextView)getActivity().findViewById(R.id.problem_type)).setText(typeLabel);
			((TextView)getActivity().findViewById(R.id.problem_location_time)).setText(BralatroTools.utcToWordyTimestamp(problem.getTimestamp()));
			
			ImageView problemIconImageView = (ImageView)getActivity().findViewById(R.id.problem_icon);
			Bitmap bitmap = cache.loadBitmapWithColourOverlay(getResources(), drawableId, topColor, bottomColor);
			if (bitmap != null) {
				problemIconImageView.setImageBitmap(bitmap);
			}
		}
		
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout messagesContainer = (LinearLayout)v.findViewById(R.id.reported_problem_messages_container);
		// Cleared first, so repeated refreshes do not add rows twice.
		messagesContainer.removeAllViews();
		for (GeneralListItem item : mListItems) {
			if (item instanceof DiscussionMessage) {
				DiscussionMessage msg = (DiscussionMessage)item;
				View convertView = null;
				if (msg.messageType == DiscussionMessage.TYPE_USER_MESSAGE) {
					convertView = inflater.inflate(R.layout.problem_discussion_user_message, null);
				} else {
					convertView = inflater.inflate(R.layout.problem_discussion_operator_message, null);
				}
				
				if (convertView != null) {
					CommonResources.applyCustomTypeface(convertView);
					
					// icon
					if (msg.messageType != DiscussionMessage.TYPE_USER_MESSAGE) {
						// An operator row's icon is the entry for its lower-cased type, else the
						// "message" entry, else the default id; a type of "Battery" uses the
						// "battery" icon. User rows get no icon.
						Integer subTypeIconId = mMessageTypeDrawableIds.get("message");
						if (msg.getType() != null) {
							Integer typeIconId = mMessageTypeDrawableIds.get(msg.getType().toLowerCase());
							if (typeIconId != null) {
								subTypeIconId = typeIconId;
							}
						}
						
						if (subTypeIconId != null) {
							Bitmap bitmap = cache.loadBitmap(getResources(), subTypeIconId);
							if (bitmap != null) {
								((ImageView)convertView.findViewById(android.R.id.icon)).setImageBitmap(bitmap);
							}
						} else {
							Bitmap bitmap = cache.loadBitmap(getResources(), mDefaultMessageTypeDrawableId);
							if (bitmap != null) {
								((ImageView)convertView.findViewById(android.R.id.icon)).setImageBitmap(bitmap);
							}
						}
					}
					
					// set text
					((TextView)convertView.findViewById(android.R.id.text1)).setText(Html.fromHtml(item.label));
					((TextView)convertView.findViewById(android.R.id.text2)).setText(Html.fromHtml(item.sublabel));

					// add on click listener if there is a special tag
					if (msg.getTag() != null && msg.getTag().equalsIgnoreCase("speedtest")) {
						// Tags match ignoring case: "speedtest" opens the speed test and
						// "routetest" opens route recording; rows with any other tag, or none, get
						// no click action.
						View panel = convertView.findViewById(R.id.panel);
						if (panel != null) {
							panel.setClickable(true);
							panel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { launchSpeedtest(); }
							});
						}
					} else if (msg.getTag() != null && msg.getTag().equalsIgnoreCase("routetest")) {
						View panel = convertView.findViewById(R.id.panel);
						if (panel != null) {
							panel.setClickable(true);
							panel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { launchRouteTest(); }
							});
						}
					} else if (msg.getTag() != null && msg.getTag().startsWith("websitelink:")) {
						// The text after the "websitelink:" prefix becomes the address handed to
						// openWebsiteLink; unlike the two tags above, this prefix is matched
						// case-sensitively.
						final String url = msg.getTag().substring("websitelink:".length());
						View panel = convertView.findViewById(R.id.panel);
						if (panel != null) {
							panel.setClickable(true);
							panel.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) { openWebsiteLink(url); }
							});
						}
					}
					
					// append to list
					messagesContainer.addView(convertView);
				}
			}
		}
		
		// Runs after the rows are rebuilt, so the scroll view's layout rules match the ticket's
		// current state.
		refreshClosedStatus();
		
		// if the last message is unread then scroll to the bottom
		try {
			// An empty list makes get(-1) throw; the catch turns that into no scroll. The scroll
			// is posted so it runs after the new rows are laid out.
			DiscussionMessage lastMessage = (DiscussionMessage)mListItems.get(mListItems.size() - 1);
			if (lastMessage.isUnread) {
				mMessagesContainerScrollView.post(new Runnable() { 
			        public void run() { 
			        	mMessagesContainerScrollView.fullScroll(View.FOCUS_DOWN); 
			        } 
			    });
			}
		} catch (Exception e) {}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// Registered in onStart and removed in onStop, so update broadcasts refresh the thread
			// only while the fragment is started.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, new IntentFilter("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
		} catch (Exception e) {}
	}

	@Override
	public void onStop() {
		// A rating still waiting on its timer is submitted now, while the fragment is attached.
		if (mRatingPending) submitRating(false);
		super.onStop();
		try {
			if (mUpdateReceiver != null) LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
		} catch (Exception e) {}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears message notifications again for messages that arrived while this screen was open.
		NotificationReceiver.clearMessageNotifications(getActivity());
		
		try {
			// Hides the soft keyboard if the reply box still holds focus; any failure, such as a
			// detached activity, is ignored.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mUserMessageEditText.getWindowToken(), 0);
		} catch (Exception e) {}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds on each resume to pick up messages that arrived while the fragment was not
		// started.
		refreshDiscussion();
	}
	
	private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	// Failures are logged instead of being thrown from the receiver.
            	if (intent.getAction().equals("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION")) refreshDiscussion();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }       
    }; 
	
	/**
	 * Always returns true, whether or not there was a FragmentManager to pop.
	 */
	public boolean goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
		return true;
	}
	
	/**
	 * The list must be generated before generateList reads it.
	 */
	private void refreshDiscussion() {
		generateDiscussionList();
		generateList(getView());
	}
	
	/**
	 * With displayAlert true and the theme's displayMappingDataUsageWarning flag set, asks first;
	 * Yes calls this method again with false to skip the question, and No does nothing. The
	 * mapping check is repeated because this is also reached from the dialog.
	 */
	public void displayReportedProblemOnMap(boolean displayAlert) {
		if (CommonResources.getMappingSupported(getActivity()) && CommonResources.getMappingEnabled(getActivity())) {
			boolean usageAlertRequired = ThemeTools.getThemedBoolean(getActivity(),
					R.attr.displayMappingDataUsageWarning, false);
			
			if (displayAlert && usageAlertRequired) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getResources().getString(R.string.alert_mapping_data_usage_title);
				String message = getResources().getString(R.string.alert_mapping_data_usage_text);
				String negativeButton = getResources().getString(R.string.command_no);
				String positiveButton = getResources().getString(R.string.command_yes);
				builder.setTitle(title)
						.setMessage(message)
						.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						})
						.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								displayReportedProblemOnMap(false);
							}
						});
				builder.create().show();
			} else {
				ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
				ReportedProblem problem = reportedProblems.get(mProblemUid);
				if (problem != null) {
					Location location = problem.getLocation();
					
					Fragment fragment = new UserLocationMapFragment();
					
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
					// Added to the back stack, so Back returns to this discussion.
					ft.addToBackStack("userlocationmap");
					
					Bundle args = new Bundle();
					// The problem's stored location is handed to the map as its "location"
					// argument.
					args.putParcelable("location", location);
					args.putString("title_string", getString(R.string.icon_my_reported_problems));
					fragment.setArguments(args);
					
					ft.replace(R.id.fragment_container, fragment, "userlocationmap").commit();		
				}
			}
		}
	}
	
	/**
	 * Reached from the send button, which is enabled only for non-blank text. The message is added
	 * to the problem store and to the outgoing queue, each saved at once, the thread is rebuilt so
	 * the reply appears, and then sendData is requested.
	 */
	public void sendUserMessage() {
		// The same value serves as the message date and its id.
		long currMillis = System.currentTimeMillis();
		mCurrentUserMessage = mUserMessageEditText.getText().toString().trim();
		
		ReportedProblems reportedProblems = ReportedProblems.getInstance(getActivity());
		
		// save as reported problem message
		ReportedProblemMessage msg = new ReportedProblemMessage("normal", mCurrentUserMessage, currMillis);
		msg.setMessageId(currMillis);
		msg.setEventUid(mProblemUid);
		msg.setIsUserMessage(true);
		reportedProblems.addMessage(msg);
		reportedProblems.saveReportedProblems(getActivity());
		
		// save as reported problem message queue object
		ReportedProblemMessageQueue queue = ReportedProblemMessageQueue.getInstance(getActivity());
		queue.add(getActivity(), msg);
		queue.save(getActivity());
		
		// see if we can refresh the display
		refreshDiscussion();
		
		mCurrentUserMessage = "";
		// Clearing the box fires the TextWatcher, which disables the send button again.
		mUserMessageEditText.setText("");
		
		// trigger data post
		MccService service = getService();
		if (service != null) {
			service.sendData();
		}
		
		// hide soft keyboard
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mUserMessageEditText.getWindowToken(), 0);
		} catch (Exception e) {}
		
    	// post to scroll to bottom
    	mMessagesContainerScrollView.post(new Runnable() { 
	        // Posted so the scroll runs after the rows from refreshDiscussion have been laid out.
	        public void run() { 
	        	mMessagesContainerScrollView.fullScroll(View.FOCUS_DOWN); 
	        } 
	    });
	}
	
	public void launchSpeedtest() {
		Fragment fragment = new SpeedTestFragment();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		
		ft.addToBackStack("problem_speedtest");
		
		Bundle args = new Bundle();
		// The speed test gets this problem's uid as its "problem_uid" argument.
		args.putString("problem_uid", mProblemUid);
		fragment.setArguments(args);
		
	    // Replace whatever is in the fragment container with this fragment
	    // and give the fragment a tag name so we can find it later
	    ft.replace(R.id.fragment_container, fragment, "problem_speedtest").commit();
	}
	
	/**
	 * Refuses with an alert while a rail, road or walk route is being recorded; a null service or
	 * any failure during that check counts as not recording. Otherwise it requires location
	 * services before opening the route recorder.
	 */
	public void launchRouteTest() {
		// check if a route is currently being recorded
		boolean currentlyRecording = false;
		try {
			RouteTrackerManager routeTrackerManager = getService().getRouteTrackerManager();
			if (routeTrackerManager.isRecording()) {
				Route route = routeTrackerManager.getRoute();		
				// Only these three route types block a new route test; a recording of any other
				// type lets it go ahead.
				if (route.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_RAIL || route.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_ROAD || route.getRouteType() == RouteTrackerSetup.ROUTE_TYPE_WALK) {
					currentlyRecording = true;
				}
			}
		} catch (Exception e) {}
		
		if (currentlyRecording) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String title = getResources().getString(R.string.alert_route_recording_title);
			String message = getResources().getString(R.string.alert_route_recording_text);
			String positiveButton = getResources().getString(R.string.command_ok);
			builder.setTitle(title)
					.setMessage(message)
					.setPositiveButton(positiveButton, null);
			builder.create().show();
		} else if (!mLocationHelper.isLocationServiceAvailable()) {
			mLocationHelper.displayNoLocationServicesAlert();
		} else {
			// load route recording fragment
			RouteTrackerFragment fragment = new RouteTrackerFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// Set transition animation
			ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);		
			// add to backstack so we can return here
			ft.addToBackStack("myroutes");
			
		    // Replace whatever is in the fragment container with this fragment
		    // and give the fragment a tag name so we can find it later
		    ft.replace(R.id.fragment_container, fragment, "myroutes").commit();		
		}
	}
	
	public void openWebsiteLink(String url) {
		// Opens the address through any app that handles ACTION_VIEW for it.
		Intent intent = new Intent(Intent.ACTION_VIEW,  
				Uri.parse(url));
		getActivity().startActivity(intent);
	}
}
