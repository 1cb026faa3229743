package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** An aviso published in NOTIFICACIONES reaches the phones through NoticeWorker's poll of the content server. */
@RunWith(RobolectricTestRunner.class)
public class NoticeWorkerTest {
    @Test
    public void avisoPublishedInNotificacionesBecomesOneNotificationAndAnUnreachableServerRetries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        List<JSONObject> items = new ArrayList<>();
        UUID id;
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        try (ContentServer server = new ContentServer()) {
            // As the server would: api.php?since=N gives the published avisos above N, oldest first.
            server.on("manage.php", AdminNewsTest.manage(items, "notifications")).on("access.php", MailboxPanelTest::access).on("api.php", request -> {
                JSONArray notices = new JSONArray();
                synchronized (items) {
                    for (int i = items.size() - 1; i >= 0; i--)
                        if (items.get(i).getLong("id") > request.getLong("since") && "PUBLICADA".equals(items.get(i).getString("status"))) notices.put(items.get(i));
                }
                return new JSONObject().put("notices", notices);
            });
            SecureDcaSettings.save(context, new DcaCredentials("101", "Clave101", "1234ABC", "https://127.0.0.1:8781/", "BURGOS", "CAMIÓN"));
            MainActivity activity = MainActivityTest.start();
            id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NoticeManager.WORK).get().get(0).getId();
            MailboxPanelTest.openAdministration(activity);
            MainActivityTest.tap(activity, "NOTIFICACIONES");
            View page = activity.getWindow().getDecorView();
            MailboxPanelTest.field(page).setText("admin");
            AdminNewsTest.after(page, "TÍTULO").setText("Corte de agua");
            AdminNewsTest.after(page, "MENSAJE").setText("Sin agua en la nave de 8 a 10.");
            MainActivityTest.tap(activity, "PUBLICAR NOTIFICACIÓN");
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppStart.settle(1000);
            assertEquals("Notificación publicada.", ShadowToast.getTextOfLatestToast());

            run(driver, id);
            assertEquals(1, shadowOf(notifications).size());
            Notification shown = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals("Corte de agua", shown.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Sin agua en la nave de 8 a 10.", shown.extras.getString(Notification.EXTRA_TEXT));
            run(driver, id);
            assertEquals(1, shadowOf(notifications).size());
        }
        run(driver, id);
        WorkInfo info = WorkManager.getInstance(context).getWorkInfoById(id).get();
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
    }

    /** Runs the job once, off the main thread, which stays free for what DeviceRegistry.sync posts to it. */
    private static void run(TestDriver driver, UUID id) throws Exception {
        Thread thread = new Thread(() -> {
            driver.setPeriodDelayMet(id);
            driver.setAllConstraintsMet(id);
        });
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
    }
}
