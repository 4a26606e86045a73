// Stand-in for the Google Maps Android API (not served here): GoogleMap.
// Nothing is drawn. The map keeps what the app puts on it (markers, circles, tile overlays, map
// type, UI settings, listeners) and its camera position. Camera updates are applied at once
// (animateCamera does not animate); the camera listeners are then called on the main looper, as
// the real map calls them after a move. The map view's size comes from the SupportMapFragment's view.
// Touches on that view reach the map as on the real one: a tap on a marker's icon (the last added on
// top) goes to the marker click listener, and when there is none or it returns false the camera
// centres on the marker and its info window opens; a tap elsewhere closes the info window and goes to
// the map click listener with the place under it. (The app sets no long click listener, so the
// stand-in has none.)
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final SupportMapFragment mFragment;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<Circle> mCircles = new ArrayList<>();
    private final ArrayList<TileOverlayOptions> mTileOverlays = new ArrayList<>();
    private int mMapType = MAP_TYPE_NORMAL;
    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), Mercator.MIN_ZOOM, 0, 0);

    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraChangeListener mOnCameraChangeListener;

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void clear() {
        mMarkers.clear();
        mCircles.clear();
        mTileOverlays.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    public void addTileOverlay(TileOverlayOptions options) {
        mTileOverlays.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        View view = mFragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        mCameraPosition = update.apply(mCameraPosition, width, height, density());

        final CameraPosition position = mCameraPosition;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnCameraMoveListener != null) mOnCameraMoveListener.onCameraMove();
                if (mOnCameraChangeListener != null) mOnCameraChangeListener.onCameraChange(position);
                if (mOnCameraIdleListener != null) mOnCameraIdleListener.onCameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        View view = mFragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        return new Projection(mCameraPosition, width, height, density());
    }

    private float density() {
        return mFragment.getContext() != null ? mFragment.getResources().getDisplayMetrics().density : 1.0f;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** A tap at this pixel of the map view (from the view's touch events). */
    void tap(float x, float y) {
        Projection projection = getProjection();
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            final Marker marker = mMarkers.get(i);
            if (isIconAt(marker, projection, x, y)) {
                if (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(new CameraUpdate(new CameraUpdate.Move() {
                        @Override
                        public CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
                            return new CameraPosition(marker.getPosition(), current.zoom, current.tilt, current.bearing);
                        }
                    }));
                    marker.showInfoWindow();
                }
                return;
            }
        }
        for (Marker marker : mMarkers) {
            marker.hideInfoWindow();
        }
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    /** Whether the marker's icon covers the pixel; the default pin is 20 by 34 dp. */
    private boolean isIconAt(Marker marker, Projection projection, float x, float y) {
        if (marker.getPosition() == null) {
            return false;
        }
        float density = density();
        float width = 20 * density;
        float height = 34 * density;
        if (marker.getIconResourceId() != 0 && mFragment.getContext() != null) {
            Drawable icon = mFragment.getResources().getDrawable(marker.getIconResourceId(), null);
            if (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
                width = icon.getIntrinsicWidth();
                height = icon.getIntrinsicHeight();
            }
        }
        Point at = projection.toScreenLocation(marker.getPosition());
        float left = at.x - marker.getAnchorU() * width;
        float top = at.y - marker.getAnchorV() * height;
        return x >= left && x <= left + width && y >= top && y <= top + height;
    }

    // Read back by the host (not in the real API): what the app has put on the map.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(new ArrayList<>(mCircles));
    }

    public List<TileOverlayOptions> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(mTileOverlays));
    }
}
