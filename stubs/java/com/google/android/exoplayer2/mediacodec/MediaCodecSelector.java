// Stand-in for ExoPlayer 2 (r2.0 API, not served here): MediaCodecSelector. Picks the device's
// decoder for a MIME type from the platform MediaCodecList (returns the platform MediaCodecInfo).
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
        @Override
        public MediaCodecInfo getDecoderInfo(String mimeType) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        return info;
                    }
                }
            }
            return null;
        }
    };

    /** The decoder to use for the MIME type, or null when the device has none. */
    MediaCodecInfo getDecoderInfo(String mimeType);
}
