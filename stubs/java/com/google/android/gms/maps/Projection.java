// Stand-in for the Google Maps Android API (not served here): Projection.
// A snapshot of the camera and the map view size when GoogleMap.getProjection was called. The
// visible region is the Web Mercator rectangle the view covers around the camera target (bearing
// and tilt are not taken into account). Screen locations convert both ways in the same frame.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition mCameraPosition;
    private final int mWidthPx;
    private final int mHeightPx;
    private final float mDensity;

    Projection(CameraPosition cameraPosition, int widthPx, int heightPx, float density) {
        mCameraPosition = cameraPosition;
        mWidthPx = widthPx;
        mHeightPx = heightPx;
        mDensity = density;
    }

    public VisibleRegion getVisibleRegion() {
        double world = Mercator.worldSize(mCameraPosition.zoom, mDensity);
        double halfWidth = mWidthPx / 2.0 / world;
        double halfHeight = mHeightPx / 2.0 / world;
        double centreX = Mercator.x(mCameraPosition.target.longitude);
        double centreY = Mercator.y(mCameraPosition.target.latitude);

        double west;
        double east;
        if (halfWidth >= 0.5) {
            // The whole width of the world; 180 itself would wrap round to -180.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = Mercator.longitude(centreX - halfWidth);
            east = Mercator.longitude(centreX + halfWidth);
        }
        double north = Mercator.latitude(Math.max(0.0, centreY - halfHeight));
        double south = Mercator.latitude(Math.min(1.0, centreY + halfHeight));

        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    /** The pixel of the map view (from its top left) where the place is drawn. */
    public Point toScreenLocation(LatLng location) {
        double world = Mercator.worldSize(mCameraPosition.zoom, mDensity);
        double dx = (Mercator.x(location.longitude) - Mercator.x(mCameraPosition.target.longitude)) * world;
        double dy = (Mercator.y(location.latitude) - Mercator.y(mCameraPosition.target.latitude)) * world;
        return new Point((int) Math.round(mWidthPx / 2.0 + dx), (int) Math.round(mHeightPx / 2.0 + dy));
    }

    /** The place drawn at this pixel of the map view. */
    public LatLng fromScreenLocation(Point point) {
        double world = Mercator.worldSize(mCameraPosition.zoom, mDensity);
        double x = Mercator.x(mCameraPosition.target.longitude) + (point.x - mWidthPx / 2.0) / world;
        double y = Mercator.y(mCameraPosition.target.latitude) + (point.y - mHeightPx / 2.0) / world;
        x = x - Math.floor(x);
        return new LatLng(Mercator.latitude(Math.max(0.0, Math.min(1.0, y))), Mercator.longitude(x));
    }
}
