package com.elteren.zebrarelay;

import static com.elteren.zebrarelay.MainActivityTest.start;
import static com.elteren.zebrarelay.MainActivityTest.tap;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** DeCA account and DeCA TEST against an HTTPS DeCA site on this machine (zebrarelay.test.deca.url, pom), account 101. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.elteren.zebrarelay.FirstDcaService") // its System.currentTimeMillis() reads Robolectric's SystemClock
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, used by HttpsURLConnection, fails to start behind Conscrypt
public class DcaAccountTest {
    static final URI SITE = URI.create(System.getProperty("zebrarelay.test.deca.url"));
    static final Map<String, Boolean> sessions = new ConcurrentHashMap<>(); // DecaSession cookie -> signed in
    static HttpsServer site;
    static SSLSocketFactory systemTls;

    @BeforeClass public static void serve() throws Exception {
        String store = "target/deca-site.p12";
        new File(store).delete();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-keystore", store, "-storepass", "secreto")
                .inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance(new File(store), "secreto".toCharArray());
        KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509");
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        km.init(keys, "secreto".toCharArray());
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        site = HttpsServer.create(new InetSocketAddress("127.0.0.1", SITE.getPort()), 0);
        site.setHttpsConfigurator(new HttpsConfigurator(tls));
        site.createContext("/", DcaAccountTest::answer);
        site.start();
        systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory()); // only this test trusts the site
    }

    @AfterClass public static void stop() {
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
        site.stop(0);
    }

    /** The pages of stubs/deca-site/server.py: login form at "/" (a POST signs in), documents at /Documents/Index. */
    static void answer(HttpExchange exchange) throws IOException {
        String sid = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*DecaSession=([^;]*).*", "$1");
        if (!sessions.containsKey(sid)) {
            sessions.put(sid = UUID.randomUUID().toString(), false);
            exchange.getResponseHeaders().add("Set-Cookie", "DecaSession=" + sid + "; Path=/");
        }
        boolean posted = exchange.getRequestMethod().equals("POST"), documents = exchange.getRequestURI().getPath().equals("/Documents/Index");
        if (posted) sessions.put(sid, Set.of(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
                .containsAll(List.of("Username=101", "Password=Clave101", "LicensePlate=1234ABC", "__RequestVerificationToken=t" + sid)));
        boolean in = sessions.get(sid);
        int code = in == documents ? 200 : 302;
        String page = code != 200 ? "" : in ? "<a href=\"/Auth/Logout\">Cerrar sesión</a><div class=\"documents-page\">"
                + "<div class=\"filter-toolbar\"><a href=\"/Documents/Index\">TODOS</a></div>"
                + "<div class=\"mobile-card\"><div class=\"compact-grid\"><span>Tipo</span><span>Entrega</span></div></div></div>"
                : "<form method=\"post\" action=\"/\">" + (posted ? "<div class=\"validation-summary-errors\">Usuario o contraseña incorrectos.</div>" : "")
                + "<input id=\"Password\" name=\"Password\" type=\"password\">"
                + "<input name=\"__RequestVerificationToken\" type=\"hidden\" value=\"t" + sid + "\"></form>";
        if (code == 302) exchange.getResponseHeaders().add("Location", in ? "/Documents/Index" : "/");
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, code == 302 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static View root(MainActivity activity) {
        return activity.getWindow().getDecorView();
    }

    static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static void press(MainActivity activity, String description) {
        for (View view : views(root(activity), View.class, new ArrayList<>()))
            if (String.valueOf(view.getContentDescription()).startsWith(description)) view.performClick();
    }

    /** With the site's URL from the server, the DeCA button opens the form: returns its user, plate and password. */
    static List<EditText> openForm(MainActivity activity) throws Exception {
        DcaUrlConfig.accept(activity, new JSONObject().put("url", SITE.toString()).put("revision", 1));
        tap(activity, "DeCA");
        until(() -> AppStart.find(root(activity), "GUARDAR DATOS ACCESO") != null);
        return views(root(activity), EditText.class, new ArrayList<>());
    }

    /** Types the three fields, picks BURGOS and CAMIÓN if not picked yet, and saves. */
    static void save(MainActivity activity, List<EditText> fields, String... values) {
        for (int i = 0; i < 3; i++) fields.get(i).setText(values[i]);
        for (String picker : new String[]{"Selecciona", "Seleccionar"}) {
            if (AppStart.find(root(activity), picker) == null) continue;
            tap(activity, picker);
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        }
        tap(activity, "GUARDAR DATOS ACCESO");
    }

    @Test public void savedAccountOpensDecaUntilDeleted() throws Exception {
        MainActivity activity = start();
        save(activity, openForm(activity), "101", "1234ABC", "Clave101");
        until(() -> SecureDcaSettings.hasVerifiedAccount(activity));
        tap(activity, "DeCA");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DcaWebActivity.class.getName(), opened.getComponent().getClassName());
        // The browser opens the site and, on its login page, fills in and sends the saved account.
        DcaDisplaySettings.setVisualAdjustmentsEnabled(activity, false);
        WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(DcaWebActivity.class, opened).setup().get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(SITE.toString(), shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, SITE.toString());
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("value=\"101\";p.value=\"Clave101\""));
        press(activity, "Acceso DeCA: ");
        until(() -> AppStart.find(root(activity), "BORRAR DATOS ACCESO") != null);
        press(activity, "Desbloquear borrado");
        assertTrue(AppStart.find(root(activity), "BORRAR DATOS ACCESO").isEnabled());
        tap(activity, "BORRAR DATOS ACCESO");
        assertTrue(SecureDcaSettings.accessPreferences(activity).getAll().isEmpty());
    }

    @Test public void emptyFieldOrWrongLoginStoresNothing() throws Exception {
        MainActivity activity = start();
        List<EditText> fields = openForm(activity);
        for (int empty = 0; empty < 3; empty++) {
            String[] values = {"101", "1234ABC", "Clave101"};
            values[empty] = "";
            save(activity, fields, values);
            assertNotNull(fields.get(empty).getError());
        }
        save(activity, fields, "101", "1234ABC", "Clave102");
        until(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("DeCA ha rechazado los datos de acceso. Revísalos e inténtalo de nuevo.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(SecureDcaSettings.accessPreferences(activity).getAll().isEmpty());
    }

    /** Taps DeCA TEST at a Madrid time, runs the service it starts to its end, returns its last notice. */
    static String decaTest(MainActivity activity, String time) throws Exception {
        SystemClock.setCurrentTimeMillis(LocalDateTime.parse(time).atZone(FirstDcaPolicy.ZONE).toInstant().toEpochMilli());
        ShadowToast.reset();
        tap(activity, "DeCA TEST");
        Robolectric.buildService(FirstDcaService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        until(() -> !FirstDcaService.active());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test public void decaTestRunsOnceADayOnWeekdayMorningsAndShowsInLogs() throws Exception {
        Set<String> claims = ConcurrentHashMap.newKeySet();
        try (ContentServer content = new ContentServer()) {
            content.on("dca_claim.php", request -> new JSONObject().put("ok", claims.add(request.getString("username") + " " + request.getString("day"))));
            SecureDcaSettings.save(RuntimeEnvironment.getApplication(), new DcaCredentials("101", "Clave101", "1234ABC", SITE.toString(), "BURGOS", "CAMIÓN"));
            MainActivity activity = start();
            String window = "DeCA TEST se puede activar de lunes a viernes, de 07:00 a 10:00 (hora peninsular).";
            assertEquals(window, decaTest(activity, "2026-12-23T06:59:00"));
            assertEquals("DeCA TEST activado.", decaTest(activity, "2026-12-23T08:00:00"));
            tap(activity, "DeCA LOGS");
            StringBuilder shown = new StringBuilder();
            AppStart.texts(root(activity), shown);
            for (String line : new String[]{"23/12/2026 · FINALIZADO", "Documentos:\n1\n", "Activación:\n23/12/2026 08:00:00\n", "Finalización:\n23/12/2026 08:00:00\n"})
                assertTrue(shown.toString(), shown.toString().contains(line));
            activity.onBackPressed();
            assertEquals(FirstDcaPolicy.dailyLimitNotice("2026-12-23"), decaTest(activity, "2026-12-23T09:00:00"));
            assertEquals(window, decaTest(activity, "2026-12-26T08:00:00"));
            assertEquals(1, DcaTestLogs.rows(activity).size());
        }
    }

    @Test public void decaTestLogGoesUpAgainWhenItsDayGetsANewerResult() throws Exception {
        List<String> uploaded = Collections.synchronizedList(new ArrayList<>());
        try (ContentServer content = new ContentServer()) {
            // As the server would: a put keeps the device's record for its day and echoes that day.
            content.on("dca_logs.php", request -> {
                JSONObject record = request.getJSONObject("record");
                uploaded.add(record.getString("text"));
                return new JSONObject().put("ok", true).put("day", FirstDcaPolicy.day(record.getLong("startedAt")));
            });
            Context app = RuntimeEnvironment.getApplication();
            SecureDcaSettings.save(app, new DcaCredentials("101", "Clave101", "1234ABC", SITE.toString(), "BURGOS", "CAMIÓN"));
            DeviceRegistry.prefs(app).edit().putString("id", "dev-1").putString("secret", SecureDcaSettings.encrypt("token")).commit();
            long eight = LocalDateTime.parse("2026-12-23T08:00:00").atZone(FirstDcaPolicy.ZONE).toInstant().toEpochMilli();
            DcaTestLogs.save(app, eight, true, "Primera");
            DcaTestLogs.sync(app);
            DcaTestLogs.save(app, eight + 3_600_000, true, "Segunda");
            DcaTestLogs.sync(app);
            assertEquals(List.of("Primera", "Segunda"), uploaded);
        }
    }
}
