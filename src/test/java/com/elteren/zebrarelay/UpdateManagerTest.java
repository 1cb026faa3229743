package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The startup check of MainActivity against a manifest served on this machine; the installed build is 416 (AndroidManifest.xml). */
@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    static HttpServer server;
    static volatile String manifest;

    @BeforeClass
    public static void serve() throws Exception {
        // The pom points zebrarelay.manifest.url here before any class loads.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18783), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = manifest.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static MainActivity startWith(long versionCode, String versionName, boolean mandatory) throws Exception {
        manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName + "\","
                + "\"apkUrl\":\"https://files.rutaviva.example/Rutaviva-update.apk\","
                + "\"sha256\":\"" + "ab".repeat(32) + "\",\"obligatoria\":" + mandatory + "}";
        MainActivity activity = MainActivityTest.start();
        AppStart.settle(1500);
        return activity;
    }

    static View gate(MainActivity activity) {
        return AppStart.find(activity.getWindow().getDecorView(), "Debes actualizar Rutaviva para continuar.");
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        assertEquals(416, RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo("com.elteren.zebrarelay", 0).getLongVersionCode());
        MainActivity activity = startWith(416, "0.19.0", false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(gate(activity));
    }

    @Test
    public void newerOptionalVersionOffersItself() throws Exception {
        MainActivity activity = startWith(417, "0.19.1", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith("Versión 0.19.1"));
        assertNull(gate(activity));
    }

    @Test
    public void mandatoryVersionBlocksTheApp() throws Exception {
        MainActivity activity = startWith(418, "0.20.0", true);
        assertNotNull(gate(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SALIR", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
