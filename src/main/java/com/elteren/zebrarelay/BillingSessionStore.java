/*
 * Ties the process-wide billing session to the validated account held in secure settings. Each
 * public method first calls refresh, which on first use stores the application context and
 * registers preference listeners, then hands the session the current username or null. Drafts are
 * built against the configuration from BillingConfigStore.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.SharedPreferences;

import com.elteren.zebrarelay.billing.BillingConfig;
import com.elteren.zebrarelay.billing.BillingDraft;
import com.elteren.zebrarelay.billing.BillingSession;

import java.util.Objects;

final class BillingSessionStore {
    private static final BillingSession SESSION = new BillingSession();
    private static Context app;
    private static String account;
    /**
     * Stored, encrypted form of the username last decrypted, used to skip repeated decryption.
     */
    private static String encryptedUser;

    /**
     * Any change in access settings re-evaluates the account. The listeners are held in static
     * fields so they stay reachable.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener ACCESS =
        (prefs, key) -> refresh(app);
    /**
     * Registry changes matter only for the cleanup command key.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener REGISTRY =
        (prefs, key) -> { if ("cleanup_command".equals(key)) refresh(app); };

    static void refresh(Context context) {
        // app doubles as a once-only flag, so the listeners are registered a single time.
        if (app == null) {
            app = context.getApplicationContext();
            SecureDcaSettings.accessPreferences(app)
                .registerOnSharedPreferenceChangeListener(ACCESS);
            DeviceRegistry.prefs(app).registerOnSharedPreferenceChangeListener(REGISTRY);
        }
        // Without a verified account, or while delegation is pending, the session gets no account
        // and the cache is cleared.
        if (!SecureDcaSettings.hasVerifiedAccount(app) || SecureDcaSettings.needsDelegation(app)) {
            SESSION.updateAccount(null);
            account = null;
            encryptedUser = null;
            return;
        }
        // Decrypts the username only when its stored form changes.
        String current = SecureDcaSettings.accessPreferences(app).getString("username", "");
        if (!Objects.equals(current, encryptedUser)) {
            account = SecureDcaSettings.load(app).username;
            encryptedUser = current;
        }
        // An empty username counts as no account.
        SESSION.updateAccount(account == null || account.isEmpty() ? null : account);
    }

    static BillingDraft get(Context context) {
        refresh(context);
        BillingDraft draft = SESSION.get(configuration());
        // The current configuration is applied to the draft the session returns.
        draft.applyConfiguration(configuration());
        return draft;
    }

    static String validatedIdentity(Context context) {
        refresh(context);
        if (account == null || account.isEmpty()) {
            throw new SecurityException("Se requiere una cuenta validada.");
        }
        return account;
    }

    static BillingDraft reset(Context context) {
        refresh(context);
        return SESSION.reset(configuration());
    }

    static boolean isCurrent(Context context, BillingDraft draft) {
        refresh(context);
        return SESSION.isCurrent(draft);
    }

    /**
     * Uses app, which refresh sets; every public method calls refresh first.
     */
    private static BillingConfig configuration() {
        return BillingConfigStore.get(app);
    }
}
