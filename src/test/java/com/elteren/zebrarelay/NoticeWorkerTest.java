package com.elteren.zebrarelay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeWorkerTest {
    @Test
    public void newNoticesBecomeNotificationsOnceAndAnUnreachableEndpointRetries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).setTaskExecutor(new SynchronousExecutor()).build());
        // The notice endpoint: the notices whose id is above the since cursor.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18782), 0);
        server.createContext("/api.php", exchange -> {
            long since = Long.parseLong(exchange.getRequestURI().getQuery().replace("since=", ""));
            String body = since >= 2 ? "{\"notices\":[]}"
                    : "{\"notices\":[{\"id\":1,\"title\":\"Aviso 1\",\"message\":\"Corte\"},{\"id\":2,\"title\":\"Aviso 2\",\"message\":\"Obras\"}]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        MainActivityTest.start();
        UUID id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(NoticeManager.WORK).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        try {
            run(driver, id);
            assertEquals(2, shadowOf(notifications).size());
            run(driver, id);
            assertEquals(2, shadowOf(notifications).size());
        } finally {
            server.stop(0);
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
