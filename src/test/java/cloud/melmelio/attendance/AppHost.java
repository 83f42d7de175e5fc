package cloud.melmelio.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host side of the tests: launches MainActivity as Android does, posts plugin calls to the
 * bridge as the web UI's JavaScript does, and runs the server stand-in from stubs/.
 */
final class AppHost {
    private static int callbacks;
    private static Process server;
    private static final List<String> served = new ArrayList<>();
    static String base;

    private AppHost() {}

    /** Launches MainActivity; the WebView provider package is the host's, as on a device. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a Tracker call and returns the answer sent to the page. */
    static JSONObject call(MainActivity activity, String method, String options) throws Exception {
        return answer(activity, post(activity, method, options));
    }

    /** Posts a Tracker call as native-bridge.js does and returns its callback id. */
    static String post(MainActivity activity, String method, String options) {
        String id = String.valueOf(++callbacks);
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"Tracker\",\"methodName\":\""
                        + method + "\",\"options\":" + options + "}");
        idle();
        return id;
    }

    /** Waits for the answer to a posted call, as the page receives it. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                if (answer.getString("callbackId").equals(id)) return answer;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** Answers the last permission prompt; granted permissions are granted to the app first. */
    static void answerPermissions(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, granted ? 0 : -1);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    /** Starts the stand-in once, on a free port; each test sees only the requests served after this. */
    static synchronized void server() throws Exception {
        if (server == null) {
            server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/AttendanceServer.java", "0").redirectErrorStream(true).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader out = new BufferedReader(
                    new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            base = first.substring(first.indexOf("http://"));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        synchronized (served) { served.add(line); served.notifyAll(); }
                    }
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }
        synchronized (served) { served.clear(); }
    }

    /** Waits for the stand-in to print a line holding all the parts, and returns it. */
    static String served(String... parts) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        synchronized (served) {
            while (System.currentTimeMillis() < until) {
                for (String line : served) {
                    boolean all = true;
                    for (String part : parts) all &= line.contains(part);
                    if (all) return line;
                }
                served.wait(200);
            }
            throw new AssertionError("the stand-in served no " + String.join(" ", parts) + " in " + served);
        }
    }

    /** The lines the stand-in printed so far. */
    static List<String> servedLines() {
        synchronized (served) { return new ArrayList<>(served); }
    }

    /** The titles shown on the alerts channel, sorted. */
    static List<String> alertTitles() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(nm).getAllNotifications().stream()
                .filter(n -> Alerts.CHANNEL.equals(n.getChannelId()))
                .map(n -> n.extras.getString(Notification.EXTRA_TITLE)).sorted().collect(Collectors.toList());
    }
}
