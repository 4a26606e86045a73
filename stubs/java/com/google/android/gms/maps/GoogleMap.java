// Stand-in for the Google Maps Android API (not served here): GoogleMap.
// Nothing is drawn. The map keeps what the app puts on it (markers, circles, tile overlays, map
// type, UI settings, listeners) and its camera position. Camera updates are applied at once
// (animateCamera does not animate); the camera listeners are then called on the main looper, as
// the real map calls them after a move. The map view's size comes from the SupportMapFragment's view.
package com.google.android.gms.maps;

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
}
