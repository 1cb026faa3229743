/*
 * Registers the device with the server on a background thread and carries out server-ordered
 * logouts on the main thread. initialize keeps the application context and tracks created and
 * resumed activities through lifecycle callbacks; while any activity is resumed, a tick calls kick
 * every 30 seconds. kick queues at most one sync on a single-thread executor; sync refreshes the
 * billing config and the DeCA URL, builds a snapshot on the main thread, sends it, applies the
 * returned access policy and runs any logout command. A logout is saved as "cleanup_command"
 * before cleanup starts, so initialize or the next resume finishes it if the process dies partway.
 */
package com.elteren.zebrarelay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Registra el dispositivo ante el servidor y aplica los cierres de sesión remotos.
 */
final class DeviceRegistry
{
    private static final String PREFS = "acotransporte_device_registry";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so syncs started by kick run strictly one after another.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Serializes the network part of sync between the executor and any other caller of sync.
     */
    private static final Object NETWORK = new Object();
    /**
     * The WeakHashMap-backed sets do not keep activities alive; entries are also removed
     * explicitly in onActivityDestroyed.
     */
    private static final Set<Activity> activities =
        Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<Activity> resumed =
        Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Reposts itself every 30,000 ms only while some activity is resumed, so polling ends on its
     * own once the app is in the background.
     */
    private static final Runnable tick = new Runnable()
    {
        public void run()
        {
            if (!resumed.isEmpty())
            {
                kick();
                MAIN.postDelayed(this, 30000);
            }
        }
    };
    private static Context app;
    /**
     * True from the moment kick queues a sync until the main thread handles the post made after it
     * ends; it is only read and written on the main thread.
     */
    private static boolean queued;
    /**
     * Blocks re-entry into finishCleanup while cookie removal is still pending.
     */
    private static boolean cleaning;

    static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void initialize(Application application)
    {
        app = application;
        AccessControl.initialize(application);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
        {
            public void onActivityCreated(Activity activity, Bundle state)
            {
                activities.add(activity);
            }

            public void onActivityStarted(Activity activity)
            {
            }

            public void onActivityResumed(Activity activity)
            {
                AccessControl.enforce(activity);
                resumed.add(activity);
                TestLocation.start(activity);
                // Removing before posting keeps a single tick chain when several activities resume
                // in turn.
                MAIN.removeCallbacks(tick);
                MAIN.post(tick);

                if (isCleanupPending(activity))
                {
                    finishCleanup();
                }
            }

            public void onActivityPaused(Activity activity)
            {
                resumed.remove(activity);

                // The last resumed activity pausing stops both the polling tick and test location.
                if (resumed.isEmpty())
                {
                    MAIN.removeCallbacks(tick);
                    TestLocation.stop();
                }
            }

            public void onActivityStopped(Activity activity)
            {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state)
            {
            }

            public void onActivityDestroyed(Activity activity)
            {
                activities.remove(activity);
                resumed.remove(activity);
            }
        });

