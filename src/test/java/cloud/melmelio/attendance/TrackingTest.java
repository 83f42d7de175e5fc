/*
 * Drives location tracking: the start, stop and status calls go through MainActivity's bridge, and
 * TrackerService is built directly with the extras that start gives it. track() starts the service
 * with the GPS and network providers both on or both off. fix() then feeds in a location, which
 * makes the service send POST /api/ping to the server that AppHost runs. The tests read the
 * outcome from the TrackerService preferences (on, token, lastCode and sent) and from the request
 * lines the server prints.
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
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start, location pings, stop and status, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * Start asks for both location permissions in a single prompt, in this order.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private Application app;
    private SharedPreferences tracker;

    @Before
    public void setUp() throws Exception {
        // Starts the server once per JVM and clears its earlier lines, so served() only sees this
        // test's requests.
        AppHost.server();
        app = RuntimeEnvironment.getApplication();
        tracker = app.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);
    }

    @Test
    public void startAsksLocationThenNotificationsAndStartsTheServiceInTheForeground() throws Exception {
        MainActivity activity = AppHost.launch();
        String id = AppHost.post(activity, "start", "{\"base\":\"" + AppHost.base
                + "\",\"token\":\"token-ali\",\"deviceId\":\"dev-3\",\"intervalSec\":5}");
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AppHost.answerPermissions(activity, true);
        // The notifications prompt comes only after location is granted. Declining it still lets
        // tracking start.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        AppHost.answerPermissions(activity, false);

        assertTrue(AppHost.answer(activity, id).getJSONObject("data").getBoolean("running"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackerService.class.getName(), started.getComponent().getClassName());
        assertEquals("dev-3", started.getStringExtra("device"));
        // intervalSec 5 is below the floor of 15, so it arrives as 15.
        assertEquals(15, started.getIntExtra("interval", 0));
        // Creating the service with the started intent and running onStartCommand is what puts it
        // in the foreground with a notification.
        TrackerService service = Robolectric.buildService(TrackerService.class, started)
                .create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(tracker.getBoolean("on", false));
    }

    @Test
    public void startRejectsWithoutBaseOrTokenAndWhenLocationIsDenied() throws Exception {
        MainActivity activity = AppHost.launch();
        // A missing token or a missing base is rejected at once, with no prompt to answer.
        JSONObject noToken = AppHost.call(activity, "start", "{\"base\":\"" + AppHost.base + "\"}");
        assertEquals("base and token are required", noToken.getJSONObject("error").getString("message"));
        assertFalse(AppHost.call(activity, "start", "{\"token\":\"token-ali\"}").getBoolean("success"));

        String id = AppHost.post(activity, "start", "{\"base\":\"" + AppHost.base + "\",\"token\":\"token-ali\"}");
        // Declining location rejects with code "denied" and starts no service.
        AppHost.answerPermissions(activity, false);
        JSONObject denied = AppHost.answer(activity, id);
        assertEquals("denied", denied.getJSONObject("error").getString("code"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theIntervalIsClampedTo15To300AndDefaultsTo30() throws Exception {
        // Granting all permissions beforehand means start raises no prompt, so call() alone gets
        // the answer.
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AppHost.launch();
        // 600 is above the ceiling and is clamped to 300; when intervalSec is left out, the
        // default is 30.
        AppHost.call(activity, "start", "{\"base\":\"" + AppHost.base + "\",\"token\":\"t\",\"intervalSec\":600}");
        assertEquals(300, shadowOf(app).getNextStartedService().getIntExtra("interval", 0));
        AppHost.call(activity, "start", "{\"base\":\"" + AppHost.base + "\",\"token\":\"t\"}");
        assertEquals(30, shadowOf(app).getNextStartedService().getIntExtra("interval", 0));
    }

    @Test
    public void aFixIsPingedOncePerIntervalAndRecorded() throws Exception {
        track(AppHost.base, "token-ali", true);
        fix(LocationManager.GPS_PROVIDER);
        // A second fix, from the network provider and within the same 15 s interval, sends no
        // second ping, so sent stays at 1.
        fix(LocationManager.NETWORK_PROVIDER);

        // This ping body carries no "since", so the server answers with no items and last=-1.
        assertTrue(AppHost.served("POST /api/ping", "token=token-ali", "device=dev-4", "\"lat\":24.7")
                .endsWith("-> 200 {\"items\":[],\"last\":-1}"));
        assertEquals(200, tracker.getInt("lastCode", 0));
        assertEquals(1, tracker.getInt("sent", 0));
    }

    @Test
    public void aPingWhileWatchingShowsTheReplyItemsAsNotifications() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With watching on, lang en and a mark of 1, the ping carries since=1 and lang=en. The
        // server answers with alerts 2 and 3 in English; alert 1 is at the mark and is left out.
        app.getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("on", true).putString("lang", "en").putLong("nlast", 1).apply();
        track(AppHost.base, "token-ali", true);
        fix(LocationManager.GPS_PROVIDER);

        AppHost.served("POST /api/ping", "\"since\":1,\"lang\":\"en\"");
        assertEquals(List.of("Meeting", "Parking"), AppHost.alertTitles());
    }

    @Test
    public void unauthorizedOrRefusedTrackingStopsTrackingAndClearsTheToken() throws Exception {
        // token-unknown gets 401 and token-refused gets 403. Both responses turn tracking off,
        // clear the token and stop the service.
        for (String token : new String[] {"token-unknown", "token-refused"}) {
            TrackerService service = track(AppHost.base, token, true);
            fix(LocationManager.GPS_PROVIDER);

            AppHost.served("POST /api/ping", "token=" + token);
            assertFalse(tracker.getBoolean("on", true));
            assertNull(tracker.getString("token", null));
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void aFailedRequestRecordsMinusOneAndNoProviderMinusTwo() throws Exception {
        int closed;
        // Opening and closing a socket on port 0 gives a port with nothing listening on it. The
        // ping's connection then fails, lastCode becomes -1, sent stays at 0, and tracking stays
        // on.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        track("http://127.0.0.1:" + closed, "token-ali", true);
        fix(LocationManager.GPS_PROVIDER);
        assertEquals(-1, tracker.getInt("lastCode", 0));
        assertEquals(0, tracker.getInt("sent", 0));
        assertTrue(tracker.getBoolean("on", false));

        // With both providers off, the service records -2 as soon as it starts, without any fix.
        track(AppHost.base, "token-ali", false);
        assertEquals(-2, tracker.getInt("lastCode", 0));
    }

    @Test
    public void stopMarksTrackingOffAndStopsTheService() throws Exception {
        track(AppHost.base, "token-ali", true);
        MainActivity activity = AppHost.launch();

        // Stop answers running=false, stops TrackerService, turns "on" off and removes the stored
        // token.
        assertFalse(AppHost.call(activity, "stop", "{}").getJSONObject("data").getBoolean("running"));
        assertEquals(TrackerService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(tracker.getBoolean("on", true));
        assertNull(tracker.getString("token", null));
    }

    @Test
    public void statusReportsTheRecordedPing() throws Exception {
        long before = System.currentTimeMillis();
        track(AppHost.base, "token-ali", true);
        fix(LocationManager.GPS_PROVIDER);
        MainActivity activity = AppHost.launch();

        JSONObject status = AppHost.call(activity, "status", "{}").getJSONObject("data");
        assertTrue(status.getBoolean("running"));
        // lastPingAt is a wall-clock time in milliseconds, so it must not be earlier than the time
        // taken before tracking started.
        assertTrue(status.getLong("lastPingAt") >= before);
        assertEquals(200, status.getInt("lastCode"));
        assertEquals(1, status.getInt("sent"));
    }

    /** Starts TrackerService as Android does after start, with GPS and network on, or neither. */
    private TrackerService track(String base, String token, boolean providers) {
        // Location must already be granted when the service is created, because otherwise it has
        // no permission to request fixes.
        shadowOf(app).grantPermissions(LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, providers);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providers);
        Intent intent = new Intent(app, TrackerService.class).putExtra("base", base)
                .putExtra("token", token).putExtra("device", "dev-4").putExtra("interval", 15);
        return Robolectric.buildService(TrackerService.class, intent).create().startCommand(0, 1).get();
    }

    /** A fix, delivered as the location service delivers it; the ping it causes is awaited. */
    private void fix(String provider) {
        Location loc = new Location(provider);
        // The latitude of 24.7 is the value the ping tests look for in the request body as
        // "lat":24.7.
        loc.setLatitude(24.7);
        loc.setLongitude(46.7);
        loc.setAccuracy(8);
        loc.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(loc);
        AppHost.idle();
    }
}
