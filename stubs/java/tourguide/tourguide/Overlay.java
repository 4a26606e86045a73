// Stand-in for TourGuide (tourguide.tourguide, not served here): Overlay, the dimmed layer over the
// screen while a tour hint shows, and what a click on it does.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    View.OnClickListener mOnClickListener;

    public Overlay() {
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }
}
