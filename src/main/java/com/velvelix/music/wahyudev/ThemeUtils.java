/*
 * Static helpers that resolve attributes against a context's theme, following references (the true
 * flag) down to a final value, then read that value as a resource id, a color or an alpha.
 */
package com.velvelix.music.wahyudev;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource an attribute points at, or 0 when the theme does not set it.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Gives 0 when the attribute resolves to a literal value rather than to a resource.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The color an attribute gives, or -1 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A color given by reference is loaded from resources; a literal color comes in
            // value.data.
            return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return -1;
    }

    static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The theme's primary text color.
     */
    static int getTextColor(Context context) {
        TypedValue value = new TypedValue();
        // The result is not checked, so for an unset attribute the fresh TypedValue's data, 0, is
        // returned.
        context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true);
        if (value.resourceId != 0) {
            // A referenced color is read as a state list and its default color is used, so a plain
            // color resource works here too.
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /**
     * The color with the theme's disabled alpha applied.
     */
    static int getDimmedColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)) {
            // Without the attribute the alpha stays 0.5, e.g. an opaque alpha of 255 becomes 128,
            // since 127.5 rounds up.
            alpha = value.getFloat();
        }
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
            Color.blue(color));
    }
}
