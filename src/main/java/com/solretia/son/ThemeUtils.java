/*
 * Resolves theme attributes into resource ids and colours. A caller first gets the toolbar style's
 * id from the theme, wraps the context with resolveStyle, and then reads the active colour and the
 * inactive colour from that styled context.
 */
package com.solretia.son;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the theme and from the toolbar style it names (toolbar_theme), for tinting
 * the music controls.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, such as a style; 0 when it gives none. */
    static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A single attribute is asked for, so it is at index 0. The array is recycled because
        // TypedArray instances are pooled and must not be used after that.
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** A context themed with the style laid over the context's own theme. */
    static Context resolveStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The style's primary text colour, used for the active controls. */
    static int getActiveColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /** The active colour blended half and half with the style's secondary text colour. */
    static int getInactiveColor(Context style, int activeColor) {
        int secondary = resolveColor(style, android.R.attr.textColorSecondary);
        // Each channel is the integer mean. For example, active 0xFFFFFFFF with secondary
        // 0x80000000 gives alpha (255+128)/2 = 191 and red (255+0)/2 = 127, so 0xBF7F7F7F.
        return Color.argb((Color.alpha(activeColor) + Color.alpha(secondary)) / 2,
                (Color.red(activeColor) + Color.red(secondary)) / 2,
                (Color.green(activeColor) + Color.green(secondary)) / 2,
                (Color.blue(activeColor) + Color.blue(secondary)) / 2);
    }

    /** The colour the theme gives the attribute; -1 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The fallback -1 is the same int as opaque white 0xFFFFFFFF, so a missing attribute and
        // white give the same result.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
