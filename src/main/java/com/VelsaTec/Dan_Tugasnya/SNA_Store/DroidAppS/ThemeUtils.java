/*
 * Resolves colours and style resources from a theme and derives contrast and muted colours from
 * them. The lookups return 0 when the theme leaves the attribute unset.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The style resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, so resourceId is the final resource the
        // attribute leads to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of the given theme, or 0 when it sets none.
     */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        try {
            return array.getColor(0, 0);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even when reading the
            // colour fails.
            array.recycle();
        }
    }

    /**
     * White on dark colours, near black on light ones.
     */
    public static int getContrastColor(int color) {
        // Example: white has luminance 1.0 and gets the near-black text colour. Pure red, about
        // 0.21, gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xde000000 : Color.WHITE;
    }

    /**
     * The colour halfway between the active colour and the background, for controls that are off.
     */
    public static int getMutedColor(int backgroundColor, int activeColor) {
        // blendARGB averages each channel, so 0 and 255 give 127.
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }

    /**
     * The colour a theme attribute resolves to, or 0 when the theme does not set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute points at a colour resource, which is loaded.
        // Otherwise data holds the colour value itself.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }
}
