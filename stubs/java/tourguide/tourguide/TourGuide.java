// Stand-in for TourGuide (tourguide.tourguide, not served here): TourGuide.
// playOn adds a dimmed overlay over the activity's content with the tooltip's title and description
// placed beside the target view on the tooltip's gravity side (centred on the target where no side
// is given); a click on the overlay runs the Overlay's listener. cleanUp removes the overlay. The
// real library's animated pointer and the cut-out round the target are not drawn.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique {
        Click
    }

    private static final int OVERLAY_COLOUR = 0x55000000;

    private final Activity mActivity;
    private Technique mTechnique;
    private ToolTip mToolTip;
    private Overlay mOverlay;
    private View mOverlayView;

    private TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(final View targetView) {
        final ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);

        final FrameLayout overlayView = new FrameLayout(mActivity);
        overlayView.setBackgroundColor(OVERLAY_COLOUR);
        overlayView.setClickable(true);
        if (mOverlay != null && mOverlay.mOnClickListener != null) {
            overlayView.setOnClickListener(mOverlay.mOnClickListener);
        }

        if (mToolTip != null) {
            final LinearLayout toolTipView = new LinearLayout(mActivity);
            toolTipView.setOrientation(LinearLayout.VERTICAL);
            toolTipView.setBackgroundColor(Color.WHITE);
            int padding = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
            toolTipView.setPadding(padding, padding, padding, padding);
            addText(toolTipView, mToolTip.mTitle, true);
            addText(toolTipView, mToolTip.mDescription, false);
            overlayView.addView(toolTipView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Placed once the overlay is laid out, when both the target's and the tooltip's sizes are known.
            overlayView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    placeToolTip(overlayView, toolTipView, targetView);
                }
            });
        }

        content.addView(overlayView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mOverlayView = overlayView;
        return this;
    }

    public void cleanUp() {
        if (mOverlayView != null && mOverlayView.getParent() != null) {
            ((ViewGroup) mOverlayView.getParent()).removeView(mOverlayView);
        }
        mOverlayView = null;
    }

    private void addText(LinearLayout toolTipView, String text, boolean bold) {
        if (text == null || text.length() == 0) {
            return;
        }
        TextView textView = new TextView(mActivity);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        if (bold) {
            textView.setTypeface(textView.getTypeface(), android.graphics.Typeface.BOLD);
        }
        toolTipView.addView(textView);
    }

    private void placeToolTip(View overlayView, View toolTipView, View targetView) {
        int[] overlayLocation = new int[2];
        int[] targetLocation = new int[2];
        overlayView.getLocationInWindow(overlayLocation);
        targetView.getLocationInWindow(targetLocation);
        int targetX = targetLocation[0] - overlayLocation[0];
        int targetY = targetLocation[1] - overlayLocation[1];

        int gravity = mToolTip.mGravity;
        int width = toolTipView.getWidth();
        int height = toolTipView.getHeight();

        int x;
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) {
            x = targetX - width;
        } else if (horizontal == Gravity.RIGHT) {
            x = targetX + targetView.getWidth();
        } else {
            x = targetX + (targetView.getWidth() - width) / 2;
        }

        int y;
        int vertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.TOP) {
            y = targetY - height;
        } else if (vertical == Gravity.BOTTOM) {
            y = targetY + targetView.getHeight();
        } else {
            y = targetY + (targetView.getHeight() - height) / 2;
        }

        // Kept inside the overlay.
        toolTipView.setTranslationX(Math.max(0, Math.min(x, overlayView.getWidth() - width)));
        toolTipView.setTranslationY(Math.max(0, Math.min(y, overlayView.getHeight() - height)));
    }
}
