// Stand-in for the YouTube Android Player API (not served here): YouTubeApiServiceUtil. The stand-in
// has no YouTube service, so the service is missing, as on a device without the YouTube app.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
