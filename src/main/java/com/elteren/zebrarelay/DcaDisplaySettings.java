/*
 * Persists one on/off flag for DeCA visual adjustments in private SharedPreferences. Reads default
 * to enabled until a value has been saved.
 */
package com.elteren.zebrarelay;

import android.content.Context;

final class DcaDisplaySettings {
    private static final String PREFERENCES = "dca_display";
    private static final String VISUAL_ADJUSTMENTS_ENABLED = "visual_adjustments_enabled";

    static boolean areVisualAdjustmentsEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(VISUAL_ADJUSTMENTS_ENABLED, true);
    }

    static void setVisualAdjustmentsEnabled(Context context, boolean enabled) {
        // apply writes to disk asynchronously, but later reads in the same process see the new
        // value at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(VISUAL_ADJUSTMENTS_ENABLED, enabled)
                .apply();
    }

    private DcaDisplaySettings() {
    }
}
