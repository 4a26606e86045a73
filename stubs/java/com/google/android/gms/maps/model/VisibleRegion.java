// Stand-in for the Google Maps Android API (not served here): VisibleRegion, reduced to the
// latLngBounds field the app reads.
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
