/*
 * Builds a vertical list of DeCA tracking records as cards. It shows either every record that
 * DcaTestLogs stores or the one record passed in, and it redraws whenever the log store changes
 * while the panel is attached. render is the only drawing path: it clears all children, adds the
 * delete-all button and the pending-sync notice in list mode, then adds one card per record with a
 * status title, a mood icon, two-column details and a per-record delete button. details produces
 * "Label: value" lines that render splits back into rows. Deletions go through confirmDelete,
 * which updates local storage, redraws, then syncs on a background thread and redraws again.
 */
package com.elteren.zebrarelay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Lista de logs de seguimiento DeCA en la configuración de la app.
// Escucha los cambios guardados en los logs para que la lista se
// actualice sola si alguno cambia mientras está visible.
final class DcaLogsPanel extends LinearLayout {
    /**
     * Any change to the log store, whatever its key, triggers a full redraw. post queues it on the
     * view's message queue instead of rebuilding children inside the preference callback.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed =
            (prefs, key) -> post(this::render);
    /**
     * When non-null, only this record is shown and no delete controls are added; when null, every
     * stored record is listed.
     */
    private final JSONObject singleRecord;

    /**
     * List mode: shows all stored records with delete actions.
     */
    DcaLogsPanel(Context context) {
        this(context, null);
    }

