/*
 * Runs a foreground location service that posts the device position to a server at a throttled
 * rate and records each outcome in shared preferences. onStartCommand saves credentials from the
 * launching intent or reuses saved ones, promotes the service to foreground, then listen registers
 * the GPS and network providers on a private looper thread. Each fix reaches onLocationChanged,
 * which drops fixes that arrive too soon and queues send on that same thread. send reads the
 * credentials back from preferences, posts a JSON body, passes 200 responses to Alerts.handle, and
 * calls stopTracking on a 401 or a matching 403, which clears the token so later restarts stop at
 * once.
 */
package cloud.melmelio.attendance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Foreground location tracker. A single LocationManager feed drives periodic
 * pings to the server (via the credentials saved at Start); successful
 * responses are handed to {@link Alerts}.
 */
public class TrackerService extends Service implements LocationListener {

    static final String PREFS = "tracker";
    static final String CHANNEL = "tracking";
    private static final int NOTE_ID = 4711;

    private LocationManager lm;
    private Handler handler;
    private HandlerThread thread;
    /**
     * Wall-clock time of the last accepted fix; because it starts at 0, the first fix always
     * passes the throttle.
     */
    private long lastSent = 0;
    private int interval = 30; // seconds

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Only a launch carrying a token overwrites the stored settings and resets the sent
        // counter; a sticky restart arrives with a null intent and falls through to the saved
        // values.
        if (intent != null && intent.hasExtra("token")) {
            // fresh start from the Activity — remember the credentials
            sp.edit()
              .putString("base",  intent.getStringExtra("base"))
              .putString("token", intent.getStringExtra("token"))
              .putString("device", intent.getStringExtra("device"))
              .putInt("interval", intent.getIntExtra("interval", 30))
              .putBoolean("on", true)
              .putInt("sent", 0)
              .apply();
        }

