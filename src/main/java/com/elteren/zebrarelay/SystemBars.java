/*
 * Keeps a screen's content clear of the status and navigation bars by padding the root view with
 * the bars' insets.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.view.View;

final class SystemBars {
    private SystemBars() {}

    static void protect(Activity activity, View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets();
    }
}
