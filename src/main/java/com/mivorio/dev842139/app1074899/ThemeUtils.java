/*
 * Static helpers that read one attribute at a time from a context's theme, lay another theme over
 * a context, and derive the player's text colours from it.
 */
package com.mivorio.dev842139.app1074899;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes for the player controls, which take their colours from the toolbar
 * theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when it sets none.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        // Recycled as soon as the int is read out, since a TypedArray must not be used after
        // recycle.
        a.recycle();
        return resId;
    }

    /**
     * The colour the context's theme gives the attribute, or 0 when it sets none.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // getColor also accepts a colour state list and returns its default colour.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /**
     * The context with the theme (for example the toolbar theme) laid over its own.
     */
    static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text colour (textColorPrimary).
     */
    static int primaryTextColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The given colour at the opacity of the theme's secondary text colour: the dimmed form of
     * an active colour.
     */
    static int secondaryTextColor(Context themed, int activeColor) {
        int secondary = getAttrColor(themed, android.R.attr.textColorSecondary);
        // Example: secondary 0x8A000000 and active 0xFF2196F3 give 0x8A2196F3, the active hue at
        // alpha 0x8A.
        return (Color.alpha(secondary) << 24) | (activeColor & 0x00FFFFFF);
    }
}
