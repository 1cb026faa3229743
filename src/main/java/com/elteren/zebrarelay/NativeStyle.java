/*
 * The shared look of the panels: rounded light-grey cards and controls with a thin border, flat
 * buttons without the platform's raised shadow, and a drop-down arrow on fields that open a list.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

final class NativeStyle {
    static final int SURFACE = Color.rgb(246, 246, 246);
    static final int BORDER = Color.rgb(224, 224, 224);
    static final int ACTION_BORDER = Color.rgb(245, 124, 0);
    static final int LOCKED = Color.rgb(222, 222, 222);
    static final int PAGE = Color.rgb(234, 234, 234);

    private NativeStyle() {}

    /**
     * A control (button or field) gets the surface fill with the action border, a card the surface
     * fill with the plain border; both have 12dp corners.
     */
    static GradientDrawable surface(Context context, boolean control) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(SURFACE);
        shape.setCornerRadius(12 * density);
        shape.setStroke(Math.round(density), control ? ACTION_BORDER : BORDER);
        return shape;
    }

    static void flat(View view) {
        view.setStateListAnimator(null);
        view.setElevation(0);
    }

    static void dropdownArrow(TextView view) {
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        view.setCompoundDrawablePadding(Math.round(8 * view.getResources().getDisplayMetrics().density));
    }
}
