// Stand-in for ExoPlayer 2 (r2.0 API, not served here): DefaultExtractorsFactory. The stand-in player
// does not demux the media (it decodes nothing), so there are no extractors to make.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
