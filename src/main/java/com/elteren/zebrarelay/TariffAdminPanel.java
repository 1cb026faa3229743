/*
 * Builds an admin panel that starts with a password form and, once the server accepts the
 * password, switches to a screen of information cards and buttons where only PDF selection is
 * active. authenticate checks the password on a background thread and posts the outcome back,
 * guarded by a generation counter. pick asks the hosting MainActivity to launch the document
 * picker, and the host must pass the picker result to selected. Detaching from the window resets
 * every flag, so the password must be entered again.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class TariffAdminPanel extends LinearLayout {
static final int PICK_PDF = 4812;
private final Activity activity;
private final LinearLayout login;
private final LinearLayout content;
private final EditText password;
private final Button enter;
private final TextView accessStatus;
private final TextView selection;
/**
 * Set only by a successful authenticate result and cleared on detach; pick and selected do nothing
 * while it is false.
 */
private boolean authorized;
private boolean busy;
/**
 * True between launching the picker and receiving its result, so selected ignores results it did
 * not ask for.
 */
private boolean awaitingSelection;
/**
 * Counts authentication attempts and detaches; a background result is applied only if this still
 * equals the value it started with.
 */
private int generation;
private Uri selectedPdf;

TariffAdminPanel(Activity activity) {
super(activity);
this.activity = activity;
setOrientation(VERTICAL);
login = new LinearLayout(activity);
login.setOrientation(VERTICAL);
addView(login, spacing());
TextView loginTitle = label("CONTRASEÑA DE ADMINISTRACIÓN", true);
loginTitle.setGravity(Gravity.CENTER);
login.addView(loginTitle);
password = new EditText(activity);
password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
// Keeps the typed password out of the view's saved state, so it is not restored after the activity
// is recreated.
password.setSaveEnabled(false);
password.setGravity(Gravity.CENTER);
password.setTextColor(Color.BLACK);
password.setBackground(NativeStyle.surface(activity, true));
login.addView(password, spacing());
enter = new Button(activity);
enter.setText("ACCEDER");
enter.setTextColor(Color.BLACK);
NativeStyle.flat(enter);
enter.setBackground(NativeStyle.surface(activity, true));
login.addView(enter, spacing());
accessStatus = label("Introduce la contraseña para acceder a TARIFARIOS.", false);
login.addView(accessStatus, spacing());
enter.setOnClickListener(clicked -> authenticate());
content = new LinearLayout(activity);
content.setOrientation(VERTICAL);
// Hidden until authorization. card and button add to this layout, so it must exist before they are
// called.
content.setVisibility(GONE);
addView(content, spacing());
card("TARIFARIO ACTIVO", "Servidor pendiente de conexión. La calculadora conserva su catálogo local de pruebas; no se modifica desde esta pantalla.");
card("BORRADORES", "Pendiente de consulta al servidor. No se han cargado borradores.");
card("TARIFARIOS ANTERIORES", "Pendiente de consulta al servidor. Las versiones se conservarán hasta su eliminación administrativa.");
card("INCIDENCIAS PENDIENTES", "Sin consultar. No equivale a ausencia de incidencias.");
selection = label("Ningún PDF seleccionado. El documento no se enviará en esta etapa.", false);
content.addView(selection, spacing());
// Only selection is enabled; the other buttons are shown disabled and get no listener.
button("SELECCIONAR PDF", true).setOnClickListener(v -> pick());
button("SUBIR PDF · PRÓXIMAMENTE", false);
button("PUBLICAR", false);
button("RECUPERAR VERSIÓN", false);
button("ELIMINAR", false);
}

private void pick() {
if (!authorized) return;
Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
.addCategory(Intent.CATEGORY_OPENABLE)
.setType("application/pdf")
.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
// Set before launching so that a result delivered through selected is accepted; reset below if the
// picker could not be opened.
awaitingSelection = true;
if (!(activity instanceof MainActivity) || !((MainActivity) activity).openAdminPdfSelector(intent)) {
awaitingSelection = false;
selection.setText("No se puede abrir el selector. Comprueba el acceso administrativo y la disponibilidad del selector de documentos.");
}
}

