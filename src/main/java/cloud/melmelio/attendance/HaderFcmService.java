/*
 * Receives push data messages and routes them into the same display path as polling, and forwards
 * each new push token to Fcm.register. A message with a positive "id" is wrapped as a one-item
 * payload for Alerts.handle, so it advances nlast and the next poll will not show it again. A
 * message without an id is shown directly.
 */
package cloud.melmelio.attendance;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * يستقبل رسائل FCM ذات البيانات (title/body/id) ويعرضها عبر Alerts،
 * ويسجّل الرمز الجديد لدى الخادم.
 */
public class HaderFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages without a title are dropped.
        if (data == null || data.get("title") == null) return;
        long id = 0;
        // A missing or non-numeric id leaves 0, which takes the branch below.
        try { id = Long.parseLong(data.get("id")); } catch (Exception ignored) {}
        String title = data.get("title");
        String body = data.get("body") == null ? "" : data.get("body");
        // بلا هوية للعنصر لا نعبث بمؤشّر الاستقصاء؛ نعرض إشعاراً بهوية زمنية.
        if (id <= 0) {
            // The time-based id stays below 1_000_000, so the notification id lands between 1000
            // and 1_000_999, and nlast is left untouched.
            Alerts.show(this, System.currentTimeMillis() % 1_000_000, title, body);
            return;
        }
        try {
            JSONObject item = new JSONObject()
                    .put("id", id).put("title", title).put("body", body);
            JSONObject payload = new JSONObject()
                    .put("items", new JSONArray().put(item));
            Alerts.handle(this, payload.toString());
        } catch (Exception ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        Fcm.register(this, token);
    }
}
