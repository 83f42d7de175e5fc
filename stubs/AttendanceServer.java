/*
 * STAND-IN for the attendance server behind the app's `base` setting, which can't be had here.
 * Run: java stubs/AttendanceServer.java PORT   (PORT 0 picks a free one; it listens on 127.0.0.1)
 *
 * It serves the four endpoints the app calls, from its own small data below:
 *   POST /api/ping                          a location fix; with "since" (and "lang") in the body,
 *                                           it also answers the alerts above since
 *   GET  /api/notifications/poll?since=N&lang=L
 *   POST /api/push/app                      {"token","lang","device"}: registers a push token
 *   POST /api/push/app/remove               {"token"}: removes it
 * Each checks "Authorization: Bearer <token>" and answers 401 for a token it doesn't know. A ping
 * from the refused token answers 403 with a message about tracking. A ping or a poll answers
 * {"items":[{"id","title","body"}...],"last":N}: the alerts above since that have text in the asked
 * language, and "last", the highest alert id above since in any language (or since itself).
 * It prints every request it serves, and the push tokens it holds, so a run can see what the app sent.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttendanceServer {

    /** Bearer tokens the server knows. */
    static final Set<String> TOKENS = Set.of("token-ali", "token-sara", "token-refused");
    /** This account may sign in, but its tracking is switched off by the administrator. */
    static final String REFUSED = "token-refused";

    record Alert(long id, String titleAr, String bodyAr, String titleEn, String bodyEn) {}

    /** Alert 3 has no Arabic text, so an Arabic reader is given "last" past it without the item. */
    static final List<Alert> ALERTS = List.of(
            new Alert(1, "تذكير بالدوام", "يبدأ الدوام الساعة الثامنة صباحاً",
                    "Shift reminder", "The shift starts at 8 am"),
            new Alert(2, "اجتماع", "اجتماع الفريق الساعة العاشرة",
                    "Meeting", "Team meeting at 10"),
            new Alert(3, null, null, "Parking", "The east car park is closed today"));

    static final Set<String> pushTokens = new LinkedHashSet<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AttendanceServer::serve);
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String device = ex.getRequestHeaders().getFirst("X-Device-Id");

        int code;
        String reply;
        if (!path.equals("/api/ping") && !path.equals("/api/notifications/poll")
                && !path.equals("/api/push/app") && !path.equals("/api/push/app/remove")) {
            code = 404;
            reply = "{\"error\":\"not found\"}";
        } else if (!method.equals(path.equals("/api/notifications/poll") ? "GET" : "POST")) {
            code = 405;
            reply = "{\"error\":\"method not allowed\"}";
        } else if (token == null || !TOKENS.contains(token)) {
            code = 401;
            reply = "{\"error\":\"unauthorized\"}";
        } else if (path.equals("/api/ping") && token.equals(REFUSED)) {
            code = 403;
            reply = "{\"error\":\"التتبع موقوف لهذا الحساب\"}";
        } else if (path.equals("/api/ping")) {
            String since = field(body, "since");
            code = 200;
            reply = since == null ? "{\"items\":[],\"last\":-1}"
                    : alerts(Long.parseLong(since), "en".equals(field(body, "lang")));
        } else if (path.equals("/api/notifications/poll")) {
            Map<String, String> q = query(uri.getRawQuery());
            code = 200;
            reply = alerts(Long.parseLong(q.getOrDefault("since", "-1")), "en".equals(q.get("lang")));
        } else {
            String push = field(body, "token");
            synchronized (pushTokens) {
                if (path.endsWith("/remove")) pushTokens.remove(push);
                else if (push != null) pushTokens.add(push);
            }
            code = 200;
            reply = "{\"ok\":true}";
        }

        System.out.println(method + " " + uri + " token=" + token + " device=" + device
                + (body.isEmpty() ? "" : " body=" + body) + " -> " + code + " " + reply);
        if (path.startsWith("/api/push/") && code == 200) {
            synchronized (pushTokens) { System.out.println("push tokens: " + pushTokens); }
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /** The alerts above since with text in the language, and "last" over all alerts above since. */
    static String alerts(long since, boolean english) {
        List<String> items = new ArrayList<>();
        long last = since;
        for (Alert a : ALERTS) {
            if (a.id() <= since) continue;
            last = Math.max(last, a.id());
            String title = english ? a.titleEn() : a.titleAr();
            String body = english ? a.bodyEn() : a.bodyAr();
            if (title == null) continue;
            items.add("{\"id\":" + a.id() + ",\"title\":\"" + title + "\",\"body\":\"" + body + "\"}");
        }
        return "{\"items\":[" + String.join(",", items) + "],\"last\":" + last + "}";
    }

    /** A top-level string or number field of a flat JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
