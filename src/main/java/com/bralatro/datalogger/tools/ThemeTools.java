package com.bralatro.datalogger.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Static readers of the operator theme's attributes, and the colour overlay used to tint icons.
 * Attributes are read from the application theme (the one set on the manifest's application tag,
 * which also picks the operator setup), falling back to the context's own theme. An attribute the
 * theme does not set gives the default passed in.
 */
public class ThemeTools {

    private static final String TAG = "ThemeTools";

    /**
     * The resource id of the theme the app runs with: the manifest's application theme.
     */
    public static int getTheme(Context context) {
        return context.getApplicationInfo().theme;
    }

    public static String getThemedString(Context context, int attr, String defaultValue) {
        String ret = defaultValue;
        TypedArray a = null;
        try {
            a = obtainAttribute(context, -1, attr);
            if (a.hasValue(0)) {
                String value = a.getString(0);
                if (value != null) ret = value;
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        } finally {
            if (a != null) a.recycle();
        }
        return ret;
    }

    public static boolean getThemedBoolean(Context context, int attr, boolean defaultValue) {
        boolean ret = defaultValue;
        TypedArray a = null;
        try {
            a = obtainAttribute(context, -1, attr);
            if (a.hasValue(0)) {
                ret = a.getBoolean(0, defaultValue);
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        } finally {
            if (a != null) a.recycle();
        }
        return ret;
    }

    public static int getThemedResourceId(Context context, int attr, int defaultValue) {
        return getThemedResourceId(context, -1, attr, defaultValue);
    }

    /**
     * @param theme the style resource to read from, or -1 for the application theme
     */
    public static int getThemedResourceId(Context context, int theme, int attr, int defaultValue) {
        int ret = defaultValue;
        TypedArray a = null;
        try {
            a = obtainAttribute(context, theme, attr);
            if (a.hasValue(0)) {
                ret = a.getResourceId(0, defaultValue);
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        } finally {
            if (a != null) a.recycle();
        }
        return ret;
    }

    /**
     * One resource id per attribute, in the same order; 0 where the theme does not set one.
     */
    public static int[] getThemedResourceIds(Context context, int[] attrs) {
        int[] ret = new int[attrs.length];
        for (int i = 0; i < attrs.length; i++) {
            ret[i] = getThemedResourceId(context, -1, attrs[i], 0);
        }
        return ret;
    }

    public static int getThemedColor(Context context, int attr, int defaultValue) {
        int ret = defaultValue;
        TypedArray a = null;
        try {
            a = obtainAttribute(context, -1, attr);
            if (a.hasValue(0)) {
                ret = a.getColor(0, defaultValue);
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        } finally {
            if (a != null) a.recycle();
        }
        return ret;
    }

    /**
     * @return the colour state list the attribute points to, or null if the theme does not set it
     */
    public static ColorStateList getThemedColorStateList(Context context, int attr) {
        ColorStateList ret = null;
        TypedArray a = null;
        try {
            a = obtainAttribute(context, -1, attr);
            if (a.hasValue(0)) {
                ret = a.getColorStateList(0);
            }
        } catch (Exception e) {
            BralatroTools.logException(TAG, e);
        } finally {
            if (a != null) a.recycle();
        }
        return ret;
    }

    /**
     * Reads one attribute from the given style (or the application theme for -1), resolved against
     * the context's theme.
     */
    private static TypedArray obtainAttribute(Context context, int theme, int attr) {
        if (theme == -1) {
            theme = context.getApplicationInfo().theme;
        }
        if (theme != 0) {
            return context.getTheme().obtainStyledAttributes(theme, new int[]{attr});
        }
        return context.getTheme().obtainStyledAttributes(new int[]{attr});
    }

    /**
     * Loads the drawable resource and colours it as applyColourOverlay(Bitmap, int, int) does.
     */
    public static Bitmap applyColourOverlay(Resources resources, int resId, int topColour, int bottomColour) {
        return applyColourOverlay(BitmapCache.getInstance().loadBitmap(resources, resId), topColour, bottomColour);
    }

    /**
     * Returns a new bitmap of the same size and density where every pixel keeps the source's alpha
     * but takes its colour from a vertical gradient, topColour on the first row to bottomColour on
     * the last. Only the RGB of the colours is used, so 0x999999 and 0xFF999999 give the same
     * result. A null source gives null.
     */
    public static Bitmap applyColourOverlay(Bitmap source, int topColour, int bottomColour) {
        if (source == null) return null;

        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int topR = Color.red(topColour), topG = Color.green(topColour), topB = Color.blue(topColour);
        int bottomR = Color.red(bottomColour), bottomG = Color.green(bottomColour), bottomB = Color.blue(bottomColour);

        for (int y = 0; y < height; y++) {
            float f = height > 1 ? (float) y / (height - 1) : 0f;
            int rgb = Color.rgb(
                    Math.round(topR + (bottomR - topR) * f),
                    Math.round(topG + (bottomG - topG) * f),
                    Math.round(topB + (bottomB - topB) * f)) & 0x00FFFFFF;
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = (pixels[row + x] & 0xFF000000) | rgb;
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        result.setDensity(source.getDensity());
        return result;
    }

    /**
     * Darkens each RGB channel by the given percentage, keeping the alpha. For example, 20 turns
     * 0xFF646464 into 0xFF505050.
     */
    public static int darkenColor(int colour, int percent) {
        float factor = (100 - percent) / 100f;
        return Color.argb(Color.alpha(colour),
                Math.round(Color.red(colour) * factor),
                Math.round(Color.green(colour) * factor),
                Math.round(Color.blue(colour) * factor));
    }
}
