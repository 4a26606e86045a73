package com.bralatro.datalogger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Tap target of the service notification. It shows nothing itself: it brings the app's home
 * screen (ActivityMain) to the front, reusing the running one if there is one, and finishes.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
