/*
 * Central static helpers for the UI layer: theme-driven fonts, tinted button and icon drawables,
 * theme and preference flags, and coordinate and speed formatting. loadFonts fills static font
 * fields that the getters and applyCustomTypeface read, so it must run before a layout is styled
 * or the typeface pass does nothing. Button drawables are rebuilt on every call from cached
 * bitmaps tinted with theme colours. The navigation and list-selector drawables are built on first
 * call and then shared. The speed formatters take a rate in bytes per second and convert it to one
 * of the four UNIT_ codes.
 */
package com.bralatro.datalogger.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.tools.BitmapCache;
import com.bralatro.datalogger.tools.ThemeTools;
import com.bralatro.mcc.api.Operators;
import com.bralatro.mcc.api.remotesettings.MccServiceRemoteSettings;

import java.text.DecimalFormat;

public class CommonResources {

    // Location accuracy thresholds
    public static final int LOCATION_GOOD_AGE_THRESHOLD = 1000 * 60 * 30; // 30 minutes

    /**
     * Largest accuracy radius at which a GPS fix counts as good; network fixes get the looser
     * limit below.
     */
    public static final int LOCATION_GOOD_GPS_ACCURACY_THRESHOLD = 200; // metres

    public static final int LOCATION_GOOD_NETWORK_ACCURACY_THRESHOLD = 1500; // metres

    // Speed units
    public static final int UNIT_KBPS           = 0;

    /**
     * Codes accepted by formatSpeed and formatSpeedWithUnit; any other value falls through to the
     * raw bytes-per-second figure.
     */
    public static final int UNIT_MBPS           = 1;

    public static final int UNIT_KBYTE_SEC      = 2;

    public static final int UNIT_MBYTE_SEC      = 3;

    // Service interruption threshold
    public static final long RECENT_PROBLEM_THRESHOLD = 1000 * 60 * 10; // 10 mins

    // Threshold for displaying a notification to the user of a dropped call
    public static long DROPPED_CALL_NOTIFICATION_THRESHOLD = 1000 * 60 * 10;

    /**
     * Set by loadFonts and left null when the theme names no font or loading fails; being public
     * and non-final, other code can also overwrite it.
     */
    public static Typeface mNormalFont = null;

    public static Typeface mBoldFont = null;

    public static Typeface mTitleFont = null;

    public static final int ROUTE_TRACKER_LOW_SIGNAL_THRESHOLD = 6;

    /**
     * Load the application's fonts
     * @param context
     */
    public final static synchronized void loadFonts(Context context) {
        // One try covers all three loads, so an exception while creating the normal font also
        // skips the bold and title fonts for that call. Each font is created only while its field
        // is still null, so later calls under another theme keep the first fonts.
        try {
            String fontName = ThemeTools.getThemedString(context, R.attr.themeNormalFont, "");
            if (fontName != null && fontName.length() > 0) {
                if (mNormalFont == null) {
                    // The asset path is fonts/ plus the themed name, e.g. a theme value of
                    // Body.ttf loads fonts/Body.ttf.
                    mNormalFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                }
            }
            fontName = ThemeTools.getThemedString(context, R.attr.themeBoldFont, "");
            if (mBoldFont == null && fontName != null && fontName.length() > 0) {
                mBoldFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            }
            fontName = ThemeTools.getThemedString(context, R.attr.themeTitleFont, "");
            // No name check applies here; if the asset cannot be opened, the exception lands in
            // the empty catch and the field stays null.
            if (mTitleFont == null) {
                mTitleFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            }
        } catch (Exception e) {}
    }

    /**
     * Each getter returns null until loadFonts has created the matching font.
     */
    public final static Typeface getNormalFont() {
        return mNormalFont;
    }

    public final static Typeface getBoldFont() {
        return mBoldFont;
    }

    public final static Typeface getTitleFont() {
        return mTitleFont;
    }

