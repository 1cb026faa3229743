/*
 * Builds an admin panel that publishes, edits, withdraws and deletes either news items or
 * notifications through ContentApi.request. The panel has a form tab for creating or editing an
 * item and a history tab that lists items page by page as cards. Every server call goes through
 * send, which sets the shared sending flag, disables the whole view tree, runs the request on a
 * background thread, and then passes the JSON reply to a callback on the UI thread. The editing
 * field switches the form between create and edit mode. The requestId and previousPayload pair
 * lets an identical retried publish reuse the same request id.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The views are built in code; the news flag picks the labels, the message length limit, the
 * allowed day range, and the kind value sent with every request.
 */
final class NotificationEditor extends LinearLayout {
    private final Activity activity;
    private final boolean news;
    private final String kind;
    private final EditText password, title, message, days;
    private final TextView status, info, daysLabel;
    private final LinearLayout form, history;
    private final Button createTab, historyTab, publish, cancelEdit;
    /**
     * Set to true just before the worker thread starts and cleared on the UI thread when it
     * finishes. Every click path checks it, so only one request is in flight at a time.
     */
    private boolean sending;
    /**
     * Kept across failed publish attempts with identical content, and replaced when the content
     * changes or a publish succeeds.
     */
    private String requestId = UUID.randomUUID().toString();
    /**
     * The JSON text of the last publish attempt; confirmPublish compares against it to decide
     * whether requestId must change.
     */
    private String previousPayload = "";
    /**
     * Non-null while an existing history item is being edited; confirmPublish then sends an edit
     * instead of a publish.
     */
    private JSONObject editing;
    /**
     * The start index of the history page currently shown; set only after a list request succeeds.
     */
    private int offset;

    NotificationEditor(Activity activity, boolean news) {
        // Wrapping the activity in the theme means every view created later from getContext()
        // picks up that style.
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        this.activity = activity;
        this.news = news;
        this.kind = news ? "news" : "notifications";
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, dp(76));
        // The password field is added to this layout itself, not to form, so it stays visible on
        // both the form and history tabs.
        password = field(this, "CONTRASEÑA DE ADMINISTRACIÓN", 256, false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // With saving off, the typed password is not kept in saved view state;
        // onDetachedFromWindow also clears it.
        password.setSaveEnabled(false);
        LinearLayout tabs = new LinearLayout(getContext());
        createTab = button(news ? "CREAR NOTICIA" : "CREAR AVISO");
        historyTab = button("HISTORIAL");
        LayoutParams leftTab = new LayoutParams(0, dp(48), 1f);
        leftTab.rightMargin = dp(8);
        tabs.addView(createTab, leftTab);
        tabs.addView(historyTab, new LayoutParams(0, dp(48), 1f));
        LayoutParams tabsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tabsParams.topMargin = dp(12);
        addView(tabs, tabsParams);

        status = text("");
        status.setPadding(0, dp(10), 0, dp(8));
        addView(status);
        form = new LinearLayout(getContext());
        form.setOrientation(VERTICAL);
        addView(form);

        title = field(form, "TÍTULO", 100, false);
        message = field(form, news ? "CUERPO DE LA NOTICIA" : "MENSAJE", news ? 10000 : 1000, true);
        days = field(form, news ? "DÍAS PUBLICADA (0 = SIN CADUCIDAD, MÁX. 90)" : "DÍAS DISPONIBLE (1–90)", 2, false);
        // This works because field() adds the label TextView immediately before its EditText, so
        // the label sits at index minus one.
        daysLabel = (TextView) form.getChildAt(form.indexOfChild(days) - 1);
        days.setInputType(InputType.TYPE_CLASS_NUMBER);
        // News defaults to 0 days, which the label describes as no expiry; notifications default
        // to 30, inside their 1 to 90 range.
        days.setText(news ? "0" : "30");
        info = text(news
                ? "La noticia aparecerá en NOTICIAS. No envía una notificación al teléfono."
                : "Aviso para todos los dispositivos, en su próxima consulta al servidor.");
        info.setPadding(0, dp(12), 0, dp(12));
        form.addView(info);
        publish = button(news ? "PUBLICAR NOTICIA" : "PUBLICAR NOTIFICACIÓN");
        form.addView(publish, new LayoutParams(LayoutParams.MATCH_PARENT, dp(52)));
        cancelEdit = button("CANCELAR EDICIÓN");
        LayoutParams cancelParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        cancelParams.topMargin = dp(8);
        form.addView(cancelEdit, cancelParams);
        cancelEdit.setVisibility(GONE);
        // Ignored during a request so the form is not reset while a reply is still pending.
        cancelEdit.setOnClickListener(view -> {
            if (sending) return;
            resetEditing();
            // If this list request cannot start, for example because the password is empty, the
            // form stays shown in create mode and status explains why.
            loadHistory(0);
        });

        history = new LinearLayout(getContext());
        history.setOrientation(VERTICAL);
        addView(history);
        history.setVisibility(GONE);
        createTab.setOnClickListener(view -> {
            if (!sending) showForm();
        });
        historyTab.setOnClickListener(view -> {
            if (!sending) loadHistory(0);
        });
        publish.setOnClickListener(view -> confirmPublish());
        // The panel starts on the form tab.
        showForm();
    }

