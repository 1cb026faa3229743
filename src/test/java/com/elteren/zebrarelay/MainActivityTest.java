package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity start() throws Exception {
        return start(null);
    }

    static MainActivity start(Intent intent) throws Exception {
        // BillingSessionStore keeps the first Application and the draft, BillingConfigStore the last configuration, for the process; each test starts anew.
        Field app = BillingSessionStore.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, null);
        Field config = BillingConfigStore.class.getDeclaredField("current");
        config.setAccessible(true);
        config.set(null, null);
        Field session = BillingSessionStore.class.getDeclaredField("SESSION");
        session.setAccessible(true);
        ((com.elteren.zebrarelay.billing.BillingSession) session.get(null)).updateAccount(null);
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "com.elteren.zebrarelay.androidx-startup");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void tap(MainActivity activity, String label) {
        View button = AppStart.find(activity.getWindow().getDecorView(), label);
        assertNotNull(label, button);
        button.performClick();
    }

    @Test
    public void eachHomeButtonOpensItsJob() throws Exception {
        SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
        MainActivity activity = start();
        Field section = MainActivity.class.getDeclaredField("currentSection");
        section.setAccessible(true);
        for (String label : new String[]{"DIRECTRICES", "DeCA LOGS", "NOTICIAS", "BUZÓN", "SIMULADOR", "ASISTENTE"}) {
            tap(activity, label);
            assertEquals(label, section.get(activity));
            activity.onBackPressed();
        }
        tap(activity, "DeCA");
        assertEquals(DcaWebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, "DeCA TEST");
        assertEquals(FirstDcaService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        boolean adjusted = DcaDisplaySettings.areVisualAdjustmentsEnabled(activity);
        tap(activity, "WEB MOD " + (adjusted ? "ON" : "OFF"));
        tap(activity, "WEB MOD " + (adjusted ? "OFF" : "ON"));
    }
}
