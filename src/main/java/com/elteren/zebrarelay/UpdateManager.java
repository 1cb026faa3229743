/*
 * Checks a JSON manifest on the update host for a newer build of this app, downloads the offered
 * APK through the system DownloadManager, verifies its SHA-256 hash, version code and signing
 * certificates, then opens the package installer. The static lifecycle entry points create or
 * fetch one Session per Activity, and that Session owns the dialogs, the progress display and a
 * main-thread polling runnable. A pending download survives restarts in a SharedPreferences file
 * holding the download id, expected version code, expected hash and a FLOW step string. A second
 * preferences file keeps the raw manifest of a mandatory update, which drives a full-screen
 * blocking overlay until that version is installed. Network and hashing work runs on one
 * background thread, and results return through runOnUiThread.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Manages the remote app updates published on the download server.
 */
final class UpdateManager {
    /**
     * The APK link in this manifest must use HTTPS and the same host literal that checkServer
     * compares against, or the whole manifest is rejected.
     */
    private static final String MANIFEST_URL = System.getProperty("zebrarelay.manifest.url", "https://files.rutaviva.example/version.json");
    /**
     * Fixed file name under the app-specific Downloads directory; download() deletes any earlier
     * copy first, so verify() and the installer both read the file of the current download.
     */
    private static final String APK_NAME = "Rutaviva-update.apk";
    private static final String PREFS = "acotransporte_updates";
    /**
     * A missing key reads as -1, and every check treats only values >= 0 as a pending download.
     */
    private static final String DOWNLOAD_ID = "download_id";
    private static final String EXPECTED_VERSION_CODE = "expected_version_code";
    /**
     * Stored already normalized to lowercase hex without separators, matching the format sha256()
     * produces.
     */
    private static final String EXPECTED_SHA = "expected_sha";
    /**
     * Holds one of "download", "permission", "ready", "installer" or "error"; resume() uses it to
     * decide which screen to reopen.
     */
    private static final String FLOW = "flow";

    /**
     * One worker thread runs manifest fetches and APK hashing strictly in submission order, so a
     * verify queued behind a slow fetch waits for it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Keyed by object identity, so each activity instance gets its own Session; in checkServer it
     * is read only inside the runOnUiThread block, and entries leave only through onDestroy.
     */
    private static final Map<Activity, Session> SESSIONS = new IdentityHashMap<>();

    private UpdateManager() {
    }

    /**
     * Custom notes are used only when "notasPersonalizadas" is true and "cambios" is non-empty
     * after trimming; for example, {"notasPersonalizadas":true,"cambios":"  "} trims to empty and
     * returns the fixed generic text.
     */
    static String patchNotes(JSONObject manifest) {
        String changes = manifest.optString("cambios", "").trim();
        return manifest.optBoolean("notasPersonalizadas", false) && !changes.isEmpty()
                ? changes
                : "Hay una nueva versión de Rutaviva disponible. Puedes actualizarla ahora.";
    }

    /**
     * Stale download state is dropped first, then a pending download suppresses the network check
     * so resume() can carry on with it; otherwise a silent, non-user-initiated check starts.
     */
    static void checkOnStartup(Activity activity) {
        Session session = session(activity);
        try {
            // A missing expected version reads as -1, which is below any installed code, so an
            // empty preferences file also goes through clearPending, which then has no download id
            // to remove.
            if (preferences(activity).getLong(EXPECTED_VERSION_CODE, -1) <= installedVersionCode(activity)) {
                clearPending(activity);
            }
        } catch (Exception ignored) {
        }
        if (preferences(activity).getLong(DOWNLOAD_ID, -1) >= 0) return;
        session.checking = true;
        // Shows the blocking overlay at once if a mandatory manifest was stored by an earlier run,
        // before the network answer arrives.
        session.refreshGate();
        checkServer(session, false);
    }

    static void onResume(Activity activity) {
        // Creates the session on demand, so the first resume of an activity also builds its state.
        session(activity).resume();
    }

    static void onPause(Activity activity) {
        // Uses get rather than session() so pausing an unknown activity never creates a session.
        Session session = SESSIONS.get(activity);
        if (session != null) session.pause();
    }

    static void onDestroy(Activity activity) {
        // Removing the entry before destroy() means the checkServer loops over SESSIONS no longer
        // reach this session, and its own callback stops on the destroyed flag.
        Session session = SESSIONS.remove(activity);
        if (session != null) session.destroy();
    }

