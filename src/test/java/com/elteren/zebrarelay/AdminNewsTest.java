package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** News published from ADMIN_NOTICIAS appear in NOTICIAS. */
@RunWith(RobolectricTestRunner.class)
public class AdminNewsTest {
    /** The editor's fields follow their label. */
    static TextView after(View page, String label) {
        View tag = AppStart.find(page, label);
        assertNotNull(label, tag);
        ViewGroup parent = (ViewGroup) tag.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(tag) + 1);
    }

    /** manage.php as the server answers it: a publish of this kind with the admin password is kept once per request id, a list returns them newest first. */
    static ContentServer.Script manage(List<JSONObject> items, String kind) {
        return request -> {
            synchronized (items) {
                if (!"admin".equals(request.optString("password")) || !kind.equals(request.optString("kind")))
                    return new JSONObject().put("ok", false).put("message", "Contraseña de administración incorrecta.");
                if ("publish".equals(request.optString("action"))) {
                    if (items.stream().noneMatch(item -> item.optString("request_id").equals(request.optString("request_id"))))
                        items.add(0, new JSONObject().put("id", items.size() + 1).put("title", request.getString("title")).put("message", request.getString("message"))
                                .put("createdAt", System.currentTimeMillis() / 1000).put("status", "PUBLICADA").put("request_id", request.getString("request_id")));
                    return new JSONObject().put("ok", true).put("message", "news".equals(kind) ? "Noticia publicada." : "Notificación publicada.");
                }
                if (!"list".equals(request.optString("action"))) return new JSONObject().put("ok", false).put("message", "Acción no válida.");
                return new JSONObject().put("ok", true).put("total", items.size()).put("items", new JSONArray(items));
            }
        };
    }

    @Test
    public void newsPublishedFromAdminNoticiasAppearInNoticias() throws Exception {
        List<JSONObject> items = new ArrayList<>();
        try (ContentServer server = new ContentServer()) {
            server.on("manage.php", manage(items, "news")).on("api.php", request -> {
                synchronized (items) { return new JSONObject().put("ok", true).put("news", new JSONArray(items)); }
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "NOTICIAS");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("admin");
            String[][] news = {{"Huelga del puerto", "El lunes no hay servicio en la terminal."}, {"Nueva tarifa", "Desde enero sube el enlace."}};
            for (String[] item : news) {
                if (AppStart.find(page, "CREAR NOTICIA").isEnabled()) MainActivityTest.tap(activity, "CREAR NOTICIA");
                after(page, "TÍTULO").setText(item[0]);
                after(page, "CUERPO DE LA NOTICIA").setText(item[1]);
                MainActivityTest.tap(activity, "PUBLICAR NOTICIA");
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppStart.settle(1000);
                assertEquals("Noticia publicada.", ShadowToast.getTextOfLatestToast());
            }
            assertEquals(2, items.size());

            activity.onBackPressed(); // to ADMINISTRACION
            activity.onBackPressed(); // to home, whose NOTICIAS is the public feed
            MainActivityTest.tap(activity, "NOTICIAS");
            AppStart.settle(1000);
            for (String[] item : news) {
                assertNotNull(item[0], AppStart.find(page, item[0]));
                assertNotNull(item[1], AppStart.find(page, item[1]));
            }
        }
    }
}
