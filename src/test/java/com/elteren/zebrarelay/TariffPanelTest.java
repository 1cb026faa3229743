package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** TARIFARIOS, opened by the launching intent, prices a shipment from the shipped catalog. */
@RunWith(RobolectricTestRunner.class)
public class TariffPanelTest {
    private static Spinner spinner(View view) {
        if (view instanceof Spinner && view.isShown()) return (Spinner) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void tarifariosPricesAShipmentFromTheShippedCatalog() throws Exception {
        MainActivity activity = MainActivityTest.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(MainActivity.EXTRA_OPEN_SECTION, "TARIFARIOS"));
        View page = activity.getWindow().getDecorView();
        assertNotNull(AppStart.find(page, "Tarifa general · 2026.1 · copia local"));

        Spinner zone = spinner(page);
        assertEquals("Provincial", zone.getItemAtPosition(1));
        zone.setSelection(1);
        AdminNewsTest.after(page, "PESO TOTAL (kg)").setText("3");
        MainActivityTest.tap(activity, "CALCULAR");
        assertEquals("Peso facturable: 3 kg\nPeso volumétrico: No aplicado\nPortes: 6.00 EUR\nSeguro: 0.50 EUR\nSuplementos (sin reembolso): 0 EUR"
                + "\nSuplemento contrarreembolso: 0 EUR\nBase imponible: 6.50 EUR\nIVA: 1.37 EUR\nTotal del transporte: 7.87 EUR",
                AdminNewsTest.after(page, "DESGLOSE").getText().toString());

        // Measured 40 × 30 × 50 cm, it weighs 12 kg by volume (200 kg/m³), more than the real 3 kg: the 5-20 kg band.
        AdminNewsTest.after(page, "LARGO (cm)").setText("40");
        AdminNewsTest.after(page, "ANCHO (cm)").setText("30");
        AdminNewsTest.after(page, "ALTO (cm)").setText("50");
        MainActivityTest.tap(activity, "CALCULAR");
        assertEquals("Peso facturable: 12 kg\nPeso volumétrico: 12 kg\nPortes: 9.00 EUR\nSeguro: 0.50 EUR\nSuplementos (sin reembolso): 0 EUR"
                + "\nSuplemento contrarreembolso: 0 EUR\nBase imponible: 9.50 EUR\nIVA: 2.00 EUR\nTotal del transporte: 11.50 EUR",
                AdminNewsTest.after(page, "DESGLOSE").getText().toString());
    }
}