    private static Session session(Activity activity) {
        Session session = SESSIONS.get(activity);
        if (session == null) {
            session = new Session(activity);
            SESSIONS.put(activity, session);
        }
        return session;
    }

    /**
     * Every failure, whether a non-200 reply, a body over 64 KiB, bad JSON, a missing key, a wrong
     * scheme or host, or a malformed hash, is swallowed and leaves offer null. The UI step then
     * falls back to any stored mandatory update.
     */
    private static void checkServer(Session session, boolean userInitiated) {
        EXECUTOR.execute(() -> {
            UpdateInfo offer = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
                try {
                    connection.setConnectTimeout(10_000);
                    connection.setReadTimeout(10_000);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json");
                    // A non-200 status is turned into an exception so it takes the same silent
                    // path as every other failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    JSONObject manifest = new JSONObject(readFully(connection));
                    long versionCode = manifest.getLong("versionCode");
                    String url = manifest.getString("apkUrl");
                    // Normalizing before the regex lets a value written like "AB:CD:…" or with
                    // spaces pass as 64 lowercase hex digits.
                    String sha = normalizeSha(manifest.getString("sha256"));
                    Uri parsedUrl = Uri.parse(url);
                    // Only accept HTTPS downloads from the update host with a well-formed hash
                    if (!"https".equals(parsedUrl.getScheme())
                            || !"files.rutaviva.example".equals(parsedUrl.getHost())
                            || !sha.matches("[0-9a-f]{64}")) {
                        throw new IOException();
                    }
                    // An equal or older version leaves offer null, the same outcome as a failed
                    // fetch.
                    if (versionCode > installedVersionCode(session.activity)) {
                        offer = new UpdateInfo(versionCode,
                                manifest.getString("versionName"), url, sha,
                                patchNotes(manifest),
                                manifest.optBoolean("obligatoria", false));
                        // commit() writes synchronously on this worker thread, so the requiredInfo
                        // calls in the UI block below already see the new mandatory manifest.
                        if (offer.required) {
                            session.activity.getSharedPreferences(REQUIRED_PREFS, Context.MODE_PRIVATE)
                                    .edit().putString("manifest", manifest.toString()).commit();
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
            }
            // Copied into an effectively final local because offer is reassigned above and the
            // lambda cannot capture it.
            final UpdateInfo finalOffer = offer;
            session.activity.runOnUiThread(() -> {
                // Once onDestroy has run for this activity, no dialog or overlay may be touched.
                if (session.destroyed) return;
                session.checking = false;
                // A newly stored mandatory manifest affects every activity, so each live session
                // recomputes its overlay, not just the one that asked.
                for (Session item : new ArrayList<>(SESSIONS.values())) item.refreshGate();
                if (finalOffer != null) {
                    // Kept on the session even while it is inactive, so the next resume() shows
                    // it.
                    session.offer = finalOffer;
                    if (session.active) session.showOffer();
                }
                for (Session item : new ArrayList<>(SESSIONS.values())) {
                    // Other visible activities re-run resume(), which picks up the stored
                    // mandatory update and shows its dialog there too.
                    if (item != session && item.active && requiredInfo(item.activity) != null) item.resume();
                }
                // With no fresh offer, a stored mandatory update is still shown, so the block
                // cannot be avoided by being offline; only a user-initiated retry reports that
                // nothing was found.
                if (finalOffer == null && requiredInfo(session.activity) != null) {
                    session.offer = requiredInfo(session.activity);
                    if (session.active) session.showOffer();
                } else if (finalOffer == null && userInitiated && session.active) {
                    session.message("No se ha encontrado una actualización disponible. Comprueba la conexión y vuelve a abrir la app.");
                }
            });
        });
    }

    private static DownloadManager manager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The id is read before clear() because clear() wipes every key, FLOW included. Removing the
     * DownloadManager entry also cancels it and deletes its file, and failures there are ignored.
     */
    private static void clearPending(Context context) {
        long id = preferences(context).getLong(DOWNLOAD_ID, -1);
        preferences(context).edit().clear().apply();
        if (id >= 0) {
            try { manager(context).remove(id); } catch (Exception ignored) {}
        }
    }

    /**
     * Same location that download() passes to setDestinationInExternalFilesDir; a null directory
     * means external storage is unavailable, and callers catch the exception.
     */
    private static File apkFile(Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) throw new IllegalStateException("Storage unavailable");
        return new File(directory, APK_NAME);
    }

    private static long installedVersionCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // From API 28 the long version code is read, which includes the major bits; older releases
        // only have the int field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Checks that the downloaded APK is this app, has the expected newer version
     * and is signed by the same certificates as the installed app.
     */
    private static boolean validPackage(Context context, File apk, long expectedVersion) throws Exception {
        // Signing-certificate details are only available through GET_SIGNING_CERTIFICATES from API
        // 28; older releases fall back to the legacy signatures array.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        // Parses the downloaded archive without installing it and returns null when it cannot be
        // read as a package.
        PackageInfo candidate = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName)) return false;
        long candidateVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode()
                : candidate.versionCode;
        // The APK must carry exactly the version the manifest promised; for example, with manifest
        // 42 and installed 40, an APK at 41 is rejected even though it is newer.
        if (candidateVersion != expectedVersion || candidateVersion <= installedVersionCode(context)) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (candidate.signingInfo == null || installed.signingInfo == null) return false;
            // With multiple signers on either side, rotation history is not used, and the current
            // signer sets must match exactly, ignoring order.
            if (candidate.signingInfo.hasMultipleSigners() || installed.signingInfo.hasMultipleSigners()) {
                return new HashSet<>(Arrays.asList(candidate.signingInfo.getApkContentsSigners()))
                        .equals(new HashSet<>(Arrays.asList(installed.signingInfo.getApkContentsSigners())));
            }
            // The new APK's certificate history must start with the installed one (allows key rotation)
            Signature[] candidateHistory = candidate.signingInfo.getSigningCertificateHistory();
            Signature[] installedHistory = installed.signingInfo.getSigningCertificateHistory();
            // An empty installed history or a shorter candidate history cannot contain the
            // installed history as a prefix, so both are rejected early.
            if (candidateHistory == null || installedHistory == null || installedHistory.length == 0
                    || candidateHistory.length < installedHistory.length) return false;
            // Prefix comparison: installed [A] and candidate [A, B] pass, while candidate [B]
            // fails at index 0.
            for (int index = 0; index < installedHistory.length; index++) {
                if (!installedHistory[index].equals(candidateHistory[index])) return false;
            }
            return true;
        } else {
            // Before API 28 the two signature sets must be equal, ignoring order.
            return candidate.signatures != null && installed.signatures != null
                    && new HashSet<>(Arrays.asList(candidate.signatures)).equals(
                            new HashSet<>(Arrays.asList(installed.signatures)));
        }
    }

    /**
     * Streams the file in 8 KiB chunks so a large APK is never held in memory, then formats the
     * digest as 64 lowercase hex characters to compare with the normalized manifest value.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder value = new StringBuilder();
        // %02x formats a Byte as unsigned and zero-padded, so 10 becomes "0a" and -1 becomes "ff".
        for (byte item : digest.digest()) value.append(String.format(Locale.US, "%02x", item));
        return value.toString();
    }

    private static String normalizeSha(String value) {
        // Only colons and spaces are stripped; any other separator survives and makes the
        // 64-hex-digit check in checkServer fail.
        return value.replace(":", "").replace(" ", "").toLowerCase(Locale.US);
    }

    /**
     * Buffers the whole response body and decodes it as UTF-8 for the JSON parser.
     */
    private static String readFully(HttpURLConnection connection) throws Exception {
        try (InputStream stream = connection.getInputStream();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Refuse manifests larger than 64 KiB
                if (output.size() + read > 65_536) throw new IOException();
                output.write(buffer, 0, read);
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Per-activity UI state. At most one AlertDialog is shown at a time, because every show method
     * returns while dialog is non-null and each dialog's dismiss listener clears the slot. The
     * verifying flag prevents a second hash run while one is in flight.
     */
    private static final class Session {
        final Activity activity;
        /**
         * Bound to the main looper, so polling and posted failure dialogs always run on the UI
         * thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        UpdateInfo offer;
        AlertDialog dialog;
        ProgressDialog progress;
        TextView gate;
        boolean checking;
        boolean verifying;
        boolean active;
        boolean destroyed;
        /**
         * One stored Runnable instance lets every removeCallbacks(poll) cancel exactly what was
         * posted.
         */
        final Runnable poll = this::pollDownload;

        Session(Activity activity) {
            this.activity = activity;
        }

        /**
         * Reopens whatever step was in progress, choosing from the stored FLOW value, the pending
         * download and any mandatory or fetched offer.
         */
        void resume() {
            active = true;
            refreshGate();
            try {
                long expectedVersion = preferences(activity).getLong(EXPECTED_VERSION_CODE, -1);
                // The expected version is now installed, so the finished update's state is cleared
                // and the user is told.
                if (expectedVersion > 0 && installedVersionCode(activity) >= expectedVersion) {
                    clearPending(activity);
                    message("La aplicación ya está actualizada.");
                    return;
                }
            } catch (Exception ignored) {}
            // A pending download older than the stored mandatory version is discarded so the
            // mandatory offer replaces it.
            if (requiredInfo(activity) != null && preferences(activity).getLong(DOWNLOAD_ID, -1) >= 0
                    && preferences(activity).getLong(EXPECTED_VERSION_CODE, -1) < requiredInfo(activity).versionCode) {
                clearPending(activity);
            }
            // The mandatory offer overrides any optional offer, but only while no download is
            // pending.
            if (requiredInfo(activity) != null && preferences(activity).getLong(DOWNLOAD_ID, -1) < 0) {
                offer = requiredInfo(activity);
            }
            if (offer != null) {
                showOffer();
            } else if (preferences(activity).getLong(DOWNLOAD_ID, -1) < 0) {
                return;
            } else {
                // A missing FLOW value defaults to polling the download.
                String step = preferences(activity).getString(FLOW, "download");
                if ("permission".equals(step)) {
                    // The user has returned from the permission settings; if access is now
                    // granted, polling resumes and reaches verify() without a new download.
                    if (activity.getPackageManager().canRequestPackageInstalls()) {
                        preferences(activity).edit().putString(FLOW, "download").apply();
                        pollDownload();
                    } else {
                        showPermission();
                    }
                } else if ("installer".equals(step) || "ready".equals(step)) {
                    showReady();
                } else if ("error".equals(step)) {
                    showFailure("No se pudo completar la actualización.");
                } else {
                    pollDownload();
                }
            }
        }

        /**
         * Open dialogs stay, but polling stops and the progress dialog is closed; resume()
         * rebuilds it from the download's state.
         */
        void pause() {
            active = false;
            handler.removeCallbacks(poll);
            dismissProgress();
        }

        void destroy() {
            destroyed = true;
            pause();
            if (dialog != null) dialog.dismiss();
        }

        /**
         * Every UI action checks this so nothing is shown on a paused, finishing or destroyed
         * activity.
         */
        boolean usable() {
            return active && !destroyed && !activity.isFinishing() && !activity.isDestroyed();
        }

        boolean mandatory() {
            // Re-read from preferences on every call, and requiredInfo clears the entry once the
            // version is installed, so this turns false without any explicit reset.
            return requiredInfo(activity) != null;
        }

        /** Shows a full-screen overlay blocking the app while a mandatory update is pending. */
        void refreshGate() {
            // The overlay is created once per session and laid over the activity content at full
            // size; being clickable and focusable, it absorbs touches and focus meant for the
            // views beneath.
            if (destroyed) return;
            boolean required = mandatory();
            if (required && gate == null) {
                gate = new TextView(activity);
                gate.setGravity(Gravity.CENTER);
                gate.setTextColor(Color.BLACK);
                gate.setBackgroundColor(NativeStyle.PAGE);
                gate.setTextSize(18f);
                gate.setPadding(24, 24, 24, 24);
                gate.setClickable(true);
                gate.setFocusableInTouchMode(true);
                activity.addContentView(gate, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gate.requestFocus();
            }
            if (gate != null) {
                gate.setText("Debes actualizar Rutaviva para continuar.");
                // Hidden rather than removed once no mandatory update remains, so a later
                // mandatory manifest can show it again.
                gate.setVisibility(required ? View.VISIBLE : View.GONE);
                // Raised again on each refresh so views added to the content after it cannot cover
                // it.
                if (required) gate.bringToFront();
            }
        }

        void exit() {
            // Finishes every activity in the task, which is the only way out of a mandatory
            // prompt.
            activity.finishAffinity();
        }

        void showDialog() {
            boolean mandatory = mandatory();
            // Mandatory prompts ignore the back key and taps outside, so a button must be chosen.
            dialog.setCancelable(!mandatory);
            dialog.setCanceledOnTouchOutside(!mandatory);
            dialog.show();
        }

        void message(String text) {
            if (usable()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }

        Builder builder(String title, String message) {
            return new Builder(activity, R.style.UpdateDialogTheme)
                    .setTitle(title)
                    .setMessage(message);
        }

        void showOffer() {
            // If another dialog is open, offer stays set and is shown on a later resume.
            if (!usable() || dialog != null) return;
            UpdateInfo pending = offer;
            // The offer is consumed here so the same prompt is not shown twice.
            offer = null;
            refreshGate();
            dialog = builder(mandatory() ? "ACTUALIZACIÓN OBLIGATORIA"
                    : "ACTUALIZACIÓN DISPONIBLE",
                            "Versión " + pending.versionName + "\n\n" + pending.changes)
                    .setNegativeButton(mandatory() ? "SALIR" : "AHORA NO",
                            (ignored, which) -> {
                                if (mandatory()) exit();
                            })
                    .setPositiveButton("ACTUALIZAR",
                            (ignored, which) -> download(pending))
                    .create();
            // Clears the slot on every dismissal, including button presses, so the next show
            // method can create a dialog.
            dialog.setOnDismissListener(ignored -> dialog = null);
            showDialog();
            // Sized after show(): width is the smaller of 90% of the screen and 360 dp; for
            // example, 1080 px at density 3 gives min(972, 1080) = 972 px. Long notes are capped
            // at 40% of the height and scroll.
            Window window = dialog.getWindow();
            if (window != null) {
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int width = Math.min((int) (metrics.widthPixels * .90f), (int) (360 * metrics.density));
                window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                TextView text = dialog.findViewById(android.R.id.message);
                if (text != null) {
                    text.setTextSize(14f);
                    text.setMaxHeight((int) (metrics.heightPixels * .40f));
                    text.setMovementMethod(new ScrollingMovementMethod());
                }
            }
        }

        void download(UpdateInfo update) {
            try {
                // Cancels and forgets any earlier download and clears its state before a new one
                // starts.
                clearPending(activity);
                File apk = apkFile(activity);
                // The leftover file at the fixed path is removed first so the new download writes
                // to APK_NAME; if deletion fails, the failure dialog is shown.
                if (apk.exists() && !apk.delete()) throw new IOException();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(update.apkUrl))
                        .setTitle("Actualizando Rutaviva")
                        .setDescription("Versión " + update.versionName)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(false)
                        .setDestinationInExternalFilesDir(activity,
                                Environment.DIRECTORY_DOWNLOADS, APK_NAME);
                long id = manager(activity).enqueue(request);
                // The id, expected version and hash are recorded together so verify() checks the
                // file against this exact offer.
                preferences(activity).edit()
                        .putLong(DOWNLOAD_ID, id)
                        .putLong(EXPECTED_VERSION_CODE, update.versionCode)
                        .putString(EXPECTED_SHA, update.sha256)
                        .putString(FLOW, "download").apply();
                handler.post(poll);
            } catch (Exception error) {
                // Posted to the handler so the failure dialog is built on the main thread after
                // this click handler returns.
                handler.post(() -> showFailure("No se pudo iniciar la descarga. Comprueba el espacio y la conexión."));
            }
        }

        void pollDownload() {
            // Cancels any queued poll first, so at most one poll is ever pending.
            handler.removeCallbacks(poll);
            if (!usable() || verifying) return;
            long id = preferences(activity).getLong(DOWNLOAD_ID, -1);
            if (id < 0) return;
            try (Cursor cursor = manager(activity).query(new DownloadManager.Query().setFilterById(id))) {
                // A missing row means the download was removed outside this flow.
                if (cursor == null || !cursor.moveToFirst()) {
                    showFailure("La descarga ya no está disponible.");
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    verify();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                    showFailure("Android no pudo descargar el APK (código " + reason +
                            "). Comprueba la conexión y el espacio libre.");
                } else {
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    showProgress(status == DownloadManager.STATUS_PAUSED ? "DESCARGA EN ESPERA" : "DESCARGANDO ACTUALIZACIÓN",
                            status == DownloadManager.STATUS_PAUSED
                                    ? "Esperando conexión o autorización de Android para continuar."
                                    : "Al terminar se comprobará el archivo y se abrirá la instalación.",
                            total > 0 ? (int) (current * 100 / total) : -1);
                    // Polls again every second while the download is running, pending or paused.
                    handler.postDelayed(poll, 1000);
                }
            } catch (Exception error) {
                showFailure("No se pudo consultar la descarga. Puedes volver a intentarlo.");
            }
        }

        /**
         * The dialog is built once and then only updated; it cannot be cancelled and offers one
         * button to leave it.
         */
        void showProgress(String title, String message, int percent) {
            if (!usable()) return;
            if (progress == null) {
                progress = new ProgressDialog(activity, R.style.UpdateDialogTheme);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.setMax(100);
                progress.setCancelable(false);
                progress.setButton(DialogInterface.BUTTON_NEGATIVE,
                        mandatory() ? "SALIR" : "CONTINUAR MÁS TARDE",
                        (ignored, which) -> {
                            // Setting FLOW to "ready" makes the next resume show the continue
                            // dialog instead of polling, while DownloadManager keeps downloading
                            // in the background; it also makes a running verify() discard its
                            // result.
                            preferences(activity).edit().putString(FLOW, "ready").apply();
                            handler.removeCallbacks(poll);
                            this.progress = null;
                            if (mandatory()) {
                                exit();
                            } else {
                                message("La descarga seguirá en segundo plano. Se retomará al volver a la app.");
                            }
                        });
                progress.show();
            }
            progress.setTitle(title);
            progress.setMessage(message);
            // A negative percent switches to an indeterminate bar and leaves the last progress
            // value unchanged.
            progress.setIndeterminate(percent < 0);
            if (percent >= 0) progress.setProgress(percent);
        }

        void dismissProgress() {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
        }

        /**
         * The id, hash and version are read on the main thread before hashing starts on the
         * executor; the result is applied only if the same download id is still recorded.
         */
        void verify() {
            if (verifying || !usable()) return;
            verifying = true;
            showProgress("COMPROBANDO ACTUALIZACIÓN", "Verificando el archivo y su firma…", -1);
            long id = preferences(activity).getLong(DOWNLOAD_ID, -1);
            String sha = preferences(activity).getString(EXPECTED_SHA, "");
            long expectedVersion = preferences(activity).getLong(EXPECTED_VERSION_CODE, -1);
            EXECUTOR.execute(() -> {
                boolean valid = false;
                try {
                    File apk = apkFile(activity);
                    // The checks run from cheapest to most costly: file presence, then the hash,
                    // then parsing the package and comparing signatures.
                    valid = apk.isFile() && sha256(apk).equalsIgnoreCase(sha) && validPackage(activity, apk, expectedVersion);
                } catch (Exception ignored) {
                }
                boolean verified = valid;
                activity.runOnUiThread(() -> {
                    // Reset before any early return so later polls can start again even when this
                    // result is discarded.
                    verifying = false;
                    // Ignore results for a download that has since been replaced or cleared
                    if (destroyed || id != preferences(activity).getLong(DOWNLOAD_ID, -1)) return;
                    if (!usable()) return;
                    // The user chose to continue later while the check ran, so the result is
                    // dropped and FLOW stays "ready".
                    if ("ready".equals(preferences(activity).getString(FLOW, ""))) {
                        dismissProgress();
                        return;
                    }
                    dismissProgress();
                    if (!verified) {
                        showFailure("El APK no supera la comprobación de integridad, versión o firma. Vuelve a buscar la actualización.");
                    } else if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        showPermission();
                    } else {
                        launchInstaller();
                    }
                });
            });
        }

        void showPermission() {
            dismissProgress();
            // FLOW is saved before the dialog-slot check so the step is recorded even when no
            // dialog can be shown now.
            preferences(activity).edit().putString(FLOW, "ready").apply();
            if (!usable() || dialog != null) return;
            dialog = builder("PERMISO PARA ACTUALIZAR",
                            "Activa «Permitir desde esta fuente» para Rutaviva. Después vuelve con la flecha de Android: la instalación continuará sin volver a descargar.")
                    .setNegativeButton(mandatory() ? "SALIR" : "MÁS TARDE",
                            (ignored, which) -> {
                                if (mandatory()) exit();
                            })
                    .setPositiveButton("ABRIR AJUSTES",
                            (ignored, which) -> {
                                try {
                                    // Saving "permission" before leaving makes resume() re-check
                                    // the permission on return and continue polling without a new
                                    // download.
                                    preferences(activity).edit().putString(FLOW, "permission").apply();
                                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                            Uri.parse("package:" + activity.getPackageName())));
                                } catch (Exception error) {
                                    preferences(activity).edit().putString(FLOW, "ready").apply();
                                    handler.post(() -> showFailure("No se pudieron abrir los permisos. Revisa los ajustes de Android."));
                                }
                            })
                    .create();
            dialog.setOnDismissListener(ignored -> dialog = null);
            showDialog();
        }

        void launchInstaller() {
            if (!usable()) return;
            try {
                // The authority is the package name plus ".fileprovider", so it must match the
                // FileProvider the app declares for this file's directory.
                Uri apkUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", apkFile(activity));
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(apkUri,
                                "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The same URI is also attached as ClipData, so the read grant covers it there as
                // well as in the intent data.
                install.setClipData(ClipData.newRawUri("Actualización Rutaviva", apkUri));
                // FLOW is set before the installer opens, so returning to the app without the
                // upgrade shows the continue dialog.
                preferences(activity).edit().putString(FLOW, "installer").apply();
                activity.startActivity(install);
            } catch (Exception error) {
                showFailure("Android no pudo abrir el instalador. Comprueba las restricciones del dispositivo.");
            }
        }

        void showReady() {
            if (!usable() || dialog != null) return;
            preferences(activity).edit().putString(FLOW, "ready").apply();
            dialog = builder("CONTINUAR ACTUALIZACIÓN",
                            "La actualización está pendiente. Puedes continuar sin repetir una descarga que ya haya terminado.")
                    .setNegativeButton(mandatory() ? "SALIR" : "MÁS TARDE",
                            (ignored, which) -> {
                                if (mandatory()) exit();
                            })
                    .setPositiveButton("CONTINUAR",
                            (ignored, which) -> {
                                // Continuing resumes polling, and if the download already
                                // finished, pollDownload goes straight to verify() without
                                // downloading again.
                                preferences(activity).edit().putString(FLOW, "download").apply();
                                handler.post(poll);
                            })
                    .create();
            dialog.setOnDismissListener(ignored -> dialog = null);
            showDialog();
        }

        void showFailure(String text) {
            dismissProgress();
            handler.removeCallbacks(poll);
            // Recorded as "error" so the next resume() shows this failure dialog again.
            preferences(activity).edit().putString(FLOW, "error").apply();
            if (!usable() || dialog != null) return;
            dialog = builder("ACTUALIZACIÓN PENDIENTE", text)
                    .setNegativeButton(mandatory() ? "SALIR" : "MÁS TARDE",
                            (ignored, which) -> {
                                if (mandatory()) exit();
                            })
                    .setPositiveButton("VOLVER A BUSCAR",
                            (ignored, which) -> {
                                // Retrying discards the pending download and starts a
                                // user-initiated check, which reports when nothing newer is found.
                                clearPending(activity);
                                checkServer(this, true);
                            })
                    .create();
            dialog.setOnDismissListener(ignored -> dialog = null);
            showDialog();
        }
    }

    /**
     * Immutable snapshot of one manifest offer; the hash is already normalized and changes holds
     * the text from patchNotes.
     */
    private static final class UpdateInfo {
        final long versionCode;
        final String versionName;
        final String apkUrl;
        final String sha256;
        final String changes;
        final boolean required;

        UpdateInfo(long versionCode, String versionName, String apkUrl, String sha256,
                   String changes, boolean required) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.changes = changes;
            this.required = required;
        }
    }

    /**
     * Separate from PREFS so clearPending never removes a stored mandatory update.
     */
    private static final String REQUIRED_PREFS = "acotransporte_required_update";

    /** Returns the stored mandatory update, or null once it is installed or none is stored. */
    private static UpdateInfo requiredInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(REQUIRED_PREFS, Context.MODE_PRIVATE);
        try {
            String raw = prefs.getString("manifest", null);
            if (raw == null) return null;
            JSONObject manifest = new JSONObject(raw);
            long version = manifest.getLong("versionCode");
            // Once the installed build reaches the stored version, the entry is deleted, so
            // mandatory() turns false and the overlay hides on the next refresh.
            if (installedVersionCode(context) >= version) {
                prefs.edit().clear().apply();
                return null;
            }
            return new UpdateInfo(version, manifest.getString("versionName"),
                    manifest.getString("apkUrl"),
                    normalizeSha(manifest.getString("sha256")),
                    patchNotes(manifest), true);
        } catch (Exception ignored) {
            return null;
        }
    }
}
