// Stand-in for the Google Maps Android API (not served here): CameraUpdate.
// A move built by CameraUpdateFactory; GoogleMap applies it to its camera position, given the size
// of the map view in pixels and the screen density.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density);
    }

    private final Move mMove;

    CameraUpdate(Move move) {
        mMove = move;
    }

    CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
        return mMove.apply(current, widthPx, heightPx, density);
    }
}
