/*
 * Runs an Android admin view for the billing configuration: it loads the current version through
 * ContentApi.simulator, edits a local JSON copy of tariffs, general percentages and fuel months,
 * and publishes that copy back together with a revision and a request id. Every server call goes
 * through request, which works on a background thread, disables the whole panel, and hands the
 * result to the UI thread only if the generation counter and the access check still match. edit is
 * the working copy and baseline the last loaded or published one. Their serialized text decides
 * whether changes are pending, and each section is rebuilt from edit whenever it opens.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built once per activity screen; the password field, the status line, the section buttons and a
 * body area that each open call refills make up the whole layout.
 */
final class BillingAdminPanel extends LinearLayout {
    /**
     * Captured at construction; valid() requires the current user to still equal it, so a user
     * change makes every button, dialog and pending callback inert.
     */
    private final String actor = AccessControl.user();
    private final Activity activity;
    private final EditText password; private final TextView status; private final LinearLayout sections, body;
    /**
     * secret is the last password a request completed with and is reused when the field is empty;
     * requestId stays the same across retries of one publish and is cleared whenever edit changes
     * or a version is loaded.
     */
    private String secret = ""; private String requestId = ""; private JSONObject edit; private JSONObject baseline;
    /**
     * revision is the server token sent with publish and delete, current is the live version
     * number, and generation goes up with every request and on detach so that late results can be
     * recognised and dropped.
     */
    private long revision, current; private boolean busy, discard; private int generation;
    /**
     * Keyed by view identity, it records each view's enabled state before freezing, so thaw
     * restores it exactly; for example, a disabled ↑ on the first tariff stays disabled
     * afterwards.
     */
    private final Map<View, Boolean> enabledBeforeRequest = new IdentityHashMap<>();

