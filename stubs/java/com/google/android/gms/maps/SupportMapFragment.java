// Stand-in for the Google Maps Android API (not served here): SupportMapFragment.
// An androidx Fragment whose view is a plain View (nothing is rendered) that hands its touches to the
// map: a short touch that stays in place is a tap (one held for the long press timeout is not).
// It owns one GoogleMap, which getMapAsync delivers on the main looper once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap(this);
    private final ArrayList<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** The map's view: its touches become taps on the map. */
    private final class MapView extends View {
        private float mDownX;
        private float mDownY;
        private long mDownTime;
        private boolean mMoved;

        MapView(android.content.Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mDownTime = event.getEventTime();
                    mMoved = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    mMoved |= Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > slop;
                    return true;
                case MotionEvent.ACTION_UP:
                    mMoved |= Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > slop;
                    if (!mMoved && event.getEventTime() - mDownTime < ViewConfiguration.getLongPressTimeout()) {
                        mMap.tap(mDownX, mDownY);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : mPendingCallbacks) {
            deliver(callback);
        }
        mPendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            deliver(callback);
        } else {
            mPendingCallbacks.add(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
