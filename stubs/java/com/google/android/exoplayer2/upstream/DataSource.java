// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DataSource, simplified to open a URI (rather
// than a DataSpec), read it through and close it.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Opens the URI; returns the number of bytes it holds, or -1 when that is not known. */
    long open(Uri uri) throws IOException;

    /** Reads up to length bytes into buffer at offset; returns the count read, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
