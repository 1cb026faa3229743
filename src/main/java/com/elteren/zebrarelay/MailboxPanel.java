/*
 * BUZÓN and ADMIN_BUZON. A user sends an error report, suggestion or question signed with the
 * verified account; an admin lists the messages, newest first, and deletes those dealt with. All
 * traffic goes through ContentApi.mailbox: send (username, kind, message), list and delete (id).
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class MailboxPanel extends LinearLayout {
    private static final String[] KINDS = {"ERROR", "SUGERENCIA", "PREGUNTA"};
    private final Activity activity;

    MailboxPanel(Activity activity, boolean admin) {
        super(activity);
        this.activity = activity;
        setOrientation(VERTICAL);
        if (admin) list(); else form();
    }

    private void form() {
        TextView kindLabel = text("TIPO: " + KINDS[0], true);
        addView(kindLabel, params());
        String[] kind = {KINDS[0]};
        LinearLayout kinds = new LinearLayout(getContext());
        for (String value : KINDS) kinds.addView(button(value, () -> { kind[0] = value; kindLabel.setText("TIPO: " + value); }), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(kinds, params());
        EditText message = new EditText(getContext());
        message.setMinLines(4);
        message.setHint("Escribe tu mensaje");
        message.setTextColor(Color.BLACK);
        message.setBackground(NativeStyle.surface(getContext(), true));
        int pad = dp(12);
        message.setPadding(pad, pad, pad, pad);
        addView(message, params());
        addView(button("ENVIAR", () -> {
            String text = message.getText().toString().trim();
            if (text.isEmpty()) { toast("Escribe un mensaje."); return; }
            call(new String[]{"send", "username", AccessControl.user(), "kind", kind[0], "message", text}, reply -> {
                message.setText("");
                toast("Mensaje enviado.");
            });
        }), params());
    }

    private void list() {
        removeAllViews();
        call(new String[]{"list"}, reply -> {
            removeAllViews();
            JSONArray messages = reply.optJSONArray("messages");
            if (messages == null || messages.length() == 0) addView(text("No hay mensajes.", false), params());
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject item = messages.optJSONObject(i);
                LinearLayout card = new LinearLayout(getContext());
                card.setOrientation(VERTICAL);
                card.setPadding(dp(12), dp(8), dp(12), dp(8));
                card.setBackground(NativeStyle.surface(getContext(), false));
                card.addView(text(item.optString("kind") + " · " + item.optString("username"), true));
                card.addView(text(item.optString("message"), false));
                String id = item.optString("id");
                card.addView(button("BORRAR", () -> call(new String[]{"delete", "id", id}, done -> list())));
                addView(card, params());
            }
        });
    }

    private interface Reply { void accept(JSONObject reply); }

    /**
     * Sends the action and its name/value pairs on a background thread and hands the reply to the
     * UI thread, or shows the server's message.
     */
    private void call(String[] fields, Reply reply) {
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject().put("action", fields[0]);
                for (int i = 1; i + 1 < fields.length; i += 2) request.put(fields[i], fields[i + 1]);
                JSONObject response = ContentApi.mailbox(request);
                activity.runOnUiThread(() -> reply.accept(response));
            } catch (Exception error) {
                activity.runOnUiThread(() -> toast(error.getMessage() == null ? "No se pudo conectar." : error.getMessage()));
            }
        }, "mailbox").start();
    }

    private void toast(String text) { Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show(); }

    private Button button(String value, Runnable action) {
        Button button = new Button(getContext());
        button.setText(value);
        button.setTextSize(13);
        button.setTypeface(null, Typeface.BOLD);
        button.setTextColor(Color.BLACK);
        NativeStyle.flat(button);
        button.setBackground(NativeStyle.surface(getContext(), true));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private TextView text(String value, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(15);
        view.setTextColor(Color.BLACK);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    private LayoutParams params() {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        return params;
    }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
