/*
 * Lets an administrator read and then update a shared DeCA URL through ContentApi.dcaUrl. The
 * first "get" request uses the typed password. On success the password is kept only in memory as
 * credential, and the URL field and save button are unlocked. Later "set" requests reuse that
 * credential with the revision from the last response. busy blocks overlapping requests, and
 * generation discards answers that arrive after a newer request or after the panel is detached.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

// Acceso a la URL común de DeCA. La contraseña no se guarda: solo se
// conserva durante la sesión abierta para guardar cambios.
final class DcaUrlAdminPanel extends LinearLayout {
    private final EditText password;
    private final EditText url;
    private final Button enter;
    private final Button save;
    private final TextView status;
    /**
     * Empty until a request succeeds; a failure or detaching the panel resets it.
     */
    private String credential = "";
    /**
     * Revision returned by the last successful response, sent back with each "set" request.
     */
    private long revision;
    private boolean busy;
    /**
     * Incremented for each request and on detach; a response is applied only if it still matches.
     */
    private int generation;

    DcaUrlAdminPanel(Activity activity) {
        super(activity);
        setOrientation(VERTICAL);
        setPadding(dp(12), dp(8), dp(12), dp(12));
        setBackground(NativeStyle.surface(activity, false));
        password = field("CONTRASEÑA DE ADMINISTRACIÓN", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Keeps the typed password out of the saved view state.
        password.setSaveEnabled(false);
        enter = button("ACCEDER");
        url = field("URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setEnabled(false);
        save = button("GUARDAR URL");
        save.setEnabled(false);
        status = new TextView(activity);
        status.setTextColor(Color.BLACK);
        status.setText("Introduce la contraseña para consultar la URL común.");
        addView(status);
        enter.setOnClickListener(v -> request(false));
        save.setOnClickListener(v -> request(true));
    }

    /**
     * Adds a title label and then the field to this panel, so the call order in the constructor
     * sets the visual order: password, ACCEDER, URL, GUARDAR URL, status.
     */
    private EditText field(String label, int inputType) {
        TextView title = new TextView(getContext());
        title.setText(label);
        title.setTextColor(Color.BLACK);
        title.setGravity(Gravity.CENTER);
        addView(title, params());
        EditText field = new EditText(getContext());
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setGravity(Gravity.CENTER);
        field.setTextColor(Color.BLACK);
        field.setBackground(NativeStyle.surface(getContext(), true));
        addView(field, params());
        return field;
    }

    private Button button(String label) {
        Button view = new Button(getContext());
        view.setText(label);
        view.setTextColor(Color.BLACK);
        NativeStyle.flat(view);
        view.setBackground(NativeStyle.surface(getContext(), true));
        addView(view, params());
        return view;
    }

    private void request(boolean write) {
        if (busy) return;
        // A write uses the stored credential because the password field is emptied before every
        // request.
        String secret = write ? credential : password.getText().toString();
        if (secret.isEmpty()) {
            status.setText("Introduce la contraseña.");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("password", secret).put("action", write ? "set" : "get");
            if (write) body.put("url", url.getText().toString().trim()).put("revision", revision);
        } catch (Exception ignored) {
            return;
        }
        // La interfaz deja de contener contraseña antes de iniciar la red.
        password.setText("");
        busy = true;
        save.setEnabled(false);
        enter.setEnabled(false);
        url.setEnabled(false);
        status.setText("Consultando servidor…");
        // The thread's result is applied only if no newer request or detach has changed generation
        // since this point.
        int expected = ++generation;
        new Thread(() -> {
            String error = null;
            JSONObject response = null;
            try {
                response = ContentApi.dcaUrl(body);
                // A failure in either the network call or DcaUrlConfig.accept becomes the same
                // error message.
                DcaUrlConfig.accept(getContext(), response);
            } catch (Exception ignored) {
                error = "No se pudo confirmar la operación. Revisa contraseña, conexión y configuración del servidor.";
            }
            String finalError = error;
            JSONObject finalResponse = response;
            post(() -> {
                if (expected != generation || !isAttachedToWindow()) return;
                busy = false;
                enter.setEnabled(true);
                if (finalError != null) {
                    // Clearing credential after a failure keeps saving disabled until ACCEDER
                    // succeeds again.
                    credential = "";
                    status.setText(finalError);
                    return;
                }
                // secret is either the typed password or the previous credential, so a successful
                // "get" makes saving possible.
                credential = secret;
                revision = finalResponse.optLong("revision");
                url.setText(finalResponse.optString("url"));
                url.setEnabled(true);
                save.setEnabled(true);
                status.setText(write
                        ? "URL guardada. Los terminales actualizados la recibirán al sincronizar."
                        : "URL común consultada. Se aplicará en el siguiente acceso a DeCA.");
            });
        }, "dca-url-admin").start();
    }

    @Override protected void onDetachedFromWindow() {
        // Invalidates any request still in flight, so ACCEDER is freed, and wipes the in-memory
        // and typed secrets.
        generation++;
        busy = false;
        enter.setEnabled(true);
        credential = "";
        password.setText("");
        super.onDetachedFromWindow();
    }

    private LayoutParams params() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
