/*
 * Polls a notice endpoint as a background job and shows each new notice as a system notification.
 * A stored cursor of the highest notice id seen is sent as the since parameter and advanced only
 * after every returned notice has been posted. Each notice id also becomes the notification id and
 * the request code of the pending intent that opens MainActivity. The job's result tells
 * WorkManager whether to retry.
 */
package com.elteren.zebrarelay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NoticeWorker extends Worker {
  private static final String API_URL = System.getProperty("zebrarelay.notices.url", "https://api.relay-notices.example/api.php");
  private static final String PREFS = "acotransporte_notices";
  private static final String LAST_ID = "last_notice_id";
  private static final String LOGIC_VERSION = "notice_logic_version";

  public NoticeWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    // Runs outside the try block, so an exception thrown here escapes doWork instead of becoming a
    // Result.
    DeviceRegistry.sync(getApplicationContext());

    HttpURLConnection connection = null;
    try {
      // With notifications disabled, the job ends before any fetch and leaves the cursor
      // untouched, so those notices are fetched once notifications are allowed again.
      if (!NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
        return Result.success();
      }

      SharedPreferences prefs = getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long lastId = prefs.getLong(LAST_ID, 0);
      // Stores from an older notice logic start over from the first notice.
      if (prefs.getInt(LOGIC_VERSION, 0) < 1) {
        prefs.edit().putLong(LAST_ID, 0).putInt(LOGIC_VERSION, 1).apply();
        lastId = 0;
      }

      URL url = new URL(API_URL + "?since=" + lastId);
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(8000);
      connection.setReadTimeout(8000);
      connection.setRequestProperty("Accept", "application/json");
      connection.setUseCaches(false);

      // A 5xx status is treated as temporary and retried. Any other status except 200, such as
      // 404, fails the job without a retry.
      if (connection.getResponseCode() >= 500) return Result.retry();
      if (connection.getResponseCode() != 200) return Result.failure();

      JSONObject root = new JSONObject(readFully(connection));
      JSONArray notices = root.optJSONArray("notices");
      if (notices == null) return Result.success();

      // Starting at lastId means an older or out-of-order id can never move the cursor backwards.
      long maxId = lastId;
      for (int i = 0; i < notices.length(); i++) {
        JSONObject item = notices.getJSONObject(i);
        long id = item.getLong("id");
        showNotification(
          id,
          item.optString("title", "Relay Notices"),
          item.optString("message", "")
        );
        maxId = Math.max(maxId, id);
      }

      // If parsing throws partway through the list, this line is never reached. Notices already
      // shown are then fetched again on the next run.
      if (maxId > lastId) {
        prefs.edit().putLong(LAST_ID, maxId).apply();
      }
      return Result.success();
    } catch (IOException error) {
      // Timeouts are IOExceptions, so they lead to a retry. JSON errors fall through to the
      // failure branch below.
      return Result.retry();
    } catch (Exception error) {
      return Result.failure();
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void showNotification(long id, String title, String message) {
    Context context = getApplicationContext();
    Intent intent = new Intent(context, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Keeps the low 31 bits of the id so it fits a non-negative int. For example, 5 and 4294967301
    // both map to 5, so they share one notification slot.
    int requestCode = (int) (id & Integer.MAX_VALUE);
    PendingIntent pending = PendingIntent.getActivity(
      context,
      requestCode,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Notification notification = new NotificationCompat.Builder(
      context,
      "acotransporte_notices"
    )
      .setSmallIcon(R.drawable.ic_stat_acotransporte)
      .setContentTitle(title)
      .setContentText(message)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
      .setColor(0xFFF57C00)
      .setAutoCancel(true)
      .setContentIntent(pending)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .build();

    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Reusing requestCode as the notification id means a repeated id replaces the earlier
    // notification instead of adding another.
    manager.notify(requestCode, notification);
  }

  /**
   * Reads the whole body into memory and decodes it as UTF-8. Try-with-resources closes both
   * streams even when a read fails.
   */
  private static String readFully(HttpURLConnection connection) throws Exception {
    try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      return output.toString(StandardCharsets.UTF_8.name());
    }
  }
}
