/*
 * Holds one coverage site: its name, its address, a position rounded down to three decimals, its
 * cells, and a mask of the 2G/3G/4G technologies those cells offer. Adding a cell ORs that cell's
 * technology into the mask, and the mask then picks one of eight site icons. Sites can be keyed
 * either by name and address or by rounded position. The copy constructor copies every cell
 * through CoverageCheckerCell's own copy constructor.
 */
package com.bralatro.datalogger.ui.coveragechecker;

import com.google.android.gms.maps.model.LatLng;
import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.poi.PointOfInterest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

public class CoverageCheckerSite {
	
	public static final int LOCATION_PRECISION = 3;

	/**
	 * Each flag is a separate bit so they can be ORed into masks; all three give 7, the highest
	 * index in SITE_DRAWABLES.
	 */
	public static final int CELL_TECHNOLOGY_2G = 1;
	public static final int CELL_TECHNOLOGY_3G = 2;
	public static final int CELL_TECHNOLOGY_4G = 4;
	
	/**
	 * Indexed by a site's technology mask, from 0 to 7.
	 */
	public static final int[] SITE_DRAWABLES = new int[] {
			R.drawable.coverage_site_icon_0, R.drawable.coverage_site_icon_1, R.drawable.coverage_site_icon_2,
			R.drawable.coverage_site_icon_3, R.drawable.coverage_site_icon_4, R.drawable.coverage_site_icon_5,
			R.drawable.coverage_site_icon_6, R.drawable.coverage_site_icon_7
	};
	
	private String mSiteName = "";
	private String mSiteAddress = "";
	private double mSiteLatitude = 0.0;
	private double mSiteLongitude = 0.0;
	private int mSiteAvailableTech = 0;
	private ArrayList<CoverageCheckerCell> mSiteCells;
	
	/**
	 * Creates a site with the given name and address and no cells
	 * @param siteName
	 * @param siteAddress
	 */
	public CoverageCheckerSite(String siteName, String siteAddress) {
		mSiteName = siteName;
		mSiteAddress = siteAddress;
		mSiteCells = new ArrayList<CoverageCheckerCell>();
	}
	
	public CoverageCheckerSite(CoverageCheckerSite site) {
		// A null source gives a site with empty name and address, position 0,0, mask 0 and an
		// empty cell list.
		if (site == null) {
			mSiteCells = new ArrayList<CoverageCheckerCell>();
			return;
		}
		
		mSiteName = site.getName();
		mSiteAddress = site.getAddress();
		mSiteLatitude = site.getLatitude();
		mSiteLongitude = site.getLongitude();
		mSiteAvailableTech = site.getAvailableTechnologies();
		mSiteCells = new ArrayList<CoverageCheckerCell>();

		ArrayList<CoverageCheckerCell> siteCells = site.getSiteCells();
		
		for (int i = 0; i < siteCells.size(); i++) {
			mSiteCells.add(new CoverageCheckerCell(siteCells.get(i)));
		}
	}
	
	public String getName() {
		return mSiteName;
	}
	
	public String getAddress() {
		return mSiteAddress;
	}
	
	public int getAvailableTechnologies() {
		return mSiteAvailableTech;
	}
	
	public void setAvailableTechnologies(int availableTechnologies) {
		mSiteAvailableTech = availableTechnologies;
	}
	
	/**
	 * Falls back to the location key if name or address is empty
	 * @return Name:Address as key for HashMap
	 */
	public String getNameAddressAsKey() {
		// Both parts must be non-empty, giving for example "Mast:High St"; otherwise the rounded
		// "lat,lon" key is used.
		if (mSiteName.length() > 0 && mSiteAddress.length() > 0) {
			return mSiteName + ":" + mSiteAddress;
		} else {
			return getLocationAsKey();
		}
	}
	
	public void setLocation(double latitude, double longitude) {
		// The value goes through a string rounded to LOCATION_PRECISION places with
		// RoundingMode.DOWN, which truncates toward zero, for example 51.50789 to 51.507 and
		// -0.12789 to -0.127. Nearby points therefore share the same location key.
		mSiteLatitude = Double.parseDouble(BralatroTools.round(latitude, LOCATION_PRECISION, RoundingMode.DOWN));
		mSiteLongitude = Double.parseDouble(BralatroTools.round(longitude, LOCATION_PRECISION, RoundingMode.DOWN));
	}
	
	public void setLocation(LatLng latLng) {
		mSiteLatitude = Double.parseDouble(BralatroTools.round(latLng.latitude, LOCATION_PRECISION, RoundingMode.DOWN));
		mSiteLongitude = Double.parseDouble(BralatroTools.round(latLng.longitude, LOCATION_PRECISION, RoundingMode.DOWN));
	}
	
	public double getLatitude() {
		return mSiteLatitude;
	}
	
	public double getLongitude() {
		return mSiteLongitude;
	}
	
	public String getLocationAsKey() {
		return mSiteLatitude + "," + mSiteLongitude;
	}
	
	public ArrayList<CoverageCheckerCell> getSiteCells() {
		return mSiteCells;
	}
	
	public void addCoverageCell(CoverageCheckerCell cell) {
		try {
			if (mSiteCells == null) {
				mSiteCells = new ArrayList<CoverageCheckerCell>();
			}
			
			if (cell != null) {
				mSiteCells.add(cell);
				// The mask only ever grows; cells of 3G and 4G give 2|4 = 6, which selects
				// SITE_DRAWABLES[6].
				mSiteAvailableTech |= cell.getTechnologyInt();
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	public int getSiteDrawable() {
		// A mask of 0, or any value outside 1 to 7, falls back to icon 0 rather than indexing
		// outside the array.
		if (mSiteAvailableTech < 1 || mSiteAvailableTech > 7) {
			return SITE_DRAWABLES[0];
		}
		
		return SITE_DRAWABLES[mSiteAvailableTech];
	}
	
	public PointOfInterest getPoi() {
		// Only the name, address and rounded position are carried over; the cells and the
		// technology mask are not.
		PointOfInterest poi = new PointOfInterest();
		
		poi.mName = mSiteName;
		poi.mAddress = mSiteAddress;
		poi.mLat = mSiteLatitude;
		poi.mLon  = mSiteLongitude;
		
		return poi;
	}
	
	@Override
	public String toString() {
		String tmp = "Site:" + mSiteName +
				" Address:" + mSiteAddress +
				" Lat:" + mSiteLatitude +
				" Lon:" + mSiteLongitude +
				" Tech:" + mSiteAvailableTech + "\n";
		
		for (Iterator<CoverageCheckerCell> iterator = mSiteCells.iterator(); iterator.hasNext();) {
			CoverageCheckerCell coverageCheckerCell = iterator.next();
			tmp += coverageCheckerCell.toString() + "\n";
		}
		
		return tmp;
	}
}
