/*
 * Keeps one JSON record per day in the "dca_test_logs" preferences under "day_<day>". The same
 * store holds per-day "sent_", "deleted_" and "pending_" flags and the global "deletedBefore",
 * "pendingBefore" and "retryAt" values. save writes records unless their day was deleted, and trim
 * keeps the 25 newest. delete and deleteAll leave tombstones plus pending server deletions, and
 * sync sends those deletions before uploading unsent records. Methods that change the store are
 * synchronized on the class. sync itself is not, and it locks only around clearing pendingBefore.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// Caché local de hasta 25 logs DeCA y sincronización con el servidor.
final class DcaTestLogs {
    /**
     * A day counts as deleted when startedAt is at or before the last deleteAll time, or when the
     * day has a deleted_ tombstone. save, migrate and sync all check this, so a deleted day is
     * never stored or uploaded again.
     */
    private static boolean removed(Context c, long startedAt) {
        String day = FirstDcaPolicy.day(startedAt);
        return startedAt <= store(c).getLong("deletedBefore", 0)
                || store(c).getBoolean("deleted_" + day, false);
    }

    // Marca el día como borrado para que no vuelva a guardarse y deja
    // pendiente su borrado en el servidor.
    static synchronized void delete(Context c, long startedAt) {
        String day = FirstDcaPolicy.day(startedAt);
        // Dropping retryAt lets the next sync send this deletion immediately instead of waiting
        // out the backoff. commit writes synchronously, so a rows call made right after no longer
        // sees the day.
        store(c).edit().remove("day_" + day).remove("sent_" + day)
                .putBoolean("deleted_" + day, true)
                .putBoolean("pending_" + day, true).remove("retryAt").commit();
        // If the deleted day is the service's current session, the service's stored result text is
        // removed too.
        if (FirstDcaService.prefs(c).getLong("startedAt", 0) == startedAt)
            FirstDcaService.prefs(c).edit().remove("result").commit();
    }

    /**
     * Removes every day_ and sent_ entry but keeps the per-day deleted_ and pending_ flags.
     * deletedBefore makes removed() true for any startedAt up to now, and pendingBefore queues one
     * delete_before request for sync.
     */
    static synchronized void deleteAll(Context c) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = store(c).edit();
        for (String key : store(c).getAll().keySet())
            if (key.startsWith("day_") || key.startsWith("sent_")) editor.remove(key);
        editor.putLong("deletedBefore", now).putLong("pendingBefore", now)
                .remove("retryAt").commit();
        FirstDcaService.prefs(c).edit().remove("result").commit();
    }

    static synchronized void trim(Context c) {
        List<JSONObject> old = rows(c);
        // rows sorts newest first, so indices 25 and above are the oldest days. Each is deleted
        // with a tombstone and a pending server deletion, not just removed locally.
        for (int i = 25; i < old.size(); i++)
            delete(c, old.get(i).optLong("startedAt"));
    }

    // Indica que hay borrados locales todavía no confirmados por el servidor.
    static boolean pending(Context c) {
        // Any pending_ flag or a pendingBefore value counts as unconfirmed; sync removes each one
        // only after the server answers ok.
        for (String key : store(c).getAll().keySet())
            if (key.startsWith("pending_") || key.equals("pendingBefore")) return true;
        return false;
    }

    static SharedPreferences store(Context c) {
        return c.getSharedPreferences("dca_test_logs", Context.MODE_PRIVATE);
    }

    static synchronized void save(Context c, long startedAt, boolean complete, String text) {
        save(c, startedAt, complete, text, null);
    }

    // extra añade metadatos al registro (duración, total, consultas, fallos).
    // Sin extra se conservan las métricas del registro anterior del mismo día.
    static synchronized void save(Context c, long startedAt, boolean complete,
                                  String text, JSONObject extra) {
        // Non-positive start times and deleted days are ignored without writing anything.
        if (startedAt <= 0 || removed(c, startedAt)) return;
        try {
            String key = "day_" + FirstDcaPolicy.day(startedAt);
            String old = store(c).getString(key, "");
            // An incomplete save never replaces a record already marked complete for the same day.
            if (!complete && !old.isEmpty() && new JSONObject(old).optBoolean("complete")) return;
            JSONObject row = new JSONObject()
                    .put("startedAt", startedAt).put("complete", complete).put("text", text);
            JSONObject oldRow = old.isEmpty() ? null : new JSONObject(old);
            // extra keys are copied after the base fields, so they can overwrite startedAt,
            // complete or text.
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    row.put(name, extra.get(name));
                }
            } else if (oldRow != null) {
                for (String name : new String[]{"finishedAt", "durationMs", "documents",
                        "attempts", "failures"})
                    if (oldRow.has(name)) row.put(name, oldRow.get(name));
            }
            // Se conservan el usuario y la matrícula del primer registro del día.
            DcaCredentials credentials = SecureDcaSettings.load(c);
            row.put("username", oldRow == null ? credentials.username
                    : oldRow.optString("username"));
            row.put("plate", oldRow == null ? credentials.licensePlate
                    : oldRow.optString("plate"));
            // Committing before trim means that saving a 26th day pushes the oldest day out at
            // once. The day's sent_ flag is dropped, so sync uploads the new record.
            store(c).edit().putString(key, row.toString())
                    .remove("sent_" + FirstDcaPolicy.day(startedAt)).commit();
            trim(c);
        } catch (JSONException ignored) {}
    }

    /**
     * Copies the service's last session into the store when its startedAt is positive and not
     * deleted, when the service's "day" matches that day, and when no row exists yet for it. The
     * copy counts as complete when finishedAt is at least startedAt, and it gets empty username
     * and plate.
     */
    static synchronized void migrate(Context c) {
        SharedPreferences prefs = FirstDcaService.prefs(c);
        long startedAt = prefs.getLong("startedAt", 0);
        trim(c);
        if (startedAt <= 0 || removed(c, startedAt) || !FirstDcaPolicy.day(startedAt).equals(prefs.getString("day", ""))
                || store(c).contains("day_" + FirstDcaPolicy.day(startedAt))) return;
        try {
            JSONObject row = new JSONObject().put("startedAt", startedAt)
                    .put("complete", prefs.getLong("finishedAt", 0) >= startedAt)
                    .put("text", prefs.getString("result", "Resultado no disponible."))
                    .put("username", "").put("plate", "");
            store(c).edit().putString("day_" + FirstDcaPolicy.day(startedAt), row.toString()).commit();
            trim(c);
        } catch (JSONException ignored) {}
    }

    /**
     * Skips non-string and unparseable day_ entries and returns the rest sorted by startedAt,
     * newest first.
     */
    static List<JSONObject> rows(Context c) {
        ArrayList<JSONObject> out = new ArrayList<>();
        for (Map.Entry<String, ?> entry : store(c).getAll().entrySet())
            if (entry.getKey().startsWith("day_") && entry.getValue() instanceof String)
                try { out.add(new JSONObject((String) entry.getValue())); }
                catch (JSONException ignored) {}
        out.sort((a, b) -> Long.compare(b.optLong("startedAt"), a.optLong("startedAt")));
        return out;
    }

    // Envía al servidor los borrados pendientes y hasta 5 registros por
    // ejecución; si algo falla, no se reintenta hasta pasados 15 minutos.
    static void sync(Context c) {
        SharedPreferences logs = store(c);
        long now = System.currentTimeMillis();
        // While the 15-minute backoff is running, the call does nothing.
        if (now < logs.getLong("retryAt", 0)) return;
        try {
            migrate(c);
            SharedPreferences identity = DeviceRegistry.prefs(c);
            String id = identity.getString("id", "");
            // Without a device id, sync stops without setting a backoff, so the next call tries
            // again.
            if (id.isEmpty()) return;
            String secret = SecureDcaSettings.decrypt(identity.getString("secret", ""));
            long wipeAt = logs.getLong("pendingBefore", 0);
            if (wipeAt > 0) {
                // One delete_before request covers every record up to the last deleteAll time.
                JSONObject response = ContentApi.dcaLogs(new JSONObject().put("action", "delete_before")
                        .put("before", wipeAt).put("device_id", id).put("token", secret));
                if (!response.optBoolean("ok")) throw new IllegalStateException();
                // pendingBefore is cleared only if it is unchanged. A deleteAll made during the
                // request stores a newer time, which must still be sent.
                synchronized (DcaTestLogs.class) {
                    if (logs.getLong("pendingBefore", 0) == wipeAt)
                        logs.edit().remove("pendingBefore").commit();
                }
            }
            // substring(8) strips the "pending_" prefix to get the day. A failure throws, so this
            // and later days stay pending.
            for (String key : logs.getAll().keySet())
                if (key.startsWith("pending_")) {
                    JSONObject response = ContentApi.dcaLogs(new JSONObject().put("action", "delete")
                            .put("day", key.substring(8)).put("device_id", id).put("token", secret));
                    if (!response.optBoolean("ok")) throw new IllegalStateException();
                    logs.edit().remove(key).commit();
                }
            int sentThisRun = 0;
            for (JSONObject row : rows(c)) {
                long startedAt = row.optLong("startedAt");
                String sentKey = "sent_" + FirstDcaPolicy.day(startedAt);
                // Deleted days and days already acknowledged are skipped.
                if (removed(c, startedAt) || logs.getBoolean(sentKey, false)) continue;
                // Un registro sin terminar se cierra como interrumpido si no hay
                // ningún seguimiento activo.
                if (!row.optBoolean("complete")) {
                    if (FirstDcaService.active()) continue;
                    // The record is first closed as complete with a note appended. Because extra
                    // is null, its stored metrics are kept, and the row is reread so the upload
                    // carries the updated version.
                    save(c, startedAt, true, row.optString("text")
                            + "\nSeguimiento interrumpido. No hay un resultado final confirmado.");
                    row = new JSONObject(store(c).getString("day_"
                            + FirstDcaPolicy.day(startedAt), "{}"));
                }
                SharedPreferences device = DeviceRegistry.prefs(c);
                String deviceId = device.getString("id", "");
                // A missing device id stops the upload loop without setting a backoff.
                if (deviceId.isEmpty()) return;
                JSONObject response = ContentApi.dcaLogs(new JSONObject().put("action", "put")
                        .put("device_id", deviceId).put("token", SecureDcaSettings.decrypt(
                                device.getString("secret", "")))
                        .put("record", row));
                // Solo se marca como enviado si el servidor confirma el día.
                if (!response.optString("day").equals(FirstDcaPolicy.day(startedAt)))
                    throw new IllegalStateException("Invalid acknowledgement");
                // The sent_ flag is set only after the server echoes the matching day.
                logs.edit().putBoolean(sentKey, true).commit();
                // At most 5 uploads per call; the remaining records go out on later calls.
                if (++sentThisRun >= 5)
                    return;
            }
        } catch (Exception ignored) {
            // Any failure, including a non-ok answer or a wrong acknowledgement, blocks sync until
            // 900000 ms after the call started.
            logs.edit().putLong("retryAt", now + 15 * 60_000L).apply();
        }
    }
}
