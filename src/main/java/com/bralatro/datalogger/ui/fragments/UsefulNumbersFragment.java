/*
 * Shows a tappable list of named phone numbers read from a themed string attribute, and passes the
 * chosen number to the phone app. onActivityCreated parses that string into two parallel lists,
 * names and numbers, which the inner adapter reads through getDepartments and getPhoneNumbers. The
 * two lists must stay the same length, because the row count comes from the names and each item
 * comes from the numbers. The header back button pops the fragment back stack.
 */
package com.bralatro.datalogger.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;

public class UsefulNumbersFragment extends BoundFragment implements
		GridActivityExtensions {

	private String mLabel;
	/**
	 * Parallel to mPhoneNum: entry i names the number at entry i.
	 */
	private ArrayList<String> mDepartments;

	private ArrayList<String> mPhoneNum;

	private UsefulNumbersListAdapter mUsefulNumbersListAdapter = null;

	public UsefulNumbersFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return (ViewGroup) inflater.inflate(R.layout.fragment_useful_numbers,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			String title = args.getString("title_string");

			if (title != null) {
				mLabel = title;
			}
		}

		ImageButton back = (ImageButton) getActivity().findViewById(
				R.id.header_btn_back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		// The lists are replaced with empty ones on each call, so a re-created activity does not
		// append duplicate rows.
		mDepartments = new ArrayList<String>(0);
		mPhoneNum = new ArrayList<String>(0);


        // The attribute is resolved against the activity's theme, with "0" passed as the fallback
        // argument; a value with no ';', such as that one, fails on its first row as traced below,
        // leaving the list empty.
        String s = ThemeTools.getThemedString(getActivity(),
                R.attr.themeUsefulPhoneNumbers, "0");

        if (s.length()>0){

            // For example "Sales;123::Help;456" gives the rows "Sales;123" and "Help;456", which
            // yield the names Sales and Help with the numbers 123 and 456.
            String[] rows = s.split("::");
            // assume [name];[num]::[name];[num]::...

            try{

                for (String row : rows){
                    String[] split1 = row.split(";");
                    // The number is read before anything is added, so a row lacking ';' throws
                    // here while both lists are still the same length; the catch below then ends
                    // parsing and keeps only the rows already read.
                    String num = split1[1];
                    // the name may be a string resource name or literal text
                    if (getResources().getIdentifier(split1[0], "string", getActivity().getPackageName()) > 0) {
                        int i = getResources().getIdentifier(split1[0], "string", getActivity().getPackageName());
                        mDepartments.add(getString(i));
                    } else {
                        mDepartments.add(split1[0]);
                    }

                    mPhoneNum.add(num);
                }

            }catch (Exception e){
                // split error
                e.printStackTrace();
            }

        }

		// populate list
		mUsefulNumbersListAdapter = new UsefulNumbersListAdapter(this);

		// By default the call is placed directly (ACTION_CALL); for the two listed themes the
		// dialer only opens with the number filled in (ACTION_DIAL) and waits for the user.
		int theme = getActivity().getApplicationInfo().theme;
		final boolean useActionCall;
		if (theme == R.style.EsnUkTheme
                || theme == R.style.KyivstarUaTheme) {
			useActionCall = false;
		} else {
			useActionCall = true;
		}

		ListView listView = (ListView) getActivity().findViewById(
				R.id.useful_numbers_list);
		// Dividers are removed and the themed list background is used as the row selector.
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setSelector(CommonResources
				.getListItemBackgroundDrawable(getActivity()));
		listView.setAdapter(mUsefulNumbersListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// getItem returns the row's phone number, not its name.
				final String num = (String) mUsefulNumbersListAdapter
						.getItem(pos);
				BralatroTools.log(getClass().getName(), "Make Call: " + num);
				if (useActionCall) {
					startActivity(new Intent(Intent.ACTION_CALL, Uri
							.parse("tel:" + num)));
				} else {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri
							.parse("tel:" + num)));

				}
			}
		});
	}

	/**
	 * Go back to previous fragment.
	 */
	public void goBack() {
		// getFragmentManager returns null when the fragment is not attached, and then nothing
		// happens.
		FragmentManager fm = getFragmentManager();
		if (fm != null) {
			fm.popBackStack();
		}
	}

	/**
	 * Gets the displayed department names.
	 * 
	 * @return list of department names
	 */
	public ArrayList<String> getDepartments() {
		return mDepartments;
	}

	/**
	 * Gets the displayed phone numbers.
	 * 
	 * @return list of phone numbers
	 */
	public ArrayList<String> getPhoneNumbers() {
		return mPhoneNum;
	}

	@Override
	public int getRequirements() {
		// Reports the DISABLE_WITH_COMPETITOR_SIM requirement flag to the GridActivityExtensions
		// host.
		return DISABLE_WITH_COMPETITOR_SIM;
	}

	@Override
	public String getDownloadRequest(Context c, DataCollection dc) {

		// No download is tied to this screen, so both download hooks return null.
		return null;
	}

	@Override
	public String getDownloadUrl(Context c, DataCollection dc) {

		return null;
	}

	/**
	 * Holds the fragment itself and reads its lists on every call, so it always shows the lists
	 * the fragment currently holds.
	 */
	private class UsefulNumbersListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private UsefulNumbersFragment usefulNumbersFragment;

		public UsefulNumbersListAdapter(UsefulNumbersFragment uf) {
			inflater = LayoutInflater.from(getActivity());
			usefulNumbersFragment = uf;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;

			if (row == null) {
				// A recycled row is reused; only a null convertView inflates a new
				// standard_list_item2 layout.
				row = inflater.inflate(R.layout.standard_list_item2, null);
			}

			TextView me = (TextView) row.findViewById(android.R.id.text1);// Department
			TextView me2 = (TextView) row.findViewById(android.R.id.text2);// PhoneNum

			ImageView imgIcon = (ImageView) row.findViewById(R.id.phoneImage);

			imgIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.phone_icon));

			// A position beyond either list throws here and is caught, so a recycled row keeps its
			// old text.
			try {
				me.setText(usefulNumbersFragment.getDepartments()
						.get(position));
				me2.setText((String) getItem(position));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Fonts are applied only when CommonResources supplies them; otherwise the layout's
			// typeface stays.
			if (CommonResources.getNormalFont()!=null) {
                me.setTypeface(CommonResources.getNormalFont());
            }
			if (CommonResources.getBoldFont()!=null) {
                me2.setTypeface(CommonResources.getBoldFont());
            }


			return row;
		}

		@Override
		public int getCount() {

			// The count follows the names list, so getItem relies on the numbers list being at
			// least as long.
			return usefulNumbersFragment.getDepartments().size();
		}

		@Override
		public Object getItem(int position) {

			return usefulNumbersFragment.getPhoneNumbers().get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}
	}
}
