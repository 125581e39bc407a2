package com.obrevik.kumpulanlagufilmindia;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from theme overlays such as its toolbar theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that a theme attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The context themed with a style, whose colours the getters below read.
     */
    static Context obtainStyle(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getTextColor(Context style) {
        return getColor(style, android.R.attr.textColorPrimary);
    }

    /**
     * The style's secondary text colour, or the fallback when it has none.
     */
    static int getSecondaryColor(Context style, int fallback) {
        TypedValue value = new TypedValue();
        if (!style.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return fallback;
        }
        return getColor(style, android.R.attr.textColorSecondary);
    }

    static int getColor(Context context, int attr) {
        android.content.res.TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
