// Stand-in for the YouTube Android Player API (not served here): YouTubeApiServiceUtil. The stand-in
// stands for a phone that has the YouTube service, so the service is available.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {

    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
