/*
 * Shows a list of building types with themed icons and, when one is tapped, opens
 * MyBuildingsNameFragment for it. onActivityCreated sets up the shared header and the list. The
 * inner adapter serves labels, numeric type values and icons from three arrays read by position. A
 * tap passes the item id, which is the type value, as building_type, and uses the tapped position
 * to pick the matching hint string. The name fragment replaces this one on the back stack, so back
 * navigation there returns here.
 */
package com.bralatro.datalogger.ui.mybuildings;

import android.content.Context;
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
import com.bralatro.mcc.api.ui.BoundFragment;

public class MyBuildingsTypeFragment extends BoundFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_my_buildings_type_selector, container, false);
        CommonResources.applyCustomTypeface(v);
        
        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The header views belong to the activity and are shared between screens, so each is set
		// explicitly: small logo shown, large logo hidden, title set to this screen's label.
		getActivity().findViewById(R.id.header_title_logo_small).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.header_title_logo_large).setVisibility(View.GONE);

		TextView titleLabel = (TextView) getActivity().findViewById(R.id.header_title_label);
		titleLabel.setVisibility(View.VISIBLE);
		titleLabel.setText(getString(R.string.icon_my_buildings));

		final LinearLayout leftPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_left_panel);
		leftPanel.setVisibility(View.VISIBLE);
		ImageButton btn = (ImageButton) leftPanel.findViewById(R.id.header_btn_back);
		btn.setImageDrawable(CommonResources.getNavigationBackButtonDrawable(getActivity()));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		LinearLayout rightPanel = (LinearLayout) getActivity().findViewById(R.id.header_btn_right_panel);
		// INVISIBLE hides the right panel's buttons but keeps its space in the layout.
		rightPanel.setVisibility(View.INVISIBLE);

		final BuildingTypesAdapter m = new BuildingTypesAdapter(getActivity());
		ListView list = (ListView) getView().findViewById(android.R.id.list);
        list.setSelector(CommonResources.getListItemBackgroundDrawable(getActivity()));
        list.setAdapter(m);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// The id is the value from the building type values array at this position and
				// becomes the type; the position indexes the hints array.
				displayBuildingNameFragment((int)l, i);
			}
		});
	}

	/**
	 * The fragment manager is null when the fragment is not attached, and in that case nothing
	 * happens.
	 */
	public void goBack() {
		FragmentManager fm = getFragmentManager();
		if (fm!=null) {
			fm.popBackStack();
		}
	}

	private void displayBuildingNameFragment(int buildingType, int index) {
		Fragment fragment = new MyBuildingsNameFragment();

		// Create new fragment and transaction
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);

		// Add this transaction to the back stack
		transaction.addToBackStack("mybuildings_name");
		
		// The hints array needs an entry at every position the list shows, otherwise this lookup
		// throws.
		String [] hints = getResources().getStringArray(R.array.hints_building_types);
		String hint = hints[index];
		
		Bundle args = new Bundle();
		args.putInt("building_type", buildingType);
		args.putString(MyBuildingsNameFragment.EXTRA_HINT, hint);
		
		fragment.setArguments(args);
		
		transaction.replace(R.id.fragment_container, fragment, "mybuildings_name").commit();
	}

    /**
     * Labels, values and icon attributes are parallel arrays read by position; getCount follows
     * the labels, so the values array and the eight icon attributes must cover at least as many
     * positions.
     */
    private class BuildingTypesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        
        private int[]  buildingTypeIconsRes  = null;
        private String[] buildingTypes		 = null;
    	private int[] buildingTypesValues	 = null;
        
        public BuildingTypesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            buildingTypes 		 = context.getResources().getStringArray(R.array.labels_building_types);
            buildingTypesValues  = context.getResources().getIntArray(R.array.values_building_types);

            // The attribute order must match the order of the label and value arrays, since
            // position i of each describes the same type.
            buildingTypeIconsRes = ThemeTools.getThemedResourceIds(context, new int[]{ R.attr.buildingTypeIconHome, R.attr.buildingTypeIconOffice, R.attr.buildingTypeIconCottage, R.attr.buildingTypeIconMall, R.attr.buildingTypeIconCafe, R.attr.buildingTypeIconUniversity, R.attr.buildingTypeIconSports, R.attr.buildingTypeIconOther });
            
            mContext = context;
        }

        @Override
        public int getCount() {
        	return buildingTypes.length;
        }

        @Override
        public Object getItem(int position) {
            return buildingTypes[position];
        }

        @Override
        public long getItemId(int position) {
            return buildingTypesValues[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and a reused row has its text and icon overwritten below, so
            // nothing from its previous position stays visible.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.home_list_item_view, null);
            }

            TextView text = (TextView) convertView.findViewById(android.R.id.text1);
            text.setText(buildingTypes[position]);
            // The custom font is applied only when one is available; otherwise the row keeps the
            // layout's typeface.
            if (CommonResources.getNormalFont()!=null) {
                text.setTypeface(CommonResources.getNormalFont());
            }
            
            final ImageView icon = (ImageView) convertView.findViewById(android.R.id.icon);
            
            int		   iconTopColour	  = ThemeTools.getThemedColor(mContext, R.attr.iconTopColour, R.color.basicLightIconTopColour);
            int        iconBottomColour   = ThemeTools.getThemedColor(mContext, R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
            int        iconHighlightColour= ThemeTools.getThemedColor(mContext, R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);
            
        	Bitmap bitmap, bitmapHighlight;
   			// The base icon is the themed image tinted with the top and bottom colours; the
   			// pressed version is that bitmap tinted again with the highlight colour in both
   			// positions.
   			bitmap = BitmapCache.getInstance().loadBitmapWithColourOverlay(getResources(), buildingTypeIconsRes[position], iconTopColour, iconBottomColour);
   			bitmapHighlight = ThemeTools.applyColourOverlay(bitmap, iconHighlightColour, iconHighlightColour);
   			StateListDrawable drawable = new StateListDrawable();
			// StateListDrawable uses the first state that matches, so the pressed entry must come
			// before the wildcard, which matches every state.
			drawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(MyBuildingsTypeFragment.this.getResources(), bitmapHighlight));
			drawable.addState(StateSet.WILD_CARD, new BitmapDrawable(MyBuildingsTypeFragment.this.getResources(), bitmap));
			icon.setImageDrawable(drawable);
			
            return convertView;
        }
    }
}
