/*
 * Fallback alert delivery: a persisted periodic job asks the server for notifications newer than
 * the stored nlast mark and passes the reply to Alerts.handle. TrackerPlugin's watch and unwatch
 * call schedule and cancel. poll reads the same "watch" preferences and switches alerts off when
 * the server rejects the token. onStartJob runs poll on a worker thread and reports the job
 * finished when it returns.
 */
package cloud.melmelio.attendance;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * احتياطي لتسليم التنبيهات: مهمّة دورية كل 15 دقيقة تستقصي
 * /api/notifications/poll وتعرض الجديد عبر Alerts، بلا خدمة في المقدّمة.
 */
public class PollJobService extends JobService {

    static final int JOB_ID = 7301;

    /** يجدول الاستقصاء الدوري (آمن لاستدعاءات متكررة). */
    static void schedule(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Leaves an existing schedule alone, so repeated calls do not restart the period.
        if (js.getPendingJob(JOB_ID) != null) return;
        // Fifteen minutes is the shortest period JobScheduler allows; setPersisted keeps the job
        // across reboots only if the app holds RECEIVE_BOOT_COMPLETED.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PollJobService.class))
                .setPeriodic(15L * 60L * 1000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build());
    }

    /** يوقف الاستقصاء الدوري. */
    static void cancel(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        js.cancel(JOB_ID);
    }

    /** يستقصي الخادم مرة واحدة. يعيد رمز HTTP أو -1 عند تعذّر الشبكة. */
    static int poll(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(Alerts.PREFS, Context.MODE_PRIVATE);
        String base = p.getString("base", null);
        String token = p.getString("token", null);
        if (!p.getBoolean("on", false) || base == null || token == null) {
            // 0 signals "not configured" and no request is made, unlike -1, which means the
            // request failed.
            return 0;
        }
        HttpURLConnection conn = null;
        try {
            // On first use the request is base + "/api/notifications/poll?since=-1&lang=ar",
            // asking for everything.
            long since = p.getLong("nlast", -1);
            String lang = p.getString("lang", "ar");
            URL url = new URL(base + "/api/notifications/poll?since=" + since + "&lang="
                    + URLEncoder.encode(lang, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            String dev = p.getString("device", "");
            if (dev != null && !dev.isEmpty()) {
                conn.setRequestProperty("X-Device-Id", dev);
            }
            int code = conn.getResponseCode();
            if (code == 200) {
                try (InputStream in = conn.getInputStream();
                     ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                    byte[] buf = new byte[2048];
                    int n;
                    // Reads in 2 KB chunks and stops taking more once at least 64 KB are buffered.
                    while ((n = in.read(buf)) > 0 && bos.size() < 65536) {
                        bos.write(buf, 0, n);
                    }
                    Alerts.handle(ctx, bos.toString("UTF-8"));
                }
            } else if (code == 401) {
                // رُفِض التوكن: أوقف التنبيهات
                p.edit().putBoolean("on", false).remove("token").apply();
                // After a 401 the job stops for good; watch must be called again with a new token
                // to resume.
                cancel(ctx);
            }
            // Other codes, such as 500, are only returned, and the job simply runs again next
            // period.
            return code;
        } catch (Exception ignored) {
            return -1; // شبكة/مهلة: تُعاد الدورة التالية
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                // This thread is not interrupted by onStopJob and may keep running after the
                // system stops the job.
                poll(PollJobService.this);
            } finally {
                // finally guarantees the finish report even if poll throws an unchecked error;
                // false requests no retry, and the periodic schedule continues.
                jobFinished(params, false);
            }
        }).start();
        return true; // عمل غير متزامن قيد التنفيذ
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // لا تُعاد الجدولة
    }
}
