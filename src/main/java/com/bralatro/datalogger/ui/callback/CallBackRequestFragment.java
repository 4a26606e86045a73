/*
 * Runs a three-screen callback request flow inside a ViewFlipper: pick an issue type (screen 0,
 * which also lists earlier requests), enter a name and a preferred time (screen 1), then see a
 * confirmation (screen 2). mCurrentScreen follows the flipper position. flipToNextView moves it
 * forward, and on reaching the confirmation it builds a CallbackRequest, stores it in
 * CallbackRequests, queues it in CallbackRequestQueue and refreshes the history list. goBack steps
 * backward and leaves the fragment from the first screen. onActivityCreated depends on mFlipper,
 * which is set in onCreateView, and on the views it finds through the activity.
 */
package com.bralatro.datalogger.ui.callback;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

public class CallBackRequestFragment extends BoundFragment implements GridActivityExtensions {

	/**
	 * The flipper's children must stay in the order of the CALL_BACK_* constants, because goBack
	 * uses CALL_BACK_REQUESTS directly as a child index.
	 */
	private ViewFlipper mFlipper;
	private EditText mNameEt;

	private CallBackIssueListAdapter mCallBackIssueListAdapter = null;
	private CallBackRequestHistoryListAdapter mCallBackRequestHistoryListAdapter = null;

	/**
	 * These carry the user's choices from the earlier screens into the request built in
	 * flipToNextView. mPreferableTime stays empty only if the spinner never reports a selection.
	 */
	private String mReportedIssue = "";
	private String mPreferableTime = "";

