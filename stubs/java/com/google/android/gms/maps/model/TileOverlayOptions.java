// Stand-in for the Google Maps Android API (not served here): TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private UrlTileProvider mTileProvider;
    private float mTransparency = 0.0f;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(UrlTileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions transparency(float transparency) {
        mTransparency = transparency;
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return mTileProvider;
    }
}
