/*
 * Hosts the web UI. It registers the Tracker plugin before the bridge is built and sends https
 * downloads from the web view to an outside app.
 */
package cloud.melmelio.attendance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge, or the web code
        // cannot reach Tracker.
        registerPlugin(TrackerPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /**
     * روابط التنزيل في WebView (https فقط) تُفتح في تطبيق خارجي.
     * يُربط في onStart بعد إنشاء الجسر داخل super.onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        WebView webView = getBridge().getWebView();
        // Set again on every onStart, replacing the previous listener.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Any URL that is not https, such as http, data or blob, is ignored.
            if (url == null || !url.startsWith("https://")) return;
            try {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(view);
            } catch (Exception ignored) {
                // لا يوجد ما يفتح الرابط
            }
        });
    }
}
