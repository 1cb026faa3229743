/*
 * Base activity that keeps the screen at a fixed scale: the system's font size and display size
 * settings are replaced by the defaults, since the panels size everything in dp and fixed sp.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public abstract class FixedScaleActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.fontScale = 1f;
        configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
