// Stand-in for ExoPlayer 2 (r2.0 API, not served here): RendererCapabilities and its format support
// levels (the low two bits of supportsFormat's result).
package com.google.android.exoplayer2;

public interface RendererCapabilities {

    int FORMAT_HANDLED = 0b11;
    int FORMAT_EXCEEDS_CAPABILITIES = 0b10;
    int FORMAT_UNSUPPORTED_SUBTYPE = 0b01;
    int FORMAT_UNSUPPORTED_TYPE = 0b00;

    int supportsFormat(Format format);
}