    DcaLogsPanel(Context context, JSONObject record) {
        super(context);
        singleRecord = record;
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, dp(16));
        // migrate runs before the first render. It copies a session kept only in the service
        // preferences into the log store and trims the store to 25 rows before anything is listed.
        DcaTestLogs.migrate(context);
        render();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is active only while the panel is in a window. render runs again here
        // because changes made while the panel was detached were not observed.
        DcaTestLogs.store(getContext()).registerOnSharedPreferenceChangeListener(changed);
        render();
    }

    @Override protected void onDetachedFromWindow() {
        // Mirrors the registration in onAttachedToWindow so the store stops calling back into a
        // detached panel.
        DcaTestLogs.store(getContext()).unregisterOnSharedPreferenceChangeListener(changed);
        super.onDetachedFromWindow();
    }

    /**
     * size is passed to setTextSize as scaled pixels; bold switches to the bold default typeface.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(Color.BLACK);
        view.setTextSize(size);
        view.setIncludeFontPadding(true);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Rebuilds every child from scratch on each call, so it can run any number of times without
     * duplicating views.
     */
    private void render() {
        // Sin ventana solo se dibuja mientras aún no tiene padre (construcción).
        if (!isAttachedToWindow() && getParent() != null) return;
        removeAllViews();
        List<JSONObject> records = singleRecord == null
                ? DcaTestLogs.rows(getContext())
                : Collections.singletonList(singleRecord);
        if (singleRecord == null) {
            Button deleteAll = action("BORRAR TODOS");
            // Disabled when nothing is listed or while FirstDcaService reports an active tracking;
            // confirmDelete repeats the active check when the deletion is confirmed.
            deleteAll.setEnabled(!records.isEmpty() && !FirstDcaService.active());
            addView(deleteAll, new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            deleteAll.setOnClickListener(v -> confirmDelete(null));
            // Advierte de que hay borrados locales que el servidor aún no ha confirmado.
            if (DcaTestLogs.pending(getContext())) {
                addView(text("Borrado pendiente de sincronizar con el servidor.", 12, false));
            }
        }
        if (records.isEmpty()) {
            TextView empty = text("Todavía no hay registros de DeCA TEST. Aparecerán aquí cuando actives un seguimiento.", 14, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(12), dp(16), dp(12), dp(16));
            addView(empty);
            return;
        }
        for (JSONObject record : records) {
            long startedAt = record.optLong("startedAt");
            boolean complete = record.optBoolean("complete");
            // A record is live only when it is incomplete, the service is active, and its
            // startedAt equals the startedAt saved by the service. Any other incomplete record is
            // shown as interrupted.
            boolean live = !complete && FirstDcaService.active() && startedAt ==
                    FirstDcaService.prefs(getContext()).getLong("startedAt", 0);
            LinearLayout card = new LinearLayout(getContext());
            card.setOrientation(VERTICAL);
            card.setPadding(dp(16), dp(12), dp(16), dp(14));
            card.setBackground(NativeStyle.surface(getContext(), false));
            LayoutParams cardLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cardLp.bottomMargin = dp(10);
            addView(card, cardLp);
            // The card date uses FirstDcaPolicy.ZONE rather than the device's default zone.
            String date = Instant.ofEpochMilli(startedAt).atZone(FirstDcaPolicy.ZONE)
                    .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            LinearLayout header = new LinearLayout(getContext());
            header.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = text(date + " · "
                    + (complete ? "FINALIZADO" : live ? "EN CURSO" : "INTERRUMPIDO"), 14, true);
            // Zero width with weight 1 lets the title take all remaining space, which pushes the
            // 28dp mood icon to the right edge.
            header.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LayoutParams moodLp = new LayoutParams(dp(28), dp(28));
            moodLp.leftMargin = dp(8);
            // The mood is classified from the record and from duration(), which is -1 when no
            // duration can be found.
            header.addView(new DcaLogMood(getContext(),
                    DcaLogMood.classify(record, duration(record))), moodLp);
            card.addView(header);
            String body = details(record, live);
            LinearLayout details = new LinearLayout(getContext());
            details.setOrientation(VERTICAL);
            LayoutParams detailsLp = new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailsLp.topMargin = dp(8);
            card.addView(details, detailsLp);
            // Cada línea "Etiqueta: valor" se muestra en dos columnas:
            // la etiqueta a la izquierda y el valor a la derecha.
            for (String line : body.split("\n")) {
                int separator = line.indexOf(": ");
                // Lines without ": " are dropped, so any line added in details must keep that
                // separator to appear.
                if (separator < 0) continue;
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                row.setGravity(Gravity.TOP);
                row.setPadding(0, dp(4), 0, dp(4));
                // The key keeps the colon (separator + 1) and the value starts after the space
                // (separator + 2). For example, "Consultas: 7" gives "Consultas:" and "7". Only
                // the first ": " splits the line, so a value that contains ": " stays whole.
                TextView key = text(line.substring(0, separator + 1), 13, false);
                TextView value = text(line.substring(separator + 2), 13, false);
                key.setPadding(0, 0, dp(10), 0);
                // Weights of 1.15 and 1 give the label column slightly more than half of the row
                // width.
                row.addView(key, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
                row.addView(value, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                details.addView(row, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (singleRecord == null) {
                Button delete = action("BORRAR RESULTADO");
                LayoutParams buttonLp = new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
                buttonLp.topMargin = dp(8);
                // Only the live record's button is disabled here; confirmDelete still refuses
                // every deletion while the service is active.
                delete.setEnabled(!live);
                card.addView(delete, buttonLp);
                delete.setOnClickListener(v -> confirmDelete(record));
            }
        }
    }

    private Button action(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextColor(Color.BLACK);
        button.setTextSize(12);
        NativeStyle.flat(button);
        button.setBackground(NativeStyle.surface(getContext(), true));
        return button;
    }

    /**
     * A null record means delete all; otherwise the record's startedAt selects the day to delete.
     */
    private void confirmDelete(JSONObject record) {
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.DcaAccessTheme))
                .setMessage(record == null ? "¿Borrar todos los logs?" : "¿Borrar log?")
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("BORRAR", (confirm, which) -> {
                    // The check runs again at confirmation time because a tracking may have
                    // started after the dialog was shown.
                    if (FirstDcaService.active()) {
                        Toast.makeText(getContext(), "Espera a que termine el seguimiento.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The application context is passed to storage and to the background sync,
                    // which can still be running after the panel is detached.
                    Context app = getContext().getApplicationContext();
                    if (record == null) DcaTestLogs.deleteAll(app);
                    else DcaTestLogs.delete(app, record.optLong("startedAt"));
                    // Redrawing right after the local delete removes the card and shows the
                    // pending-sync notice before the server answers.
                    render();
                    // El borrado local ya se aplicó; la sincronización con el
                    // servidor se hace en segundo plano.
                    new Thread(() -> {
                        DcaTestLogs.sync(app);
                        // A second redraw after sync removes the pending notice once the server
                        // confirms. render returns early if the panel has a parent but is no
                        // longer attached.
                        post(this::render);
                    }, "delete-deca-logs").start();
                }).create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Builds the "Label: value" text that render splits into rows. Each metric comes from a record
     * field first, then from the summary text; -1 means unknown.
     */
    private String details(JSONObject record, boolean live) {
        String summary = record.optString("text");
        long startedAt = record.optLong("startedAt");
        long finishedAt = record.optLong("finishedAt", 0);
        SharedPreferences prefs = FirstDcaService.prefs(getContext());
        // A completed record without finishedAt that matches the service's current session takes
        // finishedAt from the service preferences, but only if that value is not earlier than
        // startedAt.
        if (finishedAt == 0 && record.optBoolean("complete")
                && prefs.getLong("startedAt", 0) == startedAt) {
            long value = prefs.getLong("finishedAt", 0);
            if (value >= startedAt) finishedAt = value;
        }
        // Si el registro no guarda estas métricas, se extraen de su texto.
        int documents = record.optInt("documents", number(summary, "Total: (\\d+)"));
        // Summaries saying that no documents were found turn an unknown count into 0 instead of
        // "No confirmados".
        if (documents < 0 && (summary.contains("Finalizado sin detectar documentos en las consultas realizadas.")
                || summary.contains("Última consulta vacía:"))) {
            documents = 0;
        }
        int attempts = record.optInt("attempts", number(summary, "Consultas: (\\d+)"));
        int unconfirmed = record.optInt("failures", number(summary, "No confirmadas: (\\d+)"));
        // Without a durationMs field, the duration is finishedAt - startedAt only when finishedAt
        // is positive and not earlier than startedAt; otherwise it is -1, which is shown as "No
        // disponible".
        long durationMs = record.optLong("durationMs", finishedAt >= startedAt && finishedAt > 0
                ? finishedAt - startedAt : -1);
        // For example, 125000 ms gives 2 min and (125 % 60) = 5, shown as "2 min 05 s".
        // Locale.ROOT keeps the digits ASCII.
        String elapsed = durationMs < 0 ? "No disponible" : String.format(Locale.ROOT,
                "%d min %02d s", durationMs / 60000, (durationMs / 1000) % 60);
        String values = "Documentos: " + (documents >= 0 ? documents : "No confirmados")
                + "\nActivación: " + FirstDcaService.time(startedAt)
                + "\nFinalización: " + (finishedAt > 0
                ? FirstDcaService.time(finishedAt) : live ? "En curso" : "No disponible")
                + "\nTiempo transcurrido: " + elapsed
                + "\nConsultas: " + (attempts >= 0 ? attempts : "No disponible");
        // Validated queries are attempts minus unconfirmed, only when both are known and
        // unconfirmed does not exceed attempts. For example, 7 and 2 give 5.
        values += "\nConsultas validadas: " + (attempts >= 0 && unconfirmed >= 0
                && unconfirmed <= attempts
                ? attempts - unconfirmed : "No disponible");
        return values;
    }

    /**
     * Duration used for the mood icon. A durationMs field wins outright, falling back to -1 if it
     * is not numeric. Next come the timestamps, as in details, and last the minutes in the text.
     */
    private long duration(JSONObject record) {
        if (record.has("durationMs")) return record.optLong("durationMs", -1);
        long startedAt = record.optLong("startedAt");
        long finishedAt = record.optLong("finishedAt");
        SharedPreferences prefs = FirstDcaService.prefs(getContext());
        if (finishedAt == 0 && record.optBoolean("complete")
                && prefs.getLong("startedAt", 0) == startedAt) {
            finishedAt = prefs.getLong("finishedAt", 0);
        }
        // This check also rejects a service finishedAt earlier than startedAt, which details
        // filters before the subtraction.
        if (finishedAt >= startedAt && finishedAt > 0) return finishedAt - startedAt;
        // Minute precision only: "Tiempo hasta detección: 12 min" gives 12 × 60000 = 720000 ms.
        Matcher matcher = Pattern.compile("Tiempo hasta detección: (\\d+) min")
                .matcher(record.optString("text"));
        if (!matcher.find()) return -1;
        try {
            return Long.parseLong(matcher.group(1)) * 60_000;
        } catch (NumberFormatException error) {
            return -1;
        }
    }

    /**
     * Returns group 1 of the first match as an int, or -1 when there is no match or the digits
     * overflow an int.
     */
    private int number(String source, String expression) {
        Matcher matcher = Pattern.compile(expression).matcher(source);
        if (!matcher.find()) return -1;
        try { return Integer.parseInt(matcher.group(1)); } catch (NumberFormatException error) { return -1; }
    }

    /**
     * Converts density-independent pixels to pixels, rounded; at density 2.0, dp(44) gives 88.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
