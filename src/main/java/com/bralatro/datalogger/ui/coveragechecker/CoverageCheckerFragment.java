/*
 * Shows the expected cellular coverage for one location, built from XML passed in through the
 * fragment arguments, and opens a map of coverage for a chosen technology. onActivityCreated loads
 * themed icon ids and reads the title, location and downloaded data from the arguments. parseData
 * then clears the container, adds headers and one row per coverage through addCoveragesToLayout,
 * and builds two 2G/3G/4G bit masks. A background GeocoderThread turns the location into a text
 * string and stores it on the fragment. displayCoverageCheckerLocationOnMap passes the masks,
 * location, title and that string to a map fragment that replaces this one on the back stack.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.datalogger.ui.CommonResources;
import com.bralatro.datalogger.ui.setup.GridActivityExtensions;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.types.DataCollection;
import com.bralatro.mcc.api.ui.BoundFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class CoverageCheckerFragment extends BoundFragment implements GridActivityExtensions {

	private static final String TAG = " CoverageCheckerFragment";
	
	/**
	 * Read from the "location" argument; while it is null, geocoding is not started and the map
	 * cannot be opened.
	 */
	private Location mLocation = null;
	
	/**
	 * Written by GeocoderThread from its own thread and stays empty until a lookup yields a first
	 * address line; the map gets whatever value is here at the moment it is opened.
	 */
	private String mLocationString = "";

	private String mDownloadedData = "";
	
	private String mLabel = null;
	
	private LinearLayout mContainerLayout = null;
	/**
	 * Indexed directly by a coverage's bar count (0 to 5) and icon index (0 to 2); the zero-filled
	 * arrays are replaced with themed ids in onActivityCreated.
	 */
	private int[] mCoverageBarsIconDrawables = new int[6];
	private int[] mCoverageTypeIconDrawables = new int[3];
	
	/**
	 * Bit masks of the CELL_TECHNOLOGY_* flags, rebuilt on every parseData call: supported gets a
	 * flag for every row of that technology, available only for rows with at least one bar.
	 * Example: a 3G row with 0 bars and a 4G row with 2 bars give supported 2|4 = 6 and available
	 * 4.
	 */
	private int mSupportedCoverages = 0;
	private int mAvailableCoverages = 0;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_coverage_checker, container, false);
	    
	    CommonResources.applyCustomTypeface(rootView);
	    
	    mContainerLayout = rootView.findViewById(R.id.coverage_checker_container);
	    
	    return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// These ids must be loaded before parseData runs, because addCoveragesToLayout indexes
		// both arrays while building rows.
		mCoverageBarsIconDrawables = ThemeTools.getThemedResourceIds(getActivity(), new int[] {R.attr.coverageBarsIcon0, R.attr.coverageBarsIcon1, R.attr.coverageBarsIcon2, R.attr.coverageBarsIcon3, R.attr.coverageBarsIcon4, R.attr.coverageBarsIcon5});
		mCoverageTypeIconDrawables = ThemeTools.getThemedResourceIds(getActivity(), new int[] {R.attr.coverageTypeIcon0, R.attr.coverageTypeIcon1, R.attr.coverageTypeIcon2});
		
		Bundle args = getArguments();
		
		if (args != null) {
			String label = args.getString("title_string");
			if (label != null) {
				mLabel = label;
			}
		}
		
		Button coverageButton = getView().findViewById(R.id.coverage_button);
		
		// Passing 0 on click lets the map method choose a technology from the phone's current
		// network type.
		if (CommonResources.getMappingSupported(getActivity()) &&
				CommonResources.getMappingEnabled(getActivity())) {
			coverageButton.setBackgroundDrawable(CommonResources.getSecondaryButtonDrawable(getActivity()));
			coverageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					displayCoverageCheckerLocationOnMap(0);
				}
			});
		} else {
			coverageButton.setVisibility(View.GONE);
		}
		
		if (args != null) {
			// parseData relies on mContainerLayout, so this step depends on onCreateView having
			// already run.
			mLocation = (Location) args.getParcelable("location");
			
			mDownloadedData = args.getString("downloaded_data");
			
			parseData(mDownloadedData);
		}

		int tmp = mSupportedCoverages;
		
		// get a geocoded address for the location
		if (mLocation != null) {
			// Geocoder.getFromLocation is a blocking call, so the lookup runs on its own thread
			// and reports back through setLocationString.
			GeocoderThread geocoderThread = new GeocoderThread(this, mLocation.getLatitude(), mLocation.getLongitude());
			geocoderThread.start();
		}
	}
	
	/**
	 * Pops the most recent back-stack entry, if there is a fragment manager.
	 */
	public void goBack() {
		FragmentManager fm = getFragmentManager();

		if (fm != null) {
			fm.popBackStack();
		}
	}
	
	/**
	 * Rebuilds the list each time it is called, so new XML replaces the old rows rather than
	 * appending to them. The "expected coverage" header appears once, above the first group that
	 * has any coverages. A single "no coverage data" header is shown when the parsed list is null
	 * or empty, or when no group has coverages. If the parser throws SAXException, the masks are
	 * already zero but the container has not yet been cleared, so earlier rows remain.
	 */
	public void parseData(String xmlString) {
		try {
			mSupportedCoverages = 0;
			mAvailableCoverages = 0;
			
			BralatroTools.logError(getClass().getName(), xmlString);
			
			CoverageCheckerXmlParser parser = new CoverageCheckerXmlParser();
			ArrayList<Coverages> coveragesList = parser.parse(xmlString);

			mContainerLayout.removeAllViews();
			
			if (coveragesList != null && coveragesList.size() > 0) {
				boolean hasDisplayedExpectedLabel = false;
				
				for (Iterator<Coverages> iterator = coveragesList.iterator(); iterator.hasNext();) {
					Coverages coverages = iterator.next();
	
					if (coverages != null) {

						if (coverages.size() > 0 && hasDisplayedExpectedLabel == false) {
							hasDisplayedExpectedLabel = true;
							TextView headerLayout = (TextView)getActivity().getLayoutInflater().inflate(R.layout.coverage_checker_header_layout, null);
							headerLayout.setText(R.string.coverage_checker_expected_coverage);
							CommonResources.applyCustomTypeface(headerLayout);
							mContainerLayout.addView(headerLayout);
						}

						addCoveragesToLayout(coverages);
						
						// Icon index 0, 1 and 2 map to the 2G, 3G and 4G flags; any other index
						// adds nothing to either mask.
						for (int i = 0; i < coverages.size(); i++) {
							Coverage coverage = coverages.getCoverage(i);
							
							if (coverage.getCoverageIcon() == 0) {
								mSupportedCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_2G;
								
								if (coverage.getCoverageBars() > 0) {
									mAvailableCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_2G;
								}
							} else if (coverage.getCoverageIcon() == 1) {
								mSupportedCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_3G;
								
								if (coverage.getCoverageBars() > 0) {
									mAvailableCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_3G;
								}
							} else if (coverage.getCoverageIcon() == 2) {
								mSupportedCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_4G;
								
								if (coverage.getCoverageBars() > 0) {
									mAvailableCoverages |= CoverageCheckerSite.CELL_TECHNOLOGY_4G;
								}
							}
						}
					}
				}

				if (hasDisplayedExpectedLabel == false) {
					TextView headerLayout = (TextView)getActivity().getLayoutInflater().inflate(R.layout.coverage_checker_header_layout, null);
					headerLayout.setText(R.string.coverage_checker_no_coverage_data);
					CommonResources.applyCustomTypeface(headerLayout);
					mContainerLayout.addView(headerLayout);
				}
			} else {
				TextView headerLayout = (TextView)getActivity().getLayoutInflater().inflate(R.layout.coverage_checker_header_layout, null);
				headerLayout.setText(R.string.coverage_checker_no_coverage_data);
				CommonResources.applyCustomTypeface(headerLayout);
				mContainerLayout.addView(headerLayout);
			}
		} catch (SAXException e) {
			// Not much we can do here. No data.
		}
	}
	
	/**
	 * Adds an optional label header for the group, then one clickable row per non-null coverage
	 * showing its name, subname, bars label, type icon and bars icon. Any exception is logged and
	 * ends the group, and rows already added stay in the container.
	 */
	public void addCoveragesToLayout(Coverages coverages) {
		try {
			LayoutInflater inflater = getActivity().getLayoutInflater();

			if (coverages.getLabel() != null && coverages.getLabel().length() > 0) {
				TextView headerLayout = (TextView)inflater.inflate(R.layout.coverage_checker_header_layout, null);
				CommonResources.applyCustomTypeface(headerLayout);
				headerLayout.setText(coverages.getLabel());
				mContainerLayout.addView(headerLayout);
			}
			
			for (int i = 0; i < coverages.size(); i++) {
				Coverage coverage = coverages.getCoverage(i);

				if (coverage != null) {
					final int icon = coverage.getCoverageIcon();
					
					RelativeLayout coverageLayout = (RelativeLayout)inflater.inflate(R.layout.coverage_checker_coverage_layout, null);
					
					if (coverageLayout != null) {
						CommonResources.applyCustomTypeface(coverageLayout);
						
						final int finalIcon = coverage.getCoverageIcon();
						
						coverageLayout.setClickable(true);
						coverageLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The icon is captured when the row is built; an index outside 0
								// to 2 passes 0, so the map picks a technology from the network
								// type.
								if (icon == 0) {
									displayCoverageCheckerLocationOnMap(CoverageCheckerSite.CELL_TECHNOLOGY_2G);
								} else if (icon == 1) {
									displayCoverageCheckerLocationOnMap(CoverageCheckerSite.CELL_TECHNOLOGY_3G);
								} else if (icon == 2) {
									displayCoverageCheckerLocationOnMap(CoverageCheckerSite.CELL_TECHNOLOGY_4G);
								} else {
									displayCoverageCheckerLocationOnMap(0);
								}
							}
						});
						
						ImageView coverageIcon = coverageLayout.findViewById(R.id.coverage_checker_coverage_icon);
						TextView coverageNameTextView = coverageLayout.findViewById(R.id.coverage_checker_coverage_name);
						TextView coverageSubnameTextView = coverageLayout.findViewById(R.id.coverage_checker_coverage_subname);
						TextView coverageBarsTextView = coverageLayout.findViewById(R.id.coverage_checker_coverage_bars_label);

						coverageNameTextView.setText(coverage.getName());
						coverageSubnameTextView.setText(coverage.getSubname());
						coverageBarsTextView.setText(coverage.getCoverageBarsLabel());
						
						BitmapCache bitmapCache = BitmapCache.getInstance();
						
						int colorTop = ThemeTools.getThemedColor(getActivity(), R.attr.iconTopColour, R.color.basicLightIconTopColour);
						int colorBottom = ThemeTools.getThemedColor(getActivity(), R.attr.iconBottomColour, R.color.basicLightIconBottomColour);
						int colorHighlight = ThemeTools.getThemedColor(getActivity(), R.attr.iconHighlightColour, R.color.basicLightIconHighlightColour);

						// A StateListDrawable uses the first state that matches, so the wildcard
						// state has to be added last or the pressed colour would never show.
						StateListDrawable backgroundStateListDrawable = new StateListDrawable();
						backgroundStateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(colorTop));
						backgroundStateListDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
						coverageLayout.setBackgroundDrawable(backgroundStateListDrawable);

						// An icon index outside 0 to 2 hides the image instead of indexing past
						// mCoverageTypeIconDrawables.
						if (finalIcon >= 0 && finalIcon <= 2) {
							Bitmap bitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), mCoverageTypeIconDrawables[finalIcon], colorTop, colorBottom);
							// The pressed-state bitmap is the tinted icon overlaid again with the
							// single highlight colour.
							Bitmap highlightBitmap = ThemeTools.applyColourOverlay(bitmap, colorHighlight, colorHighlight);
							
							StateListDrawable stateListDrawable = new StateListDrawable();
							stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), highlightBitmap));
							stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), bitmap));
							coverageIcon.setImageDrawable(stateListDrawable);
						} else {
							coverageIcon.setVisibility(View.GONE);
						}

						int coverageBars = coverage.getCoverageBars();

						// A bar count outside 0 to 5 leaves the bars label without a drawable.
						if (coverageBars >= 0 && coverageBars <= 5) {
							Bitmap bitmap = bitmapCache.loadBitmapWithColourOverlay(getResources(), mCoverageBarsIconDrawables[coverageBars], colorTop, colorBottom);
							Bitmap highlightBitmap = ThemeTools.applyColourOverlay(bitmap, colorHighlight, colorHighlight);

							StateListDrawable stateListDrawable = new StateListDrawable();
							stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(getResources(), highlightBitmap));
							stateListDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(getResources(), bitmap));
							coverageBarsTextView.setCompoundDrawablesWithIntrinsicBounds(null, stateListDrawable, null, null);
						}

						mContainerLayout.addView(coverageLayout);
					}
				}
			}
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Does nothing unless a location is known and mapping is both supported and enabled. A
	 * technology of 0 is first resolved from the network type: GPRS or EDGE gives 2G, LTE gives
	 * 4G, and anything else gives 3G. If that technology is not in mSupportedCoverages, the
	 * highest supported one is used (4G, then 3G, then 2G), or 0 if none is. Example: on LTE with
	 * supported mask 3 (2G|3G), 4 & 3 is 0, so the map opens on 3G.
	 */
	public void displayCoverageCheckerLocationOnMap(int technology) {
		if (mLocation != null &&
				CommonResources.getMappingSupported(getActivity()) &&
				CommonResources.getMappingEnabled(getActivity())) {
			int selectedCoverage = 4;
			
			if (technology == 0) {
				BralatroTelephonyManager telephonyManager = BralatroTelephonyManager.getInstance(getContext());
				
				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS || telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
					technology = CoverageCheckerSite.CELL_TECHNOLOGY_2G;
				} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
					technology = CoverageCheckerSite.CELL_TECHNOLOGY_4G;
				} else {
					technology = CoverageCheckerSite.CELL_TECHNOLOGY_3G;
				}
			}
			
			if (technology == 0 || (mSupportedCoverages & technology) == 0) {
				if ((mSupportedCoverages & CoverageCheckerSite.CELL_TECHNOLOGY_4G) != 0) {
					selectedCoverage = CoverageCheckerSite.CELL_TECHNOLOGY_4G;
				} else if ((mSupportedCoverages & CoverageCheckerSite.CELL_TECHNOLOGY_3G) != 0) {
					selectedCoverage = CoverageCheckerSite.CELL_TECHNOLOGY_3G;
				} else if ((mSupportedCoverages & CoverageCheckerSite.CELL_TECHNOLOGY_2G) != 0) {
					selectedCoverage = CoverageCheckerSite.CELL_TECHNOLOGY_2G;
				} else {
					selectedCoverage = 0;
				}
			} else {
				selectedCoverage = technology;
			}

			CoverageCheckerMapFragment fragment = new CoverageCheckerMapFragment();
			// The map replaces this fragment in fragment_container under the back-stack name
			// "coveragemap", so Back returns to this list.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
			ft.addToBackStack("coveragemap");
			
			Bundle args = new Bundle();
	    	args.putParcelable("location", mLocation);
	    	// Without a title argument, the map is titled with the coverage checker string
	    	// resource.
	    	String fragmentTitle = mLabel;
	    	if (fragmentTitle == null) {
	    		fragmentTitle = getString(R.string.icon_coverage_checker);
	    	}
	    	args.putString("title_string", fragmentTitle);
	    	args.putInt(CoverageCheckerMapFragment.EXTRA_COVERAGES_SUPPORTED, mSupportedCoverages);
	    	args.putInt(CoverageCheckerMapFragment.EXTRA_COVERAGES_AVAILABLE, mAvailableCoverages);
	    	// This may still be empty if the geocoder thread has not yet finished.
	    	args.putString(CoverageCheckerMapFragment.EXTRA_LOCATION_STRING, mLocationString);
	    	args.putInt(CoverageCheckerMapFragment.EXTRA_INITIAL_COVERAGE, selectedCoverage);
	    	fragment.setArguments(args);
	    	ft.replace(R.id.fragment_container, fragment, "coveragemap").commit();
		}
	}
	
	@Override
	public String getDownloadUrl(Context context, DataCollection dataCollection) {
		// Without a best location, the URL is built for latitude and longitude 0.0.
		double lat = 0.0;
		double lon = 0.0;
		
		Location location = dataCollection.getBestLocation();
		
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
		}
		
		return MccServiceSettings.coverageCheckerUrl(lat, lon);
	}
	
	public void setLocationString(String locationString) {
		mLocationString = locationString;
	}
	
	@Override
	public String getDownloadRequest(Context context, DataCollection dataCollection) {
		return null;
	}

	@Override
	public int getRequirements() {
		return 8781;
	}
	
	/**
	 * Holds the parent fragment and a fixed coordinate pair, and writes its only result into the
	 * parent through setLocationString.
	 */
	private class GeocoderThread extends Thread {
		CoverageCheckerFragment mParent = null;
		double mLat = 0.0;
		double mLon = 0.0;
		
		private GeocoderThread(CoverageCheckerFragment parent, double latitude, double longitude) {
			mParent = parent;
			mLat = latitude;
			mLon = longitude;
		}
		
		@Override
        public void run() {
			try {
				Geocoder geocoder = new Geocoder(mParent.getActivity());
				// At most one address is requested. An empty list throws at get(0) and ends in the
				// catch below, so the location string is left unchanged.
				List<Address> addresses = geocoder.getFromLocation(mLat, mLon, 1);
				
				if (addresses != null) {
					Address address = addresses.get(0);
					
					Log.i(this.getClass().getName(), address.toString());
					
					// The string is the first address line, plus the second line after a newline
					// when it exists; without a first line nothing is stored.
					String line1 = address.getAddressLine(0);
					String line2 = address.getAddressLine(1);
					
					if (line1 != null) {
						String locationString = "" + line1;
						
						if (line2 != null) {
							locationString = locationString + "\n" + line2;
						}
						
						mParent.setLocationString(locationString);
					}
				} else {
					Log.i(this.getClass().getName(), "Geocoded address not available");
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.toString());
			}
        }
	}
}
