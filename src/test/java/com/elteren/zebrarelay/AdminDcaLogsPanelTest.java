package com.elteren.zebrarelay;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeCA LOGS, in the admin grid, lists the DeCA TEST runs that dca_logs.php holds, grouped by user. */
@RunWith(RobolectricTestRunner.class)
public class AdminDcaLogsPanelTest {
    /** A run as a terminal puts it: one per device and day. */
    private static JSONObject run(String device, String username, String plate, LocalDate day, String text) throws Exception {
        return new JSONObject().put("id", device + ":" + day).put("device_id", device).put("day", day.toString()).put("model", "Pixel 7")
                .put("username", username).put("plate", plate).put("text", text).put("complete", true)
                .put("startedAt", day.atTime(7, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
    }

    @Test
    public void adminDecaLogsListsEveryRunTheServerHolds() throws Exception {
        // Newest first, as the server keeps them: a run from a terminal whose account was not kept, then 100 days of 205's runs.
        List<JSONObject> runs = new ArrayList<>();
        runs.add(run("dev-9", "", "", LocalDate.of(2026, 12, 20), "DeCA no responde."));
        for (int day = 100; day >= 1; day--)
            runs.add(run("dev-205", "205", day % 2 == 0 ? "5678DEF" : "9012GHI", LocalDate.of(2026, 9, 1).plusDays(day), "DeCA abierto en " + day + " s."));
        try (ContentServer server = new ContentServer()) {
            // As the server would: a list with the admin password returns 100 runs from the offset and the total.
            server.on("dca_logs.php", request -> {
                if (!"list".equals(request.optString("action"))) return new JSONObject().put("ok", false).put("message", "Acción no válida.");
                if (!"admin".equals(request.optString("password")))
                    return new JSONObject().put("ok", false).put("message", "Contraseña de administración incorrecta.");
                int offset = Math.min(runs.size(), Math.max(0, request.optInt("offset")));
                return new JSONObject().put("ok", true).put("total", runs.size())
                        .put("items", new JSONArray(runs.subList(offset, Math.min(runs.size(), offset + 100))));
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "DeCA LOGS");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("clave");
            MainActivityTest.tap(activity, "VER REGISTROS");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "Contraseña de administración incorrecta."));

            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "VER REGISTROS");
            AppStart.settle(1500);
            assertNotNull(AppStart.find(page, "REGISTROS: 101"));
            assertNotNull(AppStart.find(page, "USUARIO: CUENTA NO CONSERVADA\nMATRÍCULA: —\nLOGS: 1"));
            MainActivityTest.tap(activity, "USUARIO: 205\nMATRÍCULA: 5678DEF · 9012GHI\nLOGS: 100");
            for (String text : new String[]{"2026-12-10 · 5678DEF", "DeCA abierto en 100 s.", "2026-09-02 · 9012GHI", "DeCA abierto en 1 s."})
                assertNotNull(text, AppStart.find(page, text));

            // Leaving the panel while a load runs drops that load; once back, the panel loads again.
            View panel = (View) AppStart.find(page, "ACTUALIZAR REGISTROS").getParent();
            ViewGroup holder = (ViewGroup) panel.getParent();
            MainActivityTest.tap(activity, "ACTUALIZAR REGISTROS");
            holder.removeView(panel);
            AppStart.settle(1000);
            holder.addView(panel);
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACTUALIZAR REGISTROS");
            AppStart.settle(1500);
            assertNotNull(AppStart.find(page, "REGISTROS: 101"));
        }
    }
}
