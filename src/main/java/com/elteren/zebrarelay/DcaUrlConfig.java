/*
 * Keeps the DeCA base URL that the server supplies in the "dca_global_url" preferences, and falls
 * back to the bundled URL until one is stored. sync limits how often it refreshes: it skips when
 * the last success was under a day ago or the last attempt under an hour ago, records the attempt,
 * and then passes the ContentApi response to accept. accept checks the URL and revision, ignores
 * older revisions, refuses a changed URL under the same revision, and stamps last_success. Both
 * methods are synchronized on the class, so a refresh and a direct accept never interleave their
 * read-compare-write steps.
 */
package com.elteren.zebrarelay;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Refresco de la URL DeCA global.
 * Solo acepta https sin credenciales y ignora revisiones antiguas.
 */
final class DcaUrlConfig
{
    /**
     * 86,400,000 ms between successful refreshes; RETRY_MS below is 3,600,000 ms between attempts
     * after a failure.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private static final long RETRY_MS = 60 * 60 * 1000L;

    static String current(Context context, String bundledUrl)
    {
        SharedPreferences settings =
            context.getSharedPreferences("dca_global_url", Context.MODE_PRIVATE);
        return settings.getString("url", bundledUrl);
    }

    static synchronized void sync(Context context)
    {
        long now = System.currentTimeMillis();
        SharedPreferences settings =
            context.getSharedPreferences("dca_global_url", Context.MODE_PRIVATE);
        long lastSuccess = settings.getLong("last_success", 0);
        long lastAttempt = settings.getLong("last_attempt", 0);

        // The now >= lastSuccess test makes a timestamp in the future count as expired, so a clock
        // moved backwards cannot block refreshes.
        if (lastSuccess > 0 && now >= lastSuccess && now - lastSuccess < DAY_MS)
        {
            return;
        }

        if (lastAttempt > 0 && now >= lastAttempt && now - lastAttempt < RETRY_MS)
        {
            return;
        }

        // The attempt is stored before the request, so a failing request still waits RETRY_MS
        // before the next try.
        settings.edit().putLong("last_attempt", now).apply();

        try
        {
            // Any exception, whether from the request or from accept's checks, is swallowed and
            // leaves the stored URL and revision untouched.
            accept(context, ContentApi.dcaUrl(null));
        }
        catch (Exception ignored)
        {
            // La URL previa sigue siendo válida.
        }
    }

    static synchronized void accept(Context context, JSONObject response)
        throws Exception
    {
        String url = response.getString("url");
        long revision = response.getLong("revision");
        Uri uri = Uri.parse(url);

        // getString and getLong throw JSONException when a key is missing, so a response without
        // both fields fails before this check.
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || uri.getHost() == null
            || uri.getUserInfo() != null
            || revision < 0)
        {
            throw new IllegalArgumentException();
        }

        SharedPreferences settings =
            context.getSharedPreferences("dca_global_url", Context.MODE_PRIVATE);
        // -1 when nothing is stored yet, so the first valid response, even with revision 0, is
        // accepted.
        long currentRevision = settings.getLong("revision", -1);

        // An older revision returns without an error and without refreshing last_success, so sync
        // will try again on its next allowed call.
        if (revision < currentRevision)
        {
            return;
        }

        // Example: stored revision 4 with URL A; a response with revision 4 and URL B throws,
        // while revision 4 with URL A only refreshes last_success.
        if (revision == currentRevision && !url.equals(current(context, "")))
        {
            throw new IllegalArgumentException();
        }

        SharedPreferences.Editor editor =
            settings.edit().putLong("last_success", System.currentTimeMillis());

        // The URL and revision are rewritten only when something changed, e.g. revision 5 with the
        // same URL just bumps the stored revision.
        if (!url.equals(current(context, "")) || revision != currentRevision)
        {
            editor.putString("url", url).putLong("revision", revision);
        }

        editor.apply();
    }
}
