/*
 * Builds Google Maps marker options from route points and keeps them in the order they were added,
 * so callers can read them back by index and count. Both addRoutePoint overloads share a cache of
 * icons keyed by drawable resource. They set the marker's title to the point's time as a wordy
 * timestamp and centre the icon on the point. clear() empties the marker list but keeps the cached
 * icons for later adds.
 */
package com.bralatro.datalogger.ui.routetracker2;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.datalogger.tools.UtilMethods;
import com.bralatro.mcc.api.routetracker.RecordedRoutePoint;
import com.bralatro.mcc.api.routetracker.RoutePoint;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.HashMap;

public class RouteMarkers {
	private String mName;
	private ArrayList<MarkerOptions> mMarkers = null;
	/**
	 * Keyed by drawable resource id and filled lazily by addRoutePoint; clear() never empties it,
	 * so each resource is turned into a descriptor at most once per instance.
	 */
	private HashMap<Integer, BitmapDescriptor> mMarkerDrawables = null;
	
	public RouteMarkers() {
		mMarkers = new ArrayList<MarkerOptions>();
		mMarkerDrawables = new HashMap<Integer, BitmapDescriptor>();
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void clear() {
		mMarkers.clear();
	}
	
	public MarkerOptions addRoutePoint(String title, RoutePoint routePoint, int attrDrawableId) {
		try {
			// Cache one descriptor per drawable resource
			if (false == mMarkerDrawables.containsKey(attrDrawableId)) {
				mMarkerDrawables.put(attrDrawableId, BitmapDescriptorFactory.fromResource(attrDrawableId));
			}
			BitmapDescriptor drawable = mMarkerDrawables.get(attrDrawableId);
			
			String markerTitle = BralatroTools.utcToWordyTimestamp(routePoint.getTime());
			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
			marker.title(markerTitle);
			// A network type number of 0 gets a plain "Signal" label; any other value becomes a
			// prefix, e.g. 4 with signal -95 gives "4G signal: -95 dBm".
			if (routePoint.getNetworkTypeNumber() == 0) {
				marker.snippet("Signal: " + routePoint.getSignal() + " dBm");
			} else {
				marker.snippet(routePoint.getNetworkTypeNumber() + "G signal: " + routePoint.getSignal() + " dBm");
			}
			marker.icon(drawable);
			// Anchor (0.5, 0.5) centres the icon on the coordinate instead of the Maps default
			// bottom-centre.
			marker.anchor(0.5f, 0.5f);
			
			mMarkers.add(marker);
			return marker;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	public MarkerOptions addRoutePoint(String title, RecordedRoutePoint routePoint, int attrDrawableId) {
		try {
			// Cache one descriptor per drawable resource
			if (false == mMarkerDrawables.containsKey(attrDrawableId)) {
				mMarkerDrawables.put(attrDrawableId, BitmapDescriptorFactory.fromResource(attrDrawableId));
			}
			BitmapDescriptor drawable = mMarkerDrawables.get(attrDrawableId);
			
			String markerTitle = BralatroTools.utcToWordyTimestamp(routePoint.getTime());
			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(routePoint.getLatitude(), routePoint.getLongitude()));
			marker.title(markerTitle);
			// Recorded points build their label from the technology value through
			// UtilMethods.getNetworkClass rather than from a network type number.
			marker.snippet(UtilMethods.getNetworkClass(routePoint.getTechnology()) + " Signal: " + routePoint.getSignal() + " dBm");
			marker.icon(drawable);
			marker.anchor(0.5f, 0.5f);
			
			mMarkers.add(marker);
			return marker;
			
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Indexes follow the order of successful adds; anything outside 0 to size()-1 throws
	 * IndexOutOfBoundsException.
	 */
	protected MarkerOptions getMarker(int index) {
		return mMarkers.get(index);
	}
	
	public int size() {
		return mMarkers.size();
	}
}
