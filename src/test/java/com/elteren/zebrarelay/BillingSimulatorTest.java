package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.elteren.zebrarelay.billing.BillingConfig;
import com.elteren.zebrarelay.billing.BillingDisplay;
import com.elteren.zebrarelay.billing.BillingDraft;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingSimulatorTest {
    private static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    private static void saveTariff(MainActivity activity, String name, String price) {
        field(activity.getWindow().getDecorView(), "NOMBRE").setText(name);
        field(activity.getWindow().getDecorView(), "IMPORTE DIARIO (€)").setText(price);
        MainActivityTest.tap(activity, "GUARDAR");
    }

    /** Picks a daily tariff in SIMULADOR's list by its label. */
    static void selectTariff(MainActivity activity, String label) {
        MainActivityTest.tap(activity, "Seleccionar");
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(list.getAdapter().getItem(i))) position = i;
        assertTrue(position > 0);
        list.performItemClick(null, position, position);
    }

    @Test
    public void personalTariffIsOfferedInTheSimulatorAndPricesTwoConcepts() throws Exception {
        SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
        MainActivity activity = MainActivityTest.start();
        activity.showSection("SIMULATOR_SETTINGS");
        saveTariff(activity, "Ruta norte", "");
        assertTrue(PersonalTariffStore.open(activity).load().entries.isEmpty());
        saveTariff(activity, "Ruta norte", "1234.5");
        assertEquals(1, PersonalTariffStore.open(activity).load().entries.size());

        activity.showSection("SIMULADOR");
        selectTariff(activity, "Ruta norte — 1.234,50 €");

        BillingDraft draft = BillingSessionStore.get(activity);
        draft.addConcept(BillingConfig.Category.EXTRAS, "Peaje", new BigDecimal("10.25"), null);
        draft.addConcept(BillingConfig.Category.OTROS, "Parking", new BigDecimal("4.75"), null);
        for (BillingDraft.Row row : draft.rows())
            if (row.kind == com.elteren.zebrarelay.billing.BillingField.Kind.CONCEPT) draft.edit(row.id, row.name(), "2", row.value());
        assertEquals("Ruta norte", draft.personal().name);
        // 2 × 10,25 + 2 × 4,75 = 30,00 plus 21 % IVA.
        assertEquals("36,30 €", BillingDisplay.spanishMoney(draft.calculate().total));
    }
}