        // Restarted without an intent — do we still have valid credentials?
        if (!sp.getBoolean("on", false) || sp.getString("token", null) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        interval = sp.getInt("interval", 30);

        try {
            goForeground();
        } catch (Exception e) {
            // Foreground start failed — stop quietly instead of crashing.
            stopSelf();
            return START_NOT_STICKY;
        }

        listen();
        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // the null-intent path above reads everything from preferences.
        return START_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.tracking_channel), NotificationManager.IMPORTANCE_LOW));

        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.tracking_title))
                .setContentText(getString(R.string.tracking_text))
                .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();

        // Android 10 and later take the location foreground type as a third argument; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
            startForeground(NOTE_ID, n);
    }

    private void listen() {
        // The looper thread is created once and reused when onStartCommand runs again.
        if (thread == null) {
            thread = new HandlerThread("tracker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Removing first keeps a repeated start from registering this listener twice per provider.
        try { lm.removeUpdates(this); } catch (Exception ignored) {} // no double-register

        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        boolean any = false;
        for (String p : providers) {
            // A SecurityException, such as missing location permission, ends tracking entirely,
            // while any other per-provider failure just skips that provider.
            try {
                if (lm.isProviderEnabled(p)) {
                    // Passing the tracker looper delivers fixes on the background thread; a
                    // minimum distance of 0 leaves all throttling to onLocationChanged.
                    lm.requestLocationUpdates(p, interval * 1000L, 0, this, thread.getLooper());
                    any = true;
                }
            } catch (SecurityException e) { stopTracking(); return; }
            catch (Exception ignored) {}
        }
        // lastCode -2 records that no provider was enabled, distinct from the -1 that send stores
        // for a failed ping.
        if (!any) getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt("lastCode", -2).apply();
    }

    @Override public void onLocationChanged(Location loc) {
        // At most one ping per interval (3 s slack) so a fast provider can't flood.
        long now = System.currentTimeMillis();
        // With interval 30 the cutoff is 27000 ms, so a fix 26 s after the last send is dropped
        // and one at 27 s passes; an interval of 3 or less gives a cutoff of zero or below,
        // letting every fix through.
        if (now - lastSent < interval * 1000L - 3000) return;
        lastSent = now;
        // The post lands on the same looper that delivers fixes, so sends run one at a time in
        // arrival order.
        handler.post(() -> send(loc));
    }

    private void send(Location loc) {
        SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        String base  = sp.getString("base", null);
        String token = sp.getString("token", null);
        if (base == null || token == null) return;

        int code = -1;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/api/ping").openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(10000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            String devId = sp.getString("device", "");
            if (devId != null && !devId.isEmpty()) c.setRequestProperty("X-Device-Id", devId);

            // Watch bridge state (since-cursor + lang) rides along on the same ping.
            SharedPreferences watchPrefs = getSharedPreferences(Alerts.PREFS, MODE_PRIVATE);
            // When the watch bridge is on, the body gains since from nlast (default -1) and a lang
            // forced to either en or ar.
            String watch = watchPrefs.getBoolean("on", false)
                    ? ",\"since\":" + watchPrefs.getLong("nlast", -1)
                      + ",\"lang\":\"" + ("en".equals(watchPrefs.getString("lang", "ar")) ? "en" : "ar") + "\""
                    : "";

            // Because the ternary mixes float and int, a fix without accuracy is written as
            // "acc":0.0; mock appears only when isMock is true.
            byte[] body = ("{\"lat\":" + loc.getLatitude()
                    + ",\"lng\":" + loc.getLongitude()
                    + ",\"acc\":" + (loc.hasAccuracy() ? loc.getAccuracy() : 0)
                    + (isMock(loc) ? ",\"mock\":true" : "")
                    + watch + "}")
                    .getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            code = c.getResponseCode();
            // Codes of 400 and up are read from the error stream so resp holds the server's error
            // body.
            String resp = read(code >= 400 ? c.getErrorStream() : c.getInputStream());

            // The stop check that follows treats a 403 as a refusal only when the body contains
            // the Arabic marker text; its early return skips the bookkeeping below, though finally
            // still disconnects.
            if (code == 200) Alerts.handle(this, resp);
            // unauthorized or tracking refused → stop the tracker
            if (code == 401 || (code == 403 && resp.contains("التتبع"))) { stopTracking(); return; }
        } catch (Exception e) {
            code = -1;
        } finally {
            if (c != null) c.disconnect();
        }

        // lastCode holds the HTTP code or -1 for an exception, and sent counts only 200 responses
        // since the last fresh start.
        sp.edit().putLong("lastPingAt", System.currentTimeMillis()).putInt("lastCode", code)
          .putInt("sent", sp.getInt("sent", 0) + (code == 200 ? 1 : 0)).apply();
    }

    /** Mock-location flag. */
    static boolean isMock(Location l) {
        try {
            // Android 12 and later use isMock, older releases isFromMockProvider; any exception
            // counts as not mocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return l.isMock();
            return l.isFromMockProvider();
        } catch (Exception e) { return false; }
    }

    /**
     * Returns an empty string for a null stream or any read error; the loop stops once 8192 or
     * more bytes are buffered, so up to one extra 1024-byte chunk can land past that mark.
     */
    private static String read(InputStream in) {
        if (in == null) return "";
        try (in; ByteArrayOutputStream o = new ByteArrayOutputStream()) {
            byte[] b = new byte[1024]; int n;
            while ((n = in.read(b)) > 0 && o.size() < 8192) o.write(b, 0, n);
            return o.toString("UTF-8");
        } catch (Exception e) { return ""; }
    }

    private void stopTracking() {
        // Clearing on and removing the token make any later restart stop at the credential check
        // in onStartCommand.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).remove("token").apply();
        stopForeground(true);
        stopSelf();
    }

    @Override public void onDestroy() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        // quitSafely lets sends already queued run before the looper ends.
        if (thread != null) thread.quitSafely();
        super.onDestroy();
    }
    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
}
