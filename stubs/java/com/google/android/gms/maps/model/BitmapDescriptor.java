// Stand-in for the Google Maps Android API (not served here): BitmapDescriptor, naming the
// drawable resource a marker icon comes from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}
