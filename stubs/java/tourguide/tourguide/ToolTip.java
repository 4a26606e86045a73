// Stand-in for TourGuide (tourguide.tourguide, not served here): ToolTip, the title, description and
// side of the target (android.view.Gravity flags) of a tour hint.
package tourguide.tourguide;

import android.view.Gravity;

public class ToolTip {

    String mTitle = "";
    String mDescription = "";
    int mGravity = Gravity.CENTER;

    public ToolTip() {
    }

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }
}