    /**
     * The disabled tab marks the active one; send restores the same pairing when it re-enables the
     * tree.
     */
    private void showForm() {
        form.setVisibility(VISIBLE);
        history.setVisibility(GONE);
        createTab.setEnabled(false);
        historyTab.setEnabled(true);
        status.setText("");
    }

    /**
     * Every request carries the kind and the admin password, plus the action name that callers add
     * fields to.
     */
    private JSONObject body(String action) throws Exception {
        return new JSONObject().put("kind", kind).put("action", action)
                .put("password", password.getText().toString());
    }

    private void confirmPublish() {
        // In edit mode the days field is hidden and unused, so validation and sending move to
        // confirmEdit.
        if (sending) return;
        if (editing != null) {
            confirmEdit();
            return;
        }
        String cleanTitle = title.getText().toString().trim();
        String cleanMessage = message.getText().toString().trim();
        int parsed = -1;
        // An empty or non-numeric entry leaves -1, which always fails the range check below. The
        // field's two-character filter keeps typed values at 99 or less.
        try { parsed = Integer.parseInt(days.getText().toString()); } catch (Exception ignored) { }
        final int publishDays = parsed;
        // News accepts 0 to 90 days and notifications accept 1 to 90. For example, 0 passes for
        // news but is rejected for a notification.
        if (cleanTitle.isEmpty() || cleanMessage.isEmpty() || password.getText().length() == 0
                || publishDays < (news ? 0 : 1) || publishDays > 90) {
            status.setText("Completa los campos y revisa los días de publicación.");
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(news ? "PUBLICAR NOTICIA" : "PUBLICAR NOTIFICACIÓN")
                .setMessage("Será visible para todos los usuarios:\n\n" + cleanTitle + "\n\n" + cleanMessage)
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("PUBLICAR", (dialog, which) -> {
                    try {
                        // Retrying the same content keeps the same request id so the server can drop duplicates.
                        String payload = new JSONArray().put(cleanTitle).put(cleanMessage)
                                .put(publishDays).toString();
                        // For example, after a timeout the user taps again with the same title,
                        // text and 30 days: the payload matches, so the old id is reused. Changing
                        // the days to 31 makes a new id.
                        if (!payload.equals(previousPayload)) {
                            previousPayload = payload;
                            requestId = UUID.randomUUID().toString();
                        }
                        send(body("publish").put("title", cleanTitle).put("message", cleanMessage)
                                .put("expiry_days", publishDays).put("request_id", requestId),
                                response -> {
                                    // The days value is left as typed. Clearing previousPayload
                                    // and rotating the id make sure the next publish is treated as
                                    // new content.
                                    title.setText("");
                                    message.setText("");
                                    previousPayload = "";
                                    requestId = UUID.randomUUID().toString();
                                    status.setText(response.optString("message"));
                                    Toast.makeText(getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                                    // This reloads the first history page, which also switches the
                                    // view to the history tab.
                                    loadHistory(0);
                                });
                    } catch (Exception exception) {
                        status.setText("No se pudo preparar la publicación.");
                    }
                })
                .show();
    }

    /**
     * Stores the card's JSON object and fills the form from it. The days field and its label are
     * hidden because an edit request sends no expiry.
     */
    private void startEditing(JSONObject item) {
        if (sending) return;
        editing = item;
        title.setText(item.optString("title"));
        message.setText(item.optString("message"));
        showForm();
        createTab.setText("EDITANDO");
        publish.setText("GUARDAR CAMBIOS");
        days.setVisibility(GONE);
        daysLabel.setVisibility(GONE);
        cancelEdit.setVisibility(VISIBLE);
        info.setText("Se conservan la fecha y la caducidad originales."
                + (news
                ? " La noticia se actualizará al volver a consultarla."
                : " No se reenvía el aviso ni se modifica el que ya recibieron los teléfonos."));
        status.setText(news ? "EDITAR NOTICIA" : "EDITAR NOTIFICACIÓN");
        // Posted so the scroll runs after layout. It walks up the parents to the nearest
        // ScrollView and does nothing if there is none.
        post(() -> {
            ViewParent parent = getParent();
            while (parent != null && !(parent instanceof ScrollView)) {
                parent = parent.getParent();
            }
            if (parent instanceof ScrollView) ((ScrollView) parent).smoothScrollTo(0, 0);
        });
    }

    /**
     * Leaves the days text and the status line unchanged and restores the create-mode labels.
     */
    private void resetEditing() {
        editing = null;
        title.setText("");
        message.setText("");
        createTab.setText(news ? "CREAR NOTICIA" : "CREAR AVISO");
        publish.setText(news ? "PUBLICAR NOTICIA" : "PUBLICAR NOTIFICACIÓN");
        days.setVisibility(VISIBLE);
        daysLabel.setVisibility(VISIBLE);
        cancelEdit.setVisibility(GONE);
        info.setText(news
                ? "La noticia aparecerá en NOTICIAS. No envía una notificación al teléfono."
                : "Aviso para todos los dispositivos, en su próxima consulta al servidor.");
    }

    /**
     * Unlike a publish, an edit checks no day range and makes no request id. The item's id and
     * revision are sent instead; a missing revision is sent as an empty string.
     */
    private void confirmEdit() {
        String cleanTitle = title.getText().toString().trim();
        String cleanMessage = message.getText().toString().trim();
        if (cleanTitle.isEmpty() || cleanMessage.isEmpty() || password.getText().length() == 0) {
            status.setText("Completa título, texto y contraseña de administración.");
            return;
        }
        // Captured now, so the GUARDAR button still has this item even if editing is cleared while
        // the dialog is open.
        JSONObject item = editing;
        new AlertDialog.Builder(getContext())
                .setTitle("GUARDAR CAMBIOS")
                .setMessage("Se actualizará esta publicación sin cambiar su fecha ni su caducidad.\n\n"
                        + cleanTitle + "\n\n" + cleanMessage
                        + (news ? "" : "\n\nLos avisos ya recibidos no cambiarán ni se volverán a enviar."))
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("GUARDAR", (dialog, which) -> {
                    try {
                        // getLong throws when the item has no numeric id; the catch below reports
                        // that before any request is made.
                        send(body("edit").put("id", item.getLong("id"))
                                .put("revision", item.optString("revision"))
                                .put("title", cleanTitle).put("message", cleanMessage), response -> {
                            Toast.makeText(getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            resetEditing();
                            loadHistory(0);
                        });
                    } catch (Exception exception) {
                        status.setText("No se pudo preparar la edición.");
                    }
                })
                .show();
    }

    /**
     * The callback may throw; send turns any exception from it into the incomplete-response
     * message.
     */
    private interface Done { void accept(JSONObject response) throws Exception; }

    private void send(JSONObject request, Done done) {
        // Silently dropped while another request runs. The password check repeats the callers'
        // checks for the history and action paths, which do not validate it.
        if (sending) return;
        if (password.getText().length() == 0) {
            status.setText("Introduce la contraseña de administración.");
            return;
        }
        sending = true;
        status.setText("Conectando…");
        // Disables every descendant, including both tabs, the password field and history buttons,
        // until the reply arrives.
        setChildrenEnabled(this, false);
        new Thread(() -> {
            JSONObject response = null;
            String error = null;
            try { response = ContentApi.request(request); }
            catch (Exception exception) {
                // Timeouts and unknown hosts get specific guidance; the timeout text tells the
                // user to retry with unchanged content so the reused request id applies. Any other
                // exception shows its own message, or a fixed text when it has none.
                error = exception instanceof SocketTimeoutException
                        ? "Tiempo de espera agotado. Reintenta sin cambiar el contenido para evitar duplicados."
                        : exception instanceof UnknownHostException
                        ? "Sin conexión al servidor. Reintenta cuando tengas conexión."
                        : exception.getMessage() == null ? "No se pudo conectar con el servidor."
                        : exception.getMessage();
            }
            JSONObject finalResponse = response;
            String finalError = error;
            activity.runOnUiThread(() -> {
                sending = false;
                // sending is cleared before this check, so a panel that was detached during the
                // request is never left locked.
                if (!isAttachedToWindow()) return;
                setChildrenEnabled(this, true);
                // The create tab stays disabled only while the form is shown, matching showForm
                // and the history callback.
                createTab.setEnabled(form.getVisibility() != VISIBLE);
                historyTab.setEnabled(true);
                if (finalError != null) {
                    status.setText(finalError);
                    return;
                }
                status.setText("");
                // The callback runs only when no error was recorded.
                try { done.accept(finalResponse); }
                catch (Exception exception) { status.setText("Respuesta incompleta del servidor."); }
            });
        }, "content-admin").start();
    }

    /**
     * Pages move in steps of 20; the server decides how many items each page returns. Only a
     * successful reply replaces the history content and leaves edit mode.
     */
    private void loadHistory(int nextOffset) {
        try {
            send(body("list").put("offset", nextOffset), response -> {
                // Opening the history drops an unsaved edit, so the form never keeps a stale item.
                if (editing != null) resetEditing();
                offset = nextOffset;
                form.setVisibility(GONE);
                history.setVisibility(VISIBLE);
                createTab.setEnabled(true);
                history.removeAllViews();
                JSONArray items = response.getJSONArray("items");
                int total = response.getInt("total");
                status.setText(total == 0 ? "El historial está vacío." : "HISTORIAL · " + total + " registros");
                TextView retentionInfo = text("Retirar deja el registro en el historial. Eliminar borra su contenido y lo retira."
                        + (news ? "" : " Los avisos ya recibidos en los teléfonos no se borran."));
                retentionInfo.setPadding(0, 0, 0, dp(12));
                history.addView(retentionInfo);
                for (int index = 0; index < items.length(); index++) addHistoryCard(items.getJSONObject(index));
                LinearLayout navigation = new LinearLayout(getContext());
                // For example, offset 20 gives a previous button to 0. Math.max keeps an offset
                // such as 5 from going negative.
                if (offset > 0) {
                    Button previous = button("ANTERIORES");
                    navigation.addView(previous, new LayoutParams(0, dp(48), 1f));
                    previous.setOnClickListener(v -> loadHistory(Math.max(0, offset - 20)));
                }
                // For example, offset 0, 20 items and a total of 35 shows SIGUIENTES to offset 20.
                // There, 20 plus 15 equals 35, so no further button appears.
                if (offset + items.length() < total) {
                    Button next = button("SIGUIENTES");
                    navigation.addView(next, new LayoutParams(0, dp(48), 1f));
                    next.setOnClickListener(v -> loadHistory(offset + 20));
                }
                history.addView(navigation);
            });
        } catch (Exception exception) {
            status.setText("No se pudo cargar el historial.");
        }
    }

    /**
     * getString throws when title or message is missing. The exception reaches send's catch, and
     * the history then shows only the cards built so far.
     */
    private void addHistoryCard(JSONObject item) throws Exception {
        LinearLayout card = new LinearLayout(getContext());
        card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(NativeStyle.surface(getContext(), false));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        history.addView(card, params);
        TextView heading = text(item.getString("title"));
        heading.setTypeface(null, Typeface.BOLD);
        card.addView(heading);
        TextView body = text(item.getString("message"));
        body.setPadding(0, dp(8), 0, dp(8));
        card.addView(body);
        // This local shadows the status field; it is the item's state text from the server.
        String status = item.optString("status");
        TextView meta = text(date(item.optLong("createdAt")) + " · " + status);
        meta.setTextSize(12);
        meta.setTextColor(Color.DKGRAY);
        card.addView(meta);
        // The expiry line appears only when expiresAt is positive.
        if (item.optLong("expiresAt") > 0) {
            TextView expires = text("Caduca: " + date(item.optLong("expiresAt")));
            expires.setTextSize(12);
            card.addView(expires);
        }
        // Edit and withdraw are offered only for items whose status is PUBLICADA; delete is
        // offered for every item.
        if ("PUBLICADA".equals(status)) {
            Button edit = button("EDITAR");
            LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
            editParams.topMargin = dp(8);
            editParams.bottomMargin = dp(8);
            card.addView(edit, editParams);
            edit.setOnClickListener(view -> startEditing(item));
            Button withdraw = button("RETIRAR PUBLICACIÓN");
            card.addView(withdraw, new LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));
            withdraw.setOnClickListener(view -> confirmAction(item, "withdraw"));
        }
        Button delete = button("ELIMINAR DEL HISTORIAL");
        LayoutParams deleteParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(48));
        deleteParams.topMargin = dp(8);
        card.addView(delete, deleteParams);
        delete.setOnClickListener(view -> confirmAction(item, "delete"));
    }

    /**
     * The action string goes to the server unchanged as the request's action, and only delete and
     * withdraw change the dialog wording.
     */
    private void confirmAction(JSONObject item, String action) {
        if (sending) return;
        boolean deleting = "delete".equals(action);
        new AlertDialog.Builder(getContext())
                .setTitle(deleting ? "ELIMINAR DEL HISTORIAL" : "RETIRAR PUBLICACIÓN")
                .setMessage(item.optString("title") + "\n\n"
                        + (deleting
                        ? "Se borrará el contenido del historial y dejará de publicarse. Esta acción no se puede deshacer."
                        : "Dejará de publicarse, pero se conservará en el historial.")
                        + (news ? "" : "\n\nNo se borran los avisos que ya hayan recibido los teléfonos."))
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton(deleting ? "ELIMINAR" : "RETIRAR", (dialog, which) -> {
                    try {
                        // After either action succeeds, the list reloads from the first page.
                        send(body(action).put("id", item.getLong("id")), response -> {
                            Toast.makeText(getContext(), response.optString("message"), Toast.LENGTH_SHORT).show();
                            loadHistory(0);
                        });
                    } catch (Exception exception) {
                        status.setText("No se pudo preparar la operación.");
                    }
                })
                .show();
    }

    /**
     * The server's values are in seconds, so they are multiplied by 1000 for Date. A missing
     * createdAt reads as 0 and formats as the epoch start.
     */
    private static String date(long seconds) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("es", "ES"))
                .format(new Date(seconds * 1000L));
    }

    /**
     * Recurses through the whole subtree, so buttons created later inside history cards are
     * covered too.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                setChildrenEnabled(((ViewGroup) view).getChildAt(index), enabled);
        }
    }

    private TextView text(String value) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor(Color.BLACK);
        return view;
    }

    /**
     * Clearing the tint list and state animator lets the rounded background show flat, without the
     * theme's tint or press elevation.
     */
    private Button button(String label) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setTextSize(12);
        button.setTextColor(Color.BLACK);
        button.setTypeface(null, Typeface.BOLD);
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setBackground(background(Color.rgb(234, 234, 234)));
        return button;
    }

    /**
     * Adds a bold label and then the input to parent; that order is what the daysLabel lookup
     * depends on. The length filter caps typed characters, for example 100 for the title.
     */
    private EditText field(LinearLayout parent, String label, int maximum, boolean multiline) {
        TextView tag = text(label);
        tag.setTypeface(null, Typeface.BOLD);
        tag.setPadding(0, dp(10), 0, dp(5));
        parent.addView(tag);
        EditText input = new EditText(getContext());
        input.setTextSize(16);
        input.setTextColor(Color.BLACK);
        input.setBackground(background(Color.WHITE));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        input.setSingleLine(!multiline);
        if (multiline) {
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        parent.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, dp(multiline ? 150 : 48)));
        return input;
    }

    private GradientDrawable background(int fill) {
        GradientDrawable drawable = new GradientDrawable();
        // Only white is used as given; every other fill becomes NativeStyle.SURFACE.
        drawable.setColor(fill == Color.WHITE ? Color.WHITE : NativeStyle.SURFACE);
        drawable.setCornerRadius(dp(12));
        drawable.setStroke(dp(1), NativeStyle.BORDER);
        return drawable;
    }

    private int dp(int value) {
        // For example, at density 2.625, 12 dp is 31.5 and rounds to 32 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the password whenever the panel leaves the window, so a later attach starts with
        // an empty field.
        password.setText("");
        super.onDetachedFromWindow();
    }
}
