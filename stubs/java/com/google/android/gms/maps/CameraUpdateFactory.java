// Stand-in for the Google Maps Android API (not served here): CameraUpdateFactory.
// newLatLngBounds fits the bounds in Web Mercator into the map view less the padding, like the real
// one, and so also fails while the map view has no size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, widthPx, heightPx, density) ->
                new CameraPosition(latLng, Mercator.clampZoom(zoom), current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, widthPx, heightPx, density) ->
                new CameraPosition(cameraPosition.target, Mercator.clampZoom(cameraPosition.zoom),
                        cameraPosition.tilt, cameraPosition.bearing));
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, widthPx, heightPx, density) -> {
            if (widthPx == 0 || heightPx == 0) {
                throw new IllegalStateException("Map size is 0: the map view has not been laid out yet");
            }
            int availableWidth = widthPx - 2 * padding;
            int availableHeight = heightPx - 2 * padding;
            if (availableWidth <= 0 || availableHeight <= 0) {
                throw new IllegalStateException("Map view is too small after the padding is applied");
            }

            double west = Mercator.x(bounds.southwest.longitude);
            double spanX = Mercator.x(bounds.northeast.longitude) - west;
            if (spanX < 0) {
                // The bounds cross the antimeridian.
                spanX += 1.0;
            }
            double north = Mercator.y(bounds.northeast.latitude);
            double spanY = Mercator.y(bounds.southwest.latitude) - north;

            double tile = 256.0 * density;
            double zoomX = spanX > 0 ? Math.log(availableWidth / (tile * spanX)) / Math.log(2) : Mercator.MAX_ZOOM;
            double zoomY = spanY > 0 ? Math.log(availableHeight / (tile * spanY)) / Math.log(2) : Mercator.MAX_ZOOM;
            float zoom = Mercator.clampZoom((float) Math.min(zoomX, zoomY));

            LatLng centre = new LatLng(Mercator.latitude(north + spanY / 2.0), Mercator.longitude(west + spanX / 2.0));
            return new CameraPosition(centre, zoom, 0.0f, 0.0f);
        });
    }
}
