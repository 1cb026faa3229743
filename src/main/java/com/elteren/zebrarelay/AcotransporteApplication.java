/*
 * Initializes the device registry and billing configuration once per process, before any activity
 * is created.
 */
package com.elteren.zebrarelay;

import android.app.Application;

public final class AcotransporteApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        DeviceRegistry.initialize(this);
        BillingConfigStore.initialize(this);
    }
}
