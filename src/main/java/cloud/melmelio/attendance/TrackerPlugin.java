/*
 * Bridges the web UI to two native features: location tracking through TrackerService, and alert
 * watching through the polling job and push messages. start checks base and token, then asks for
 * location permission and, on Android 13+, notification permission, with callbacks continuing the
 * same call until launch starts the foreground service. A denied location request ends the call; a
 * denied notification request does not. watch and unwatch write and clear the "watch" preferences
 * shared with Alerts, Fcm and PollJobService. stop and status use a separate "tracker" file.
 */
package cloud.melmelio.attendance;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * الجسر بين الواجهة (WebView) وخدمة التتبّع.
 *
 * الواجهة تُمرّر: base, token, deviceId (اختياري),
 * intervalSec (يُحصر بين 15 و300). status يقرأ من SharedPref "tracker"
 * القيم on وlastPingAt وlastCode وsent.
 */
@CapacitorPlugin(
        name = "Tracker",
        permissions = {
                @Permission(alias = "location", strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }),
                @Permission(alias = "notifications", strings = {
                        Manifest.permission.POST_NOTIFICATIONS
                })
        }
)
public class TrackerPlugin extends Plugin {

    @PluginMethod
    public void start(PluginCall call) {
        String token = call.getString("token");
        String base = call.getString("base");
        if (token == null || base == null) {
            call.reject("base and token are required");
            return;
        }
        // The pending call is handed to locationDone, which checks the state again because the
        // user may have refused.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "locationDone");
            return;
        }
        // الموقع ممنوح — نطلب الإشعارات (TIRAMISU+) قبل تشغيل الخدمة؛
        // رفضها لا يمنع التشغيل.
        askNotifications(call);
    }

    @PermissionCallback
    private void locationDone(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // The second argument is an error code the web side can match.
            call.reject("location permission denied", "denied");
            return;
        }
        askNotifications(call);
    }

    private void askNotifications(PluginCall call) {
        // TIRAMISU+: يُطلب إذن الإشعارات، وتُشغَّل الخدمة سواء مُنح أم لا.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notificationsDone");
            return;
        }
        // Below Android 13, or with notifications already granted, the service starts at once.
        launch(call);
    }

    @PermissionCallback
    private void notificationsDone(PluginCall call) {
        // Launches whether or not notifications were granted; the outcome is not reported to the
        // web side.
        launch(call);
    }

    private void launch(PluginCall call) {
        Context ctx = getContext();
        // The interval is clamped to 15–300: 5 becomes 15, 600 becomes 300, and a missing value
        // gives 30. A missing deviceId becomes an empty string.
        Intent i = new Intent(ctx, TrackerService.class)
                .putExtra("base", call.getString("base"))
                .putExtra("token", call.getString("token"))
                .putExtra("device", call.getString("deviceId", ""))
                .putExtra("interval", Math.max(15, Math.min(300, call.getInt("intervalSec", 30))));
        try {
            // Failures to start the service, such as a background-start restriction, become a
            // rejection instead of a crash.
            ContextCompat.startForegroundService(ctx, i);
        } catch (Exception e) {
            call.reject("could not start: " + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("running", true);
        call.resolve(out);
    }

    /** تشغيل مراقب التنبيهات: حفظ الإعدادات وجدولة الاستقصاء وتسجيل FCM. */
    @PluginMethod
    public void watch(PluginCall call) {
        String base = call.getString("base");
        String token = call.getString("token");
        if (base == null || token == null) {
            call.reject("base and token are required");
            return;
        }
        SharedPreferences p = getContext().getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE);
        // Only "en" is kept as is; any other value, including none, is stored as "ar".
        SharedPreferences.Editor ed = p.edit()
                .putString("base", base)
                .putString("token", token)
                .putString("device", call.getString("deviceId", ""))
                .putString("lang", "en".equals(call.getString("lang")) ? "en" : "ar")
                .putBoolean("on", true);
        // An existing mark survives repeated watch calls, so turning watching on again does not
        // repeat alerts already handled.
        if (!p.contains("nlast")) ed.putLong("nlast", -1); // أول تفعيل: المؤشّر يبدأ من -1
        ed.apply();
        // Polling and token refresh start before the permission prompt, so they run even if
        // notifications are later denied; show then drops those alerts.
        PollJobService.schedule(getContext());
        Fcm.refresh(getContext());
        // TIRAMISU+: طلب إذن POST_NOTIFICATIONS؛ النتيجة تُعاد في watchDone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "watchDone");
            return;
        }
        watchDone(call);
    }

    @PermissionCallback
    private void watchDone(PluginCall call) {
        JSObject out = new JSObject();
        out.put("watching", true);
        // Below Android 13 there is no runtime notification permission, so it reports true.
        out.put("notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(out);
    }

    /** إيقاف المراقب + إلغاء تسجيل الجهاز في FCM ومسح الإعدادات. */
    @PluginMethod
    public void unwatch(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE);
        // The values are read before clear removes them; unregister receives them as arguments and
        // does not depend on the preferences afterwards.
        Fcm.unregister(getContext(),
                prefs.getString("base", null), prefs.getString("token", null),
                prefs.getString("device", ""), prefs.getString("fcm", null));
        // clear also removes nlast, so the next watch starts from -1 and asks the server for
        // everything again.
        prefs.edit().clear().apply();
        PollJobService.cancel(getContext());
        JSObject out = new JSObject();
        out.put("watching", false);
        call.resolve(out);
    }

    /** حالة استثناء تحسين البطارية + الشركة الصانعة، للواجهة. */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        Context ctx = getContext();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        JSObject out = new JSObject();
        // A missing PowerManager is reported as already exempt.
        out.put("ignoring", pm == null || pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        // Lowercased so the UI can compare maker names without caring about case.
        out.put("maker", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
        call.resolve(out);
    }

    /**
     * يفتح شاشة استثناء "تحسين البطارية" لهذا التطبيق. يُحاول بالترتيب: حوار
     * النظام المباشر (REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) ثم شاشة قائمة
     * الاستثناءات العامّة ثم صفحة تفاصيل التطبيق نفسها كاحتياط أخير. كل محاولة
     * في try/catch لأن startActivity يرمي متزامناً إن لم توجد شاشة مناسبة.
     */
    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        Context ctx = getContext();
        Intent[] candidates = new Intent[] {
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + ctx.getPackageName())),
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()))
        };
        for (Intent candidate : candidates) {
            try {
                // The first candidate whose activity starts resolves the call; a throwing one
                // falls through to the next.
                ctx.startActivity(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
                return;
            } catch (Exception ignored) {
                // جرّب التالي
            }
        }
        // Reached only when all three intents failed to start.
        call.reject("could not open settings");
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // يُعلَّم التتبّع متوقفاً قبل إيقاف الخدمة.
        ctx.getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("on", false).remove("token").apply();
        // apply updates the in-memory preferences at once, so a status call right after this
        // already reports running false.
        ctx.stopService(new Intent(ctx, TrackerService.class));
        JSObject out = new JSObject();
        out.put("running", false);
        call.resolve(out);
    }

    @PluginMethod
    public void status(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(TrackerService.PREFS, Context.MODE_PRIVATE);
        JSObject out = new JSObject();
        // Reflects the stored flag, not whether the service is actually alive.
        out.put("running", p.getBoolean("on", false));
        // Defaults of 0 mean no value has been recorded in the "tracker" file.
        out.put("lastPingAt", p.getLong("lastPingAt", 0));
        out.put("lastCode", p.getInt("lastCode", 0));
        out.put("sent", p.getInt("sent", 0));
        call.resolve(out);
    }
}
