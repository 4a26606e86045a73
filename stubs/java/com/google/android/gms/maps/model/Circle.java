// Stand-in for the Google Maps Android API (not served here): Circle.
// Made by the stand-in GoogleMap from CircleOptions; keeps the options' state and removes itself
// from the map's circle list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mMap;
    private final LatLng mCenter;
    private final double mRadius;
    private final int mStrokeColor;
    private final int mFillColor;
    private final float mStrokeWidth;

    public Circle(CircleOptions options, List<Circle> map) {
        mMap = map;
        mCenter = options.mCenter;
        mRadius = options.mRadius;
        mStrokeColor = options.mStrokeColor;
        mFillColor = options.mFillColor;
        mStrokeWidth = options.mStrokeWidth;
    }

    public void remove() {
        mMap.remove(this);
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }
}
