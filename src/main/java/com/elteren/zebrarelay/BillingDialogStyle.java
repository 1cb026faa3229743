/*
 * Builds the shared heading view for billing dialogs: an icon tile beside a bold title, a grey
 * subtitle underneath and a thin divider. All sizes are in dp, converted with the context's
 * display density.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BillingDialogStyle {
    private BillingDialogStyle() {}

    static View heading(Context context, String title, String subtitle, int icon) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(context, 20), dp(context, 20), dp(context, 20), dp(context, 10));

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView symbol = new ImageView(context);
        symbol.setImageResource(icon);
        symbol.setScaleType(ImageView.ScaleType.FIT_CENTER);
        symbol.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        symbol.setBackground(NativeStyle.surface(context, false));
        // The icon is decorative, so screen readers skip it and read the title instead.
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(symbol, new LinearLayout.LayoutParams(dp(context, 44), dp(context, 44)));

        TextView name = new TextView(context);
        name.setText(title);
        name.setTextSize(21);
        name.setTextColor(Color.BLACK);
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the space beside the 44dp icon and wrap
        // inside it.
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        nameParams.setMarginStart(dp(context, 12));
        row.addView(name, nameParams);
        content.addView(row);

        TextView description = new TextView(context);
        description.setText(subtitle);
        description.setTextSize(12);
        description.setTextColor(Color.DKGRAY);
        LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.topMargin = dp(context, 10);
        content.addView(description, descriptionParams);

        View divider = new View(context);
        divider.setBackgroundColor(Color.rgb(222, 222, 222));
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 1));
        dividerParams.topMargin = dp(context, 12);
        content.addView(divider, dividerParams);
        return content;
    }

    /**
     * Math.round rounds half up, so 20 dp at density 2.625, which is 52.5 px, becomes 53.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
