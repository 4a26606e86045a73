/*
 * Holds the map marker options for one POI type, each built from a point of interest with the
 * type's icon. The options are stored rather than added to a map, so the caller can add them again
 * after every clear.
 */
package com.bralatro.datalogger.ui.poi;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;

public class PoiMarkers {
    
    private ArrayList<MarkerOptions> mMarkers;
    private String mType;
    private String mName;

    
    
    public PoiMarkers() {
        mMarkers = new ArrayList<>();
    }

    public void setType(String type) {
        mType = type;
    }
    
    public void setName(String name) {
        mName = name;
    }
    
    public String getType() {
        return mType;
    }
    
    public String getName() {
        return mName;
    }
    
    public void clear() {
        mMarkers.clear();
    }
    
    public void addPointOfInterest(PointOfInterest poi, int icon) {
        // Relies on setType having been called; with a null type the comparison throws inside the
        // try and the marker is skipped silently.
        addPointOfInterest(poi, icon, mType);
    }
    
    public void addPointOfInterest(PointOfInterest poi, int icon, String type) {

        try {

            String title = "";

            String snippet = "";


            // Create a marker
            MarkerOptions marker = new MarkerOptions();

            // Markers of type "site" get only a title. Other types get the address as the snippet,
            // or when it is empty the coordinates rounded to six decimal places.
            if (type.equals("site")) {
                title = poi.getName();
            } else {
                title = poi.getName();
                if (poi.getAddress() != null && poi.getAddress().length() > 0) {
                    snippet += poi.getAddress();
                } else {
                    snippet += "Lat: " + BralatroTools.round(poi.getLat(), 6) + " Lon: " + BralatroTools.round(poi.getLon(), 6);
                }
            }

            marker.position(new LatLng(poi.getLat(),poi.getLon()));
            marker.title(title);
            marker.snippet(snippet);
            marker.icon(BitmapDescriptorFactory.fromResource(icon));
            marker.anchor(0.5f, 0.5f);

            // Add the marker to this layer
            mMarkers.add(marker);

        } catch (Exception e) {
        }
    }
    
    
    /**
     * Valid positions run from 0 to size() - 1; any other position throws.
     */
    public MarkerOptions getMarker(int position) {
        return mMarkers.get(position);
    }
    
    public int size() {
        return mMarkers.size();
    }
}
