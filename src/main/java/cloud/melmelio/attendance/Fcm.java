/*
 * Registers this device's push token with the alert server and removes it again, and does nothing
 * when push messaging is not configured. refresh asks the messaging library for the current token
 * and passes it to register, which HaderFcmService also calls when the token changes. register
 * reads its settings from the shared "watch" preferences, so it does nothing until
 * TrackerPlugin.watch has stored them. unregister takes its values as arguments because its caller
 * clears those preferences right afterwards. Every request goes through post, which runs on a new
 * thread and discards the result.
 */
package cloud.melmelio.attendance;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * تسليم اللحظي عبر FCM (اختياري). إن لم يكن Firebase مُهيّأً فكل الدوال هنا
 * تتراجع بصمت.
 */
final class Fcm {

    private Fcm() {}

    /** هل Firebase مُهيّأ؟ */
    static boolean available(Context ctx) {
        try {
            // True when an app instance already exists or one can be built from the bundled
            // configuration; a null result or any exception counts as not configured.
            return !FirebaseApp.getApps(ctx).isEmpty()
                    || FirebaseApp.initializeApp(ctx) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** يجلب رمز FCM الحالي ويسجّله في الخادم (عند توفّر المشروع). */
    static void refresh(Context ctx) {
        if (!available(ctx)) return;
        try {
            // The token arrives asynchronously, so register checks the preferences as they are
            // when the task completes, not when refresh was called.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    register(ctx, task.getResult());
                }
            });
        } catch (Exception ignored) {}
    }

    /** يسجّل رمز FCM لدى الخادم. */
    static void register(Context ctx, String fcmToken) {
        SharedPreferences p = ctx.getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE);
        String base = p.getString("base", null);
        String token = p.getString("token", null);
        // Needs watching turned on and both server values stored; otherwise the token is not even
        // saved locally.
        if (!p.getBoolean("on", false) || base == null || token == null || fcmToken == null) return;
        // unwatch reads this saved value and passes it to unregister.
        p.edit().putString("fcm", fcmToken).apply(); // نتذكّره لإزالته عند الإيقاف
        JSONObject body = new JSONObject();
        try {
            body.put("token", fcmToken)
                .put("lang", p.getString("lang", "ar"))
                .put("device", p.getString("device", ""));
        } catch (Exception ignored) {}
        // The stored bearer token authenticates the call; the device id goes both in the body and,
        // through post, in a header.
        post(base + "/api/push/app", token, p.getString("device", ""), body.toString());
    }

    /**
     * يُزيل رمز FCM من الخادم ثم يحذفه محلياً.
     * البيانات تُمرَّر من TrackerPlugin قبل مسح التفضيلات.
     */
    static void unregister(Context ctx, String base, String token,
                           String device, String fcmToken) {
        // The server is told only when all three values exist, but the local token deletion below
        // runs either way.
        if (base != null && token != null && fcmToken != null) {
            JSONObject body = new JSONObject();
            try { body.put("token", fcmToken); } catch (Exception ignored) {}
            post(base + "/api/push/app/remove", token, device, body.toString());
        }
        if (available(ctx)) {
            // deleteToken invalidates the current token, so a later getToken produces a new one.
            try { FirebaseMessaging.getInstance().deleteToken(); } catch (Exception ignored) {}
        }
    }

    /** طلب POST بخيط خلفي؛ النتيجة تُتجاهل. */
    private static void post(String url, String token, String device, String json) {
        // Each call starts its own thread and returns at once; callers never learn the outcome,
        // and a failed request is not retried.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                if (device != null && !device.isEmpty()) {
                    conn.setRequestProperty("X-Device-Id", device);
                }
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status forces the request to be sent and the reply awaited before
                // disconnect; the code itself is not used.
                conn.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }
}
