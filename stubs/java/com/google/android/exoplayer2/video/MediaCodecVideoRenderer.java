// Stand-in for ExoPlayer 2 (r2.0 API, not served here): MediaCodecVideoRenderer, reduced to its
// capabilities: whether the device's decoder for a video format handles the format's frame size.
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.media.MediaCodecInfo;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecVideoRenderer implements RendererCapabilities {

    private final MediaCodecSelector mMediaCodecSelector;

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs) {
        mMediaCodecSelector = mediaCodecSelector;
    }

    public RendererCapabilities getCapabilities() {
        return this;
    }

    @Override
    public int supportsFormat(Format format) {
        if (format.sampleMimeType == null || !format.sampleMimeType.startsWith("video/")) {
            return FORMAT_UNSUPPORTED_TYPE;
        }
        MediaCodecInfo decoder = mMediaCodecSelector.getDecoderInfo(format.sampleMimeType);
        if (decoder == null) {
            return FORMAT_UNSUPPORTED_SUBTYPE;
        }
        if (format.width == Format.NO_VALUE || format.height == Format.NO_VALUE) {
            return FORMAT_HANDLED;
        }
        MediaCodecInfo.VideoCapabilities video = decoder.getCapabilitiesForType(format.sampleMimeType).getVideoCapabilities();
        return video != null && video.isSizeSupported(format.width, format.height)
                ? FORMAT_HANDLED : FORMAT_EXCEEDS_CAPABILITIES;
    }
}
