// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultDataSourceFactory. The real one also
// reads files, assets and content URIs; the stand-in hands every URI to the base (HTTP) factory.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory mBaseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        mBaseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return mBaseDataSourceFactory.createDataSource();
    }
}
