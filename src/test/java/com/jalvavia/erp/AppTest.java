/*
 * Robolectric tests that drive the app against the in-process Portal. Each test gets a synchronous
 * test WorkManager, a granted notification permission, and a reset portal. The portal has a staff
 * session "staff", a non-staff session "customer", one message from "920" and one alert. Sign-in
 * is faked by writing the cookie straight into the shared preferences, where MainActivity would
 * have put it. The service and receiver post notifications from background threads, so assertions
 * on them go through await.
 */
package com.jalvavia.erp;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import androidx.core.app.RemoteInput;
import androidx.work.*;
import androidx.work.testing.*;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import stubs.Portal;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(AlertWorker.PREFS, 0);

    @Before public void setUp() throws Exception {
        // Must run before anything touches WorkManager. The synchronous executor makes enqueued
        // work run inside the TestDriver calls.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        // start returns at once if the server is already running, so tests share one server, and
        // reset clears its data between them.
        Portal.start();
        Portal.reset();
        Portal.sessions.put("staff", true);
        Portal.sessions.put("customer", false);
        Portal.messages.add(new String[]{"920", "Ali", "Ready?"});
        Portal.alerts.add(new String[]{"File", "Ready"});
    }

    @Test public void launchShowsPortalAndSchedulesAlerts() throws Exception {
        MainActivity a = launch(null);
        // The second launch checks that scheduling again still leaves exactly one unique "alerts"
        // work.
        launch(null);
        // The tests expect BuildConfig.ERP_HOST to be erp.example.
        assertEquals("https://erp.example/portal/", shadowOf(a.web).getLastLoadedUrl());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get().size());
        assertEquals(POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // BRAND must stay equal to @color/brand.
        assertEquals(MainActivity.BRAND, app.getColor(R.color.brand));
    }

    @Test public void signInHandsSessionToBackground() throws Exception {
        MainActivity a = launch(null);
        CookieManager.getInstance().setCookie("https://erp.example", "sessionid=staff");
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.HOME);
        assertEquals("sessionid=staff", prefs.getString("cookie", null));
        assertEquals(StaffService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // After one signed-in page load the test expects two enqueued work requests, from schedule
        // at launch and from checkNow.
        assertEquals(2, WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().size());
    }

    @Test public void newAlertsBecomeNotifications() throws Exception {
        // A customer session is enough here because the portal answers alerts before its
        // staff-only check.
        signIn("customer");
        AlertWorker.schedule(app);
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alerts").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // The first run meets the single setup alert and only records it. The next run sees alerts
        // 2 and 3, posts two notifications, and stores the portal's "last" of 3.
        driver.setAllConstraintsMet(id);                  // first run only syncs
        Portal.alerts.add(new String[]{"Card", "Ready"});
        Portal.alerts.add(new String[]{"Plate", "Ready"});
        driver.setPeriodDelayMet(id);
        driver.setAllConstraintsMet(id);
        assertEquals(2, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertEquals(3, prefs.getLong("last_alert", 0));
    }

    @Test public void tapOpensItsPage() {
        assertEquals(MainActivity.HOME + "7", shadowOf(launch(Uri.parse(MainActivity.HOME + "7")).web).getLastLoadedUrl());
    }

    @Test public void backWalksHistoryThenLeaves() {
        MainActivity a = launch(null);
        // With two entries, the first back goes back one page; the second finds no history and
        // finishes.
        shadowOf(a.web).pushEntryToHistory(MainActivity.HOME);
        shadowOf(a.web).pushEntryToHistory(MainActivity.HOME + "7");
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void staffInboxPostsMessagesAndStopsForNonStaff() throws Exception {
        signIn("staff");
        // A marker of 1 skips the first-poll sync and the setup message (id 1), so only Sara's
        // message (id 2) is posted.
        prefs.edit().putLong("last_wa", 1).commit();
        Portal.messages.add(new String[]{"921", "Sara", "Hello"});
        StaffService s = Robolectric.buildService(StaffService.class).create().startCommand(0, 1).get();
        await(() -> note("921") != null);
        // Interrupts the poller so it stops before the customer session is stored below.
        s.onDestroy();
        Notification n = note("921");
        assertEquals("Sara: Hello", n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        Intent i = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Concatenating the values checks the target receiver and both extras in one assertion.
        assertEquals(ReplyReceiver.class.getName() + "921Sara", i.getComponent().getClassName() + i.getStringExtra("p") + i.getStringExtra("name"));
        signIn("customer");
        // The customer session gets 403, so the service is expected to stop itself.
        StaffService c = Robolectric.buildService(StaffService.class).create().startCommand(0, 1).get();
        await(() -> shadowOf(c).isStoppedBySelf());
    }

    @Test public void replyFromNotificationReachesPortal() throws Exception {
        signIn("staff");
        assertEquals("\u2714 Sent: Yes", reply("920", "Yes"));
        assertArrayEquals(new String[]{"920", "Yes"}, Portal.replies.get(0));
        // 929 has no conversation, so the portal's 400 error text is expected to reach the result
        // notification.
        assertEquals("\u2716 No conversation with 929", reply("929", "Hi"));
    }

    private MainActivity launch(Uri data) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setData(data)).setup().get();
    }

    private void signIn(String session) { prefs.edit().putString("cookie", "sessionid=" + session).commit(); }

    private Notification note(String p) { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(StaffService.idOf(p)); }

    private String reply(String p, String text) throws Exception {
        Bundle typed = new Bundle();
        typed.putCharSequence("reply_text", text);
        Intent i = new Intent(app, ReplyReceiver.class).putExtra("p", p).putExtra("name", "Ali");
        // Mimics the notification framework by attaching the typed text under "reply_text", the
        // key show uses.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("reply_text").build()}, i, typed);
        app.sendBroadcast(i);
        // Idling the main looper delivers the broadcast, and its background work then posts
        // through await.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        await(() -> note(p) != null);
        return note(p).extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Checks up to 200 times, 25 ms apart (about 5 seconds), then asserts the final state.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {   // background threads post
        for (int t = 0; t < 200 && !done.getAsBoolean(); t++) Thread.sleep(25);
        assertTrue(done.getAsBoolean());
    }
}
