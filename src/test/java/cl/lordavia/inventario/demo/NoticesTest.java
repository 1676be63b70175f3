/*
 * Robolectric tests of two notices, id 302 for low stock and 303 for expiry. They are reached
 * three ways: the app's refresh after entering the demo, the SyncJob background job scheduled as
 * job 301, and StockNotifications.check fed a hand-built state. The stock path keeps an
 * alertCursor in Api's preferences, and each expiry bucket is posted once. forget therefore wipes
 * that storage before each test.
 */
package cl.lordavia.inventario.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** Stock and expiry notices, from the app's refresh and from the background job, and their rules. */
public class NoticesTest extends Screen {
    /**
     * The runtime permission Android requires before an app may post notifications.
     */
    static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";
    Application context() { return RuntimeEnvironment.getApplication(); }
    NotificationManager notices() { return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE); }
    /**
     * Returns null when no notification with that id is posted, so tests can assert that a notice
     * is gone.
     */
    String text(int id) { Notification n = shadowOf(notices()).getNotification(id); return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT); }

    @Test public void enteringPostsEachNoticeOnceAndANoticeOpensItsPage() throws Exception {
        shadowOf(context()).grantPermissions(PERMISSION);
        launch(true);
        assertEquals("14 productos necesitan reposición. Revisa tu lista de compras.", text(302));
        assertEquals("7 productos vencidos o próximos a vencer. Revisa qué consumir primero.", text(303));
        Intent stock = shadowOf(shadowOf(notices()).getNotification(302).contentIntent).getSavedIntent(), expiry = shadowOf(shadowOf(notices()).getNotification(303).contentIntent).getSavedIntent();
        // After the first posting, another refresh over the same data posts nothing.
        notices().cancelAll(); app.refresh(); settle();
        assertEquals(0, shadowOf(notices()).size());
        useOne("Leche");
        // Leche starts at 4, so using one leaves 3, and the single low product gets its own line
        // instead of the count summary.
        assertEquals("Leche: quedan 3", text(302));
        // The saved content intents, delivered as new intents, must open the shopping list and the
        // expiring page.
        controller.newIntent(stock);
        assertEquals("Lista de compras", app.pageTitle.getText().toString());
        controller.newIntent(expiry);
        assertEquals("Por vencer", app.pageTitle.getText().toString());
    }

    @Test public void enteringSchedulesTheSyncAndAsksForNotices() throws Exception {
        launch(true);
        JobInfo job = ((JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(301);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.getMinPeriodMillis(), job.getIntervalMillis());
        // Entering asks for the notification permission, and nothing is posted until it is
        // granted.
        assertArrayEquals(new String[]{PERMISSION}, shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(notices()).size());
        shadowOf(context()).grantPermissions(PERMISSION);
        assertFalse(runSyncJob().getIsRescheduleNeeded());
        assertEquals("14 productos necesitan reposición. Revisa tu lista de compras.", text(302));
        // With the stored data wiped, the job still finishes without asking for a reschedule and
        // posts nothing.
        notices().cancelAll(); Api.clear();
        ShadowJobService job2 = runSyncJob();
        assertTrue(job2.getIsJobFinished()); assertFalse(job2.getIsRescheduleNeeded());
        assertEquals(0, shadowOf(notices()).size());
    }

    ShadowJobService runSyncJob() throws Exception {
        SyncJob job = Robolectric.setupService(SyncJob.class);
        assertTrue(job.onStartJob(null));
        // onStartJob returned true, so the job finishes later; this waits up to 250 × 20 ms, about
        // 5 s.
        for (int i = 0; i < 250 && !shadowOf(job).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(job).getIsJobFinished());
        return shadowOf(job);
    }

    @Before public void forget() { Api.clear(); }

    /**
     * Builds one product, Leche with id 1 and minimum 3, at the given quantity and expiry, plus
     * one alert per given id, all for product 1.
     */
    static JSONObject state(String today, double qty, String expiry, long... alerts) throws Exception {
        JSONArray list = new JSONArray(); for (long id : alerts) list.put(new JSONObject().put("id", id).put("product_id", 1));
        return new JSONObject().put("today", today).put("alerts", list)
                .put("products", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Leche").put("qty", qty).put("minimum", 3).put("expiry", expiry)));
    }

    @Test public void stockCursorWaitsWhileNoticesAreOffAndTheNoticeLeavesWhenRestocked() throws Exception {
        shadowOf(context()).grantPermissions(PERMISSION);
        shadowOf(notices()).setNotificationsEnabled(false);
        // While notifications are off the cursor stays at 0, so alert 1 is still new once they are
        // turned back on.
        StockNotifications.check(context(), state("2026-01-01", 1, "", 1));
        assertEquals(0, Api.prefs(context()).getLong("alertCursor", 0));
        shadowOf(notices()).setNotificationsEnabled(true);
        StockNotifications.check(context(), state("2026-01-01", 1, "", 1));
        assertEquals("Leche: quedan 1", text(302));
        assertEquals(1, Api.prefs(context()).getLong("alertCursor", 0));
        // Quantity 2 is still under the minimum of 3, so the notice stays; at 5 the product is
        // restocked and the notice is removed.
        StockNotifications.check(context(), state("2026-01-01", 2, "", 1));
        assertNotNull(text(302));
        StockNotifications.check(context(), state("2026-01-01", 5, "", 1));
        assertNull(text(302));
    }

    @Test public void eachExpiryBucketIsNotifiedOnce() throws Exception {
        shadowOf(context()).grantPermissions(PERMISSION);
        // Against expiry 2026-01-10, 01-07 falls 3 days before, 01-10 on the same day and 01-11
        // after it. Each is posted on the first check and not again after being cancelled.
        String[][] days = {{"2026-01-07", "Leche · vence en 3 días"}, {"2026-01-10", "Leche · vence hoy"}, {"2026-01-11", "Leche · fecha vencida"}};
        for (String[] day : days) {
            StockNotifications.check(context(), state(day[0], 5, "2026-01-10"));
            assertEquals(day[1], text(303));
            notices().cancelAll();
            StockNotifications.check(context(), state(day[0], 5, "2026-01-10"));
            assertNull(text(303));
        }
        // An expiry two months away posts no notice at all.
        StockNotifications.check(context(), state("2026-01-11", 5, "2026-03-10"));
        assertEquals(0, shadowOf(notices()).size());
    }
}