    BillingAdminPanel(Activity activity) {
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        this.activity = activity;
        // Framework state saving is off for the panel, so the password and edits are never
        // restored from a saved instance state.
        setOrientation(VERTICAL); setPadding(0, 0, 0, dp(64)); setSaveEnabled(false); setSaveFromParentEnabled(false);
        label(this, "CONTRASEÑA DE ADMINISTRACIÓN", 14, true);
        password = field(this, "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks every character immediately instead of briefly showing the last one typed.
        password.setTransformationMethod(new PasswordTransformationMethod() {
            // Returns a live view over source, so its length follows the typed text while every
            // character reads as '•'; typing "abc" shows "•••".
            @Override public CharSequence getTransformation(CharSequence source, View unused) {
                return new CharSequence() {
                    @Override public int length() { return source.length(); }
                    @Override public char charAt(int index) {
                        if (index < 0 || index >= length()) throw new IndexOutOfBoundsException();
                        return '•';
                    }
                    @Override public CharSequence subSequence(int start, int end) {
                        if (start < 0 || end < start || end > length()) throw new IndexOutOfBoundsException();
                        char[] masked = new char[end - start]; Arrays.fill(masked, '•'); return new String(masked);
                    }
                    @Override public String toString() { return subSequence(0, length()).toString(); }
                };
            }
        });
        // Reloading would overwrite edit and baseline, so pending changes need a confirmation
        // first.
        button(this, "ACCEDER / ACTUALIZAR", () -> { if (dirty()) confirm("DESCARTAR CAMBIOS", "¿Descartar los cambios pendientes y cargar la configuración vigente?", this::load); else load(); });
        status = label(this, "", 12, false);
        // The section buttons stay hidden until the first successful load has filled edit.
        sections = box(this); sections.setVisibility(GONE); body = box(this);
        String[] names = {"TARIFAS OFICIALES", "CONFIGURACIÓN GENERAL", "SUPLEMENTO COMBUSTIBLE", "VERSIONES ANTERIORES", "PUBLICAR CAMBIOS"};
        // section is a per-iteration copy because the lambda cannot capture the loop index; the
        // positions 0 to 4 match the branches in open.
        for (int index = 0; index < names.length; index++) { final int section = index; button(sections, names[index], () -> open(section)); }
    }

    /**
     * Records the state before disabling and then recurses into children. request only calls this
     * while not busy, so each view is recorded once per request.
     */
    private void freeze(View view) {
        enabledBeforeRequest.put(view, view.isEnabled()); view.setEnabled(false);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) freeze(group.getChildAt(i));
        }
    }

    private void thaw() { for (Map.Entry<View, Boolean> entry : enabledBeforeRequest.entrySet()) entry.getKey().setEnabled(entry.getValue()); enabledBeforeRequest.clear(); }

    /**
     * Compares serialized text, so undoing an edit by hand counts as clean again. discard forces
     * false once the user has agreed to leave.
     */
    boolean dirty() { return !discard && edit != null && baseline != null && !edit.toString().equals(baseline.toString()); }

    /**
     * Returns true when leaving is held back: while busy it only shows a message, and with pending
     * changes it runs leave only after confirmation. Returns false when the caller may leave at
     * once.
     */
    boolean interceptLeave(Runnable leave) {
        if (busy) { status.setText("Espera a que termine la operación."); return true; }
        if (!dirty()) return false;
        confirm("CAMBIOS SIN PUBLICAR", "¿Salir y descartar los cambios pendientes?", () -> { discard = true; leave.run(); });
        return true;
    }

    private boolean valid() { return isAttachedToWindow() && actor.equals(AccessControl.user()) && !actor.isEmpty() && !AccessControl.blocked(); }

    /**
     * Falls back to a fixed text because some exceptions carry no message.
     */
    private void error(Exception exception) { status.setText(exception.getMessage() == null ? "Operación no confirmada." : exception.getMessage()); }

    /**
     * Deep copy through serialization, so edit, baseline and server bodies never share nested
     * arrays or objects.
     */
    private JSONObject cloneJson(JSONObject source) throws JSONException { return new JSONObject(source.toString()); }

    /**
     * The config is validated before edit and baseline are set. baseline is cloned from edit so later edits
     * leave it unchanged, and requestId is cleared because a new baseline starts a new publish.
     */
    private void load() { try { request(new JSONObject().put("action", "current"), false, body -> { try { JSONObject loaded = cloneJson(body.getJSONObject("version").getJSONObject("config")); BillingConfigCodec.validate(loaded); edit = loaded; baseline = cloneJson(edit); revision = body.getLong("revision"); current = body.getLong("current"); requestId = ""; sections.setVisibility(VISIBLE); open(0); status.setText("Versión vigente " + current + " · cambios pendientes solo en este editor"); } catch (Exception exception) { error(exception); } }); } catch (Exception exception) { error(exception); } }

    /**
     * Ignores the call while another request runs or access is no longer valid. success runs on
     * the UI thread only, and only for the newest request.
     */
    private void request(JSONObject payload, boolean skipAcceptedPassword, Consumer<JSONObject> success) {
        if (busy || !valid()) return;
        // A typed password takes precedence; otherwise the last one that completed is reused.
        String value = password.length() > 0 ? password.getText().toString() : secret;
        if (!skipAcceptedPassword && value.isEmpty()) { status.setText("Introduce la contraseña administrativa."); return; }
        // The field is cleared before the call so the typed text does not stay on screen, and the
        // generation taken here identifies this request when it finishes.
        password.setText(""); busy = true; freeze(this); final int ownGeneration = ++generation; status.setText("Consultando…");
        new Thread(() -> {
            Exception error = null; JSONObject body = null;
            try {
                if (!skipAcceptedPassword) {
                    // "current" carries no password, so the password is checked first with a "list" call.
                    if ("current".equals(payload.optString("action"))) ContentApi.simulator(new JSONObject().put("action", "list").put("password", value));
                    else payload.put("password", value);
                }
                // Any exception from either simulator call is captured and reported on the UI
                // thread instead of being thrown on the worker.
                body = ContentApi.simulator(payload);
            } catch (Exception exception) { error = exception; }
            Exception finalError = error; JSONObject finalBody = body;
            activity.runOnUiThread(() -> {
                // A result from an older request or a detached panel is dropped without thawing or
                // updating any state.
                if (ownGeneration != generation || !valid()) return;
                busy = false; thaw();
                if (finalError != null) { error(finalError); return; }
                // secret is replaced only after success, so a rejected password never overwrites
                // the remembered one.
                secret = value; status.setText("Consulta completada."); success.accept(finalBody);
            });
        }, "simulator-admin").start();
    }

    /**
     * Any edit invalidates the request id, so publishing different content never reuses an id.
     */
    private void changed() { requestId = ""; status.setText(dirty() ? "CAMBIOS PENDIENTES DE PUBLICAR" : "Sin cambios pendientes"); }

    /**
     * Does nothing before load has set edit. Sections 0 to 2 and 4 are built from edit only, while
     * section 3 goes to the server through history.
     */
    private void open(int section) {
        if (busy || edit == null) return;
        body.removeAllViews();
        try {
            if (section == 0) {
                label(body, "TARIFAS OFICIALES", 16, true); JSONArray tariffs = edit.getJSONArray("tariffs");
                for (int index = 0; index < tariffs.length(); index++) {
                    JSONObject tariff = tariffs.getJSONObject(index); LinearLayout card = card(body);
                    label(card, tariff.getString("name") + " · " + tariff.getString("price") + " €", 15, true);
                    LinearLayout actions = new LinearLayout(getContext()); actions.setOrientation(HORIZONTAL); card.addView(actions);
                    final int row = index;
                    // Arrows are disabled at the ends of the list, so move never swaps past index
                    // 0 or the last row.
                    small(actions, "↑", () -> move(row, -1), row > 0); small(actions, "↓", () -> move(row, 1), row < tariffs.length() - 1);
                    // Removes directly from edit's array and then rebuilds, so the remaining cards
                    // get renumbered row indices.
                    small(actions, "BORRAR", () -> confirm("ELIMINAR TARIFA", "¿Eliminar esta tarifa del editor?", () -> { tariffs.remove(row); changed(); open(0); }), true);
                    button(card, "EDITAR", () -> tariff(row));
                }
                button(body, "AÑADIR TARIFA", () -> tariff(-1));
            } else if (section == 1) {
                label(body, "CONFIGURACIÓN GENERAL", 16, true); String[] keys = {"vatPercent", "morningPercent", "afternoonPercent", "linkPrice"}; String[] names = {"IVA (%)", "MAÑANA (%)", "TARDE (%)", "ENLACE (DESCARGA) · €"}; EditText[] inputs = new EditText[4];
                // Each keystroke writes the raw text into edit with a comma turned into a dot, so
                // "21,5" is stored as "21.5". Nothing is validated here; publish validates the
                // whole config.
                for (int index = 0; index < keys.length; index++) { label(body, names[index], 13, true); inputs[index] = field(body, edit.getString(keys[index]), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); final String key = keys[index]; inputs[index].addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){ try { edit.put(key, s.toString().replace(',', '.')); changed(); } catch (Exception exception) { error(exception); } } public void afterTextChanged(Editable s){} }); }
                label(body, "Mañana + tarde = 100 %. MIS TARIFAS conserva sus porcentajes propios.", 12, false);
            } else if (section == 2) {
                label(body, "SUPLEMENTO COMBUSTIBLE", 16, true); JSONArray months = edit.getJSONArray("fuelMonths");
                for (int index = 0; index < months.length(); index++) { JSONObject item = months.getJSONObject(index); LinearLayout card = card(body); label(card, item.getString("month") + " · " + item.getString("percent") + " %", 14, true); final int row = index; button(card, "EDITAR", () -> fuel(row)); button(card, "ELIMINAR", () -> confirm("ELIMINAR REFERENCIA", "¿Eliminar este mes del editor?", () -> { months.remove(row); changed(); open(2); })); }
                button(body, "AÑADIR MES", () -> fuel(-1));
            } else if (section == 3) history();
            else { label(body, "PUBLICAR CAMBIOS", 16, true); label(body, "La publicación será inmediata para los terminales cuando sincronicen. No cambia MIS TARIFAS.", 13, false); button(body, "REVISAR Y PUBLICAR", this::publish); }
        } catch (Exception exception) { error(exception); }
    }

    /**
     * Swaps row with its neighbour; for example, row 2 with direction -1 exchanges positions 1 and
     * 2, then the list is redrawn.
     */
    private void move(int row, int direction) { if (busy) return; try { JSONArray tariffs = edit.getJSONArray("tariffs"); Object first = tariffs.get(row); tariffs.put(row, tariffs.get(row + direction)); tariffs.put(row + direction, first); changed(); open(0); } catch (Exception exception) { error(exception); } }

    private void tariff(int row) {
        if (busy) return;
        try {
            // A new tariff gets a random UUID id, while an edited one keeps its existing id in the
            // replacement.
            JSONObject source = row < 0 ? new JSONObject().put("id", UUID.randomUUID().toString()).put("name", "").put("price", "") : edit.getJSONArray("tariffs").getJSONObject(row);
            LinearLayout form = new LinearLayout(getContext()); form.setOrientation(VERTICAL); form.setPadding(dp(18), dp(8), dp(18), dp(8));
            label(form, "NOMBRE", 12, true); EditText name = field(form, source.getString("name"), InputType.TYPE_CLASS_TEXT);
            label(form, "IMPORTE DIARIO (€)", 12, true); EditText price = field(form, source.getString("price"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The positive button is created without an action and given one in the show listener,
            // so a failed validation leaves the dialog open.
            AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle(row < 0 ? "AÑADIR TARIFA" : "EDITAR TARIFA").setView(form).setNegativeButton("CANCELAR", null).setPositiveButton("ACEPTAR", null).create();
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!valid() || busy) return;
                // Works on a clone and replaces edit only after BillingConfigCodec.validate
                // accepts it; a rejection shows its message on the price field.
                try { JSONObject next = cloneJson(edit); JSONObject replacement = new JSONObject().put("id", source.getString("id")).put("name", name.getText().toString().trim()).put("price", price.getText().toString().replace(',', '.')); if (row < 0) next.getJSONArray("tariffs").put(replacement); else next.getJSONArray("tariffs").put(row, replacement); BillingConfigCodec.validate(next); edit = next; changed(); dialog.dismiss(); open(0); } catch (Exception exception) { price.setError(exception.getMessage()); }
            }));
            dialog.show();
        } catch (Exception exception) { error(exception); }
    }

    private void fuel(int row) {
        if (busy) return;
        try {
            // months is only needed when an existing row is replaced.
            JSONArray months = row < 0 ? null : edit.getJSONArray("fuelMonths"); JSONObject source = row < 0 ? new JSONObject().put("month", "").put("percent", "") : months.getJSONObject(row);
            LinearLayout form = new LinearLayout(getContext()); form.setOrientation(VERTICAL); form.setPadding(dp(18), dp(8), dp(18), dp(8)); label(form, "MES (AAAA-MM)", 12, true); EditText month = field(form, source.getString("month"), InputType.TYPE_CLASS_DATETIME); label(form, "PORCENTAJE", 12, true); EditText percent = field(form, source.getString("percent"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("REFERENCIA COMBUSTIBLE").setView(form).setNegativeButton("CANCELAR", null).setPositiveButton("ACEPTAR", null).create();
            // The candidate is validated before sorting. The sort compares month text in
            // descending order, which matches time order for zero-padded year-month values.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (!valid() || busy) return;
                // Months are kept newest first.
                try { JSONObject next = cloneJson(edit); JSONArray list = next.getJSONArray("fuelMonths"); JSONObject replacement = new JSONObject().put("month", month.getText().toString().trim()).put("percent", percent.getText().toString().replace(',', '.')); if (row < 0) list.put(replacement); else list.put(row, replacement); BillingConfigCodec.validate(next); List<JSONObject> ordered = new ArrayList<>(); for (int index = 0; index < list.length(); index++) ordered.add(list.getJSONObject(index)); ordered.sort((left, right) -> right.optString("month").compareTo(left.optString("month"))); next.put("fuelMonths", new JSONArray(ordered)); edit = next; changed(); dialog.dismiss(); open(2); } catch (Exception exception) { percent.setError(exception.getMessage()); }
            }));
            dialog.show();
        } catch (Exception exception) { error(exception); }
    }

    /**
     * Builds the plain-text summary used by the publish and version dialogs: numbered tariffs, the
     * four general values, then every fuel month.
     */
    private String describe(JSONObject item) throws JSONException { StringBuilder text = new StringBuilder(); JSONArray tariffs = item.getJSONArray("tariffs"); for (int index = 0; index < tariffs.length(); index++) text.append(index + 1).append(". ").append(tariffs.getJSONObject(index).getString("name")).append(": ").append(tariffs.getJSONObject(index).getString("price")).append(" €\n"); text.append("IVA: ").append(item.getString("vatPercent")).append(" %\nMañana: ").append(item.getString("morningPercent")).append(" %\nTarde: ").append(item.getString("afternoonPercent")).append(" %\nEnlace: ").append(item.getString("linkPrice")).append(" €\n"); JSONArray months = item.getJSONArray("fuelMonths"); for (int index = 0; index < months.length(); index++) text.append(months.getJSONObject(index).getString("month")).append(": ").append(months.getJSONObject(index).getString("percent")).append(" %\n"); return text.toString(); }

    /**
     * Validates edit before the dirty check and shows old and new summaries side by side.
     * requestId is created once and kept if the request fails, so a retry sends the same id. On
     * success everything is reset from the returned version, and the local cache is written on a
     * separate thread whose failures are ignored.
     */
    private void publish() { if (busy) return; try { BillingConfigCodec.validate(edit); if (!dirty()) { status.setText("No hay cambios pendientes."); return; } confirm("PUBLICAR CONFIGURACIÓN", "ANTERIOR\n" + describe(baseline) + "\nNUEVA CONFIGURACIÓN\n" + describe(edit), () -> { try { if (requestId.isEmpty()) requestId = UUID.randomUUID().toString(); request(new JSONObject().put("action", "publish").put("confirm", true).put("revision", revision).put("requestId", requestId).put("config", cloneJson(edit)), false, body -> { try { JSONObject version = body.getJSONObject("version"); edit = cloneJson(version.getJSONObject("config")); baseline = cloneJson(edit); revision = body.getLong("revision"); current = body.getLong("current"); requestId = ""; status.setText("Publicada la versión " + version.getLong("number")); open(0); new Thread(() -> { try { BillingConfigStore.accept(activity.getApplicationContext(), version); } catch (Exception ignored) {} }, "simulator-cache").start(); } catch (Exception exception) { error(exception); } }); } catch (Exception exception) { error(exception); } }); } catch (Exception exception) { error(exception); } }

    /**
     * Draws the server listing and offers deletion of every version except the live one, sending
     * the listing's own revision. Afterwards the local revision is advanced only if it still
     * equals that listing revision, so a newer value from load or publish is never replaced.
     */
    private void history() { try { request(new JSONObject().put("action", "list"), false, listing -> { try { body.removeAllViews(); label(body, "VERSIONES ANTERIORES", 16, true); JSONArray items = listing.getJSONArray("items"); long remoteRevision = listing.getLong("revision"), remoteCurrent = listing.getLong("current"); for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); long number = item.getLong("number"); LinearLayout card = card(body); label(card, "Versión " + number + (number == remoteCurrent ? " · VIGENTE" : ""), 14, true); label(card, item.getString("publishedAt") + " · " + item.getString("actor"), 12, false); button(card, "CONSULTAR / RESTAURAR", () -> readVersion(number)); if (number != remoteCurrent) button(card, "ELIMINAR", () -> confirm("ELIMINAR VERSIÓN", "¿Eliminar definitivamente la versión " + number + "?", () -> { try { request(new JSONObject().put("action", "delete").put("number", number).put("revision", remoteRevision).put("confirm", true), false, response -> { if (revision == remoteRevision) revision = response.optLong("revision", revision); history(); }); } catch (Exception exception) { error(exception); } })); } } catch (Exception exception) { error(exception); } }); } catch (Exception exception) { error(exception); } }

    /**
     * Validates the fetched config before showing it. Restoring replaces edit but not baseline, so
     * the editor becomes dirty and still needs an explicit publish.
     */
    private void readVersion(long number) { try { request(new JSONObject().put("action", "get").put("number", number), false, body -> { try { JSONObject configuration = body.getJSONObject("version").getJSONObject("config"); BillingConfigCodec.validate(configuration); new AlertDialog.Builder(getContext()).setTitle("VERSIÓN " + number).setMessage(describe(configuration)).setNegativeButton("CERRAR", null).setPositiveButton("RESTAURAR EN EDITOR", (ignored, choice) -> confirm("RESTAURAR", "¿Sustituir el editor con esta versión? No se publicará automáticamente.", () -> { try { edit = cloneJson(configuration); changed(); open(0); } catch (Exception exception) { error(exception); } })).show(); } catch (Exception exception) { error(exception); } }); } catch (Exception exception) { error(exception); } }

    /**
     * Checks access and busy both before showing the dialog and again on confirm, because a
     * request may start or the user may change in between.
     */
    private void confirm(String title, String message, Runnable action) { if (!valid() || busy) return; new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setNegativeButton("CANCELAR", null).setPositiveButton("CONFIRMAR", (ignored, choice) -> { if (valid() && !busy) action.run(); }).show(); }

    private LinearLayout box(LinearLayout parent) { LinearLayout box = new LinearLayout(getContext()); box.setOrientation(VERTICAL); parent.addView(box, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); return box; }
    /**
     * topMargin can be set on the existing params because box always adds the child with
     * LinearLayout params.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout card = box(parent); card.setBackground(NativeStyle.surface(getContext(), false)); card.setPadding(dp(12), dp(8), dp(12), dp(12)); ((LayoutParams) card.getLayoutParams()).topMargin = dp(8); return card; }
    private TextView label(LinearLayout parent, String value, int size, boolean bold) { TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size); view.setTextColor(Color.BLACK); if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD); view.setGravity(Gravity.CENTER); parent.addView(view, params()); return view; }
    private EditText field(LinearLayout parent, String value, int inputType) { EditText view = new EditText(getContext()); view.setInputType(inputType); view.setSingleLine(true); view.setSaveEnabled(false); view.setTextColor(Color.BLACK); view.setText(value); view.setGravity(Gravity.CENTER); GradientDrawable background = NativeStyle.surface(getContext(), true); background.setColor(Color.WHITE); view.setBackground(background); parent.addView(view, params()); return view; }
    /**
     * Every button checks busy and access at click time, on top of the disabling done by freeze.
     */
    private Button button(LinearLayout parent, String value, Runnable action) { Button button = new Button(getContext()); button.setText(value); button.setTextColor(Color.BLACK); NativeStyle.flat(button); button.setBackground(NativeStyle.surface(getContext(), true)); parent.addView(button, params()); button.setOnClickListener(view -> { if (!busy && valid()) action.run(); }); return button; }
    /**
     * Equal weight with zero width shares the row evenly among the small buttons.
     */
    private void small(LinearLayout parent, String value, Runnable action, boolean enabled) { Button button = button(parent, value, action); button.setEnabled(enabled); button.setLayoutParams(new LayoutParams(0, dp(44), 1f)); }
    private LayoutParams params() { LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); params.topMargin = dp(8); return params; }
    /**
     * Rounds to whole pixels; 8 dp at density 2.75 gives 22.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Bumping generation makes any request in flight drop its result, so busy is cleared and the
     * views it froze are restored; the password and edits are cleared so nothing outlives the panel.
     */
    @Override protected void onDetachedFromWindow() { generation++; busy = false; thaw(); secret = ""; edit = null; baseline = null; password.setText(""); super.onDetachedFromWindow(); }
}
