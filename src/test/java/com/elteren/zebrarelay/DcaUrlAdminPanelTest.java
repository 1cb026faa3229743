package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.net.URI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** URL DeCA, in the admin grid, reads the common DeCA URL and saves a new one with the revision it read. */
@RunWith(RobolectricTestRunner.class)
public class DcaUrlAdminPanelTest {
    private static JSONObject refuse(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message);
    }

    @Test
    public void urlDecaReadsTheCommonUrlAndSavesANewHttpsOneWithTheRevisionItRead() throws Exception {
        JSONObject stored = new JSONObject().put("url", "https://deca.example:8558/").put("revision", 3);
        try (ContentServer server = new ContentServer()) {
            // As the server would: a GET (the terminals' refresh) has no body; a get or set needs the admin password,
            // and a set an https URL with host and no credentials and the current revision, which it then bumps.
            server.on("dca_url.php", request -> {
                synchronized (stored) {
                    if (request.length() > 0) {
                        if (!"admin".equals(request.optString("password"))) return refuse("Contraseña de administración incorrecta.");
                        if ("set".equals(request.optString("action"))) {
                            URI url = new URI(request.getString("url"));
                            if (!"https".equals(url.getScheme()) || url.getHost() == null || url.getUserInfo() != null)
                                return refuse("La URL debe ser https, con servidor y sin credenciales.");
                            if (request.getLong("revision") != stored.getLong("revision")) return refuse("La URL ha cambiado en el servidor. Consulta de nuevo.");
                            stored.put("url", url.toString()).put("revision", stored.getLong("revision") + 1);
                        } else if (!"get".equals(request.optString("action"))) return refuse("Acción no válida.");
                    }
                    return new JSONObject(stored.toString()).put("ok", true);
                }
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "URL DeCA");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER");
            AppStart.settle(1000);
            EditText url = (EditText) AdminNewsTest.after(page, "URL");
            assertTrue(url.isEnabled());
            assertEquals("https://deca.example:8558/", url.getText().toString());

            url.setText("https://deca.example:9443/");
            MainActivityTest.tap(activity, "GUARDAR URL");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "URL guardada. Los terminales actualizados la recibirán al sincronizar."));
            assertEquals("https://deca.example:9443/", stored.getString("url"));
            assertEquals(4, stored.getLong("revision"));
            assertEquals("https://deca.example:9443/", DcaUrlConfig.current(activity, ""));

            // Another admin saves meanwhile: this panel's revision is now stale and the server keeps the other URL.
            synchronized (stored) { stored.put("url", "https://deca.example:7443/").put("revision", 5); }
            url.setText("https://deca.example:9444/");
            MainActivityTest.tap(activity, "GUARDAR URL");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "No se pudo confirmar la operación. Revisa contraseña, conexión y configuración del servidor."));
            assertEquals("https://deca.example:7443/", stored.getString("url"));

            // Leaving the panel while a request runs drops it; once back, the panel reads the URL again.
            View panel = (View) url.getParent();
            ViewGroup holder = (ViewGroup) panel.getParent();
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER");
            holder.removeView(panel);
            AppStart.settle(1000);
            holder.addView(panel);
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "URL común consultada. Se aplicará en el siguiente acceso a DeCA."));
        }
    }
}
