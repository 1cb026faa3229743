package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** BUZÓN sends signed messages to mailbox.php; ADMIN_BUZON, reached through the admin mode, lists them. */
@RunWith(RobolectricTestRunner.class)
public class MailboxPanelTest {
    static EditText field(View view) {
        if (view instanceof EditText && view.isShown()) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    static void tapDescribed(MainActivity activity, String description, int times) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(description, 1, views.size());
        for (int i = 0; i < times; i++) views.get(0).performClick();
    }

    /** access.php as the server answers it: 101 is an admin, everyone else a user. */
    static JSONObject access(JSONObject request) throws Exception {
        return new JSONObject().put("ok", true).put("access", new JSONObject()
                .put("username", request.getString("username")).put("blocked", false).put("role", "101".equals(request.getString("username")) ? "ADMIN" : "USER"));
    }

    /** Reaches the admin section as the program does: five logo taps, then the lock button. */
    static void openAdministration(MainActivity activity) throws Exception {
        // The front activity holds the window focus on a device; admin mode is only granted then.
        ((ShadowViewRootImpl) Shadow.extract(activity.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        tapDescribed(activity, "Asociación Ejemplo", 5);
        AppStart.settle(1000);
        tapDescribed(activity, "Administración", 1);
    }

    @Test
    public void messagesSentFromBuzonAreListedInAdminBuzon() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        try (ContentServer server = new ContentServer()) {
            // As the server would: a send is kept, a list returns them newest first; 101 is an admin.
            server.on("mailbox.php", request -> {
                synchronized (messages) {
                    if ("send".equals(request.optString("action"))) messages.add(0, new JSONObject().put("id", String.valueOf(messages.size() + 1))
                            .put("username", request.getString("username")).put("kind", request.getString("kind")).put("message", request.getString("message")));
                    else if (!"list".equals(request.optString("action"))) return new JSONObject().put("ok", false).put("message", "Acción no válida.");
                    return new JSONObject().put("ok", true).put("messages", new JSONArray(messages));
                }
            }).on("access.php", MailboxPanelTest::access);
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            MainActivityTest.tap(activity, "BUZÓN");
            EditText message = field(activity.getWindow().getDecorView());
            assertNotNull(message);
            message.setText("   ");
            MainActivityTest.tap(activity, "ENVIAR");
            assertEquals("Escribe un mensaje.", ShadowToast.getTextOfLatestToast());
            message.setText("La app se cierra al abrir DeCA.");
            MainActivityTest.tap(activity, "ENVIAR");
            AppStart.settle(1000);
            assertEquals("Mensaje enviado.", ShadowToast.getTextOfLatestToast());
            MainActivityTest.tap(activity, "SUGERENCIA");
            message.setText("Un modo nocturno.");
            MainActivityTest.tap(activity, "ENVIAR");
            AppStart.settle(1000);
            assertEquals(2, messages.size());

            openAdministration(activity);
            MainActivityTest.tap(activity, "BUZÓN");
            AppStart.settle(1000);
            View page = activity.getWindow().getDecorView();
            for (String text : new String[]{"ERROR · 101", "La app se cierra al abrir DeCA.", "SUGERENCIA · 101", "Un modo nocturno."})
                assertNotNull(text, AppStart.find(page, text));
        }
    }
}
