// Stand-in for ExoPlayer 2 (r2.0 API, not served here): ExtractorMediaSource, a progressive stream
// read from one URI. Load errors go to the optional EventListener on the given handler.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;
    private final Handler mEventHandler;
    private final EventListener mEventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public DataSource createDataSource() {
        return mDataSourceFactory.createDataSource();
    }

    @Override
    public void onLoadError(final IOException error) {
        if (mEventHandler != null && mEventListener != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mEventListener.onLoadError(error);
                }
            });
        }
    }
}
