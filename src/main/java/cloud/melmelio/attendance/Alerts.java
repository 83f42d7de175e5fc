/*
 * Shows system notifications for alert items and keeps a high-water mark, "nlast", in the "watch"
 * preferences so that an item id already handled is not shown again. handle parses a JSON payload
 * with an "items" array and calls show for each item whose id is above the stored mark. It then
 * raises the mark to the largest id seen or to the payload's "last" value. Both the push-message
 * service and the polling job feed payloads here. handle is synchronized, so the two paths cannot
 * read the same mark at once and both show one item.
 */
package cloud.melmelio.attendance;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * مُشترك التنبيهات — يُستدعى من HaderFcmService ومن PollJobService.
 * يعرض العناصر التي لم تُعرَض سابقاً (مؤشّر "nlast").
 */
final class Alerts {

    /**
     * Preference file shared with Fcm, PollJobService, TrackerPlugin and TrackerService, which read
     * base, token, device, lang, on and nlast from it.
     */
    static final String PREFS = "watch";
    /**
     * Channel id for every alert; show re-creates it on each call, and calling
     * createNotificationChannel again for an existing id keeps the user's settings for that
     * channel.
     */
    static final String CHANNEL = "alerts";

    private Alerts() {}

    /** يعرض إشعار نظام لعنصر واحد. */
    static void show(Context ctx, long id, String title, String body) {
        // TIRAMISU+ يحتاج إذن POST_NOTIFICATIONS؛ بدونه نُسكت الإشعار صمتاً.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Returning here still lets handle raise nlast past this item, so it will not reappear
            // once permission is granted.
            return;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL,
                    ctx.getString(R.string.alerts_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
        // Moves the item id into a range above 1000: id 42 gives 1042, and id 2_000_123 gives
        // 1123. An equal id replaces the earlier notification rather than adding another.
        int notifId = (int) (1000 + (id % 1_000_000));
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // notifId doubles as the request code, so notifications with different ids keep separate
        // tap intents, and FLAG_UPDATE_CURRENT refreshes one that shares the code.
        PendingIntent tap = PendingIntent.getActivity(ctx, notifId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_bell)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(tap)
                .build();
        nm.notify(notifId, notification);
    }

    /**
     * يحلّل حمولة الإشعارات (من FCM أو من poll) ويعرض ما لم يُعرَض.
     * مُتزامن.
     */
    static synchronized void handle(Context ctx, String jsonStr) {
        try {
            JSONObject data = new JSONObject(jsonStr);
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // -1 means nothing handled yet, so any item with id 0 or more passes the check below.
            long last = prefs.getLong("nlast", -1);
            JSONArray items = data.optJSONArray("items");
            // Starting from the stored mark means the mark can only move forward.
            long maxId = last;
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long id = item.getLong("id");
                // last is not updated inside the loop, so a repeated id in one payload is shown
                // twice, and the second notice replaces the first under the same notifId.
                if (id <= last) continue; // مُعرَض من قبل
                show(ctx, id, item.optString("title", ""), item.optString("body", ""));
                maxId = Math.max(maxId, id);
            }
            // The server's "last" can move the mark past ids that sent no item: with nlast 5,
            // items 6 and 7, and "last" 9, the mark becomes 9 and the next poll asks since=9.
            if (data.has("last")) {
                maxId = Math.max(maxId, data.getLong("last"));
            }
            // Skips the write when nothing advanced.
            if (maxId != last) {
                prefs.edit().putLong("nlast", maxId).apply();
            }
        } catch (Exception ignored) {
            // أعطال التحليل تُتجاهل
        }
    }
}
