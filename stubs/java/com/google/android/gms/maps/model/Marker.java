// Stand-in for the Google Maps Android API (not served here): Marker.
// Made by the stand-in GoogleMap from MarkerOptions; keeps the options' state and removes itself
// from the map's marker list. One marker of a map at a time shows its info window (its title and
// snippet), as on the real map; the stand-in map reads the icon and anchor to find what a tap hits.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mMap;
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;
    private boolean mInfoWindowShown;

    public Marker(MarkerOptions options, List<Marker> map) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mIcon = options.mIcon;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
    }

    public void remove() {
        mMap.remove(this);
        mInfoWindowShown = false;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void showInfoWindow() {
        if (mTitle == null) {
            return;
        }
        for (Marker other : mMap) {
            other.mInfoWindowShown = false;
        }
        mInfoWindowShown = mMap.contains(this);
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    // Read by the stand-in map (not in the real API): the drawable of the icon (0 for the default
    // pin) and the point of the icon (fractions of its width and height) that sits on the position.

    public int getIconResourceId() {
        return mIcon != null ? mIcon.mResourceId : 0;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }
}
