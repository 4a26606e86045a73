package com.bralatro.datalogger.tools;

import android.app.Activity;
import android.view.View;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

/**
 * App-wide helpers.
 */
public class AppMcc {

    /**
     * Starts a tour on the view: the view is highlighted under an overlay, with a tooltip holding
     * the title and description at the given gravity. A tap on the overlay runs
     * overlayClickAction. The caller ends the tour with cleanUp() on the returned handler.
     */
    public static TourGuide addTourToView(Activity activity, View view, String title, String description, int gravity, final Runnable overlayClickAction) {
        ToolTip toolTip = new ToolTip()
                .setTitle(title)
                .setDescription(description)
                .setGravity(gravity);

        Overlay overlay = new Overlay()
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        overlayClickAction.run();
                    }
                });

        return TourGuide.init(activity)
                .with(TourGuide.Technique.Click)
                .setToolTip(toolTip)
                .setOverlay(overlay)
                .playOn(view);
    }
}
