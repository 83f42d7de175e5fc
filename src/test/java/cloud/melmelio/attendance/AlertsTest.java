/*
 * Drives the alerts side of the app through MainActivity's bridge, the push service and the poll
 * job, against the attendance server that AppHost starts. It checks what ends up in the Alerts
 * preferences, the JobScheduler and the alerts notification channel. Most tests begin with
 * watch(), which posts a watch call, answers the notification prompt and waits for the answer;
 * runJob() then runs PollJobService the way the scheduler would. Polls, pushes and unwatch all act
 * on the "nlast" preference, the mark that holds the highest alert id already handled. Server
 * requests are checked through the lines the server prints.
 */
package cloud.melmelio.attendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Watch, alert polling, push alerts, the push token and unwatch, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private Application app;
    /**
     * The Alerts preferences that watch fills and unwatch empties; the tests read the keys token,
     * device, lang, on, fcm and nlast directly from them.
     */
    private SharedPreferences watch;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        // Starts the server once per JVM and clears the lines it printed for earlier tests, so
        // served() only matches requests from this test.
        AppHost.server();
        app = RuntimeEnvironment.getApplication();
        watch = app.getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE);
        jobs = app.getSystemService(JobScheduler.class);
    }

    @Test
    public void watchStoresTheSettingsSchedulesThePollAndAsksForNotifications() throws Exception {
        MainActivity activity = AppHost.launch();
        String id = AppHost.post(activity, "watch",
                "{\"base\":\"" + AppHost.base + "\",\"token\":\"token-ali\",\"deviceId\":\"dev-7\",\"lang\":\"en\"}");
        // Watch raises the POST_NOTIFICATIONS prompt before it answers, so the answer can only be
        // awaited after the prompt is answered.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AppHost.answerPermissions(activity, true);

        JSONObject data = AppHost.answer(activity, id).getJSONObject("data");
        assertTrue(data.getBoolean("watching"));
        assertTrue(data.getBoolean("notifications"));
        assertEquals("token-ali", watch.getString("token", null));
        assertEquals("dev-7", watch.getString("device", null));
        assertEquals("en", watch.getString("lang", null));
        // A fresh watch sets the mark to -1, which the first poll sends as since=-1 so that every
        // alert is returned.
        assertEquals(-1, watch.getLong("nlast", 0));
        JobInfo job = jobs.getPendingJob(PollJobService.JOB_ID);
        assertEquals(PollJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
    }

    @Test
    public void theJobShowsEachNewAlertOnceAndAsksSinceTheServersLast() throws Exception {
        watch("token-ali", "ar", true);
        runJob();

        // With lang ar the server returns alerts 1 and 2, which have Arabic text, and last=3,
        // because alert 3 has only English text. The mark becomes 3 even though only two
        // notifications are shown.
        AppHost.served("GET /api/notifications/poll?since=-1&lang=ar", "token=token-ali", "device=dev-1");
        assertEquals(List.of("اجتماع", "تذكير بالدوام"), AppHost.alertTitles());
        assertEquals(3, watch.getLong("nlast", 0));

        runJob();
        // The second poll asks since=3 and gets no items, so the count of shown alerts stays at 2.
        AppHost.served("GET /api/notifications/poll?since=3&lang=ar");
        assertEquals(2, AppHost.alertTitles().size());
    }

    @Test
    public void unauthorizedPollTurnsWatchingOffAndCancelsTheJob() throws Exception {
        // token-unknown is not one of the server's tokens, so the poll gets 401 and watching is
        // torn down.
        watch("token-unknown", "ar", true);
        runJob();

        assertFalse(watch.getBoolean("on", true));
        assertNull(watch.getString("token", null));
        assertNull(jobs.getPendingJob(PollJobService.JOB_ID));
    }

    @Test
    public void aPushWithAnIdGoesThroughTheMarkAndOneWithoutIsShownDirectly() throws Exception {
        watch("token-ali", "en", true);
        HaderFcmService push = Robolectric.buildService(HaderFcmService.class).create().get();

        // Push 7 is above the mark of -1, so it is shown and the mark moves to 7. Push 5 is then
        // at or below 7 and is dropped. The push without an id is shown and leaves the mark as it
        // is.
        push.handleIntent(message("7", "Drill", "Fire drill at noon"));
        push.handleIntent(message("5", "Old", "at or below the mark"));
        push.handleIntent(message(null, "Hello", "no id"));
        assertEquals(List.of("Drill", "Hello"), AppHost.alertTitles());
        assertEquals(7, watch.getLong("nlast", 0));

        runJob();
        // The next poll asks since=7, which shows that a push and the job share the same mark.
        AppHost.served("GET /api/notifications/poll?since=7&lang=en");
    }

    @Test
    public void aNewPushTokenIsRegisteredWhileWatchingAndRemovedByUnwatch() throws Exception {
        MainActivity activity = watch("token-ali", "en", true);
        HaderFcmService push = Robolectric.buildService(HaderFcmService.class).create().get();

        push.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-10"));
        // The trailing space after the path keeps this from matching the /remove request that
        // unwatch sends later.
        AppHost.served("POST /api/push/app ", "token=token-ali", "device=dev-1",
                "\"token\":\"push-10\"", "\"lang\":\"en\"");
        // The server prints its push-token set after each successful push request.
        AppHost.served("push tokens: [push-10]");
        assertEquals("push-10", watch.getString("fcm", null));

        assertFalse(AppHost.call(activity, "unwatch", "{}").getJSONObject("data").getBoolean("watching"));
        AppHost.served("POST /api/push/app/remove", "token=token-ali", "\"token\":\"push-10\"");
        AppHost.served("push tokens: []");
        assertTrue(watch.getAll().isEmpty());
        assertNull(jobs.getPendingJob(PollJobService.JOB_ID));
    }

    @Test
    public void aRepeatedWatchKeepsTheMarkAndUnwatchClearsIt() throws Exception {
        MainActivity activity = watch("token-ali", "ar", true);
        runJob();
        assertEquals(3, watch.getLong("nlast", 0));

        // A repeated watch keeps the mark at 3 and does not reset it to -1, so alerts already
        // handled are not fetched again.
        watch("token-ali", "ar", true);
        assertEquals(3, watch.getLong("nlast", 0));
        AppHost.call(activity, "unwatch", "{}");
        assertFalse(watch.contains("nlast"));
    }

    @Test
    public void withoutNotificationPermissionNothingIsShownButTheMarkMoves() throws Exception {
        watch("token-ali", "ar", false);
        runJob();

        // The poll still runs when notifications are declined, and the mark still moves to 3, so
        // the skipped alerts are not asked for again.
        AppHost.served("GET /api/notifications/poll?since=-1&lang=ar");
        assertTrue(AppHost.alertTitles().isEmpty());
        assertEquals(3, watch.getLong("nlast", 0));
    }

    @Test
    public void pollMakesNoRequestWhileWatchingIsOff() throws Exception {
        // Base and token are stored but "on" is never set, so watching counts as off.
        watch.edit().putString("base", AppHost.base).putString("token", "token-ali").apply();

        assertEquals(0, PollJobService.poll(app));
        assertTrue(AppHost.servedLines().isEmpty());
    }

    /** The web UI's watch with device dev-1, after the notification prompt is answered. */
    private MainActivity watch(String token, String lang, boolean notifications) throws Exception {
        MainActivity activity = AppHost.launch();
        String id = AppHost.post(activity, "watch", "{\"base\":\"" + AppHost.base + "\",\"token\":\"" + token
                + "\",\"deviceId\":\"dev-1\",\"lang\":\"" + lang + "\"}");
        // When an earlier watch has already granted the permission, no prompt is raised and the
        // new activity has no request to answer.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            AppHost.answerPermissions(activity, notifications);
        }
        assertNotNull(jobs.getPendingJob(PollJobService.JOB_ID));
        assertEquals(notifications, AppHost.answer(activity, id).getJSONObject("data").getBoolean("notifications"));
        return activity;
    }

    /** Runs the poll job as JobScheduler runs it, and waits until it reports itself finished. */
    private void runJob() throws InterruptedException {
        PollJobService service = Robolectric.buildService(PollJobService.class).create().get();
        // Only the job id is filled in; the test needs nothing else from the parameters.
        JobParameters params = new JobParameters(null, null, PollJobService.JOB_ID, null, null, null, 0,
                false, false, false, null, null, null);
        // A true result means the poll carries on off the main thread. The loop below checks every
        // 20 ms, for up to 500 tries (about 10 seconds), whether the job has reported itself
        // finished.
        assertTrue(service.onStartJob(params));
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /** A push data message as the messaging host hands it to the service. */
    private static Intent message(String id, String title, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("title", title).putExtra("body", body);
        // The id extra is left out entirely when id is null, which is the case the service shows
        // without checking the mark.
        return id == null ? intent : intent.putExtra("id", id);
    }
}
