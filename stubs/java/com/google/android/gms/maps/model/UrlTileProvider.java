// Stand-in for the Google Maps Android API (not served here): UrlTileProvider. The app subclasses
// it to build the URL of each tile; the stand-in map fetches no tiles.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {

    private final int mWidth;
    private final int mHeight;

    public UrlTileProvider(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public abstract URL getTileUrl(int x, int y, int zoom);
}