	/**
	 * This is incremented before each forward flip and decremented at the start of goBack.
	 */
	private int mCurrentScreen = CALL_BACK_REQUESTS;
	private static final int CALL_BACK_REQUESTS = 0;
	private static final int CALL_BACK_SCHEDULE = 1;
	private static final int CALL_BACK_SUCCESS = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_call_back, container, false);
		CommonResources.applyCustomTypeface(rootView);

		mFlipper = (ViewFlipper) rootView.findViewById(R.id.call_back_flipper);

		return rootView;
	}

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

		TextView headerTitle = (TextView) getActivity().findViewById(R.id.header_title_label);
		headerTitle.setVisibility(View.VISIBLE);
		headerTitle.setText(getString(R.string.icon_call_back));

		LinearLayout headerLeftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		headerLeftPanel.setVisibility(View.VISIBLE);
		ImageButton backBtn = (ImageButton) headerLeftPanel.findViewById(R.id.header_btn_back);
		backBtn.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				goBack();
			}
		});

		LinearLayout headerRightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
		headerRightPanel.setVisibility(View.GONE);

        // All the wiring sits in one try block, so a missing view or resource is logged and the
        // steps after it stay unwired instead of crashing the activity.
        try {

			mCallBackIssueListAdapter = new CallBackIssueListAdapter(getActivity());
			ListView issueTypesList = (ListView) getActivity().findViewById(R.id.call_back_issue_list);
			issueTypesList.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
			issueTypesList.setAdapter(mCallBackIssueListAdapter);

			//Handle issue type selection
			issueTypesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg2 is the clicked row position. The adapter returns the issue text for
					// that row, which becomes the request's issue type.
					mReportedIssue = (String) mCallBackIssueListAdapter.getItem(arg2);
					flipToNextView();
				}
			});

			//Initialise previously requested call backs
			mCallBackRequestHistoryListAdapter = new CallBackRequestHistoryListAdapter(getActivity());
			// The history list shows earlier requests on the first screen, and it is refreshed
			// after each new submission.
			ListView previousRequests = (ListView) getActivity().findViewById(R.id.call_back_history_list);
			previousRequests.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
			previousRequests.setAdapter(mCallBackRequestHistoryListAdapter);

			//Set up schedule a call back page
			final ViewGroup scheduleViews = (ViewGroup) getActivity().findViewById(R.id.call_back_requests_view2);

			((TextView)scheduleViews.findViewById(R.id.call_back_issue_type)).setText(String.format(getString(R.string.callback_request_call_issue), mReportedIssue));

			// The issue label just above is filled while mReportedIssue is still empty.
			// flipToNextView rewrites it once an issue has been picked.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			// The stored MSISDN is shown as the number to be called back, and it is read again
			// when the request is built.
			String msisdn = MccServiceSettings.getMsisdn(getActivity());
			
			((TextView)scheduleViews.findViewById(R.id.call_back_phone_number)).setText(String.format(getString(R.string.callback_request_call_number), msisdn));
			
			mNameEt = ((EditText)scheduleViews.findViewById(R.id.call_back_name_field));
			// The "userName" key is shared with flipToNextView, which updates it after a
			// submission. Its empty default leaves the field blank on first use.
			String userName = sharedPreferences.getString("userName", "");
			mNameEt.setText(userName);

			Spinner timeSpinner = ((Spinner)scheduleViews.findViewById(R.id.schedule_call_time_spinner));
			timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
					// The spinner position indexes R.array.values_call_back_call_time, so the
					// spinner entries must be in the same order as that array.
					mPreferableTime = getResources().getStringArray(R.array.values_call_back_call_time)[position];
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// With nothing selected, the first value of the array is used.
					mPreferableTime = getResources().getStringArray(R.array.values_call_back_call_time)[0];
				}
			});

			//Submit button handler
			Button button = ((Button)scheduleViews.findViewById(R.id.call_back_submit_request));
			button.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
				button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The only check is a non-empty name field. If it passes, the flow moves to
					// the confirmation screen and the request is submitted.
					if (mNameEt.length() > 0) {
						flipToNextView();
					} else {
						// The dialog's OK button only closes it, so the user stays on the schedule
						// screen to enter a name.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					    builder.setMessage(getString(R.string.callback_request_name_undefined_message))
					           .setTitle(getString(R.string.callback_request_name_undefined_title))
					           .setNegativeButton(
					            getResources().getString(R.string.command_ok),
					            new android.content.DialogInterface.OnClickListener() {
					             public void onClick(
					               DialogInterface dialog, int which) {
					              return;
					             }
					            }
					           );

					    builder.create().show();
					}
				}
			});

			//Set up flipper the last screen shown to the user
			final ViewGroup successViews = (ViewGroup) getActivity().findViewById(R.id.call_back_requests_view3);

			((TextView)successViews.findViewById(R.id.generic_outcome_message)).setText(getString(R.string.callback_request_success_message));

			// The button variable is reused for the confirmation screen's OK button, which returns
			// to the first screen through goBack.
			button = ((Button)successViews.findViewById(R.id.generic_ok_button));
			button.setBackgroundDrawable(CommonResources.getStandardButtonDrawable(getActivity()));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					goBack();
				}
			});

        } catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
        }
    }

	/**
	 * Lists stored callback requests in the uid order given by
	 * CallbackRequests.getSortedUids(true). It reloads that order whenever its size no longer
	 * matches the store.
	 */
	private class CallBackRequestHistoryListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private CallbackRequests callbackRequests;
		private ArrayList<String> sortedUids = null;
		/**
		 * These are themed icon ids for five attributes. getView uses index 0 for queued requests
		 * and index 1 for sent ones.
		 */
		private int[] iconResourceIds;
		private Context mContext;
		
		public CallBackRequestHistoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			callbackRequests = CallbackRequests.getInstance(context);
			sortedUids = callbackRequests.getSortedUids(true);
			int[] attrs = new int[] {
				R.attr.problemQueuedIcon,
				R.attr.problemSentIcon,
				R.attr.problemReportUnreadIcon,
				R.attr.problemReportReadIcon,
				R.attr.problemReportExtraIcon
			};
			iconResourceIds = ThemeTools.getThemedResourceIds(context, attrs);
			
			mContext = context;
		}

		@Override
		public void notifyDataSetChanged() {
			// Any failure while reloading is ignored, and the list keeps its previous order.
			try {
				sortedUids = callbackRequests.getSortedUids(true);
				super.notifyDataSetChanged();
			} catch (Exception e) {
			}
		}
		
		@Override
		public int getCount() {
			try {
				// The size comparison picks up requests added elsewhere even without
				// notifyDataSetChanged. A change that leaves the count the same is seen only after
				// notifyDataSetChanged.
				if (callbackRequests.size() != sortedUids.size()) {
					sortedUids = callbackRequests.getSortedUids(true);
				}
				return sortedUids.size();
			} catch (Exception e) {
			}
			// Any exception, for example a null uid list, makes the list show zero rows.
			return 0;
		}

		@Override
		public Object getItem(int position) {
			try {
				if (callbackRequests.size() != sortedUids.size()) {
					sortedUids = callbackRequests.getSortedUids(true);
				}
				// Out-of-range positions and other failures fall through to a null return, which
				// getView skips.
				String uid = sortedUids.get(position);
				return callbackRequests.get(uid);
			} catch (Exception e) {
				
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, so every row reports 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A recycled row view is reused. Otherwise a new one is inflated without a parent.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.standard_list_item2, null);
			}
			
			ImageView icon = (ImageView) convertView.findViewById(R.id.image);
			TextView topText = (TextView) convertView.findViewById(android.R.id.text1);
			TextView bottomText = (TextView) convertView.findViewById(android.R.id.text2);
			
			CommonResources.applyCustomTypeface(convertView);

			CallbackRequest request = (CallbackRequest) getItem(position);
			if (request != null) {
				
				int resourceId = 0;
				int state = request.getState();

				// Clearing the tag first stops a recycled row from keeping an earlier request's
				// uid. Only queued and sent requests get their uid as the tag.
				convertView.setTag(null);
				
				switch (state) {
				case CallbackRequest.CALLBACK_QUEUED:
					convertView.setTag(request.getUid());
					resourceId = iconResourceIds[0];
					break;
				case CallbackRequest.CALLBACK_SENT:
					convertView.setTag(request.getUid());
					resourceId = iconResourceIds[1];
					break;
				default:
					break;
				}

				// A resourceId of 0 means the state matched neither case, and the icon is left
				// untouched. The colours come from the theme, with the basic light colours as
				// fallbacks.
				if (resourceId > 0) {
					final int topColour = ThemeTools.getThemedColor(mContext,
							R.attr.iconTopColour,
							R.color.basicLightIconTopColour);
					final int bottomColour = ThemeTools.getThemedColor(mContext,
							R.attr.iconBottomColour,
							R.color.basicLightIconBottomColour);
					final int highlightColour = ThemeTools.getThemedColor(
							mContext, R.attr.iconHighlightColour,
							R.color.basicLightIconHighlightColour);

					// The cached base bitmap gets the top and bottom colour overlay. A highlighted
					// copy is then tinted in a single highlight colour.
					Bitmap bmap = BitmapCache.getInstance()
							.loadBitmapWithColourOverlay(getResources(),
									resourceId, topColour, bottomColour);
					Bitmap bmapHighlighted = ThemeTools.applyColourOverlay(
							bmap, highlightColour, highlightColour);

					// Set the drawable background with states to highlight when
					// pressed
					StateListDrawable stateListDrawable = new StateListDrawable();
					// The pressed state is added before WILD_CARD because StateListDrawable uses
					// the first state that matches, and a wildcard placed first would always win.
					stateListDrawable
							.addState(
									new int[] { android.R.attr.state_pressed },
									new BitmapDrawable(getResources(),
											bmapHighlighted));
					stateListDrawable.addState(StateSet.WILD_CARD,
							new BitmapDrawable(getResources(), bmap));

					icon.setImageDrawable(stateListDrawable);
				}
				// This builds the row title. For example, a header label L and the issue "Billing"
				// give "L - Billing".
				topText.setText(String.format("%1$s - %2$s", getString(R.string.icon_call_back), request.getmIssueType()));
				bottomText.setText(BralatroTools.utcToWordyTimestamp(request.getTimestamp()));
			}
			return convertView;
		}

	}
	
	/**
	 * Lists the issue types from R.array.values_call_back_issue_type. Each row takes its icon by
	 * position from five themed attributes, in the order shown below.
	 */
	private class CallBackIssueListAdapter extends BaseAdapter {

		private String[] mIssueTypes;
		private LayoutInflater mInflater;
		private int[] issueTypeIconsRes;
		private Context mContext;

		public CallBackIssueListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mIssueTypes = getResources().getStringArray(R.array.values_call_back_issue_type);
			
			int[] attrs2 = new int[] {
				R.attr.usageIssueIcon,
				R.attr.upgradeIssueIcon,
				R.attr.billIssueIcon,
				R.attr.technicalIssueIcon,
				R.attr.anotherProblemIcon
			};
			issueTypeIconsRes = ThemeTools.getThemedResourceIds(context, attrs2);

			mContext = context;
		}

		@Override
		public int getCount() {
			// A null array yields an empty list instead of a crash.
			if (mIssueTypes == null) {
				return 0;
			}
			return mIssueTypes.length;
		}

		@Override
		public Object getItem(int position) {
			// The returned string is what the fragment stores as mReportedIssue.
			return mIssueTypes[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.standard_list_item, null);
			}

			ImageView icon = (ImageView) convertView.findViewById(R.id.image);
			TextView text = (TextView) convertView.findViewById(android.R.id.text1);
			
			// The custom font is applied only when it has been loaded. Otherwise the default
			// typeface remains.
			if (CommonResources.getNormalFont() != null) {
				text.setTypeface(CommonResources.getNormalFont());
			}

            final int topColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
            final int bottomColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
            final int highlightColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

            // The row position selects the icon, so the icon attributes must be in the same order
            // as the issue type array.
            Bitmap bmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), issueTypeIconsRes[position], topColour, bottomColour);
            Bitmap bmapHighlighted = ThemeTools.applyColourOverlay(bmap, highlightColour, highlightColour);

            // Set the drawable background with states to highlight when pressed
            StateListDrawable stateList = new StateListDrawable();
            stateList.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getResources(), bmapHighlighted));
            stateList.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), bmap));

            icon.setImageDrawable(stateList);

			if (mIssueTypes != null) {
				text.setText(mIssueTypes[position]);
			}
			
			return convertView;
		}
	}

	/**
	 * This screen has no download to offer, so both download hooks return null.
	 */
	@Override
	public String getDownloadRequest(Context context, DataCollection set) {
		return null;

	}

	@Override
	public String getDownloadUrl(Context context, DataCollection set) {
		return null;
	}

	@Override
	public int getRequirements() {
		// Reports the DISABLE_WITH_COMPETITOR_SIM requirement flag for this screen.
		return DISABLE_WITH_COMPETITOR_SIM;
	}


	/**
	 * Shows the backward animation, then decides where to go from the flipper's current child
	 * rather than from mCurrentScreen.
	 */
	private void goBack() {

		mFlipper.setInAnimation(getActivity(), R.anim.pop_enter);
        mFlipper.setOutAnimation(getActivity(), R.anim.pop_exit);
		mCurrentScreen--;
		int currentViewId = mFlipper.getCurrentView().getId();
		if (currentViewId == R.id.call_back_requests_view1) {
			FragmentManager fm = getFragmentManager();
			if (fm != null) {
				// Leaving the first screen pops this fragment off the back stack. The manager is
				// null when the fragment is detached, and then nothing happens.
				fm.popBackStack();
			}
			return;
		} else if (currentViewId == R.id.call_back_requests_view3) {
			// From the confirmation screen, the flow jumps straight to the first screen and resets
			// the counter, rather than going back to the schedule screen.
			mFlipper.setDisplayedChild(CALL_BACK_REQUESTS);
			mCurrentScreen = CALL_BACK_REQUESTS;
		} else {
			mFlipper.showPrevious();
		}
	}

	/**
	 * Shows the forward animation, increments mCurrentScreen, does the work for the screen being
	 * entered, and then shows the next child.
	 */
	private void flipToNextView() {
        mFlipper.setInAnimation(getActivity(), R.anim.enter);
        mFlipper.setOutAnimation(getActivity(), R.anim.exit);

		String uid;
		long timestamp;
		SharedPreferences sharedPreferences;
		String name;
		String msisdn;
		
		mCurrentScreen++;
		switch (mCurrentScreen) {
			case CALL_BACK_REQUESTS:
				break;
			case CALL_BACK_SCHEDULE:
				// Rewrites the issue label now that mReportedIssue holds the chosen issue.
				ViewGroup scheduleViews = (ViewGroup) getActivity().findViewById(R.id.call_back_requests_view2);
				((TextView)scheduleViews.findViewById(R.id.call_back_issue_type)).setText(String.format(getString(R.string.callback_request_call_issue), mReportedIssue));
				break;
			case CALL_BACK_SUCCESS:
				timestamp = BralatroTools.currentTimeMillis();
				RegistrationManager registrationManager = RegistrationManager.getInstance(getActivity()); 
				RegistrationDetails regDetails = registrationManager.getRegistrationDetails();
				uid = regDetails.getRegistrationId();
				// The uid is the registration id plus the timestamp. It falls back to the
				// installation id when there is no registration id, so id "R1" at time 1234 gives
				// "R1-1234".
				uid = (uid != null) ? uid + "-" + timestamp : regDetails.getInstallationId() + "-" + timestamp;
				name = mNameEt.getText().toString();
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
				msisdn = MccServiceSettings.getMsisdn(getActivity());
				
				// A new request always starts in CALLBACK_QUEUED, as set by its constructor.
				CallbackRequest request = new CallbackRequest(uid, timestamp, mReportedIssue, name, msisdn, mPreferableTime);
				CallbackRequests callbackRequests = CallbackRequests.getInstance(getActivity());
				// The request is added and saved to the store before it is queued, so it appears
				// in the history list even before it is sent.
				callbackRequests.add(request);
				callbackRequests.saveCallbackRequests(getActivity());
				
				CallbackRequestQueue queue = CallbackRequestQueue.getInstance(getActivity());
				queue.add(getActivity(), request);
			
				//Store user name so it can be used as default next time round.
				if (!sharedPreferences.getString("userName", "").equals(mNameEt.getText().toString())) {
					// The name is written only when it differs from the stored one, and it
					// pre-fills the field next time.
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("userName", name);
					editor.apply();
				}

				ListView previousRequests = (ListView) getActivity().findViewById(R.id.call_back_history_list);
				previousRequests.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
				((CallBackRequestHistoryListAdapter)previousRequests.getAdapter()).notifyDataSetChanged();
				previousRequests.invalidate();
				break;
			default:
				break;
		}
		// Every case, including the ones that do nothing, ends by showing the next flipper child.
		mFlipper.showNext();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Hides the soft keyboard for the name field. Any failure, such as a null activity or an
		// unset field, is ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mNameEt.getWindowToken(),InputMethodManager.RESULT_UNCHANGED_SHOWN);
		} catch (Exception e) {
			// Nothing to do
		}
	}
}