        // Posted rather than run directly, so a cleanup left pending by an earlier process runs
        // once the main looper starts handling messages.
        if (isCleanupPending(app))
        {
            MAIN.post(DeviceRegistry::finishCleanup);
        }
    }

    static boolean isCleanupPending(Context context)
    {
        // The stored value is the id of the logout being applied; it is non-empty only between
        // applyCommand's commit and the cookie callback's commit.
        return !prefs(context).getString("cleanup_command", "").isEmpty();
    }

    static void recordAdminAccess(Context context)
    {
        long now = System.currentTimeMillis() / 1000;
        // commit writes synchronously, so the timestamp (in seconds) is on disk before the queued
        // snapshot reads it.
        prefs(context).edit().putLong("admin_last_access", now).commit();
        kick();
    }

    static void kick()
    {
        // Hops to the main thread so that queued is only touched there.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            MAIN.post(DeviceRegistry::kick);
            return;
        }

        if (app == null || queued)
        {
            return;
        }

        queued = true;
        EXEC.execute(() ->
        {
            try
            {
                sync(app);
            }
            finally
            {
                // Cleared whether sync returned or threw; a kick that arrives before this post
                // runs is dropped, not deferred.
                MAIN.post(() -> queued = false);
            }
        });
    }

    static boolean sync(Context context)
    {
        // BillingConfigStore.sync runs outside the NETWORK lock; resumed MainActivity instances
        // are told about a change on the main thread, iterating a copy of the set.
        if (BillingConfigStore.sync(context))
        {
            MAIN.post(() ->
            {
                for (Activity activity : new ArrayList<>(resumed))
                {
                    if (activity instanceof MainActivity)
                    {
                        ((MainActivity) activity).billingConfigurationChanged();
                    }
                }
            });
        }

        synchronized (NETWORK)
        {
            try
            {
                DcaUrlConfig.sync(context);

                // Up to two rounds: after a logout command is applied, a fresh snapshot carries
                // the new logout_ack; if the second response still has a logout, the loop ends and
                // returns true.
                for (int attempt = 0; attempt < 2; attempt++)
                {
                    FutureTask<JSONObject> snapshot = new FutureTask<>(() -> snapshot(context));
                    // The snapshot is built on the main thread because it reads resumed and starts
                    // location; after 10 seconds get throws TimeoutException and sync returns
                    // false.
                    MAIN.post(snapshot);
                    JSONObject payload = snapshot.get(10, TimeUnit.SECONDS);
                    JSONObject response = ContentApi.device(payload);
                    JSONObject access = response.optJSONObject("access");
                    String username = payload.optString("username");

                    // When the device response has no access block, no verified user is sent, and
                    // AccessControl reports a block, the status of the blocked username is asked
                    // for directly.
                    if (access == null && username.isEmpty() && AccessControl.blocked())
                    {
                        username = AccessControl.blockedUser();
                        access = ContentApi.access(new JSONObject()
                            .put("action", "status")
                            .put("username", username))
                            .getJSONObject("access");
                    }

                    if (access != null)
                    {
                        AccessControl.accept(access, username);
                        // Copied into a local so the lambda gets an effectively final reference.
                        JSONObject snapshotAccess = access;
                        MAIN.post(() ->
                        {
                            for (Activity activity : new ArrayList<>(resumed))
                            {
                                AccessControl.enforce(activity);

                                if (activity instanceof MainActivity)
                                {
                                    ((MainActivity) activity)
                                        .accessPolicyChanged(snapshotAccess);
                                }
                            }
                        });
                    }

                    JSONObject command = response.optJSONObject("logout");

                    // With no logout pending, test logs are uploaded and the sync counts as a
                    // success.
                    if (command == null)
                    {
                        DcaTestLogs.sync(context);
                        return true;
                    }

                    CountDownLatch done = new CountDownLatch(1);
                    MAIN.post(() -> applyCommand(context, command, done));
                    // applyCommand and waitForCleanup get 15 seconds; on timeout sync returns
                    // false while the cleanup may still be running.
                    if (!done.await(15, TimeUnit.SECONDS))
                    {
                        return false;
                    }
                }

                return true;
            }
            catch (Exception ignored)
            {
                return false;
            }
        }
    }

    /**
     * Builds the registration payload. The first call creates a random UUID id and a 64-character
     * hex token from two dashless UUIDs, stores the token encrypted, and throws if the commit
     * fails, so an identity is never sent unless it was saved. Username, plate, delegation,
     * vehicle and session id are blank unless SecureDcaSettings reports a verified account.
     */
    private static JSONObject snapshot(Context context)
        throws Exception
    {
        SharedPreferences settings = prefs(context);
        String deviceId = settings.getString("id", "");
        String encrypted = settings.getString("secret", "");
        String token;

        if (deviceId.isEmpty() || encrypted.isEmpty())
        {
            deviceId = UUID.randomUUID().toString();
            token = UUID.randomUUID().toString().replace("-", "")
                + UUID.randomUUID().toString().replace("-", "");

            if (!settings.edit()
                .putString("id", deviceId)
                .putString("secret", SecureDcaSettings.encrypt(token))
                .commit())
            {
                throw new IllegalStateException();
            }
        }
        else
        {
            token = SecureDcaSettings.decrypt(encrypted);
        }

        boolean verified = SecureDcaSettings.hasVerifiedAccount(context);
        DcaCredentials credentials = SecureDcaSettings.load(context);
        String sessionId = verified ? SecureDcaSettings.sessionId(context) : "";
        String version = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).versionName;
        JSONObject payload = new JSONObject()
            .put("device_id", deviceId)
            .put("token", token)
            .put("session_id", sessionId)
            .put("username", verified ? credentials.username : "")
            .put("plate", verified ? credentials.licensePlate : "")
            .put("delegation", verified ? credentials.delegation : "")
            .put("vehicle", verified ? credentials.vehicle : "")
            .put("model", Build.MANUFACTURER + " " + Build.MODEL)
            .put("version", version)
            .put("version_code", context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionCode)
            .put("foreground", !resumed.isEmpty())
            .put("logout_ack", settings.getString("logout_ack", ""))
            .put("admin_last_access", settings.getLong("admin_last_access", 0));

        // Location is sent only while an activity is resumed and TestLocation returns a fix.
        if (!resumed.isEmpty())
        {
            TestLocation.start(context);
            JSONObject location = TestLocation.snapshot(context);

            if (location != null)
            {
                payload.put("location", location);
            }
        }

        return payload;
    }

    /**
     * Runs on the main thread. Both ids must parse as UUIDs; a pending cleanup is finished first;
     * an id already in logout_ack is skipped; a command aimed at a different session is
     * acknowledged without logging out. Every early exit counts down done, so sync stops waiting.
     */
    private static void applyCommand(Context context, JSONObject command,
        CountDownLatch done)
    {
        String logoutId = command.optString("id");
        String requestedSession = command.optString("session_id");

        try
        {
            UUID.fromString(logoutId);
            UUID.fromString(requestedSession);
        }
        catch (Exception invalid)
        {
            done.countDown();
            return;
        }

        if (isCleanupPending(context))
        {
            finishCleanup();
            waitForCleanup(done);
            return;
        }

        String processedId = prefs(context).getString("logout_ack", "");

        if (logoutId.equals(processedId))
        {
            done.countDown();
            return;
        }

        String currentSession = SecureDcaSettings.sessionId(context);

        if (!requestedSession.equals(currentSession))
        {
            // La orden llegó a una sesión vieja; no debe afectar al usuario actual
            // ni quedar pendiente para cerrar sesión cuando vuelva a entrar.
            prefs(context).edit().putString("logout_ack", logoutId).commit();
            done.countDown();
            return;
        }

        // Saved synchronously before cleanup so a crash midway leaves it pending; if the commit
        // fails, nothing is cleared and logout_ack is left unchanged.
        if (!prefs(context).edit().putString("cleanup_command", logoutId).commit())
        {
            done.countDown();
            return;
        }
        finishCleanup();
        waitForCleanup(done);
    }

    private static void waitForCleanup(CountDownLatch done)
    {
        waitForCleanup(done, 75);
    }

    /**
     * Checks every 200 ms; once remaining reaches 0 (after 75 delays, about 15 s) it stops without
     * counting down and leaves sync's await to time out.
     */
    private static void waitForCleanup(CountDownLatch done, int remaining)
    {
        if (!isCleanupPending(app))
        {
            done.countDown();
            return;
        }

        if (remaining > 0)
        {
            MAIN.postDelayed(() -> waitForCleanup(done, remaining - 1), 200);
        }
    }

    /**
     * Closes open DcaWebActivity screens, clears the stored DeCA settings and wipes WebView
     * storage and cookies; then the cookie callback moves cleanup_command into logout_ack and
     * tells MainActivity. If SecureDcaSettings.clear fails, cleaning is reset and the command
     * stays pending for the next resume or command.
     */
    private static void finishCleanup()
    {
        if (cleaning || app == null || !isCleanupPending(app))
        {
            return;
        }

        cleaning = true;

        try
        {
            for (Activity activity : new ArrayList<>(activities))
            {
                if (activity instanceof DcaWebActivity)
                {
                    ((DcaWebActivity) activity).closeForRemoteLogout();
                }
            }

            if (!SecureDcaSettings.clear(app))
            {
                cleaning = false;
                return;
            }

            WebStorage.getInstance().deleteAllData();
            CookieManager.getInstance().removeAllCookies(done ->
            {
                try
                {
                    CookieManager.getInstance().flush();
                    // Acknowledges exactly the id that was being cleaned, read again from
                    // preferences.
                    String handled = prefs(app).getString("cleanup_command", "");
                    boolean committed = prefs(app).edit()
                        .putString("logout_ack", handled)
                        .remove("cleanup_command")
                        .commit();
                    cleaning = false;

                    // If the commit fails, the cleanup stays pending and runs again on a later
                    // resume.
                    if (!committed)
                    {
                        return;
                    }

                    for (Activity activity : new ArrayList<>(activities))
                    {
                        if (activity instanceof MainActivity && !activity.isDestroyed())
                        {
                            ((MainActivity) activity).onRemoteLogout();
                        }
                    }

                    if (!resumed.isEmpty())
                    {
                        Toast.makeText(app,
                            "Administración ha cerrado esta sesión. Introduce de nuevo tus datos DeCA.",
                            Toast.LENGTH_LONG).show();
                    }
                    // Triggers a new sync so the server receives the updated logout_ack.
                    kick();
                }
                catch (Exception failed)
                {
                }
                finally
                {
                    cleaning = false;
                }
            });
        }
        catch (Exception failed)
        {
            cleaning = false;
        }
    }
}
