/*
 * Builds a vertical home screen of five full-width, 56 dp buttons labelled ENTREGAS, RECOGIDAS,
 * VIAJES, ENLACES and CONTROL, with 10 dp between them; each click passes the button's own label
 * to MainActivity.showSection.
 */
package com.elteren.zebrarelay;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Portada con un botón por sección.
 */
final class DirectivesPanel extends LinearLayout
{
    DirectivesPanel(MainActivity activity)
    {
        super(activity);
        setOrientation(VERTICAL);

        String[] labels = {"ENTREGAS", "RECOGIDAS", "VIAJES", "ENLACES", "CONTROL"};

        for (String label : labels)
        {
            Button button = new Button(activity);
            button.setText(label);
            button.setTextColor(Color.BLACK);
            button.setTextSize(16);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            // Both minimum heights are zeroed so the 56 dp layout height applies instead of a
            // larger minimum from the theme.
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            NativeStyle.flat(button);
            button.setBackground(NativeStyle.surface(activity, true));
            button.setOnClickListener(view -> activity.showSection(label));

            LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(56));
            params.bottomMargin = dp(10);
            addView(button, params);
        }
    }

    /**
     * Converts dp to pixels with rounding; with density 2.75, 56 becomes 154.
     */
    private int dp(int value)
    {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
