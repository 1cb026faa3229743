/*
 * Lets an administrator enter a password, download the complete log history from the server page
 * by page on a background thread, and show it as collapsible cards grouped by user, or by device
 * when a row has no username. A click on the load button runs fetch, which pages through
 * ContentApi.dcaLogs, checks that the pages fit together, and posts the result back to the UI
 * thread, where addGroup builds one card per group. The busy flag, the generation counter and the
 * remembered password are shared between these steps. Detaching the panel bumps the generation,
 * forgets the password and frees the load button, so a load still running is discarded.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class AdminDcaLogsPanel extends LinearLayout {
    private final EditText password;
    private final Button load;
    private final TextView status;
    private final LinearLayout cards;
    /**
     * Password of the last successful load, reused when the field is empty so a refresh needs no
     * retyping; cleared on detach.
     */
    private String secret = "";
    /**
     * Set on the UI thread while a load is in flight, so repeated clicks do not start overlapping
     * loads.
     */
    private boolean busy;
    /**
     * Incremented for each load and on detach; a load remembers its own value and stops, or has
     * its result dropped, once the two differ. Volatile because the background thread reads it
     * between pages.
     */
    private volatile int generation;

    AdminDcaLogsPanel(Activity host) {
        // The theme wrapper makes every child view built from getContext() pick up the panel's
        // style.
        super(new ContextThemeWrapper(host, R.style.DcaAccessTheme));
        setOrientation(VERTICAL);
        TextView heading = text("CONTRASEÑA DE ADMINISTRACIÓN", 14, true);
        heading.setGravity(Gravity.CENTER);
        addView(heading);
        password = new EditText(getContext());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setGravity(Gravity.CENTER);
        // Turning off state saving keeps the typed password out of the saved view state.
        password.setSaveEnabled(false);
        addView(password, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
        load = button("VER REGISTROS");
        addView(load);
        status = text("", 12, false);
        status.setGravity(Gravity.CENTER);
        addView(status);
        cards = new LinearLayout(getContext());
        cards.setOrientation(VERTICAL);
        addView(cards);
        // The host activity is needed later to post results back to the UI thread and to reach the
        // keyboard service.
        load.setOnClickListener(v -> fetch(host));
    }

    private void fetch(Activity host) {
        if (busy) return;
        // A typed password wins; an empty field falls back to the remembered one, and with neither
        // the click does nothing.
        String supplied = password.length() > 0 ? password.getText().toString() : secret;
        if (supplied.isEmpty()) return;
        busy = true;
        load.setEnabled(false);
        status.setText("Consultando…");
        // The load keeps this number so later checks can tell whether it has been superseded.
        int current = ++generation;
        new Thread(() -> {
            String message = null;
            JSONObject loaded = null;
            try {
                JSONArray all = new JSONArray();
                java.util.HashSet<String> seen = new java.util.HashSet<>();
                // offset counts rows received so far; expected holds the total reported by the
                // previous page and stays -1 until the first page arrives.
                int offset = 0, expected = -1;
                // Pages through the server history; any change in the total aborts the load.
                while (true) {
                    // Checked before each request so a superseded load stops asking the server for
                    // more pages.
                    if (current != generation) return;
                    JSONObject response = ContentApi.dcaLogs(new JSONObject()
                            .put("action", "list")
                            .put("password", supplied)
                            .put("offset", offset));
                    JSONArray items = response.optJSONArray("items");
                    int total = response.optInt("total", -1);
                    // A missing item list, a missing total, or a total that differs from the
                    // previous page means the history moved between requests. Example: page one
                    // reports 250 and page two reports 251, so the load fails.
                    if (items == null || total < 0
                            || (expected >= 0 && total != expected)) {
                        throw new Exception("El historial ha cambiado o está incompleto. Actualiza de nuevo.");
                    }
                    // An empty page before the total is reached would otherwise repeat the same
                    // request forever.
                    if (items.length() == 0 && offset < total) {
                        throw new Exception("No se ha podido cargar el historial completo.");
                    }
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject row = items.getJSONObject(i);
                        // An id already seen on an earlier page means rows shifted between
                        // requests, so the pages cannot be joined.
                        if (!seen.add(row.getString("id"))) {
                            throw new Exception("El historial ha cambiado. Actualiza de nuevo.");
                        }
                        all.put(row);
                    }
                    offset += items.length();
                    // Example with pages of 100 and a total of 250: offset goes 100, 200, 250 and
                    // the loop ends. A last page that pushed it to 260 would overshoot and fail.
                    if (offset >= total) {
                        if (offset != total) throw new Exception("Respuesta incompleta. Actualiza de nuevo.");
                        loaded = new JSONObject().put("items", all).put("total", total);
                        break;
                    }
                    expected = total;
                }
            } catch (Exception e) { message = e.getMessage() == null ? "No se pudo conectar con el servidor." : e.getMessage(); }
            // Copied into effectively final locals so the UI lambda can read them.
            String result = message;
            JSONObject response = loaded;
            host.runOnUiThread(() -> {
                // Results are ignored if the panel is detached or the load was replaced by a newer
                // one.
                if (!isAttachedToWindow() || current != generation) return;
                busy = false;
                load.setEnabled(true);
                if (result != null) { status.setText(result); return; }
                // Only a successful load keeps the password, and the field is cleared so the
                // password is not left on screen.
                secret = supplied;
                password.setText("");
                load.setText("ACTUALIZAR REGISTROS");
                InputMethodManager keyboard =
                        (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(getWindowToken(), 0);
                JSONArray items = response.optJSONArray("items");
                if (items == null) { status.setText("Respuesta incompleta."); return; }
                cards.removeAllViews();
                // Insertion order keeps groups in the order their first row arrived from the
                // server. Keys carry a user: or device: prefix, so a username equal to some device
                // id does not merge two groups.
                java.util.LinkedHashMap<String, java.util.ArrayList<JSONObject>> groups =
                        new java.util.LinkedHashMap<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject value = items.optJSONObject(i);
                    if (value == null) continue;
                    String username = value.optString("username");
                    String group = username.isEmpty() ? "device:" + value.optString("device_id") :
                            "user:" + username;
                    if (!groups.containsKey(group)) {
                        groups.put(group, new java.util.ArrayList<>());
                    }
                    groups.get(group).add(value);
                }
                for (java.util.List<JSONObject> group : groups.values()) {
                    addGroup(group);
                }
                // The count shown is the server total, which the paging checks made equal to the
                // number of rows received.
                int total = response.optInt("total");
                status.setText(total == 0 ? "Todavía no hay registros en el servidor."
                        : "REGISTROS: " + total);
            });
        }, "admin-dca-logs").start();
    }

    /**
     * Builds one card for the rows of a single group: a focusable summary title and a hidden
     * details list that the title toggles.
     */
    private void addGroup(java.util.List<JSONObject> rows) {
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(VERTICAL);
        box.setPadding(dp(14), dp(12), dp(14), dp(14));
        box.setBackground(NativeStyle.surface(getContext(), false));
        LayoutParams boxParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        boxParams.topMargin = dp(10);
        cards.addView(box, boxParams);

        // Collects distinct non-empty plates in first-seen order. With plates A, B, A across three
        // rows, the summary shows A · B and LOGS: 3.
        java.util.LinkedHashSet<String> plates = new java.util.LinkedHashSet<>();
        for (JSONObject row : rows) {
            if (!row.optString("plate").isEmpty()) plates.add(row.optString("plate"));
        }
        // All rows in a group share the username, so the first row speaks for the group; device
        // groups have an empty one.
        String username = rows.get(0).optString("username");
        String summary = "USUARIO: " + (username.isEmpty()
                ? "CUENTA NO CONSERVADA" : username) + "\nMATRÍCULA: "
                + (plates.isEmpty() ? "—" : TextUtils.join(" · ", plates))
                + "\nLOGS: " + rows.size();
        TextView title = text(summary, 14, true);
        title.setMinHeight(dp(48));
        title.setGravity(Gravity.CENTER_VERTICAL);
        NativeStyle.dropdownArrow(title);
        title.setFocusable(true);
        box.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout details = new LinearLayout(getContext());
        details.setOrientation(VERTICAL);
        details.setVisibility(View.GONE);
        box.addView(details);

        // The description starts as collapsed to match the hidden details and is updated on each
        // toggle for screen readers.
        title.setContentDescription(summary + ", plegado. Mostrar registros");
        title.setOnClickListener(v -> {
            // expanded is the state after this click: true when the details are currently hidden.
            boolean expanded = details.getVisibility() != View.VISIBLE;
            // Detail rows are built lazily on first expansion.
            if (expanded && details.getChildCount() == 0) {
                // Each row gets a divider, a bold day and plate line, a small model and device
                // line, and its text body.
                for (JSONObject row : rows) {
                    View divider = new View(getContext());
                    divider.setBackgroundColor(NativeStyle.BORDER);
                    LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
                    dividerParams.topMargin = dp(12);
                    dividerParams.bottomMargin = dp(10);
                    details.addView(divider, dividerParams);
                    details.addView(text(row.optString("day") + " · "
                            + row.optString("plate"), 14, true));
                    details.addView(text(row.optString("model")
                            + "\nDispositivo: " + row.optString("device_id"), 11, false));
                    TextView body = text(row.optString("text"), 13, false);
                    body.setPadding(0, dp(8), 0, 0);
                    details.addView(body);
                }
            }
            details.setVisibility(expanded ? View.VISIBLE : View.GONE);
            title.setContentDescription(summary + (expanded
                    ? ", desplegado. Ocultar registros"
                    : ", plegado. Mostrar registros"));
        });
    }

    /**
     * Creates a full-width, 48dp-tall button with a 10dp top margin, black 13sp text and the
     * NativeStyle surface background.
     */
    private Button button(String value) {
        Button result = new Button(getContext());
        result.setText(value);
        result.setTextColor(Color.BLACK);
        result.setTextSize(13);
        NativeStyle.flat(result);
        result.setBackground(NativeStyle.surface(getContext(), true));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        params.topMargin = dp(10);
        result.setLayoutParams(params);
        return result;
    }

    /**
     * Creates a plain black label at the given size in sp, optionally bold.
     */
    private TextView text(String value, int size, boolean bold) {
        TextView result = new TextView(getContext());
        result.setText(value);
        result.setTextColor(Color.BLACK);
        result.setTextSize(size);
        if (bold) result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return result;
    }

    /**
     * Converts dp to pixels and rounds: 48 at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Bumping the generation makes a running load stop at its next page and drop its result, so
     * busy is cleared here. The remembered and typed passwords are wiped, so reopening the panel
     * needs the password again.
     */
    @Override protected void onDetachedFromWindow() {
        generation++;
        busy = false;
        load.setEnabled(true);
        secret = "";
        password.setText("");
        super.onDetachedFromWindow();
    }
}
