/*
 * Keeps a process-wide access policy: the current verified username from SecureDcaSettings, plus a
 * cached blocked flag and blocked username in private preferences. initialize must run first;
 * until then every query reports no user and not blocked. checkAdmin asks the access service for
 * the user's status off the main thread, stores the block through accept, then calls enforce,
 * which shows or dismisses one non-cancelable blocking dialog per activity.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AccessControl {
    private static Context app;
    /**
     * Weak keys let a destroyed activity and its dialog be collected without explicit removal.
     */
    private static final Map<Activity, AlertDialog> dialogs = new WeakHashMap<>();

    static void initialize(Context context) {
        app = context.getApplicationContext();
    }

    static String user() {
        // Any failure while loading the account counts as no user, so callers get an empty string
        // rather than an exception.
        if (app == null || !SecureDcaSettings.hasVerifiedAccount(app)) return "";
        try {
            return SecureDcaSettings.load(app).username;
        } catch (Exception ignored) {
            return "";
        }
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("aco_access_policy", Context.MODE_PRIVATE);
    }

    static boolean blocked() {
        return app != null && prefs().getBoolean("blocked", false);
    }

    static void accept(JSONObject access, String username) {
        if (app == null || username.isEmpty() || !username.equals(access.optString("username")) || !access.has("blocked")) return;
        String current = user();
        // Stored only for the current user, or for the recorded blocked user while no one is
        // verified. With current "" and blocked_user "305", a "305" response with blocked false
        // clears the lock; a response for another account is ignored.
        if (!username.equals(current) && (!current.isEmpty() || !username.equals(blockedUser()))) return;
        boolean lock = access.optBoolean("blocked");
        prefs().edit().putBoolean("blocked", lock).putString("blocked_user", lock ? username : "").apply();
    }

    static String blockedUser() {
        return app == null ? "" : prefs().getString("blocked_user", "");
    }

    static void checkAdmin(Activity activity, Consumer<Boolean> consumer) {
        String username = user();
        if (username.isEmpty() || blocked()) { consumer.accept(false); return; }
        new Thread(() -> {
            boolean value = false;
            try {
                JSONObject access = ContentApi.access(new JSONObject().put("action", "status").put("username", username)).getJSONObject("access");
                accept(access, username);
                // Admin means not blocked and role ADMIN or SUPERADMIN; any network or parse
                // failure leaves false.
                value = !access.getBoolean("blocked") && ("ADMIN".equals(access.getString("role")) || "SUPERADMIN".equals(access.getString("role")));
            } catch (Exception ignored) { }
            boolean result = value;
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                enforce(activity);
                // User and block are re-read on the UI thread, so a logout or block during the
                // call yields false.
                consumer.accept(result && username.equals(user()) && !blocked());
            });
        }, "access-check").start();
    }

    static void enforce(Activity activity) {
        AlertDialog dialog = dialogs.get(activity);
        if (!blocked()) {
            if (dialog != null) { dialog.dismiss(); dialogs.remove(activity); }
            return;
        }
        // Finishing activities are skipped, and a second dialog is never stacked over one that is
        // showing.
        if (activity.isFinishing() || activity.isDestroyed() || (dialog != null && dialog.isShowing())) return;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("ACCESO BLOQUEADO")
                .setMessage("Este usuario tiene el acceso bloqueado. Contacta con administración. Se comprobará de nuevo al conectar.")
                .setCancelable(false)
                .setPositiveButton("CERRAR", (ignored, which) -> activity.finishAffinity())
                .create();
        dialogs.put(activity, dialog);
        dialog.show();
    }
}
