/*
 * Reads values from the context's theme through single-attribute TypedArrays, each recycled right
 * after its one read. The colour helpers build on getAttrColor.
 */
package com.velraren.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from the current theme.
 */
public class ThemeUtils {

    /**
     * The colour the theme gives attr (a colour state list gives its default colour), 0 if none.
     */
    public static int getAttrColor(Context context, int attr) {
        // The one-element array makes the attribute's value sit at index 0.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        // Recycling hands the array back to the pool, so the value is read into a local first.
        a.recycle();
        return color;
    }

    /**
     * The resource id the theme gives attr, 0 if none.
     */
    public static int getAttrResId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemeContext(Context context, int theme) {
        // The wrapper applies theme on top of the context, so attributes read through it come from
        // that theme.
        return new ContextThemeWrapper(context, theme);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The primary colour at the alpha of the theme's secondary text colour.
     */
    public static int getSecondaryTextColor(Context context, int primary) {
        int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
        // Keeps the alpha of the secondary colour and the RGB of primary, e.g. secondary
        // 0x8A000000 and primary 0xFF2196F3 give 0x8A2196F3.
        return (secondary & 0xFF000000) | (primary & 0x00FFFFFF);
    }
}
