// Stand-in for the YouTube Android Player API (not served here): YouTubeInitializationResult,
// reduced to the results the app and the stand-in use.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING;

    /**
     * The real dialog offers to install the YouTube app (requestCode is for that activity result);
     * the stand-in's dialog only says the app is missing.
     */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("The YouTube app is not installed on this device.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