void selected(int result, Intent data) {
if (!authorized || !awaitingSelection) return;
awaitingSelection = false;
// A cancelled or empty result still clears the waiting flag but keeps the previous selection and
// message.
if (result == Activity.RESULT_OK && data != null && data.getData() != null) {
// Only content URIs, as returned by the document picker, are kept; any other scheme leaves
// selectedPdf unchanged.
if (!"content".equals(data.getData().getScheme())) {
selection.setText("Selecciona un PDF mediante el selector de documentos.");
return;
}
selectedPdf = data.getData();
selection.setText("PDF seleccionado para esta sesión. Sin subir ni validar. La carga al servidor aún no está habilitada.");
}
}

private TextView label(String text, boolean strong) {
TextView view = new TextView(getContext());
view.setText(text);
// Strong labels are 14 sp bold, others 13 sp normal.
view.setTextSize(strong ? 14 : 13);
view.setTextColor(Color.BLACK);
view.setTypeface(null, strong ? Typeface.BOLD : Typeface.NORMAL);
return view;
}

private void card(String title, String value) {
LinearLayout card = new LinearLayout(getContext());
card.setOrientation(VERTICAL);
card.setPadding(dp(12), dp(10), dp(12), dp(10));
card.setBackground(NativeStyle.surface(getContext(), false));
card.addView(label(title, true));
card.addView(label(value, false), spacing());
content.addView(card, spacing());
}

private Button button(String label, boolean enabled) {
Button button = new Button(getContext());
button.setText(label);
button.setTextSize(13);
button.setTextColor(Color.BLACK);
button.setGravity(Gravity.CENTER);
NativeStyle.flat(button);
button.setBackground(NativeStyle.surface(getContext(), true));
button.setEnabled(enabled);
// Disabled buttons are also dimmed to 45% opacity so they read as unavailable.
button.setAlpha(enabled ? 1f : .45f);
content.addView(button, spacing());
return button;
}

private void authenticate() {
// Ignores taps while a check is running, so only one request thread exists at a time.
if (busy) return;
if (password.length() == 0) {
accessStatus.setText("Introduce la contraseña de administración.");
return;
}
final String entered = password.getText().toString();
// The field is cleared at once; after a failure the user must type the password again.
password.setText("");
busy = true;
enter.setEnabled(false);
accessStatus.setText("Comprobando acceso…");
// Captured so the posted result can tell whether it is stale.
final int attempt = ++generation;
new Thread(() -> {
boolean approved = false;
try {
// Access is probed by sending the password with a news list request at offset 0; the reply's items
// are not used for anything else.
JSONObject query = new JSONObject().put("kind", "news").put("action", "list").put("offset", 0).put("password", entered);
JSONObject response = ContentApi.request(query);
// Approved only when the reply has ok set to true and carries an items array; any exception,
// including a network or JSON failure, counts as rejection.
approved = response.optBoolean("ok") && response.optJSONArray("items") != null;
} catch (Exception ignored) { approved = false; }
final boolean result = approved;
// UI changes are posted so they run on the main thread.
post(() -> {
// Skipped if the panel was detached, which bumps generation, or is no longer attached, leaving the
// reset state from onDetachedFromWindow in place.
if (attempt != generation || !isAttachedToWindow()) return;
busy = false;
enter.setEnabled(true);
if (!result) {
accessStatus.setText("No se pudo comprobar el acceso. Revisa la conexión y la contraseña.");
return;
}
authorized = true;
login.setVisibility(GONE);
content.setVisibility(VISIBLE);
InputMethodManager input = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
// Hides the keyboard that was open for the password field.
if (input != null) input.hideSoftInputFromWindow(password.getWindowToken(), 0);
});
}, "tariff-admin-access").start();
}

@Override protected void onDetachedFromWindow() {
// Incrementing generation discards any pending authentication result; the lines below then return
// the panel to the login state.
generation++;
authorized = false;
busy = false;
awaitingSelection = false;
selectedPdf = null;
password.setText("");
content.setVisibility(GONE);
login.setVisibility(VISIBLE);
enter.setEnabled(true);
super.onDetachedFromWindow();
}

private LinearLayout.LayoutParams spacing() {
// Full width, wrapped height and 8 dp above. A new instance is made per
// call because each view keeps its own params.
LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
p.topMargin = dp(8);
return p;
}

/**
 * Converts dp to pixels with the display density: dp(12) at density 2.0 gives 24, and dp(10) at
 * density 1.5 gives 15.
 */
private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
