// Stand-in for ExoPlayer 2 (r2.0 API, not served here): Format, reduced to the sample MIME type and
// frame size a renderer checks.
package com.google.android.exoplayer2;

import java.util.List;

public final class Format {

    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int width;
    public final int height;

    private Format(String sampleMimeType, int width, int height) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
    }

    /** Only the MIME type and the size are kept; drmInitData stands for ExoPlayer's DrmInitData. */
    public static Format createVideoSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int maxInputSize, int width, int height, float frameRate, List<byte[]> initializationData,
            int rotationDegrees, float pixelWidthHeightRatio, Object drmInitData) {
        return new Format(sampleMimeType, width, height);
    }
}
