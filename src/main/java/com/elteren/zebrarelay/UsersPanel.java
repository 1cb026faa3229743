/*
 * Builds an admin screen in code that asks for a password, fetches a paged device list through
 * ContentApi.users, and shows a usage summary plus one card per device with delete and logout
 * buttons. Every server call goes through send. send runs the request on a worker thread, marks
 * the panel busy, and drops any reply whose generation number no longer matches. The password is
 * stored in secret only after the first list call succeeds, and it is sent with every later
 * request. Destructive buttons stay disabled until the lock toggle sets unlocked, and new pages
 * are fetched by scrolling or by an active search.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * State fields such as busy, generation, offset, more, loadFailed, secret and unlocked are read
 * and written on the UI thread; the worker threads only pass results back through runOnUiThread
 * before anything touches them.
 */
final class UsersPanel extends LinearLayout {
    /**
     * Runs on the UI thread with a successful reply. send catches anything it throws, shows it as
     * an incomplete reply and, for a follow-up page, turns the footer into a retry control.
     */
    private interface Done { void accept(JSONObject response) throws Exception; }
    private final Activity activity;
    private final LinearLayout login;
    private final EditText password;
    private final TextView status;
    private final LinearLayout summaryHost;
    private final ImageButton refresh;
    private final LinearLayout actions;
    private final Button lock, closeAll, reset, resetAdmin, export;
    /**
     * Created only by bindSearch and null until then, which is why filterUsers and searchLayout
     * check for null first.
     */
    private ImageButton searchButton;
    private FrameLayout searchOverlay;
    private LinearLayout searchPanel;
    private EditText searchInput;
    private TextView searchCount;
    /**
     * Holds the device cards and, when the first page is empty, a placeholder message.
     */
    private final LinearLayout list;
    /**
     * Footer under the list that shows the loading text, the scroll hint or the retry prompt,
     * depending on paging state.
     */
    private final TextView loadStatus;
    /**
     * Delete and logout buttons from every card, kept so updateLocks can enable or dim them
     * together; cleared whenever the list is rebuilt from offset 0.
     */
    private final ArrayList<Button> individual = new ArrayList<>();
    /**
     * Password the server has accepted. It stays empty until the first list reply succeeds, so an
     * empty value means not logged in, and load, search and forced delete refuse to run.
     */
    private String secret = "";
    /**
     * busy is true while a request or export runs and blocks new ones. more says the server
     * reports rows beyond offset. loadFailed holds a failed page load until the user taps to
     * retry.
     */
    private boolean busy, unlocked, more, loadFailed;
    /**
     * Number of server rows received so far, used as the offset of the next page request.
     */
    private int offset;
    /**
     * generation is bumped by every send and by detaching. Each reply compares the number it
     * captured and is discarded if anything newer started. latestVersionCode comes from the last
     * list reply and grades each card's version.
     */
    private int generation, latestVersionCode;
    /**
     * Posted by filterUsers while a query is active, so a search keeps pulling pages until the
     * whole list is loaded. Each render calls filterUsers again, which reposts this until more
     * becomes false or a page fails.
     */
    private final Runnable continueSearch = () -> {
        if (more && !busy && !loadFailed && isAttachedToWindow()) load(offset, secret);
    };
    // Lifts the search panel above the keyboard while it is shown.
    private final ViewTreeObserver.OnGlobalLayoutListener searchLayout = () -> {
        if (searchOverlay == null || searchPanel == null) return;
        Rect visible = new Rect();
        searchOverlay.getWindowVisibleDisplayFrame(visible);
        WindowInsets insets = searchOverlay.getRootWindowInsets();
        // On API 30 and above the keyboard inset is queried directly. Older devices fall back to
        // treating more than 120dp hidden at the bottom of the root view as a keyboard; for
        // example, root 2400px, visible bottom 1500px and density 2.75 give 900 > 330, so a
        // keyboard is assumed.
        boolean imeVisible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null
                ? insets.isVisible(WindowInsets.Type.ime())
                : searchOverlay.getRootView().getHeight() - visible.bottom > dp(120);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) searchPanel.getLayoutParams();
        // With the keyboard shown, a 4dp margin sits the panel just above it; without it, the
        // panel goes back to the 56dp margin set in bindSearch.
        int bottom = dp(imeVisible ? 4 : 56);
        // Reassigning only on change avoids requesting a new layout on every pass, since each
        // layout runs this listener again.
        if (lp.bottomMargin != bottom) {
            lp.bottomMargin = bottom;
            searchPanel.setLayoutParams(lp);
        }
    };
    /**
     * Ids of cards already drawn, so a row that comes back in a later page is not drawn twice.
     */
    private final HashSet<String> loadedIds = new HashSet<>();
    /**
     * Buffers reused by loadNearEnd so no objects are allocated on every scroll event.
     */
    private final Rect visibleList = new Rect();
    private final int[] listPosition = new int[2];
    /**
     * Registered on the window's view tree while attached, so any scroll in the window can trigger
     * paging.
     */
    private final ViewTreeObserver.OnScrollChangedListener scrollListener = this::loadNearEnd;

    /**
     * Uses a refresh button that is not added to any layout here; the panel still drives its
     * enabled state and click listener.
     */
    UsersPanel(Activity activity) {
        this(activity, new ImageButton(activity));
    }

    /**
     * The refresh button belongs to the caller's layout. The panel only toggles its enabled state
     * and visibility and sets its click listener.
     */
    UsersPanel(Activity activity, ImageButton refresh) {
        // The themed wrapper makes every child created from getContext() pick up the style.
        super(new ContextThemeWrapper(activity, R.style.DcaAccessTheme));
        this.activity = activity;
        // toggleSearch switches this bottom padding between 76dp and 180dp while the search panel
        // is open.
        setOrientation(VERTICAL); setPadding(0, 0, 0, dp(76));
        login = new LinearLayout(getContext()); login.setOrientation(VERTICAL); addView(login);
        TextView title = text("CONTRASEÑA DE ADMINISTRACIÓN", 15, true); title.setGravity(Gravity.CENTER);
        login.addView(title, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        // Turning off state saving keeps the typed password out of the saved instance state, so it
        // is not restored after recreation.
        password = new EditText(getContext()); password.setSaveEnabled(false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setGravity(Gravity.CENTER);
        password.setTextColor(Color.BLACK); password.setTextSize(16);
        password.setPadding(dp(12), dp(8), dp(12), dp(8)); password.setBackground(background(Color.WHITE));
        login.addView(password, spacing(dp(48)));
        Button show = button("VER USUARIOS"); login.addView(show, spacing(dp(48)));
        status = text("Introduce la contraseña para consultar los usuarios y dispositivos.", 11, false);
        status.setGravity(Gravity.CENTER);
        // status starts below the login block; render later detaches it and moves it into the
        // summary panel.
        status.setAllCaps(true); summaryHost = new LinearLayout(getContext()); summaryHost.setOrientation(VERTICAL); addView(summaryHost);
        this.refresh = refresh;
        // Refresh stays disabled until a request finishes, because send re-enables it when the
        // request completes.
        refresh.setEnabled(false); addView(status, spacing(LayoutParams.WRAP_CONTENT));
        actions = new LinearLayout(getContext()); actions.setOrientation(VERTICAL); addView(actions);
        // Hidden until load receives its first successful list reply.
        actions.setVisibility(GONE);
        lock = button("DESBLOQUEAR ACCIONES"); actions.addView(lock, spacing(dp(48)));
        export = button("EXPORTAR LISTA"); actions.addView(export, spacing(dp(48)));
        // Offers PDF or CSV; exportList builds both from a single server export reply.
        export.setOnClickListener(v -> {
            if (!unlocked || busy) return;
            new AlertDialog.Builder(getContext())
                    .setTitle("EXPORTAR LISTA")
                    .setItems(new String[]{"PDF · Informe con formato", "CSV · Datos para Excel"},
                            (d, which) -> exportList(which == 0))
                    .setNegativeButton("CANCELAR", null).show();
        });
        closeAll = button("CERRAR TODAS LAS SESIONES"); actions.addView(closeAll, spacing(dp(48)));
        reset = button("REINICIAR HISTORIAL"); actions.addView(reset, spacing(dp(48)));
        resetAdmin = button("REINICIAR HISTORIAL DE ACCESO ADMIN"); actions.addView(resetAdmin,
                spacing(dp(48)));
        resetAdmin.setOnClickListener(v -> globalAction("reset_admin",
                "¿REINICIAR ACCESOS ADMIN?",
                "Se borrarán las fechas históricas de acceso a Administración. No cambia permisos, usuarios ni sesiones. Solo se registrarán nuevos accesos a partir de ahora. No se puede deshacer."));
        // The lock only flips the local flag and makes no server call. It is ignored while a
        // request runs.
        lock.setOnClickListener(v -> { if (!busy) { unlocked = !unlocked; updateLocks(); } });
        closeAll.setOnClickListener(v -> globalAction("logout_all", "CERRAR TODAS LAS SESIONES",
                "Se borrará el acceso DeCA en todos los dispositivos registrados con sesión, incluido este si corresponde, cuando reciban la orden. Todos deberán volver a introducir sus datos. No afecta a instalaciones que todavía no se hayan registrado."));
        reset.setOnClickListener(v -> globalAction("reset", "REINICIAR HISTORIAL",
                "Se borrará todo el registro de usuarios, dispositivos y actividad. No se puede deshacer. No cierra las sesiones: los dispositivos volverán a aparecer al comunicarse. Si hay cierres pendientes, deberás esperar a su confirmación."));
        // Applies the initial locked state before any cards exist.
        updateLocks();
        list = new LinearLayout(getContext()); list.setOrientation(VERTICAL); addView(list);
        loadStatus = text("", 12, false); loadStatus.setGravity(Gravity.CENTER);
        addView(loadStatus, spacing(LayoutParams.WRAP_CONTENT)); loadStatus.setVisibility(GONE);
        // The 48dp minimum height makes the retry text a usable touch target.
        loadStatus.setMinHeight(dp(48));
        // Tapping only retries after a failed page, repeating the same offset with the stored
        // password.
        loadStatus.setOnClickListener(v -> {
            if (loadFailed && !busy) { loadFailed = false; load(offset, secret); }
        });
        show.setOnClickListener(v -> {
            // Sends the typed text rather than secret, because secret is set only once the server
            // accepts it.
            if (password.length() > 0) load(0, password.getText().toString());
        });
        // Reloads from the first page with the stored password; load ignores the tap while secret
        // is empty.
        refresh.setOnClickListener(v -> load(0, secret));
    }
    /**
     * Attaches a search box to the given screen frame; the button stays disabled until a list
     * reply arrives. The panel lives outside this view's own hierarchy, so onDetachedFromWindow
     * removes it and the layout listener explicitly.
     */
    void bindSearch(ImageButton button, FrameLayout screen) {
        searchOverlay = screen;
        screen.getViewTreeObserver().addOnGlobalLayoutListener(searchLayout);
        searchButton = button; button.setEnabled(false);
        searchPanel = new LinearLayout(getContext()); searchPanel.setOrientation(VERTICAL);
        searchPanel.setPadding(dp(10), dp(6), dp(10), dp(6));
        GradientDrawable searchPanelFill = new GradientDrawable();
        searchPanelFill.setColor(0xFFEAEAEA); searchPanelFill.setCornerRadius(dp(10));
        searchPanel.setBackground(searchPanelFill);
        LinearLayout row = new LinearLayout(getContext());
        searchInput = new EditText(getContext()); searchInput.setSingleLine(true);
        searchInput.setSaveEnabled(false);
        searchInput.setTag("keep-start-aligned");
        searchInput.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        searchInput.setTextSize(16); searchInput.setTextColor(Color.BLACK);
        searchInput.setHintTextColor(0xFF888888); searchInput.setHint("Buscar...");
        searchInput.setContentDescription("Buscar por número de usuario");
        // Offers a numeric keyboard only; filterUsers matches the query as a substring of each
        // card's username.
        searchInput.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        searchInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        searchInput.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        // Cursor drawable access exists only from API 29. mutate lets the tint apply to this
        // field's cursor alone rather than to a shared drawable state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            android.graphics.drawable.Drawable cursor = searchInput.getTextCursorDrawable();
            if (cursor != null) {
                cursor = cursor.mutate();
                cursor.setTint(Color.BLACK);
                searchInput.setTextCursorDrawable(cursor);
            }
        }
        row.addView(searchInput, new LinearLayout.LayoutParams(0, dp(48), 1));
        ImageButton clear = new ImageButton(getContext());
        NativeStyle.flat(clear);
        GradientDrawable clearFill = new GradientDrawable();
        clearFill.setColor(Color.BLACK);
        clearFill.setCornerRadius(dp(4));
        clear.setBackground(new InsetDrawable(clearFill, dp(12)));
        clear.setImageResource(R.drawable.ic_search_close);
        clear.setImageTintList(ColorStateList.valueOf(Color.WHITE));
        clear.setScaleType(ImageView.ScaleType.FIT_CENTER);
        clear.setPadding(dp(14), dp(14), dp(14), dp(14));
        clear.setContentDescription("Borrar o cerrar búsqueda");
        // A tap with text clears it; a tap on an empty box closes the panel.
        clear.setOnClickListener(v -> {
            if (searchInput.length() > 0) searchInput.setText("");
            else toggleSearch();
        });
        row.addView(clear, new LinearLayout.LayoutParams(dp(48), dp(48)));
        searchPanel.addView(row);
        searchCount = text("", 13, false);
        searchCount.setTextColor(0xFF888888);
        // A polite live region lets screen readers announce the result count as it changes.
        searchCount.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        searchPanel.addView(searchCount);
        // Pinned to the bottom of the screen frame; searchLayout adjusts its bottom margin for the
        // keyboard.
        FrameLayout.LayoutParams panel = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        panel.setMargins(dp(16), 0, dp(16), dp(56));
        screen.addView(searchPanel, panel);
        searchPanel.setVisibility(GONE);
        button.setOnClickListener(v -> toggleSearch());
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Filters on every keystroke, with no delay.
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                filterUsers();
            }
            public void afterTextChanged(Editable text) {}
        });
        // The search key only hides the keyboard, because filtering already happened while typing.
        searchInput.setOnEditorActionListener((v, action, event) -> {
            if (action != android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) return false;
            hideSearchKeyboard();
            return true;
        });
    }

    /**
     * Uses the panel's window token, so it hides the keyboard for whichever field in this window
     * has it.
     */
    private void hideSearchKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Does nothing before login. Opening focuses the box and asks for the keyboard; closing clears
     * the query, which restores every card.
     */
    private void toggleSearch() {
        if (secret.isEmpty()) return;
        boolean open = searchPanel.getVisibility() != VISIBLE;
        searchPanel.setVisibility(open ? VISIBLE : GONE);
        // The extra bottom padding lets the last cards scroll above the floating panel.
        setPadding(0, 0, 0, dp(open ? 180 : 76));
        if (open) {
            searchInput.requestFocus();
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        } else {
            searchInput.setText("");
            hideSearchKeyboard();
        }
        // Also needed after opening with empty text, to clear the count and cancel any pending
        // continueSearch.
        filterUsers();
    }

    /**
     * Shows only cards whose tag, the username, contains the query. Other children, such as the
     * empty-list message, have no string tag and are hidden while a query is active. Guest cards
     * are tagged with an empty username, so they show only with an empty query. Example: query
     * "12" keeps "3124" and "120" and hides "99".
     */
    private void filterUsers() {
        if (searchInput == null) return;
        String query = searchInput.getText().toString().trim();
        int visible = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            boolean match = query.isEmpty()
                    || (child.getTag() instanceof String && ((String) child.getTag()).contains(query));
            child.setVisibility(match ? VISIBLE : GONE);
            // Counts only tagged cards, so the empty-list message never adds to the result count.
            if (match && child.getTag() instanceof String) visible++;
        }
        // While pages remain, the count is marked as still searching, or as incomplete after a
        // failed page.
        searchCount.setText(query.isEmpty() ? ""
                : visible + " resultados" + (more ? loadFailed ? " · carga incompleta" : " · buscando…" : ""));
        // Removing before posting keeps at most one continueSearch pending.
        removeCallbacks(continueSearch);
        if (!query.isEmpty() && more && !loadFailed) post(continueSearch);
    }

    /**
     * Requests one page starting at nextOffset; offset 0 rebuilds the panel and higher offsets
     * append. Nothing changes locally until the server answers, so a rejected password leaves the
     * login form in place and secret empty.
     */
    private void load(int nextOffset, String requestedSecret) {
        // With an empty secret there is nothing to send. While busy, the call is dropped, not
        // queued.
        if (busy || requestedSecret.isEmpty()) return;
        // Cleared up front; pageFailed sets it again if this page fails.
        loadFailed = false;
        if (nextOffset > 0) {
            loadStatus.setText("CARGANDO MÁS USUARIOS…");
            loadStatus.setVisibility(VISIBLE);
        }
        JSONObject body = new JSONObject();
        // The body carries the action, the page offset and the password on every call.
        try { body.put("action","list").put("offset",nextOffset).put("password",requestedSecret); }
        catch (Exception e) { return; }
        send(body, response -> {
            // Captured before secret is overwritten, so the keyboard is hidden only on the reply
            // that completes login.
            boolean firstAccess = secret.isEmpty();
            secret = requestedSecret;
            if (searchButton != null) searchButton.setEnabled(true);
            password.setText(""); login.setVisibility(GONE);
            refresh.setVisibility(VISIBLE);
            actions.setVisibility(VISIBLE);
            // Set to the requested offset before render adds the number of received rows to it.
            offset = nextOffset;
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (firstAccess) imm.hideSoftInputFromWindow(getWindowToken(), 0);
            // render runs inside the callback, so an exception from a malformed reply is caught by
            // send and reported there.
            render(response, nextOffset > 0);
        });
    }

    /**
     * Works in two steps. First, send fetches the full list as CSV along with a total. Then a
     * worker thread writes a PDF or CSV file into the cache, and a share chooser offers it through
     * the FileProvider.
     */
    private void exportList(boolean pdf) {
        if (!unlocked || busy || !isAttachedToWindow()) return;
        // Called to refresh the button states; unlocked itself does not change.
        updateLocks();
        try {
            JSONObject body = new JSONObject().put("action", "export").put("password", secret);
            send(body, response -> {
                String csv = response.getString("csv");
                int total = response.getInt("total");
                // send has already cleared busy before this callback runs, so busy is set again to
                // block other requests while the file is written.
                busy = true; refresh.setEnabled(false);
                status.setText(pdf ? "Preparando informe PDF…" : "Preparando CSV…");
                // The file write is tagged with the export request's generation; detaching bumps
                // it, and the result is then ignored.
                int request = generation;
                new Thread(() -> {
                    File file = null;
                    String error = null;
                    try {
                        File directory = new File(activity.getCacheDir(), "user-exports");
                        // Creates the cache subfolder on first use; failing to create it takes the
                        // same error path as a failed write.
                        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                        // createTempFile adds a unique part to the name, so repeated exports do
                        // not overwrite each other.
                        file = File.createTempFile("demoflota-usuarios-", pdf ? ".pdf" : ".csv", directory);
                        if (pdf) {
                            UsersPdfReport.write(activity.getApplicationContext(), csv, total, file);
                        } else try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write(csv.getBytes(StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        // A partial file is deleted so it cannot be shared later.
                        if (file != null) file.delete();
                        error = "No se pudo generar la exportación completa. Inténtalo de nuevo.";
                    }
                    final File cachedFile = file;
                    final String message = error;
                    activity.runOnUiThread(() -> {
                        // Skips the result once the panel has been detached; detaching bumps
                        // generation and resets busy itself.
                        if (request != generation || !isAttachedToWindow()) return;
                        busy = false; refresh.setEnabled(true);
                        if (message != null) { status.setText(message); return; }
                        try {
                            // The authority is the package name plus ".fileprovider" and has to
                            // match the provider declared for the app.
                            android.net.Uri uri = FileProvider.getUriForFile(activity,
                                    activity.getPackageName() + ".fileprovider", cachedFile);
                            Intent share = new Intent(Intent.ACTION_SEND)
                                    .setType(pdf ? "application/pdf" : "text/csv")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // The read-permission flag together with this ClipData lets the
                            // receiving app open the cached file through the content URI.
                            share.setClipData(android.content.ClipData.newRawUri("Listado de usuarios", uri));
                            activity.startActivity(Intent.createChooser(share,
                                    "GUARDAR O COMPARTIR " + (pdf ? "PDF" : "CSV")));
                            // total comes from the export reply, not from counting rows in the
                            // CSV.
                            status.setText("Exportados " + total + " dispositivos");
                        } catch (Exception e) {
                            status.setText("No se pudo abrir el selector para compartir.");
                        }
                    });
                }, "users-report").start();
            });
        } catch (Exception e) { status.setText("No se pudo preparar la exportación."); }
    }

    /**
     * Central request path. It refuses to start while busy, takes a fresh generation number, calls
     * ContentApi.users on a worker thread, and returns to the UI thread. Stale replies are dropped
     * without touching busy. On success, busy is cleared before done runs, so done can start a
     * follow-up load.
     */
    private void send(JSONObject body, Done done) {
        if (busy) return; busy = true; refresh.setEnabled(false);
        // Pre-increment gives each request its own number. For example, generation 4 becomes 5,
        // and a reply carrying 5 is applied only if nothing has bumped generation to 6 in the
        // meantime.
        final int request = ++generation;
        status.setText("Consultando el servidor…");
        new Thread(() -> {
            JSONObject response = null; String failure = null;
            // The exception's own message is shown as is; only an exception without a message gets
            // the generic connection text.
            try { response = ContentApi.users(body); }
            catch (Exception e) { failure = e.getMessage() == null ? "No se pudo conectar con el servidor." : e.getMessage(); }
            final JSONObject value = response; final String message = failure;
            activity.runOnUiThread(() -> {
                if (request != generation || !isAttachedToWindow()) return;
                busy = false; refresh.setEnabled(true);
                if (message != null) {
                    // Each helper checks the body's action itself and does nothing for unrelated
                    // actions, so both are called for every failure.
                    status.setText(message); showDeleteError(body, message);
                    pageFailed(body);
                } else try { done.accept(value); }
                catch (Exception e) {
                    status.setText("Respuesta incompleta del servidor.");
                    // When the callback throws after a delete, the outcome is unknown, hence the
                    // advice to refresh before retrying.
                    showDeleteError(body, "No se ha podido confirmar la eliminación. Actualiza la lista antes de reintentar.");
                    pageFailed(body);
                }
            });
        }, "admin-users").start();
    }

    /**
     * Shows a dialog only for failed delete and delete_force requests, and not while the activity
     * is finishing or destroyed. A normal delete refused with a message containing "cierre
     * pendiente" gets a second button that leads to confirmForceDelete for the same device_id.
     */
    private void showDeleteError(JSONObject body, String message) {
        if (!"delete".equals(body.optString("action")) && !"delete_force".equals(body.optString("action"))) return;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        AlertDialog.Builder dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.DcaAccessTheme))
                .setTitle("ELIMINACIÓN NO CONFIRMADA")
                .setMessage(message)
                .setPositiveButton("ACEPTAR", null);
        if ("delete".equals(body.optString("action"))
                && message.contains("cierre pendiente")) {
            dialog.setNegativeButton("ELIMINAR IGUALMENTE",
                    (ignored, which) -> confirmForceDelete(body.optString("device_id")));
        }
        AlertDialog visible = dialog.create();
        // Dialog buttons exist only after show(), so styling comes afterwards. The negative button
        // is null unless the force option was added.
        visible.show(); visible.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        visible.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
        if (visible.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            visible.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Asks for a second confirmation. The guards are checked when the dialog opens and again on
     * the confirm tap, because state can change while the dialog is visible.
     */
    private void confirmForceDelete(String deviceId) {
        if (busy || !isAttachedToWindow() || secret.isEmpty()) return;
        AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper(activity, R.style.DcaAccessTheme))
                .setTitle("¿ELIMINAR IGUALMENTE?")
                .setMessage("Se eliminará este registro y se descartará su cierre pendiente. No se garantiza cerrar la sesión del terminal. Si sigue activo, podrá volver a registrarse. No se puede deshacer.")
                .setNegativeButton("CANCELAR", null)
                .setPositiveButton("ELIMINAR", (ignored, which) -> {
                    if (busy || !isAttachedToWindow() || secret.isEmpty()) return;
                    updateLocks();
                    try {
                        JSONObject body = new JSONObject().put("action", "delete_force")
                                .put("confirm", "delete_force").put("device_id", deviceId)
                                .put("password", secret);
                        // On success the server message is shown as a toast and the list reloads
                        // from the first page; load can run because send cleared busy before this
                        // callback.
                        send(body, response -> { Toast.makeText(getContext(),
                                response.optString("message"), Toast.LENGTH_LONG).show();
                                load(0, secret); });
                    } catch (Exception e) { Toast.makeText(getContext(),
                            "No se pudo preparar la eliminación.", Toast.LENGTH_LONG).show(); }
                }).create();
        // Both buttons were set on the builder, so neither is null here.
        dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Only a failed follow-up page (list with offset > 0) turns the footer into a retry control. A
     * failed first page or any other action only shows its message in status.
     */
    private void pageFailed(JSONObject body) {
        if (!"list".equals(body.optString("action")) || body.optInt("offset") <= 0) return;
        loadFailed = true;
        loadStatus.setText("NO SE PUDO CARGAR. PULSA PARA REINTENTAR");
        loadStatus.setVisibility(VISIBLE);
    }

    // Requests the next page once the end of the list is close to the visible area.
    private void loadNearEnd() {
        // Also bails out when the panel is hidden or no part of the list is visible, in which case
        // getGlobalVisibleRect returns false.
        if (busy || loadFailed || !more || secret.isEmpty() || !isAttachedToWindow()
                || !isShown() || !list.getGlobalVisibleRect(visibleList)) return;
        list.getLocationOnScreen(listPosition);
        // listPosition[1] plus the height is the list's bottom edge on screen. The next page loads
        // when that edge is within 300dp of the visible bottom. Example at density 2: list bottom
        // 2000px, visible bottom 1500px, and 1500 + 600 = 2100 ≥ 2000, so it loads.
        if (listPosition[1] + list.getHeight() <= visibleList.bottom + dp(300))
            load(offset, secret);
    }

    /**
     * Draws one list reply. With append false it clears cards, ids and buttons, rebuilds the
     * summary panel from the reply's counters and moves status into it; with append true it only
     * adds cards. Either way it then advances offset, recomputes more, and reapplies the locks and
     * the search filter to the new cards.
     */
    private void render(JSONObject response, boolean append) throws Exception {
        JSONArray items = response.getJSONArray("items"); int total = response.getInt("total");
        // Read before any card is built, because card compares each device's versionCode against
        // it. It is 0 when absent, which marks every card as unchecked.
        latestVersionCode = response.optInt("latestVersionCode");
        if (!append) {
            loadedIds.clear(); individual.clear(); list.removeAllViews();
            status.setText("Lista actualizada: " + date(response.optLong("updatedAt")));
            LinearLayout panel = new LinearLayout(getContext()); panel.setOrientation(VERTICAL);
            panel.setPadding(dp(16), dp(16), dp(16), dp(16));
            panel.setBackground(NativeStyle.surface(getContext(), false));
            summaryHost.removeAllViews();
            summaryHost.addView(panel, spacing(LayoutParams.WRAP_CONTENT));
            // Detaches status from its current parent (this panel on the first render, the old
            // summary panel afterwards) so it can be added to the new summary.
            if (status.getParent() != null) ((ViewGroup) status.getParent()).removeView(status);
            TextView usageTitle = text("RESUMEN DE USO", 16, true);
            usageTitle.setGravity(Gravity.CENTER);
            panel.addView(usageTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams updateLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            updateLp.topMargin = dp(1);
            status.setIncludeFontPadding(false);
            panel.addView(status, updateLp);
            // Counters missing from the reply come back from optInt as -1 and are drawn as a dash.
            panel.addView(metric("DISPOSITIVOS TOTALES", String.valueOf(response.getInt("total"))), spacing(LayoutParams.WRAP_CONTENT));
            metricRow(panel, "CON ACCESO", response.optInt("registered", -1),
                    "INVITADOS", response.optInt("unregistered", -1));
            metricRow(panel, "ACCESO ADMIN", response.optInt("adminAccess", -1),
                    "USUARIOS DUPLICADOS", response.optInt("multiUsers", -1));
            metricGroup(panel, "ACTIVIDAD", new String[]{
                    "ACTIVOS\n24 HORAS", "ACTIVOS\n7 DÍAS", "ACTIVOS\n30 DÍAS"}, response,
                    new String[]{"active24h", "active7d", "active30d"});
            metricGroup(panel, "VERSIÓN INSTALADA", new String[]{
                    "ÚLTIMA\nVERSIÓN", "VERSIÓN\nINFERIOR", "VERSIÓN\nSUPERIOR"}, response,
                    new String[]{"versionCurrent", "versionLower", "versionHigher"});
            if (response.optInt("versionUnknown", 0) > 0) {
                TextView note = text("SIN VERSIÓN COMPROBABLE: "
                        + response.optInt("versionUnknown"), 11, false);
                note.setGravity(Gravity.CENTER); panel.addView(note, spacing(LayoutParams.WRAP_CONTENT));
            }
            // A reply without active30d gets this note to explain the dashes shown above.
            if (!response.has("active30d")) {
                TextView note = text("Los nuevos recuentos estarán disponibles al actualizar el servidor.",
                        11, false);
                note.setGravity(Gravity.CENTER); panel.addView(note, spacing(LayoutParams.WRAP_CONTENT));
            }
            // When delegationUsers is missing, every delegation gets -1 and shows a dash. When it
            // is present, a missing delegation counts as 0.
            JSONObject delegationUsers = response.optJSONObject("delegationUsers");
            String[] delegations = DcaCredentials.delegations();
            JSONObject authorized = new JSONObject();
            for (String delegation : delegations)
                authorized.put(delegation, delegationUsers == null
                        ? -1 : delegationUsers.optInt(delegation, 0));
            // This loop variable shadows the field offset, so paging state is not touched here.
            // Delegations go three per row, and only the first row gets the separator and title.
            // Example: seven delegations give rows of 3, 3 and 1.
            for (int offset = 0; offset < delegations.length; offset += 3) {
                String[] group = Arrays.copyOfRange(delegations, offset,
                        Math.min(offset + 3, delegations.length));
                if (offset == 0) metricGroup(panel, "DELEGACIÓN", group, authorized, group);
                else {
                    LinearLayout row = new LinearLayout(getContext());
                    for (String delegation : group) {
                        int value = authorized.optInt(delegation, -1);
                        row.addView(metric(delegation, value < 0 ? "—" : String.valueOf(value)),
                                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    }
                    panel.addView(row, spacing(LayoutParams.WRAP_CONTENT));
                }
            }
            TextView note = text(delegationUsers == null
                    ? "Recuentos por delegación pendientes de actualizar el servidor."
                    : "Usuarios con acceso, sin repetir la misma cuenta dentro de cada delegación.",
                    11, false);
            note.setGravity(Gravity.CENTER); panel.addView(note, spacing(LayoutParams.WRAP_CONTENT));
            JSONObject vehicles = response.optJSONObject("vehicleUsers");
            // The labels are plural display text, while the keys are the names the reply uses.
            metricGroup(panel, "VEHÍCULO", new String[]{"FURGONETAS", "CAMIONES"},
                    vehicles == null ? new JSONObject() : vehicles,
                    new String[]{"FURGONETA", "CAMIÓN"});
            note = text(vehicles == null
                    ? "Recuentos por vehículo pendientes de actualizar el servidor."
                    : "Usuarios con acceso, sin repetir la misma cuenta dentro de cada tipo de vehículo.",
                    11, false);
            note.setGravity(Gravity.CENTER); panel.addView(note, spacing(LayoutParams.WRAP_CONTENT));
            JSONObject deviceTypes = response.optJSONObject("deviceTypes");
            metricGroup(panel, "DISPOSITIVOS", new String[]{"ZEBRA", "MEMOR", "OTROS"},
                    deviceTypes == null ? new JSONObject() : deviceTypes,
                    new String[]{"ZEBRA", "MEMOR", "OTROS"});
            if (deviceTypes == null) {
                note = text("Recuentos por dispositivo pendientes de actualizar el servidor.", 11, false);
                note.setGravity(Gravity.CENTER); panel.addView(note, spacing(LayoutParams.WRAP_CONTENT));
            }
            // The placeholder has no tag, so filterUsers hides it during a search.
            if (items.length() == 0) list.addView(text("Todavía no hay dispositivos registrados.", 15, false), spacing(LayoutParams.WRAP_CONTENT));
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.optString("id");
            // Cards without an id are always drawn. Otherwise HashSet.add returns false for an id
            // already shown, and that row is skipped.
            if (id.isEmpty() || loadedIds.add(id)) card(item);
        }
        // Skipped duplicates still advance offset, because it counts server rows, not cards.
        // Example: offset 50, 50 items and total 120 give offset 100 and more true; a next page of
        // 20 gives 120 and more false. An empty page also ends paging, even if total is larger.
        offset += items.length(); more = items.length() > 0 && offset < total;
        loadStatus.setVisibility(more ? VISIBLE : GONE);
        loadStatus.setText("DESPLÁZATE PARA VER MÁS USUARIOS");
        status.setText("Lista actualizada: " + date(response.optLong("updatedAt")));
        // filterUsers hides new cards that do not match an open query and may post continueSearch.
        // The posted loadNearEnd checks, after layout, whether the new end is already near the
        // visible area.
        updateLocks(); filterUsers(); post(this::loadNearEnd);
    }

    /**
     * A large bold number above a small caption, both centered.
     */
    private LinearLayout metric(String label, String value) {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(VERTICAL);
        TextView number = text(value, 24, true); number.setGravity(Gravity.CENTER);
        row.addView(number);
        TextView caption = text(label, 11, false); caption.setGravity(Gravity.CENTER);
        row.addView(caption);
        return row;
    }
    /**
     * labels and keys are parallel arrays. A key that is missing or negative in values is drawn as
     * a dash.
     */
    private void metricGroup(LinearLayout parent, String title, String[] labels,
            JSONObject values, String[] keys) {
        View separator = new View(getContext()); separator.setBackgroundColor(0xFFD2D2D2);
        LinearLayout.LayoutParams separatorLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1));
        separatorLp.topMargin = dp(16); separatorLp.bottomMargin = dp(12);
        parent.addView(separator, separatorLp);
        TextView caption = text(title, 11, true); caption.setGravity(Gravity.CENTER);
        parent.addView(caption);
        // Every cell gets zero width with weight 1, so the cells share the row width evenly.
        LinearLayout row = new LinearLayout(getContext()); row.setBaselineAligned(false);
        for (int i = 0; i < labels.length; i++) {
            int value = values.optInt(keys[i], -1);
            row.addView(metric(labels[i], value < 0 ? "—" : String.valueOf(value)),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        parent.addView(row, spacing(LayoutParams.WRAP_CONTENT));
    }
    /**
     * Two equal-width cells; negative values, such as the optInt defaults, become a dash.
     */
    private void metricRow(LinearLayout parent, String leftTitle, int leftValue,
            String rightTitle, int rightValue) {
        LinearLayout row = new LinearLayout(getContext());
        row.setBaselineAligned(false);
        row.addView(metric(leftTitle, leftValue < 0 ? "—" : String.valueOf(leftValue)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(metric(rightTitle, rightValue < 0 ? "—" : String.valueOf(rightValue)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row, spacing(LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one device card and appends it to list, tagging it with the username that filterUsers
     * searches. No session_id means no saved session. A logout object whose confirmedAt is 0 means
     * a logout is still awaiting confirmation. The card's delete and logout buttons are registered
     * in individual so updateLocks controls them.
     */
    private void card(JSONObject item) {
        LinearLayout card = new LinearLayout(getContext()); card.setOrientation(VERTICAL);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        card.setBackground(NativeStyle.surface(getContext(), false));
        list.addView(card, spacing(LayoutParams.WRAP_CONTENT));
        String username = item.optString("username"), plate = item.optString("plate");
        card.setTag(username);
        boolean loggedOut = item.optString("session_id").isEmpty();
        JSONObject logout = item.optJSONObject("logout");
        boolean pending = logout != null && logout.optLong("confirmedAt") == 0;
        String title = username.isEmpty() ? "INVITADO" : username + " - " + plate;
        LinearLayout header = new LinearLayout(getContext());
        header.setGravity(Gravity.TOP);
        header.setBaselineAligned(false);
        ImageView user = new ImageView(getContext());
        user.setImageResource(username.isEmpty() ? R.drawable.ic_profile_outline : R.drawable.ic_profile);
        user.setColorFilter(Color.BLACK); user.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams userLp = new LinearLayout.LayoutParams(dp(20), dp(20));
        userLp.setMargins(0, dp(1), dp(8), 0);
        header.addView(user, userLp);
        header.addView(text(title, 16, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        if (item.optLong("adminLastAccess") > 0) {
            ImageView adminLock = new ImageView(getContext());
            adminLock.setImageResource(android.R.drawable.ic_lock_lock);
            adminLock.setColorFilter(Color.BLACK);
            adminLock.setContentDescription("Ha accedido al modo administrador");
            LinearLayout.LayoutParams lockLp = new LinearLayout.LayoutParams(dp(18), dp(18));
            lockLp.setMargins(dp(6), 0, dp(6), 0);
            header.addView(adminLock, lockLp);
        }
        int version = item.optInt("versionCode");
        String versionMessage;
        int versionColor;
        // Grades the device against the latest code from the reply. Example with latest 120: 118
        // shows a pending update (red), 120 is current (green), and 121 is a higher test version
        // (orange). A 0 on either side shows it as unchecked (grey).
        if (version <= 0 || latestVersionCode <= 0) {
            versionMessage = "Versión sin comprobar"; versionColor = 0xFF888888;
        } else if (version < latestVersionCode) {
            versionMessage = "Actualización pendiente"; versionColor = 0xFFD22D2D;
        } else if (version == latestVersionCode) {
            versionMessage = "Última versión disponible"; versionColor = 0xFF28AA46;
        } else {
            versionMessage = "Versión de prueba superior"; versionColor = 0xFFF08714;
        }
        View versionDot = new View(getContext());
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL); dot.setColor(versionColor);
        // The dot has no text, so its message is exposed as the content description for
        // accessibility.
        versionDot.setBackground(dot); versionDot.setContentDescription(versionMessage);
        versionDot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(dp(10), dp(10));
        dotLp.setMargins(dp(6), dp(4), 0, 0);
        header.addView(versionDot, dotLp);
        card.addView(header);
        card.addView(text(item.optString("model"), 14, false), spacing(LayoutParams.WRAP_CONTENT));
        TextView id = text("ID: " + item.optString("id"), 11, false); id.setTextIsSelectable(true);
        card.addView(id, spacing(LayoutParams.WRAP_CONTENT));
        LinearLayout detailColumn = new LinearLayout(getContext());
        detailColumn.setOrientation(VERTICAL);
        card.addView(detailColumn, spacing(LayoutParams.WRAP_CONTENT));
        detailRow(detailColumn, "Delegación:", item.optString("delegation"), false);
        String vehicle = item.optString("vehicle", "");
        // Vehicle values that DcaCredentials.validVehicle rejects are shown as a dash.
        detailRow(detailColumn, "Vehículo:", DcaCredentials.validVehicle(vehicle)
                ? vehicle : "—", false);
        detailRow(detailColumn, "Versión:", item.optString("version"), false);
        detailRow(detailColumn, "Última actividad:", date(item.optLong("lastActive")), false);
        detailRow(detailColumn, "Última comunicación:", date(item.optLong("lastContact")), false);
        JSONObject location = item.optJSONObject("location");
        if (location != null) {
            // Locale.ROOT gives a dot as the decimal separator whatever the device language.
            detailRow(detailColumn, "Coordenadas:", String.format(Locale.ROOT,
                    "%.5f, %.5f", location.optDouble("latitude"), location.optDouble("longitude")), false);
            detailRow(detailColumn, "Fecha ubicación:", date(location.optLong("capturedAt")), false);
            // isNull is true both for a missing key and for a JSON null, so accuracy appears only
            // when a value was sent.
            if (!location.isNull("accuracy"))
                detailRow(detailColumn, "Precisión aprox.:",
                        Math.round(location.optDouble("accuracy")) + " m", false);
        } else detailRow(detailColumn, "Ubicación:", "No disponible", false);
        detailRow(detailColumn, "Estado:", pending ? "CIERRE PENDIENTE DE CONFIRMACIÓN"
                : !loggedOut ? "SESIÓN GUARDADA" : "SIN SESIÓN GUARDADA", false);
        if (logout != null && logout.optLong("confirmedAt") > 0)
            detailRow(detailColumn, "Último cierre confirmado:",
                    date(logout.optLong("confirmedAt")), false);
        long adminAccess = item.optLong("adminLastAccess");
        detailRow(detailColumn, "Acceso ADMIN:", adminAccess > 0 ? "SÍ" : "NO", false);
        if (adminAccess > 0) detailRow(detailColumn, "Último acceso:", date(adminAccess), false);
        Button delete = button("ELIMINAR DISPOSITIVO");
        card.addView(delete, spacing(dp(48)));
        // Registered so that render's updateLocks, called after all cards are built, sets this
        // button's state.
        individual.add(delete);
        delete.setOnClickListener(v -> {
            if (!unlocked || busy) return;
            new AlertDialog.Builder(getContext())
                    .setTitle("ELIMINAR DISPOSITIVO")
                    .setMessage(title + "\n" + item.optString("model")
                            + "\n\nSe eliminará este registro, sin cerrar su sesión. Reaparecerá si vuelve a comunicarse. No se puede deshacer.")
                    .setNegativeButton("CANCELAR", null)
                    .setPositiveButton("ELIMINAR", (dialog, which) -> {
                        // Rechecked on confirm, because the panel may have been locked, become
                        // busy or been detached while the dialog was open.
                        if (!unlocked || busy || !isAttachedToWindow()) return;
                        updateLocks();
                        try {
                            // getString throws when id is missing, which lands in the catch before
                            // anything is sent.
                            JSONObject body = new JSONObject().put("action", "delete")
                                    .put("confirm", "delete")
                                    .put("device_id", item.getString("id")).put("password", secret);
                            send(body, response -> { Toast.makeText(getContext(),
                                    response.optString("message"), Toast.LENGTH_LONG).show();
                                    load(0, secret); });
                        } catch (Exception e) { status.setText("No se pudo preparar la eliminación."); }
                    }).show();
        });
        // Logout is offered only for a saved session with no pending logout, since the request has
        // to include the session_id.
        if (!loggedOut && !pending) {
            Button individualClose = button("CERRAR SESIÓN");
            card.addView(individualClose, spacing(dp(48))); individual.add(individualClose);
            individualClose.setOnClickListener(v -> {
                if (busy || !unlocked) return;
                new AlertDialog.Builder(getContext()).setTitle("CERRAR SESIÓN")
                        .setMessage("Usuario " + username + " · " + plate + "\n"
                                + item.optString("model")
                                + "\n\nSe borrará el acceso DeCA de esta instalación cuando reciba la orden. Tendrá que introducir y validar todos los datos otra vez. No afecta a los demás dispositivos ni cambia la contraseña DeCA.")
                        .setNegativeButton("CANCELAR", null)
                        .setPositiveButton("CERRAR SESIÓN", (d, w) -> {
                            if (!unlocked || busy || !isAttachedToWindow()) return; updateLocks();
                            try {
                                JSONObject body = new JSONObject().put("action", "logout")
                                        .put("password", secret)
                                        .put("device_id", item.getString("id"))
                                        .put("session_id", item.getString("session_id"));
                                send(body, response -> { Toast.makeText(getContext(),
                                        response.optString("message"), Toast.LENGTH_LONG).show();
                                        load(0, secret); });
                            } catch (Exception e) { status.setText("No se pudo preparar el cierre."); }
                        }).show();
            });
        }
    }

    /**
     * Shared flow for reset_admin, logout_all and reset. It confirms in a dialog, sends the
     * action, repeated as confirm, with the password, then reloads from the first page.
     */
    private void globalAction(String action, String title, String description) {
        if (!unlocked || busy) return;
        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(description)
                .setNegativeButton("CANCELAR", null).setPositiveButton("CONFIRMAR", (d, w) -> {
                    if (!unlocked || busy || !isAttachedToWindow()) return; updateLocks();
                    try {
                        JSONObject body = new JSONObject().put("action", action)
                                .put("confirm", action).put("password", secret);
                        send(body, response -> { Toast.makeText(getContext(), response.optString("message"),
                                Toast.LENGTH_LONG).show(); load(0, secret); });
                    } catch (Exception e) { status.setText("No se pudo preparar la operación."); }
                }).show();
    }

    /**
     * Syncs every destructive button with unlocked and dims disabled ones to 45% opacity. The lock
     * toggle itself always stays enabled.
     */
    private void updateLocks() {
        lock.setText(unlocked ? "BLOQUEAR ACCIONES" : "DESBLOQUEAR ACCIONES");
        lock.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_lock_lock, 0, 0, 0);
        closeAll.setEnabled(unlocked); reset.setEnabled(unlocked);
        resetAdmin.setEnabled(unlocked); resetAdmin.setAlpha(unlocked ? 1f : 0.45f);
        export.setEnabled(unlocked); export.setAlpha(unlocked ? 1f : 0.45f);
        closeAll.setAlpha(unlocked ? 1f : 0.45f); reset.setAlpha(unlocked ? 1f : 0.45f);
        for (Button value : individual) { value.setEnabled(unlocked); value.setAlpha(unlocked ? 1f : 0.45f); }
    }
    /**
     * Server times are Unix seconds and are multiplied by 1000 for Date; zero or a negative value
     * means no record. The text uses Spanish formatting and the device's default time zone.
     */
    private static String date(long seconds) {
        return seconds <= 0 ? "Sin actividad registrada"
                : new SimpleDateFormat("dd/MM/yyyy HH:mm",
                new Locale("es", "ES")).format(new Date(seconds * 1000));
    }
    /**
     * Lays out two columns that split the width 48/52; every call shown passes bold as false.
     */
    private void detailRow(LinearLayout parent, String label, String value, boolean bold) {
        LinearLayout row = new LinearLayout(getContext()); row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.TOP); row.setBaselineAligned(false);
        TextView name = text(label, 14, bold),
                data = text(value, 14, false);
        name.setPadding(0, 0, dp(8), 0);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.48f));
        row.addView(data, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.52f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6); parent.addView(row, lp);
    }
    private TextView text(String value, int sp, boolean bold) {
        TextView view = new TextView(getContext()); view.setText(value);
        view.setTextColor(Color.BLACK); view.setTextSize(sp); if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    private Button button(String value) {
        Button view = new Button(getContext()); view.setText(value); view.setTextColor(Color.BLACK);
        view.setTextSize(13); view.setTypeface(null, Typeface.BOLD); view.setBackgroundTintList(null); view.setStateListAnimator(null); view.setBackground(background(0xFFEAEAEA)); return view;
    }
    /**
     * Only pure white is kept as the fill. Any other argument, including the buttons' grey,
     * becomes NativeStyle.SURFACE. Every shape gets 12dp corners and a 1dp border.
     */
    private GradientDrawable background(int fill) {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(fill==Color.WHITE ? Color.WHITE : NativeStyle.SURFACE);
        shape.setCornerRadius(dp(12)); shape.setStroke(dp(1), NativeStyle.BORDER); return shape;
    }
    /**
     * Full width with a 10dp top gap; a height of -2 means wrap content.
     */
    private LayoutParams spacing(int height) { LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,height); lp.topMargin = dp(10); return lp; }
    /**
     * Converts dp to pixels with rounding. Example: density 2.625 turns 48 into 126.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * The scroll listener is active only while attached and is removed again in
     * onDetachedFromWindow.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnScrollChangedListener(scrollListener); }
    /**
     * Detaching cancels pending search callbacks and removes the search panel from the screen
     * frame. It bumps generation so in-flight replies are dropped, and clears busy, paging state,
     * the password and all cards, and shows the login form again. With secret empty, load, search
     * and forced delete refuse to run until a new password is accepted.
     */
    @Override protected void onDetachedFromWindow() {
        removeCallbacks(continueSearch);
        if (searchOverlay != null) searchOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(searchLayout);
        if (searchPanel != null && searchPanel.getParent() != null)
            ((ViewGroup) searchPanel.getParent()).removeView(searchPanel);
        getViewTreeObserver().removeOnScrollChangedListener(scrollListener); generation++; busy=false; more=false; secret=""; loadedIds.clear(); individual.clear(); password.setText(""); login.setVisibility(VISIBLE); list.removeAllViews(); summaryHost.removeAllViews(); super.onDetachedFromWindow(); }
}
