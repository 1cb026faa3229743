package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** USUARIOS lists and exports the registered devices; ACCESO grants admin to another user. */
@RunWith(RobolectricTestRunner.class)
public class UsersAccessTest {
    private static JSONObject refused(String message) throws Exception {
        return new JSONObject().put("ok", false).put("message", message);
    }

    @Test
    public void usuariosListsRegisteredDevicesAndExportsThemAsCsv() throws Exception {
        List<JSONObject> devices = Arrays.asList(
                new JSONObject().put("id", "d1").put("username", "101").put("plate", "1234ABC").put("delegation", "BURGOS").put("vehicle", "CAMIÓN").put("model", "Zebra TC21").put("version", "0.19.0"),
                new JSONObject().put("id", "d2").put("username", "305").put("plate", "5678DEF").put("delegation", "VITORIA").put("vehicle", "FURGONETA").put("model", "Memor 11").put("version", "0.18.0"));
        try (ContentServer server = new ContentServer()) {
            // As the server would: with the admin password, "list" pages the registered devices and "export" writes them as its nine-column CSV.
            server.on("users.php", request -> {
                if (!"admin".equals(request.optString("password"))) return refused("Contraseña de administración incorrecta.");
                if ("list".equals(request.optString("action"))) {
                    int offset = request.optInt("offset");
                    return new JSONObject().put("ok", true).put("total", devices.size())
                            .put("items", new JSONArray(devices.subList(Math.min(offset, devices.size()), Math.min(offset + 50, devices.size()))));
                }
                if (!"export".equals(request.optString("action"))) return refused("Acción no válida.");
                StringBuilder csv = new StringBuilder("Usuario;Matrícula;Modelo;Versión;Con acceso;Última actividad (UTC);Última comunicación (UTC);Acceso ADMIN;Último acceso ADMIN (UTC)\n");
                for (JSONObject device : devices)
                    csv.append(String.join(";", device.getString("username"), device.getString("plate"), device.getString("model"), device.getString("version"), "SÍ", "", "", "NO", "")).append('\n');
                return new JSONObject().put("ok", true).put("total", devices.size()).put("csv", csv.toString());
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "USUARIOS");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("clave");
            MainActivityTest.tap(activity, "VER USUARIOS");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "Contraseña de administración incorrecta."));
            assertNull(AppStart.find(page, "101 - 1234ABC"));

            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "VER USUARIOS");
            AppStart.settle(1000);
            for (JSONObject device : devices) {
                View title = AppStart.find(page, device.getString("username") + " - " + device.getString("plate"));
                assertNotNull(device.getString("username"), title);
                View card = (View) title.getParent().getParent(); // title, header, card
                assertNotNull(device.getString("delegation"), AppStart.find(card, device.getString("delegation")));
            }
            // Leaving the panel forgets the password; once back, it asks for it again.
            View panel = (View) AppStart.find(page, "DESBLOQUEAR ACCIONES").getParent().getParent();
            ViewGroup holder = (ViewGroup) panel.getParent();
            holder.removeView(panel);
            holder.addView(panel);
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "VER USUARIOS");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "101 - 1234ABC"));

            MainActivityTest.tap(activity, "DESBLOQUEAR ACCIONES");
            MainActivityTest.tap(activity, "EXPORTAR LISTA");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // CSV
            AppStart.settle(1500);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/csv", share.getType());
            Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
            // file_paths.xml maps user_exports to the cache's user-exports folder.
            assertEquals(activity.getPackageName() + ".fileprovider", file.getAuthority());
            String csv = new String(Files.readAllBytes(new File(activity.getCacheDir(), "user-exports/" + file.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("\n101;1234ABC;Zebra TC21;") && csv.contains("\n305;5678DEF;Memor 11;"));
        }
    }

    @Test
    public void accesoGrantsAdminToAThreeDigitUserOnly() throws Exception {
        Map<String, JSONObject> roles = new TreeMap<>();
        int[] revision = {1};
        try (ContentServer server = new ContentServer()) {
            // As the server would: "status" reports a user's role; with the admin password from 217, "set" stores a role
            // against the current revision and "list" returns the stored ones.
            server.on("access.php", request -> {
                synchronized (roles) {
                    roles.putIfAbsent("217", new JSONObject().put("id", "217").put("role", "SUPERADMIN").put("blocked", false));
                    String action = request.optString("action"), username = request.optString("username");
                    if ("status".equals(action)) {
                        JSONObject stored = roles.getOrDefault(username, new JSONObject().put("role", "USER").put("blocked", false));
                        return new JSONObject().put("ok", true).put("access", new JSONObject(stored.toString()).put("username", username));
                    }
                    if (!"admin".equals(request.optString("password")) || !"217".equals(request.optString("actor_username")))
                        return refused("Contraseña de administración incorrecta.");
                    if ("set".equals(action)) {
                        if (!String.valueOf(revision[0]).equals(request.optString("revision"))) return refused("La lista ha cambiado. Actualízala.");
                        if (!username.matches("[0-9]{3}") || "217".equals(username)) return refused("Usuario no válido.");
                        boolean blocked = request.getBoolean("blocked");
                        if ("USER".equals(request.getString("role")) && !blocked) roles.remove(username);
                        else roles.put(username, new JSONObject().put("id", username).put("role", request.getString("role")).put("blocked", blocked));
                        revision[0]++;
                    } else if (!"list".equals(action)) return refused("Acción no válida.");
                    return new JSONObject().put("ok", true).put("revision", revision[0]).put("items", new JSONArray(roles.values()));
                }
            });
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("217", "Clave217", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "ACCESO");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "217 · SUPERADMIN"));

            // The user field follows the hidden login card; two digits are refused with the panel's message.
            MailboxPanelTest.field(page).setText("42");
            MainActivityTest.tap(activity, "GUARDAR CAMBIOS");
            assertNotNull(AppStart.find(page, "Introduce otro usuario de tres cifras. SUPERADMIN está protegido."));

            MailboxPanelTest.field(page).setText("305");
            MainActivityTest.tap(activity, "Permiso de administración");
            MainActivityTest.tap(activity, "GUARDAR CAMBIOS");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.settle(1000);
            assertEquals("ADMIN", roles.get("305").getString("role"));
            MainActivityTest.tap(activity, "ACTUALIZAR LISTA");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "305 · ADMINISTRADOR"));

            // Leaving the panel while a request runs forgets the password; once back, it asks for it and lists again.
            View panel = (View) AppStart.find(page, "ACTUALIZAR LISTA").getParent().getParent();
            ViewGroup holder = (ViewGroup) panel.getParent();
            MainActivityTest.tap(activity, "ACTUALIZAR LISTA");
            holder.removeView(panel);
            AppStart.settle(1000);
            holder.addView(panel);
            MailboxPanelTest.field(page).setText("admin");
            MainActivityTest.tap(activity, "ACCEDER");
            AppStart.settle(1000);
            assertNotNull(AppStart.find(page, "305 · ADMINISTRADOR"));
        }
    }
}
