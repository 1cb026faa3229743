/*
 * Builds a screen for managing per-user admin permission and app-wide blocks through a remote
 * access service, usable only by the account "217", which the list labels SUPERADMIN. The
 * constructor builds a password card and a hidden editor. Every action ends in request: a null
 * update sends "list" and an edit payload sends "set", on a background thread, and the list is
 * rebuilt on the UI thread. Calls share state: the last accepted password in secret, the server
 * revision sent back with each call, busy to reject overlapping requests, and generation to drop
 * stale responses.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccessAdminPanel extends LinearLayout {
    private final Activity activity;
    private LinearLayout login, editor, list;
    private EditText password, user;
    private TextView status;
    private CheckBox admin, blocked;
    /**
     * secret holds the password that last got a successful response, so later refreshes and edits
     * can reuse it after the field is cleared. revision is whatever the server last returned and
     * is sent back unchanged on the next request.
     */
    private String secret = "", revision = "";
    private boolean busy;
    /**
     * generation grows with each request and on detach; a response whose captured number no longer
     * matches is dropped without touching the views.
     */
    private int generation;

    AccessAdminPanel(Activity activity) {
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme)); this.activity = activity; setOrientation(VERTICAL); setPadding(0,0,0,dp(76));
        // For any other user only this notice is shown, and the early return leaves login, editor,
        // password and the other fields null, so no button exists that could reach request.
        if (!"217".equals(AccessControl.user())) { label(this, "Solo SUPERADMIN puede gestionar permisos y bloqueos."); return; }
        login = card(this); heading(login, "GESTIÓN DE ACCESOS"); label(login, "CONTRASEÑA DE ADMINISTRACIÓN");
        password = field(login, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The custom transformation shows a bullet for every character at once, so no typed
        // character is ever rendered; the bounds checks keep CharSequence's contract.
        password.setTransformationMethod(new PasswordTransformationMethod() { public CharSequence getTransformation(CharSequence source, View view) { return new CharSequence() { public int length() { return source.length(); } public char charAt(int index) { if (index < 0 || index >= length()) throw new IndexOutOfBoundsException(); return '•'; } public CharSequence subSequence(int start, int end) { if (start < 0 || end < start || end > length()) throw new IndexOutOfBoundsException(); char[] hidden = new char[end - start]; Arrays.fill(hidden, '•'); return new String(hidden); } public String toString() { return subSequence(0, length()).toString(); } }; } });
        // The editor is added after status but stays GONE until a request succeeds; ACCEDER sends
        // a list request, which is how the password gets checked by the server.
        button(login, "ACCEDER", () -> request(null)); status = label(this, ""); editor = new LinearLayout(activity); editor.setOrientation(VERTICAL); addView(editor); editor.setVisibility(GONE);
        LinearLayout add = card(editor); heading(add, "CONFIGURAR USUARIO"); label(add, "USUARIO (3 CIFRAS)");
        // LengthFilter caps input at three digits, matching the pattern confirm requires.
        user = field(add, InputType.TYPE_CLASS_NUMBER); user.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        admin = new CheckBox(getContext()); admin.setText("Permiso de administración"); admin.setTextColor(Color.BLACK); admin.setButtonTintList(ColorStateList.valueOf(Color.BLACK)); add.addView(admin);
        blocked = new CheckBox(getContext()); blocked.setText("Bloquear toda la app"); blocked.setTextColor(Color.BLACK); blocked.setButtonTintList(ColorStateList.valueOf(Color.BLACK)); add.addView(blocked);
        // Checking blocked clears and disables the admin box; unchecking only re-enables it and
        // leaves admin off.
        blocked.setOnCheckedChangeListener((ignored, value) -> { if (value) admin.setChecked(false); admin.setEnabled(!value); });
        button(add, "GUARDAR CAMBIOS", this::confirm); TextView notice = label(add, "Solo aparecen administradores y usuarios bloqueados. Sin permisos ni bloqueo, el usuario deja de figurar en esta lista."); notice.setTextSize(12f); notice.setTextColor(Color.DKGRAY);
        button(editor, "ACTUALIZAR LISTA", () -> request(null)); heading(editor, "ACCESOS CONFIGURADOS"); list = new LinearLayout(activity); list.setOrientation(VERTICAL); editor.addView(list);
    }
    /**
     * Returns a vertical container with the shared surface background, already appended full width
     * to parent, for the caller to fill.
     */
    private LinearLayout card(LinearLayout parent) { LinearLayout card = new LinearLayout(getContext()); card.setOrientation(VERTICAL); card.setPadding(dp(14),dp(8),dp(14),dp(14)); card.setBackground(NativeStyle.surface(activity,false)); parent.addView(card, params()); return card; }
    private void heading(LinearLayout parent, String text) { TextView view = label(parent, text); view.setTypeface(null, Typeface.BOLD); view.setTextSize(15); }
    private TextView label(LinearLayout parent, String text) { TextView view = new TextView(activity); view.setText(text); view.setTextColor(Color.BLACK); view.setTextSize(14); view.setGravity(Gravity.CENTER); parent.addView(view, params()); return view; }
    private EditText field(LinearLayout parent, int input) { EditText edit = new EditText(getContext()); edit.setInputType(input); edit.setSingleLine(true); edit.setTextColor(Color.BLACK); edit.setGravity(Gravity.CENTER); edit.setSaveEnabled(false); edit.setTextSize(16); edit.setPadding(dp(12),0,dp(12),0); edit.setBackground(NativeStyle.surface(activity,true)); LinearLayout.LayoutParams item = params(); item.height = dp(48); parent.addView(edit,item); return edit; }
    /**
     * Clicks are ignored while busy, so a second tap during a pending request does nothing.
     */
    private void button(LinearLayout parent, String text, Runnable action) { Button button = new Button(getContext()); button.setText(text); button.setTextSize(13); button.setTypeface(null, Typeface.BOLD); button.setTextColor(Color.BLACK); NativeStyle.flat(button); button.setBackground(NativeStyle.surface(activity,true)); LinearLayout.LayoutParams item = params(); item.height = dp(48); parent.addView(button,item); button.setOnClickListener(view -> { if (!busy) action.run(); }); }
    /**
     * Full width, natural height, with an 8dp gap
     * above each child.
     */
    private LinearLayout.LayoutParams params() { LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); item.topMargin = dp(8); return item; }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(48) = round(132.0) = 132 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Whether unblocking or removing admin, the request sent is the same: role USER with blocked
     * false. The unblock flag only changes the dialog title.
     */
    private void removeAccess(String username, boolean unblock) {
        if (busy) return;
        new AlertDialog.Builder(getContext()).setTitle(unblock ? "¿DESBLOQUEAR USUARIO?" : "¿RETIRAR PERMISO ADMIN?").setMessage("Usuario " + username + ". Podrá usar la app sin permisos administrativos y desaparecerá de esta lista. No se borrará su cuenta ni el historial de actividad.").setNegativeButton("CANCELAR", null).setPositiveButton("CONFIRMAR", (dialog, which) -> {
            // The dialog can outlive the panel; if the panel has been detached, the confirmation
            // is dropped instead of starting a request.
            if (!isAttachedToWindow()) return;
            try { request(new JSONObject().put("username", username).put("role", "USER").put("blocked", false).put("confirm", true)); } catch (JSONException ignored) { }
        }).show();
    }
    /**
     * Only exactly three digits other than "217" pass; "42" or "217" only set the status text. The
     * payload is built before the dialog opens, so checkbox changes made while it is open are not
     * sent. The dialog wording checks blocked before admin.
     */
    private void confirm() { if (busy) return; String target = user.getText().toString(); if (!target.matches("[0-9]{3}") || target.equals("217")) { status.setText("Introduce otro usuario de tres cifras. SUPERADMIN está protegido."); return; } try { JSONObject payload = new JSONObject().put("username", target).put("role", admin.isChecked() ? "ADMIN" : "USER").put("blocked", blocked.isChecked()).put("confirm", true); new AlertDialog.Builder(activity).setTitle("CONFIRMAR CAMBIO").setMessage("Usuario " + target + "\n" + (blocked.isChecked() ? "Bloquear toda la app" : admin.isChecked() ? "Permitir administración" : "Permitir app sin administración")).setNegativeButton("CANCELAR", null).setPositiveButton("CONFIRMAR", (dialog,which) -> request(payload)).show(); } catch (JSONException ignored) { } }
    private void request(JSONObject update) {
        // Rechecked here because list rows and dialogs can call request after the user or the
        // local block has changed.
        if (busy || !"217".equals(AccessControl.user()) || AccessControl.blocked()) return;
        // A freshly typed password wins; otherwise the remembered secret is reused, so refreshes
        // and edits after login need no retyping.
        String attempt = password.length() > 0 ? password.getText().toString() : secret;
        if (attempt.isEmpty()) { status.setText("Introduce la contraseña."); return; }
        // The field is cleared before the thread starts, and the attempt is kept in a local;
        // operation captures this request's generation for the stale check.
        password.setText(""); busy = true; status.setText("Consultando…"); int operation = ++generation;
        // The update is copied through its JSON text, so adding action, password and revision
        // leaves the caller's object unchanged; any exception while building or sending becomes
        // the error text and leaves response null.
        new Thread(() -> { JSONObject response = null; String error = null; try { JSONObject payload = update == null ? new JSONObject() : new JSONObject(update.toString()); payload.put("action", update == null ? "list" : "set").put("password", attempt).put("revision", revision); response = ContentApi.access(payload); } catch (Exception exception) { error = exception.getMessage(); }
            // A null result forgets the secret and returns to the login card, so any failure needs
            // the password typed again. On success the attempt becomes the new secret, the
            // revision is stored (empty when absent, via optString), and after a "set" the form is
            // reset.
            JSONObject result = response; String message = error; activity.runOnUiThread(() -> { if (operation != generation || !isAttachedToWindow() || !"217".equals(AccessControl.user())) return; busy = false; if (result == null) { secret = ""; login.setVisibility(VISIBLE); editor.setVisibility(GONE); status.setText(message == null ? "Operación no confirmada" : message); return; } secret = attempt; revision = result.optString("revision"); login.setVisibility(GONE); editor.setVisibility(VISIBLE); status.setText("Lista actualizada"); list.removeAllViews(); if (update != null) { user.setText(""); blocked.setChecked(false); admin.setChecked(false); }
                // Only "217", blocked users and ADMIN roles get a card; plain users are skipped,
                // as the notice says. EDIT sets blocked before admin, so admin ends matching the
                // role, and scrolls the user field into view.
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE); manager.hideSoftInputFromWindow(getWindowToken(), 0); JSONArray items = result.optJSONArray("items"); if (items == null) return; for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; String id = item.optString("id"), role = item.optString("role"); boolean lock = item.optBoolean("blocked"); if (id.equals("217") || lock || role.equals("ADMIN")) { LinearLayout row = card(list); heading(row, id + " · " + (id.equals("217") ? "SUPERADMIN" : lock ? "BLOQUEADO" : "ADMINISTRADOR")); if (id.equals("217")) { TextView note = label(row, "Cuenta protegida"); note.setTextSize(12); note.setTextColor(Color.DKGRAY); } else { button(row, "EDITAR", () -> { user.setText(id); blocked.setChecked(lock); admin.setChecked(role.equals("ADMIN")); user.requestFocus(); user.requestRectangleOnScreen(new Rect(0,0,user.getWidth(),user.getHeight()), false); }); button(row, lock ? "DESBLOQUEAR" : "RETIRAR PERMISO", () -> removeAccess(id, lock)); } } } }); }, "admin-access").start();
    }
    /**
     * Detaching voids any response still in flight, frees the panel for the next request, forgets
     * the password and returns to the login card; password is null when the constructor returned
     * early, hence the check.
     */
    @Override protected void onDetachedFromWindow() { generation++; busy = false; secret = ""; if (password != null) { password.setText(""); login.setVisibility(VISIBLE); editor.setVisibility(GONE); } super.onDetachedFromWindow(); }
}
