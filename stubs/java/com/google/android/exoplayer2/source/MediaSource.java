// Stand-in for ExoPlayer 2 (r2.0 API, not served here): MediaSource, simplified to what the stand-in
// player needs: the media's URI, a data source to read it, and where load errors are reported.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public interface MediaSource {

    Uri getUri();

    DataSource createDataSource();

    void onLoadError(IOException error);
}
