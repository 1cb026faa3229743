/*
 * Shows a white profile icon button with a status dot at its top-right corner: green when
 * SecureDcaSettings reports a verified account, red otherwise. While attached it listens to the
 * access preferences, and any change re-reads the state, updates the accessibility description and
 * redraws.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageButton;

final class AccountProfileButton extends ImageButton {
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean verified;
    /**
     * Kept in a field so the same instance is registered and unregistered; SharedPreferences holds
     * listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener = (ignored, key) -> refresh();

    AccountProfileButton(Context context) {
        super(context);
        setImageResource(R.drawable.ic_profile);
        setColorFilter(Color.WHITE);
        setBackgroundColor(Color.TRANSPARENT);
        int padding = dp(11);
        setPadding(padding, padding, padding, padding);
        refresh();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void refresh() {
        verified = SecureDcaSettings.hasVerifiedAccount(getContext());
        setContentDescription("Acceso DeCA: " + (verified ? "cuenta verificada guardada" : "sin cuenta verificada"));
        invalidate();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SecureDcaSettings.accessPreferences(getContext()).registerOnSharedPreferenceChangeListener(listener);
        // Refreshing again on attach picks up changes made while the button was detached.
        refresh();
    }

    @Override protected void onDetachedFromWindow() {
        SecureDcaSettings.accessPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(listener);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The dot is centred 9dp from the right and 13dp from the top; the dark 5dp circle under
        // the 4dp coloured one gives a 1dp outline.
        float x = getWidth() - dp(9);
        float y = dp(13);
        dot.setColor(Color.rgb(24, 24, 24));
        canvas.drawCircle(x, y, dp(5), dot);
        dot.setColor(verified ? Color.rgb(46, 190, 75) : Color.rgb(235, 55, 55));
        canvas.drawCircle(x, y, dp(4), dot);
    }
}
