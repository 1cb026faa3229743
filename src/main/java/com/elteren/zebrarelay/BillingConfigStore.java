/*
 * Holds the billing configuration in use and keeps it in step with the server. get loads the last
 * accepted document from a private file on first use, falling back to the built-in configuration.
 * sync asks the server for anything newer than the current revision, and accept persists it and
 * swaps it in. All static state is guarded by the class lock, and initialize resets the retry
 * timer whenever a network becomes available.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.elteren.zebrarelay.billing.BillingConfig;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class BillingConfigStore {
    private static BillingConfig current;
    /**
     * elapsedRealtime of the last sync start; 0 means there is no pending wait, so the next sync
     * may run at once.
     */
    private static long lastAttempt;
    /**
     * Minimum gap between sync attempts: 60 s after a failure, 300 s after a success.
     */
    private static long interval = 60_000L;
    private static boolean syncing;

    static void initialize(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // A new network clears the wait so the next sync is not held back by an
                    // earlier failure.
                    synchronized (BillingConfigStore.class) { lastAttempt = 0L; }
                    DeviceRegistry.kick();
                }
            });
        } catch (Exception ignored) {
            // Without the callback, sync keeps its normal retry interval.
        }
    }

    static synchronized BillingConfig get(Context context) {
        if (current == null) {
            // Set before the file read so a missing or unreadable file leaves the built-in
            // configuration in place.
            current = BillingConfig.initial2026();
            try {
                current = BillingConfigCodec.decode(new JSONObject(new String(file(context).readFully(),
                        StandardCharsets.UTF_8)));
            } catch (Exception ignored) {
                // Falls back to the embedded configuration.
            }
        }
        return current;
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new java.io.File(context.getFilesDir(), "simulator-official-v2.json"));
    }

    static synchronized boolean accept(Context context, JSONObject document)
            throws Exception {
        BillingConfig candidate = BillingConfigCodec.decode(document);
        // Only a strictly newer revision is stored; an equal or older one returns false without
        // touching the disk.
        if (candidate.revision <= get(context).revision) return false;
        AtomicFile destination = file(context);
        java.io.FileOutputStream out = null;
        try {
            out = destination.startWrite();
            out.write(document.toString().getBytes(StandardCharsets.UTF_8));
            // AtomicFile commits the new file only on finishWrite, and failWrite discards a
            // partial write, so the old document survives a failure.
            destination.finishWrite(out);
        } catch (Exception error) {
            if (out != null) destination.failWrite(out);
            throw error;
        }
        // Memory is updated only after the file is written, so memory and disk agree.
        current = candidate;
        return true;
    }

    static boolean sync(Context context) {
        synchronized (BillingConfigStore.class) {
            long now = SystemClock.elapsedRealtime();
            // Example: after a failure at t=0 s, a call at t=30 s returns false and one at t=61 s
            // proceeds.
            if (syncing || (lastAttempt != 0L && now - lastAttempt < interval)) return false;
            syncing = true;
            lastAttempt = now;
        }
        // The network call runs outside the lock so get and accept are not blocked meanwhile; the
        // syncing flag keeps it to one call at a time.
        try {
            JSONObject response = ContentApi.simulator(new JSONObject()
                    .put("action", "current")
                    .put("knownVersion", get(context).revision));
            boolean updated = !response.optBoolean("unchanged") &&
                    accept(context, response.getJSONObject("version"));
            synchronized (BillingConfigStore.class) { interval = 300_000L; }
            return updated;
        } catch (Exception unavailable) {
            // Keep the local configuration and retry later.
            synchronized (BillingConfigStore.class) { interval = 60_000L; }
            return false;
        } finally {
            // Cleared on every path so a failure cannot block later syncs.
            synchronized (BillingConfigStore.class) { syncing = false; }
        }
    }
}