    /**
     * This is called during layout initialization to set the text font for all subviews.
     * @param v
     */
    public static void applyCustomTypeface(View v) {
        if (v == null) return;
        Typeface font = CommonResources.getNormalFont();
        // Returns at once when loadFonts has not produced a normal font, leaving every view on its
        // default typeface.
        if (font == null) return;
        try {
            // Depth-first walk: groups recurse into each child, and leaves that are TextViews
            // (including subclasses such as Button) get the normal font; other leaf views are left
            // alone.
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    CommonResources.applyCustomTypeface(child);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            }
        } catch (Exception e) {
            // If for some reason we can't reset the typeface then just use default
        }
    }

    /**
     * The navigation and list-selector drawables are built on first request and kept for the life
     * of the process; later calls return the same instance, so colours passed after the first call
     * have no effect.
     */
    private static StateListDrawable mNavigationMenuButtonDrawable;

    private static StateListDrawable mNavigationMapButtonDrawable;

    private static StateListDrawable mNavigationBackButtonDrawable;

    private static StateListDrawable mListSelectorDrawable;

    /**
     * Builds a fresh three-state nine-patch button on each call. Theme attributes choose the
     * normal and pressed images, falling back to the basic light ones. The tint colours fall back
     * to iconTopColour and then to 0x666666.
     */
    public final static StateListDrawable getStandardButtonDrawable(Context context) {

        int normalDrawableId = ThemeTools.getThemedResourceId(context, R.attr.default_button_normal, R.drawable.basiclight_btn_default_normal);
        int downDrawableId = ThemeTools.getThemedResourceId(context, R.attr.default_button_down, R.drawable.basiclight_btn_default_down);

        int defaultTextColor = ThemeTools.getThemedColor(context, R.attr.iconTopColour, 0x666666);
        int normalTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_normal, defaultTextColor);
        int downTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_down, defaultTextColor);

        // Source bitmaps are loaded through the shared BitmapCache; ThemeTools.applyColourOverlay
        // is then given the themed colour as both of its colour arguments.
        Bitmap normal = BitmapCache.getInstance().loadBitmap(context.getResources(), normalDrawableId);
        Bitmap down = BitmapCache.getInstance().loadBitmap(context.getResources(), downDrawableId);

        Bitmap normalColored = ThemeTools.applyColourOverlay(normal, normalTextColour, normalTextColour);
        Bitmap downColored = ThemeTools.applyColourOverlay(down, downTextColour, downTextColour);
        // The disabled image reuses the normal bitmap, tinted with the fixed grey 0x999999.
        Bitmap disabledColored = ThemeTools.applyColourOverlay(normal, 0x999999, 0x999999);

        // States are matched in insertion order and the first match wins, so pressed is checked
        // before disabled, and the wildcard must stay last or it would hide the others.
        StateListDrawable drawable = new StateListDrawable();
        try {
            // The nine-patch chunk comes from the untinted source bitmap, so stretch regions
            // follow the original resource while the pixels come from the tinted copy.
            drawable.addState(new int[]{android.R.attr.state_pressed}, new NinePatchDrawable(context.getResources(), downColored, down.getNinePatchChunk(), new Rect(), null));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new NinePatchDrawable(context.getResources(), disabledColored, normal.getNinePatchChunk(), new Rect(), null));
            drawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(context.getResources(), normalColored, normal.getNinePatchChunk(), new Rect(), null));
        } catch (Exception e) {
            // On failure the drawable is still returned, holding whichever states were added
            // before the exception.
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Same construction as the standard button, but the images come from the secondary_button
     * attributes while the tint colours still come from the default_button colour attributes.
     */
    public final static StateListDrawable getSecondaryButtonDrawable(Context context) {

        int normalDrawableId = ThemeTools.getThemedResourceId(context, R.attr.secondary_button_normal, R.drawable.basiclight_btn_default_normal);
        int downDrawableId = ThemeTools.getThemedResourceId(context, R.attr.secondary_button_down, R.drawable.basiclight_btn_default_down);

        int defaultTextColor = ThemeTools.getThemedColor(context, R.attr.iconTopColour, 0x666666);
        int normalTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_normal, defaultTextColor);
        int downTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_down, defaultTextColor);

        Bitmap normal = BitmapCache.getInstance().loadBitmap(context.getResources(), normalDrawableId);
        Bitmap down = BitmapCache.getInstance().loadBitmap(context.getResources(), downDrawableId);

        Bitmap normalColored = ThemeTools.applyColourOverlay(normal, normalTextColour, normalTextColour);
        Bitmap downColored = ThemeTools.applyColourOverlay(down, downTextColour, downTextColour);
        Bitmap disabledColored = ThemeTools.applyColourOverlay(normal, 0x999999, 0x999999);

        StateListDrawable drawable = new StateListDrawable();

        // When Operators.isCurrentOperator(382) is true, the tinted bitmaps built above go unused;
        // one packaged drawable is registered for all three states, so the button looks the same
        // whether pressed, disabled or idle.
        if(!Operators.isCurrentOperator(382)) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new NinePatchDrawable(context.getResources(), downColored, down.getNinePatchChunk(), new Rect(), null));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new NinePatchDrawable(context.getResources(), disabledColored, normal.getNinePatchChunk(), new Rect(), null));
            drawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(context.getResources(), normalColored, normal.getNinePatchChunk(), new Rect(), null));
        }else{
            drawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.button_kyivstar_default));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.button_kyivstar_default));
            drawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(R.drawable.button_kyivstar_default));
        }

        return drawable;
    }

    /**
     * Differs from getSecondaryButtonDrawable only in the operator branch, which uses the disabled
     * variant of the packaged drawable.
     */
    public final static StateListDrawable getSecondaryButtonDrawableDisabled(Context context) {
        int normalDrawableId = ThemeTools.getThemedResourceId(context, R.attr.secondary_button_normal, R.drawable.basiclight_btn_default_normal);
        int downDrawableId = ThemeTools.getThemedResourceId(context, R.attr.secondary_button_down, R.drawable.basiclight_btn_default_down);

        int defaultTextColor = ThemeTools.getThemedColor(context, R.attr.iconTopColour, 0x666666);
        int normalTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_normal, defaultTextColor);
        int downTextColour = ThemeTools.getThemedColor(context, R.attr.default_button_colour_down, defaultTextColor);

        Bitmap normal = BitmapCache.getInstance().loadBitmap(context.getResources(), normalDrawableId);
        Bitmap down = BitmapCache.getInstance().loadBitmap(context.getResources(), downDrawableId);

        Bitmap normalColored = ThemeTools.applyColourOverlay(normal, normalTextColour, normalTextColour);
        Bitmap downColored = ThemeTools.applyColourOverlay(down, downTextColour, downTextColour);
        Bitmap disabledColored = ThemeTools.applyColourOverlay(normal, 0x999999, 0x999999);

        StateListDrawable drawable = new StateListDrawable();

        if(!Operators.isCurrentOperator(382)) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new NinePatchDrawable(context.getResources(), downColored, down.getNinePatchChunk(), new Rect(), null));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, new NinePatchDrawable(context.getResources(), disabledColored, normal.getNinePatchChunk(), new Rect(), null));
            drawable.addState(StateSet.WILD_CARD, new NinePatchDrawable(context.getResources(), normalColored, normal.getNinePatchChunk(), new Rect(), null));
        }else{
            drawable.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.button_kyivstar_default_disabled));
            drawable.addState(new int[]{-android.R.attr.state_enabled}, context.getResources().getDrawable(R.drawable.button_kyivstar_default_disabled));
            drawable.addState(StateSet.WILD_CARD, context.getResources().getDrawable(R.drawable.button_kyivstar_default_disabled));
        }

        return drawable;
    }

    /**
     * The pressed colour is the themed left icon colour darkened by 20 through
     * ThemeTools.darkenColor; because of the cache, these colours matter only on the first call.
     */
    public final static StateListDrawable getNavigationBackButtonDrawable(Context context) {
        int primaryTextColour = ThemeTools.getThemedColor(context, R.attr.navigationIconLeftColour, 0x666666);
        int mediumTextColour = ThemeTools.darkenColor(primaryTextColour, 20);
        return getNavigationBackButtonDrawable(context, primaryTextColour, mediumTextColour);
    }

    public final static StateListDrawable getNavigationBackButtonDrawable(Context context, int iconColour, int downIconColour) {

        if (mNavigationBackButtonDrawable == null) {

            // Pressed and normal bitmaps are two tints of the same cached icon.
            Bitmap image = BitmapCache.getInstance().loadBitmap(context.getResources(), R.drawable.nav_back_icon);

            Bitmap normal = ThemeTools.applyColourOverlay(image, iconColour, iconColour);
            Bitmap down = ThemeTools.applyColourOverlay(image, downIconColour, downIconColour);

            mNavigationBackButtonDrawable = new StateListDrawable();

            mNavigationBackButtonDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), down));
            mNavigationBackButtonDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(context.getResources(), normal));
        }

        return mNavigationBackButtonDrawable;
    }

    /**
     * Reads navigationIconRightColour, the same attribute as the map button, so both right-hand
     * icons share a colour.
     */
    public final static StateListDrawable getNavigationMenuButtonDrawable(Context context) {
        int primaryTextColour = ThemeTools.getThemedColor(context, R.attr.navigationIconRightColour, 0x666666);
        int mediumTextColour = ThemeTools.darkenColor(primaryTextColour, 20);
        return getNavigationMenuButtonDrawable(context, primaryTextColour, mediumTextColour);
    }

    public final static StateListDrawable getNavigationMenuButtonDrawable(Context context, int iconColour, int downIconColour) {

        if (mNavigationMenuButtonDrawable == null) {
            Bitmap image = BitmapCache.getInstance().loadBitmap(context.getResources(), R.drawable.nav_menu_icon);

            Bitmap normal = ThemeTools.applyColourOverlay(image, iconColour, iconColour);
            Bitmap down = ThemeTools.applyColourOverlay(image, downIconColour, downIconColour);

            mNavigationMenuButtonDrawable = new StateListDrawable();

            mNavigationMenuButtonDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), down));
            mNavigationMenuButtonDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(context.getResources(), normal));
        }

        return mNavigationMenuButtonDrawable;
    }

    public final static StateListDrawable getNavigationMapButtonDrawable(Context context) {
        int primaryTextColour = ThemeTools.getThemedColor(context, R.attr.navigationIconRightColour, 0x666666);
        int mediumTextColour = ThemeTools.darkenColor(primaryTextColour, 20);
        return getNavigationMapButtonDrawable(context, primaryTextColour, mediumTextColour);
    }

    public final static StateListDrawable getNavigationMapButtonDrawable(Context context, int iconColour, int downIconColour) {

        if (mNavigationMapButtonDrawable == null) {
            Bitmap image = BitmapCache.getInstance().loadBitmap(context.getResources(), R.drawable.nav_map_icon);

            Bitmap normal = ThemeTools.applyColourOverlay(image, iconColour, iconColour);
            Bitmap down = ThemeTools.applyColourOverlay(image, downIconColour, downIconColour);

            mNavigationMapButtonDrawable = new StateListDrawable();

            mNavigationMapButtonDrawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), down));
            mNavigationMapButtonDrawable.addState(StateSet.WILD_CARD, new BitmapDrawable(context.getResources(), normal));
        }

        return mNavigationMapButtonDrawable;
    }

    /**
     * One instance serves every caller: pressed rows fill with navigationIconColour, and all other
     * states are transparent so the list background shows through.
     */
    public static StateListDrawable getListItemBackgroundDrawable(Context context) {
        if (mListSelectorDrawable == null) {
            int iconColour = ThemeTools.getThemedColor(context, R.attr.navigationIconColour, 0x666666);
            mListSelectorDrawable = new StateListDrawable();
            mListSelectorDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(iconColour));
            mListSelectorDrawable.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
        }
        return mListSelectorDrawable;
    }

    public static Drawable getSliderThumbDrawable(Context context) {
        int iconColour = ThemeTools.getThemedColor(context, R.attr.iconTopColour, 0x666666);
        // Decoded directly rather than through BitmapCache, so every call decodes and tints a new
        // bitmap.
        Bitmap image = BitmapFactory.decodeResource(context.getResources(), R.drawable.slider_thumb);
        return new BitmapDrawable(context.getResources(), ThemeTools.applyColourOverlay(image, iconColour, iconColour));
    }

    /**
     * Builds a two-layer bar: a solid backgroundColour track under a fill in the theme's
     * iconTopColour.
     */
    public static Drawable getProgressBarDrawable(Context context, int backgroundColour) {

        int iconColour = ThemeTools.getThemedColor(context, R.attr.iconTopColour, 0x666666);

        GradientDrawable rect1 = new GradientDrawable();
        rect1.setColor(backgroundColour);

        GradientDrawable rect2 = new GradientDrawable();
        rect2.setColor(iconColour);

        // The progress layer is clipped horizontally from the left
        ClipDrawable clip = new ClipDrawable(rect2, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The ClipDrawable shows a share of its width set by its level, from 0 to 10000; at level
        // 2500 the left quarter is filled and the rest shows the track.
        return new LayerDrawable(new Drawable[] {rect1, clip});
    }

    /**
     * Theme flags read through getThemeBooleanAttribute; the last argument is what a theme without
     * the attribute gets, so max speed is shown unless a theme turns it off.
     */
    public final static boolean getDisplayMaxSpeedResults(Context context) {
        return getThemeBooleanAttribute(context, R.attr.displayMaxSpeed, true);
    }

    public final static boolean getDisplayAvgMaxSpeedResults(Context context) {
        return getThemeBooleanAttribute(context, R.attr.displayAvgAndMaxSpeed, false);
    }

	public final static boolean getMappingSupported(Context context) {
        return getThemeBooleanAttribute(context, R.attr.mappingSupported, false);
    }
	
	public final static boolean getDisplayMappingPrompt(Context context) {
        return getThemeBooleanAttribute(context, R.attr.displayMappingPrompt, false);
    }

    public final static boolean getDisplayDroppedCallNotifications(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the preference has never been stored.
        return settings.getBoolean(context.getString(R.string.key_drop_call_notification), false);
    }

    public final static boolean getMappingEnabled(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The default comes from a string resource; Boolean.parseBoolean treats anything other
        // than "true" (in any case) as false.
        return settings.getBoolean(context.getString(R.string.key_show_mapping), Boolean.parseBoolean(context.getString(R.string.default_show_mapping)));
    }

    public final static boolean getDisplayMessageNotifications(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.key_event_notifications), Boolean.parseBoolean(context.getString(R.string.default_event_notifications)));
    }

    public final static boolean getDisplayWiFiNotifications(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.key_wifi_hotspot_notification), Boolean.parseBoolean(context.getString(R.string.default_wifi_hotspot_notification)));
    }

    /**
     * Remote setting with opt-out semantics: when absent the feature is enabled, and when present
     * its boolean value decides.
     */
    public final static boolean getSelfcareUserFeedbackEnabled(Context context) {
        String SUFFEEDBACKENABLED = "SelfcareUserFeedbackEnabled";
        MccServiceRemoteSettings ul = MccServiceRemoteSettings.getInstance(context);

        if(ul.getSetting(SUFFEEDBACKENABLED)!=null) {
            if (ul.getSettingBooleanValue(SUFFEEDBACKENABLED))
                return true;
            else
                return false;
        }else{
            return true;
        }

    }

    /**
     * Builds a two-line degrees-minutes-seconds string, latitude first and then longitude, each
     * ending in its hemisphere letter. Minutes and seconds are truncated, not rounded.
     */
    public final static String latLonToDMS(double latitude, double longitude, boolean divided) {

        // The default separators are the degree sign, apostrophe and double quote; divided swaps
        // all three for a colon.
        char degree = 176;
        char minute = 39;
        char second = 34;
        if (divided) {
            degree = 58;
            minute = 58;
            second = 58;
        }

        char latChar = 'N';
        char longChar = 'E';
        // The sign picks the hemisphere, and absolute values then feed the digits; zero counts as
        // N or E.
        if (latitude < 0) latChar = 'S';
        if (longitude < 0) longChar = 'W';

        latitude = Math.abs(latitude);
        longitude = Math.abs(longitude);

        StringBuilder sb = new StringBuilder();
        // Example: longitude 151.25 gives 151 degrees, then 0.25*60 = 15 minutes, then 0 seconds,
        // so the line reads 151° 15' 0"E, or 151: 15: 0:E when divided.
        sb.append((int) longitude).append(degree).append(' ');
        sb.append((int) ((longitude % 1.0) * 60)).append(minute).append(' ');
        sb.append((int) ((((longitude % 1.0) * 60) % 1.0) * 60)).append(second).append(longChar);

        StringBuilder sb2 = new StringBuilder();
        // Latitude -33.5 becomes 33° 30' 0"S followed by a newline, and the longitude line is
        // appended after it.
        sb2.append("" + (int) latitude).append(degree).append(" " + (int) ((latitude % 1.0) * 60)).append(minute)
                .append(" " + (int) ((((latitude % 1.0) * 60) % 1.0) * 60)).append(second).append(latChar).append("\n");
        sb2.append(sb.toString());

        return sb2.toString();
    }

    /**
     * Reads a string attribute from the theme resource declared for the application, not the
     * context's current theme; returns defaultValue when the attribute is missing, reads as null,
     * or the lookup throws.
     */
    private final static String getThemeStringAttribute(Context context, int resourceId, String defaultValue) {
        String ret = defaultValue;
        try {
            int theme = context.getApplicationInfo().theme;
            TypedArray a = context.getTheme().obtainStyledAttributes(theme, new int[]{resourceId});
            if (a != null && a.hasValue(0)) {
                String retVal = a.getString(0);
                if (retVal != null) ret = retVal;
            }
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Same lookup for booleans: the default applies only when the attribute is absent or an
     * exception occurs, and a present attribute is read with false as its fallback.
     */
    private final static boolean getThemeBooleanAttribute(Context context, int resourceId, boolean defaultValue) {
        boolean ret = defaultValue;
        try {
            int theme = context.getApplicationInfo().theme;
            TypedArray a = context.getTheme().obtainStyledAttributes(theme, new int[]{resourceId});
            if (a != null && a.hasValue(0)) {
                ret = a.getBoolean(0, false);
            }
        } catch (Exception e) {}
        return ret;
    }

    /**
     * Format the given speed and return it as a string.
     *
     * @param speed
     * @param unit
     * @return
     */
    public static String formatSpeed(double speed, int unit) {
        // The input is in bytes per second. Bit units use decimal multiples (times 8, divided by
        // 1000), while byte units use binary ones (divided by 1024). For 125000 B/s: KBPS gives
        // 1,000, MBPS 1.00, KBYTE_SEC 122.07 and MBYTE_SEC 0.12, and an unknown unit gives 125000.
        if (unit == UNIT_KBPS) {
            //Convert from Bps to kiloBits per sec
            Long kbps = (long) (speed * 8 / 1000);
            // The long cast truncates the kilobit value to a whole number before formatting;
            // grouping and decimal marks follow the default locale.
            DecimalFormat df = new DecimalFormat("###,###,###");
            return df.format(kbps);
        } else if (unit == UNIT_MBPS) {
            //Convert from Bps to megaBits per sec
            Double mbps = speed * 8 / 1000000.0;
            // The pattern keeps exactly two decimals and a leading zero, so 0.004 Mbps prints as
            // 0.00.
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mbps);
        } else if (unit == UNIT_KBYTE_SEC) {
            //Convert from Bps to kiloBytes per sec
            Double kbytePerSec = speed / 1024.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(kbytePerSec);
        } else if (unit == UNIT_MBYTE_SEC) {
            //Convert from Bps to megaBytes per sec
            Double mbytePerSec = speed / 1048576.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            return df.format(mbytePerSec);
        }

        // Unknown unit codes print the raw rate with its fraction dropped.
        return "" + (long) speed;
    }

    /**
     * Format the given speed and return it as a string.
     *
     * @param resources
     * @param speed
     * @param unit
     * @return
     */
    public static String formatSpeedWithUnit(Resources resources, double speed, int unit) {

        // Produces the same numbers as formatSpeed plus a space and a unit label from string
        // resources; if the lookup throws, for example with null resources, the English label set
        // just before is kept.
        if (unit == UNIT_KBPS) {
            Long kbps = (long) (speed * 8 / 1000);
            DecimalFormat df = new DecimalFormat("###,###,###");
            String s = df.format(kbps);
            String units = "Kbps";
            try {
                units = resources.getString(R.string.speedunit_kbps);
            } catch (Exception e) {
                // do nothing
            }
            return s + " " + units;
        } else if (unit == UNIT_MBPS) {
            //Convert from Bps to megaBits per sec
            Double mbps = speed * 8 / 1000000.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            String s = df.format(mbps);
            String units = "Mbps";
            try {
                units = resources.getString(R.string.speedunit_mbps);
            } catch (Exception e) {
                // do nothing
            }
            return s + " " + units;
        } else if (unit == UNIT_KBYTE_SEC) {
            //Convert from Bps to kiloBytes per sec
            Double kbytePerSec = speed / 1024.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            String s = df.format(kbytePerSec);
            String units = "KB/s";
            try {
                units = resources.getString(R.string.speedunit_kbyte_per_second);
            } catch (Exception e) {
                // do nothing
            }
            return s + " " + units;
        } else if (unit == UNIT_MBYTE_SEC) {
            //Convert from Bps to megaBytes per sec
            Double mbytePerSec = speed / 1048576.0;
            DecimalFormat df = new DecimalFormat("###,###,##0.00");
            String s = df.format(mbytePerSec);
            String units = "MB/s";
            try {
                units = resources.getString(R.string.speedunit_mbyte_per_second);
            } catch (Exception e) {
                // do nothing
            }
            return s + " " + units;
        }

        // No unit label is appended for unknown unit codes.
        return "" + (long) speed;
    }

}
