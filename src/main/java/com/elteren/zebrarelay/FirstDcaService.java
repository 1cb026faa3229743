/*
 * DeCA TEST: tracks how long the DeCA site takes to show the first documents. After the time
 * window (FirstDcaPolicy) and the once-a-day claim on the server pass, it queries the site with
 * FirstDcaClient every 5 minutes for at most an hour, stops at the first documents, and saves the
 * run through DcaTestLogs. Its preferences hold the current run: startedAt, finishedAt, day and
 * result.
 */
package com.elteren.zebrarelay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

public final class FirstDcaService extends Service {
    private static final long INTERVAL = 5 * 60_000;
    private static final int QUERIES = 13;
    private static volatile boolean active;

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("first_dca", Context.MODE_PRIVATE);
    }

    static boolean active() { return active; }

    static String time(long milliseconds) {
        return Instant.ofEpochMilli(milliseconds).atZone(FirstDcaPolicy.ZONE)
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (FirstDcaService.class) {
            if (active) return START_NOT_STICKY;
            active = true;
        }
        new Thread(this::track, "first-deca").start();
        return START_NOT_STICKY;
    }

    private void track() {
        try {
            long startedAt = System.currentTimeMillis();
            String day = FirstDcaPolicy.day(startedAt);
            if (!FirstDcaPolicy.allowed(startedAt)) {
                notice("DeCA TEST se puede activar de lunes a viernes, de 07:00 a 10:00 (hora peninsular).");
                return;
            }
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (connectivity.getActiveNetworkInfo() == null || !connectivity.getActiveNetworkInfo().isConnected()) {
                notice("Es necesario tener conexión para activar DeCA TEST.");
                return;
            }
            DcaCredentials credentials = SecureDcaSettings.load(this);
            try {
                ContentApi.dcaClaim(new JSONObject().put("action", "claim").put("username", credentials.username).put("day", day));
            } catch (Exception refused) {
                notice(FirstDcaPolicy.dailyLimitNotice(day));
                return;
            }
            prefs(this).edit().putLong("startedAt", startedAt).putString("day", day)
                    .remove("finishedAt").putString("result", "En curso").commit();
            DcaTestLogs.save(this, startedAt, false, "En curso");
            notice("DeCA TEST activado.");
            FirstDcaClient client = new FirstDcaClient(credentials);
            int attempts = 0, failures = 0, documents = 0;
            String text = null;
            while (attempts < QUERIES) {
                if (attempts > 0) Thread.sleep(INTERVAL);
                attempts++;
                try {
                    int[] counts = client.poll();
                    documents = counts[0] + counts[1] + counts[2];
                } catch (Exception error) {
                    failures++;
                    continue;
                }
                if (documents > 0) {
                    text = attempts == 1 ? "Los documentos ya estaban disponibles en la primera consulta."
                            : "Documentos detectados. Tiempo hasta detección: " + (System.currentTimeMillis() - startedAt) / 60_000 + " min";
                    break;
                }
            }
            if (text == null) text = "Finalizado sin detectar documentos en las consultas realizadas.";
            long finishedAt = System.currentTimeMillis();
            text += "\nTotal: " + documents + "\nConsultas: " + attempts + "\nNo confirmadas: " + failures;
            prefs(this).edit().putLong("finishedAt", finishedAt).putString("result", text).commit();
            DcaTestLogs.save(this, startedAt, true, text, new JSONObject().put("finishedAt", finishedAt)
                    .put("durationMs", finishedAt - startedAt).put("documents", documents)
                    .put("attempts", attempts).put("failures", failures));
            DcaTestLogs.sync(this);
        } catch (Exception error) {
            notice("DeCA TEST no se pudo completar.");
        } finally {
            active = false;
            stopSelf();
        }
    }

    private void notice(String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }
}
