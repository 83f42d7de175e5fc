/*
 * Launches MainActivity through AppHost and checks three things: how the bridge is set up, how the
 * WebView handles download links, and the Tracker plugin's two battery calls. Each test launches
 * its own activity and sends calls through the same bridge path the web page uses. None of these
 * tests start or need the attendance server.
 */
package cloud.melmelio.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The launch, download links and the battery methods. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchBuildsTheBridgeWithTrackerAndLoadsThePageFromAssets() throws Exception {
        MainActivity activity = AppHost.launch();
        WebView webView = activity.getBridge().getWebView();

        assertNotNull(activity.getBridge().getPlugin("Tracker"));
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("https://localhost", url.replaceAll("/$", ""));
        // Asking the WebView client for index.html returns the bundled asset, whose text must
        // reference Capacitor.Plugins.Tracker.
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, get("https://localhost/index.html"));
        assertTrue(read(page.getData()).contains("Capacitor.Plugins.Tracker"));
        assertTrue(AppHost.call(activity, "status", "{}").getBoolean("success"));
    }

    @Test
    public void httpsDownloadOpensAnOutsideAppAndOtherSchemesAreIgnored() {
        MainActivity activity = AppHost.launch();
        WebView webView = activity.getBridge().getWebView();

        // A plain http link starts nothing; only https links are handed to another app.
        shadowOf(webView).getDownloadListener()
                .onDownloadStart("http://example.com/a.pdf", "", "", "application/pdf", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(webView).getDownloadListener()
                .onDownloadStart("https://example.com/a.pdf", "", "", "application/pdf", 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/a.pdf", opened.getDataString());
    }

    @Test
    public void batteryStatusAnswersIgnoringAndLowercaseMaker() throws Exception {
        MainActivity activity = AppHost.launch();
        // The maker is set in mixed case and must come back lowercased as "xiaomi".
        ShadowBuild.setManufacturer("Xiaomi");
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(activity.getPackageName(), true);

        JSONObject data = AppHost.call(activity, "batteryStatus", "{}").getJSONObject("data");
        assertTrue(data.getBoolean("ignoring"));
        assertEquals("xiaomi", data.getString("maker"));
    }

    @Test
    public void openBatterySettingsStartsTheFirstScreenThatOpensElseRejects() throws Exception {
        MainActivity activity = AppHost.launch();
        // With checkActivities on, starting an intent that no activity resolves throws. While no
        // settings screen is registered, the call therefore rejects with "could not open
        // settings".
        shadowOf(activity.getApplication()).checkActivities(true);

        JSONObject none = AppHost.call(activity, "openBatterySettings", "{}");
        assertFalse(none.getBoolean("success"));
        assertEquals("could not open settings", none.getJSONObject("error").getString("message"));

        // Registering a resolver for ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS makes that screen
        // the one that opens, so the call succeeds and starts it.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BatterySettings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        assertTrue(AppHost.call(activity, "openBatterySettings", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * A minimal main-frame GET request for shouldInterceptRequest, where only the URL varies.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Reads the whole intercepted response into a UTF-8 string so it can be searched.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
