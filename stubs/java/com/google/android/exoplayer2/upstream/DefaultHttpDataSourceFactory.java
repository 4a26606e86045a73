// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultHttpDataSourceFactory. Its data sources
// read over HTTP(S) with HttpURLConnection, sending the given User-Agent, with ExoPlayer's default
// 8 s connect and read timeouts; a response outside 2xx fails the open.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private static final int TIMEOUT_MS = 8000;

    private final String mUserAgent;

    public DefaultHttpDataSourceFactory(String userAgent, DefaultBandwidthMeter bandwidthMeter) {
        mUserAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new HttpDataSource(mUserAgent);
    }

    private static final class HttpDataSource implements DataSource {

        private final String mUserAgent;
        private HttpURLConnection mConnection;
        private InputStream mInputStream;

        HttpDataSource(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public long open(Uri uri) throws IOException {
            mConnection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            mConnection.setConnectTimeout(TIMEOUT_MS);
            mConnection.setReadTimeout(TIMEOUT_MS);
            mConnection.setRequestProperty("User-Agent", mUserAgent);
            int responseCode = mConnection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("Response code: " + responseCode + " for " + uri);
            }
            mInputStream = mConnection.getInputStream();
            return mConnection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            return mInputStream.read(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } finally {
                if (mConnection != null) {
                    mConnection.disconnect();
                }
                mInputStream = null;
                mConnection = null;
            }
        }
    }
}
