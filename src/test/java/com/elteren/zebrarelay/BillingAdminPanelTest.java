package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.elteren.zebrarelay.billing.BillingDisplay;
import com.elteren.zebrarelay.billing.BillingDraft;
import com.elteren.zebrarelay.billing.BillingField;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A price that SIMULADOR in the admin grid publishes is the one the user's SIMULADOR computes with. */
@RunWith(RobolectricTestRunner.class)
public class BillingAdminPanelTest {
    @Test
    public void priceThatAdminSimuladorPublishesIsTheOneSimuladorComputesWith() throws Exception {
        List<JSONObject> versions = new ArrayList<>();
        versions.add(new JSONObject().put("number", 1).put("publishedAt", "2026-01-01T00:00:00Z").put("effectiveFrom", "2026-01-01").put("actor", "")
                .put("config", new JSONObject().put("schemaVersion", 2).put("currency", "EUR").put("fuelMonths", new JSONArray()).put("vatPercent", "21")
                        .put("linkPrice", "12.69").put("morningPercent", "60").put("afternoonPercent", "40")
                        .put("tariffs", new JSONArray().put(new JSONObject().put("id", "tariff-1").put("name", "Tarifa 1").put("price", "183.90")))));
        try (ContentServer server = new ContentServer()) {
            // As the server would: current is the last version; list and publish need the admin password, and a publish the revision it read.
            server.on("simulator.php", request -> {
                synchronized (versions) {
                    JSONObject reply = new JSONObject().put("ok", true).put("revision", versions.size()).put("current", versions.size());
                    if ("current".equals(request.optString("action"))) return reply.put("version", versions.get(versions.size() - 1));
                    if (!"admin".equals(request.optString("password"))) return new JSONObject().put("ok", false).put("message", "Contraseña de administración incorrecta.");
                    if ("list".equals(request.optString("action"))) return reply.put("items", new JSONArray(versions));
                    if (!"publish".equals(request.optString("action")) || request.getInt("revision") != versions.size())
                        return new JSONObject().put("ok", false).put("message", "La configuración ha cambiado en el servidor. Vuelve a cargarla.");
                    versions.add(new JSONObject().put("number", versions.size() + 1).put("publishedAt", "2026-12-01T00:00:00Z").put("effectiveFrom", "2026-12-01")
                            .put("actor", request.optString("actor_username")).put("config", request.getJSONObject("config")));
                    return reply.put("revision", versions.size()).put("current", versions.size()).put("version", versions.get(versions.size() - 1));
                }
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "SIMULADOR");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER / ACTUALIZAR");
            AppStart.settle(1000);
            MainActivityTest.tap(activity, "EDITAR");
            shadowOf(Looper.getMainLooper()).idle(); // the dialog's show listener gives ACEPTAR its check
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            AdminNewsTest.after(dialog.getWindow().getDecorView(), "IMPORTE DIARIO (€)").setText("200,00");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            MainActivityTest.tap(activity, "PUBLICAR CAMBIOS");
            MainActivityTest.tap(activity, "REVISAR Y PUBLICAR");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "Publicada la versión 2"));
            assertEquals("200.00", versions.get(1).getJSONObject("config").getJSONArray("tariffs").getJSONObject(0).getString("price"));

            // Leaving the panel while a request runs drops it; once back, the panel loads again.
            View panel = AppStart.find(page, "ACCEDER / ACTUALIZAR");
            while (!(panel instanceof BillingAdminPanel)) panel = (View) panel.getParent();
            ViewGroup holder = (ViewGroup) panel.getParent();
            MainActivityTest.tap(activity, "ACCEDER / ACTUALIZAR");
            holder.removeView(panel);
            AppStart.settle(1000);
            holder.addView(panel);
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER / ACTUALIZAR");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "Versión vigente 2 · cambios pendientes solo en este editor"));

            activity.onBackPressed(); // to ADMINISTRACION
            activity.onBackPressed(); // to home
            MainActivityTest.tap(activity, "SIMULADOR");
            BillingSimulatorTest.selectTariff(activity, "Tarifa 1 — 200,00 €");
            BillingDraft draft = BillingSessionStore.get(activity);
            draft.addMain(BillingField.Kind.FULL_DAY);
            for (BillingDraft.Row row : draft.rows()) draft.edit(row.id, row.name(), "1", row.value());
            // One full day at 200,00 € plus 21 % IVA.
            assertEquals("242,00 €", BillingDisplay.spanishMoney(draft.calculate().total));
        }
    }
}
