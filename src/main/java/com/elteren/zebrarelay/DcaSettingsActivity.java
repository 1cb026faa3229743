/*
 * Opens MainActivity at the DeCA settings section through the open_section extra, then finishes
 * itself immediately.
 */
package com.elteren.zebrarelay;

import android.content.Intent;
import android.os.Bundle;

// Redirige a la sección de configuración DeCA de MainActivity.
public final class DcaSettingsActivity extends FixedScaleActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class)
                .putExtra("open_section", "CONFIGURACIÓN DeCA"));
        finish();
    }
}
