/*
 * Schedules NoticeWorker as unique periodic work with WorkManager (every 15 minutes, the shortest
 * period it allows, when a network is available) and asks for the notification permission where
 * the platform needs it. The notices' notification channel is created here.
 */
package com.elteren.zebrarelay;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

final class NoticeManager {
    static final String WORK = "acotransporte_notices";

    private NoticeManager() {}

    static void start(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        activity.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("acotransporte_notices", "Avisos", NotificationManager.IMPORTANCE_HIGH));
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NoticeWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(activity).enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
