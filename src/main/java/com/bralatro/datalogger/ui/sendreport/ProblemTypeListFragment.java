/*
 * Shows a themed list of problem types for a report. When a row is tapped, it passes that type's
 * id, label and icon to an IndoorOutdoorFragment pushed onto the back stack. onActivityCreated
 * picks icon resources for the theme, sets up the host activity's shared header (logo, title, back
 * button, right panel) and attaches a ProblemTypesAdapter, which loads its own labels, ids and
 * icons for the theme. The click listener stores the tapped row's id, label and icon in the three
 * mEventType fields, and displayIndoorOutdoorFragment then copies those fields into the new
 * fragment's arguments. Header views are looked up in the activity, so they must exist before
 * onActivityCreated runs.
 */
package com.bralatro.datalogger.ui.sendreport;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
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

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

public class ProblemTypeListFragment extends BoundFragment implements GridActivityExtensions {

    /**
     * Argument keys read by the next screen; RecentProblemsFragment writes its detected problem
     * under the same first three keys.
     */
    public static final String EXTRA_EVENT_TYPE_ID = "eventTypeId";
    public static final String EXTRA_EVENT_TYPE_ICON_RES_ID = "eventTypeIconResId";
    public static final String EXTRA_EVENT_TYPE_STRING = "eventTypeString";
    public static final String EXTRA_IS_INDOORS = "isIndoors";
    /**
     * Selection from the most recent row tap; stays 0, empty and 0 until a row is clicked, and is
     * what displayIndoorOutdoorFragment copies into the arguments.
     */
    private int mEventTypeId = 0;
    private String mEventTypeReadableString = "";
    private int mEventTypeIconResId = 0;
    /**
     * Themed icon ids indexed by list position; null until onActivityCreated fills them, and the
     * click listener reads them by row position.
     */
    private int[] problemTypeIconsRes = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager, not the inflater, adds the returned
        // view to the container.
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_report_a_problem_list,container, false);
        CommonResources.applyCustomTypeface(root);
        return root;
    }

    /**
     * Runs once both the fragment view and the activity exist, so getView() and the activity's
     * header views can be found here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Icon set depends on the active theme: the Zain themes, then Kyivstar, otherwise the
        // default array.
        TypedArray problemTypeIcons = null;
        if (ThemeTools.getTheme(getActivity()) == R.style.ZainTheme || ThemeTools.getTheme(getActivity()) == R.style.ZainPlayTheme) {
            problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types_zain);
        } else if (ThemeTools.getTheme(getActivity()) == R.style.KyivstarUaTheme || ThemeTools.getTheme(getActivity()) == R.style.KyivstarUaTheme) {
            problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types_kyivstar);
        } else {
            problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types);
        }

        // Resource ids are copied out before recycle(); an entry that is not a resource reference
        // gives 0.
        int[] problemTypeIconsResIds = new int[problemTypeIcons.length()];
        for (int loop = 0; loop < problemTypeIconsResIds.length; loop++) {
            problemTypeIconsResIds[loop] = problemTypeIcons.getResourceId(loop, 0);
        }
        // The TypedArray must be recycled exactly once, and must not be read afterwards.
        problemTypeIcons.recycle();
        // ThemeTools maps the base ids to the theme's versions; the click listener reads this
        // array by row position.
        problemTypeIconsRes = ThemeTools.getThemedResourceIds(getActivity(), problemTypeIconsResIds);


        // Logo in title bar
        View headerTitleLogoSmall = getActivity().findViewById(R.id.header_title_logo_small);
        headerTitleLogoSmall.setVisibility(View.VISIBLE);
        View headerTitleLogoLarge = getActivity().findViewById(R.id.header_title_logo_large);
        headerTitleLogoLarge.setVisibility(View.GONE);

        // Label in title bar
        TextView headerTitleLabel = (TextView)getActivity().findViewById(R.id.header_title_label);
        headerTitleLabel.setVisibility(View.VISIBLE);
        // The title falls back to the icon_report_a_problem string when the theme has no
        // gridReportProblemLabel; a non-null "title_string" argument then overrides either.
        String titleString = ThemeTools.getThemedString(getActivity(), R.attr.gridReportProblemLabel, getString(R.string.icon_report_a_problem));
        headerTitleLabel.setText(titleString);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String passedTitleString = bundle.getString("title_string");
            if (passedTitleString != null) {
                headerTitleLabel.setText(passedTitleString);
            }
        }

        // Back button in title bar
        LinearLayout headerLeftPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_left_panel);
        headerLeftPanel.setVisibility(View.VISIBLE);
        ImageButton headerBackButton = (ImageButton)headerLeftPanel.findViewById(R.id.header_btn_back);
        headerBackButton.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
        // The back button pops this screen off the stack, returning to whichever fragment pushed
        // it.
        headerBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Hide right side of header panel
        LinearLayout headerRightPanel = (LinearLayout)getActivity().findViewById(R.id.header_btn_right_panel);
        headerRightPanel.setVisibility(View.GONE);

        // The adapter picks its labels, ids and icons from the theme in its own constructor,
        // separately from the icon array above.
        ProblemTypesAdapter adapter = new ProblemTypesAdapter(getActivity());
        ListView problemTypeListView = (ListView)getView().findViewById(android.R.id.list);
        // The themed selector drawable gives the pressed and focused row background.
        problemTypeListView.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        problemTypeListView.setAdapter(adapter);
        problemTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The id is the row's entry in the adapter's values array, not the position. For
                // example, tapping row 2 whose value is 7 stores 7.
                mEventTypeId = (int)id;
                // The label and icon are looked up by row position, so these arrays need at least
                // as many entries as the adapter has rows.
                String[] problemTypes = getResources().getStringArray(R.array.labels_problem_types_kyivstar);
                mEventTypeReadableString = problemTypes[position];
                mEventTypeIconResId = problemTypeIconsRes[position];

                // The selection fields are set before this call, because it reads them into the
                // new fragment's arguments.
                displayIndoorOutdoorFragment();
            }
        });

    }

    /**
     * Pops the top back-stack entry; does nothing when the fragment is not attached to a manager.
     */
    public void goBack() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
        }
    }

    /**
     * Replaces the content of fragment_container with IndoorOutdoorFragment, carrying the stored
     * selection. Adding the transaction to the back stack lets goBack or the system back button
     * return to this list.
     */
    private void displayIndoorOutdoorFragment() {
        Fragment fragment = new IndoorOutdoorFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Animations in order: entering and exiting views on push, then entering and exiting views
        // on pop.
        transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        transaction.addToBackStack("reportaproblem_indooroutdoor");
        Bundle args = new Bundle();
        args.putInt(EXTRA_EVENT_TYPE_ID, mEventTypeId);
        args.putInt(EXTRA_EVENT_TYPE_ICON_RES_ID, mEventTypeIconResId);
        args.putString(EXTRA_EVENT_TYPE_STRING, mEventTypeReadableString);
        fragment.setArguments(args);
        transaction.replace(R.id.fragment_container, fragment, "reportaproblem_indooroutdoor");
        transaction.commit();
    }

    /**
     * Adapter over parallel arrays read by position: labels give the count and row text, values
     * give the item id, and icons give the row image.
     */
    private class ProblemTypesAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        private String[] problemTypes = null;
        private int[] problemTypesValues = null;
        /**
         * Shadows the fragment's field of the same name, so inside the adapter this copy is the
         * one used.
         */
        private int[] problemTypeIconsRes = null;

        public ProblemTypesAdapter(Context context) {
            super();

            mInflater = LayoutInflater.from(context);

            // Theme picks matching icons, labels and values; the Telenor branch uses the default
            // icons and values with its own labels.
            TypedArray problemTypeIcons = null;
            if (ThemeTools.getTheme(context) == R.style.TelenorMmTheme || ThemeTools.getTheme(context) == R.style.TelenorMmTheme) {
                problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types);
                problemTypes = context.getResources().getStringArray(R.array.labels_problem_types_telenormm);
                problemTypesValues = context.getResources().getIntArray(R.array.values_problem_types);
            } else if (ThemeTools.getTheme(context) == R.style.ZainTheme|| ThemeTools.getTheme(context) == R.style.ZainPlayTheme) {
                problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types_zain);
                problemTypes = context.getResources().getStringArray(R.array.labels_problem_types_zain);
                problemTypesValues = context.getResources().getIntArray(R.array.values_problem_types_zain);
            } else if (ThemeTools.getTheme(context) == R.style.KyivstarUaTheme|| ThemeTools.getTheme(context) == R.style.KyivstarUaTheme) {
                problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types_kyivstar);
                problemTypes = context.getResources().getStringArray(R.array.labels_problem_types_kyivstar);
                problemTypesValues = context.getResources().getIntArray(R.array.values_problem_types_kyivstar);
            } else {
                problemTypeIcons = getResources().obtainTypedArray(R.array.icons_problem_types);
                problemTypes = context.getResources().getStringArray(R.array.labels_problem_types);
                problemTypesValues = context.getResources().getIntArray(R.array.values_problem_types);
            }

            // Same copy-then-recycle step as in onActivityCreated: ids are read before the
            // TypedArray is released.
            int[] problemTypeIconsResIds = new int[problemTypeIcons.length()];
            for (int loop = 0; loop < problemTypeIconsResIds.length; loop++) {
                problemTypeIconsResIds[loop] = problemTypeIcons.getResourceId(loop, 0);
            }
            problemTypeIcons.recycle();
            problemTypeIconsRes = ThemeTools.getThemedResourceIds(context, problemTypeIconsResIds);

            mContext = context;
        }

        @Override
        public int getCount() {
            // The row count comes from the labels, so the values and icon arrays must be at least
            // this long.
            return problemTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return problemTypes[position];
        }

        @Override
        public long getItemId(int position) {
            // Returns the problem-type value, which the click listener receives as its id
            // argument.
            return problemTypesValues[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only inflated when none is offered; every field below
            // is set again either way, so no stale content remains.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.standard_list_item, null);
            }

            TextView title = (TextView)convertView.findViewById(android.R.id.text1);
            title.setText(problemTypes[position]);

            // The custom font is applied only when one has been loaded; otherwise the layout's
            // typeface stays.
            if (CommonResources.getNormalFont() != null) {
                title.setTypeface(CommonResources.getNormalFont());
            }

            ImageView icon = (ImageView)convertView.findViewById(R.id.image);

            // Each colour falls back to a fixed resource colour when the theme does not define the
            // attribute.
            int topColour = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
            int bottomColour = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
            int selectedColour = ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
            // The normal icon is the cached bitmap with a top-to-bottom colour overlay. The
            // pressed icon overlays the highlight colour at both ends, giving one flat colour.
            Bitmap normalBitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), problemTypeIconsRes[position], topColour, bottomColour);
            Bitmap pressedBitmap = ThemeTools.applyColourOverlay(normalBitmap, selectedColour, selectedColour);
            StateListDrawable stateListIcon = new StateListDrawable();
            // The pressed state is added before the wildcard because StateListDrawable uses the
            // first matching entry. In the opposite order the wildcard would match every state.
            stateListIcon.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(ProblemTypeListFragment.this.getResources(), pressedBitmap));
            stateListIcon.addState(StateSet.WILD_CARD, new BitmapDrawable(ProblemTypeListFragment.this.getResources(), normalBitmap));
            icon.setImageDrawable(stateListIcon);

            return convertView;
        }
    }

    @Override
    public String getDownloadUrl(Context context, DataCollection output) {
        return null;
    }

    @Override
    public String getDownloadRequest(Context context, DataCollection output) {
        // Always returns null.
        return null;
    }

    @Override
    public int getRequirements() {
        // Returns a fixed value to callers of GridActivityExtensions.
        return 16900;
    }
}
