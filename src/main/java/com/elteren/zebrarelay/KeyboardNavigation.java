/*
 * Wraps one view and hides it while the soft keyboard is open, showing it again once the keyboard
 * closes. Attaching to a window registers a global layout listener that checks again on every
 * layout pass, and detaching removes it.
 */
package com.elteren.zebrarelay;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;

final class KeyboardNavigation extends FrameLayout {
    /**
     * Kept in a field so that the same listener instance can be removed on detach.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener listener = this::update;

    KeyboardNavigation(View child) {
        super(child.getContext());
        addView(child);
    }

    private void update() {
        WindowInsets insets = getRootWindowInsets();
        // From API 30 the IME inset decides. Otherwise the keyboard counts as open when the root
        // view reaches more than 120dp below the visible frame, for example 360px at density 3.
        boolean keyboard = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null
                ? insets.isVisible(WindowInsets.Type.ime())
                : getRootView().getHeight() - visibleFrame().bottom > getResources().getDisplayMetrics().density * 120;
        // INVISIBLE keeps the child's space in the layout, while setting only changed values
        // avoids needless layout passes.
        int target = keyboard ? INVISIBLE : VISIBLE;
        if (getVisibility() != target) setVisibility(target);
    }

    private Rect visibleFrame() {
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(listener);
        post(this::update);
    }

    @Override protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        super.onDetachedFromWindow();
    }
}
