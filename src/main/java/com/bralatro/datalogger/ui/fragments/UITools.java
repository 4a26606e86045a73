package com.bralatro.datalogger.ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralatro.datalogger.ui.CommonResources;

/**
 * Builders for the app's standard dialogs. Each returns an AlertDialog.Builder with the title and
 * content set; the caller adds the buttons, creates and shows it.
 */
public class UITools {

    /**
     * @param iconRes drawable shown beside the title, or 0 for none
     */
    public static AlertDialog.Builder buildStandardAlert(Context context, int iconRes, int titleRes, int textRes) {
        return buildStandardAlert(context, iconRes, context.getString(titleRes), context.getString(textRes));
    }

    /**
     * @param iconRes drawable shown beside the title, or 0 for none
     */
    public static AlertDialog.Builder buildStandardAlert(Context context, int iconRes, String title, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconRes);
        builder.setTitle(title);
        builder.setMessage(text);
        return builder;
    }

    /**
     * An alert with a spinning indeterminate progress bar beside the text.
     */
    public static AlertDialog.Builder buildStandardProgressAlert(Context context, int titleRes, int textRes) {
        int padding = dp(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView textView = new TextView(context);
        textView.setText(textRes);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        builder.setView(layout);
        return builder;
    }

    /**
     * An alert with the text above a checkbox. The checkbox has the id android.R.id.checkbox, so
     * the caller reads it from the created dialog.
     *
     * @param iconRes  drawable shown beside the title, or 0 for none
     * @param labelRes label of the checkbox
     * @param checked  initial state of the checkbox
     */
    public static AlertDialog.Builder buildStandardCheckboxAlert(Context context, int iconRes, int titleRes, int textRes, int labelRes, boolean checked) {
        int padding = dp(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView textView = new TextView(context);
        textView.setText(textRes);
        layout.addView(textView);

        CheckBox checkBox = new CheckBox(context);
        checkBox.setId(android.R.id.checkbox);
        checkBox.setText(labelRes);
        checkBox.setChecked(checked);
        layout.addView(checkBox);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(iconRes);
        builder.setTitle(titleRes);
        builder.setView(layout);
        return builder;
    }

    /**
     * An alert with a one-line text field holding text. The field has the id
     * android.R.id.message, so the caller reads the typed text from the created dialog.
     *
     * @param hintRes hint shown while the field is empty
     */
    public static AlertDialog.Builder buildStandardInputAlert(Context context, int titleRes, int hintRes, String text) {
        int padding = dp(context, 16);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        EditText editText = new EditText(context);
        editText.setId(android.R.id.message);
        editText.setSingleLine(true);
        editText.setHint(hintRes);
        editText.setText(text);
        layout.addView(editText);

        // The alert's own (hidden) message view also has the id android.R.id.message and comes
        // first in the window, so once shown it gives the id up and the field is the one found.
        AlertDialog.Builder builder = new AlertDialog.Builder(context) {
            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                dialog.setOnShowListener(d -> {
                    TextView message = dialog.findViewById(android.R.id.message);
                    if (message != editText) {
                        message.setId(android.view.View.NO_ID);
                    }
                });
                return dialog;
            }
        };
        builder.setTitle(titleRes);
        builder.setView(layout);
        return builder;
    }

    /**
     * The speed (bytes per second) as a number in the given CommonResources.UNIT_* unit.
     */
    public static String formatSpeed(double speed, int unit) {
        return CommonResources.formatSpeed(speed, unit);
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
