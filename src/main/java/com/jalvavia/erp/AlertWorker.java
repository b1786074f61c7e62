/*
 * Polls the portal's alerts endpoint in the background and turns each new alert into a
 * notification that opens MainActivity at its home page. schedule registers one recurring job, and
 * checkNow adds a one-off run. Each run executes doWork, which reads the session cookie and the
 * last_alert high-water mark from preferences. It then fetches alerts newer than that mark, posts
 * them through show and channel, and stores the new mark. read turns the HTTP body into a string.
 */
package com.jalvavia.erp;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background alert checker (WorkManager). Polls the portal every 15 minutes
 *  when online and posts a notification for each new alert. Does nothing if
 *  not signed in. */
public class AlertWorker extends Worker {

    /**
     * Preferences file holding the session cookie and the last_alert id that separates seen alerts
     * from new ones.
     */
    static final String PREFS = "shaheen";
    /**
     * Channel id used both by channel and by every notification show posts.
     */
    static final String CHANNEL = "file_alerts";

    public AlertWorker(@NonNull Context ctx, @NonNull WorkerParameters p) { super(ctx, p); }

    /** Register the recurring check (every 15 min with network). */
    static void schedule(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        // 15 minutes is WorkManager's minimum periodic interval; the network constraint holds each
        // run back until a connection exists.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                AlertWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(c).build();
        // A unique name with KEEP means calling schedule again leaves the existing periodic job
        // and its timing untouched instead of adding a second one.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                "alerts", ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Run a check right now. */
    static void checkNow(Context ctx) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(AlertWorker.class)
                .setConstraints(c).build();
        // Plain enqueue, not unique: each call adds a separate run alongside the periodic job.
        WorkManager.getInstance(ctx).enqueue(req);
    }

    @NonNull @Override public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String cookie = sp.getString("cookie", "");
        // Without a session there is nothing to fetch; returning success rather than failure keeps
        // the periodic job alive for later runs.
        if (cookie == null || !cookie.contains("sessionid")) return Result.success();

        // 0 means no check has completed yet.
        long last = sp.getLong("last_alert", 0L);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(
                    "https://" + BuildConfig.ERP_HOST + "/portal/alerts/?after=" + last)
                    .openConnection();
            c.setConnectTimeout(15000); c.setReadTimeout(20000);
            c.setRequestProperty("Cookie", cookie);                       // client auth
            c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            c.setRequestProperty("User-Agent", "ErpApp/" + BuildConfig.VERSION_NAME + " (alerts)");
            // Any non-200 status ends the run as success, so WorkManager does not retry and
            // last_alert stays as it was.
            if (c.getResponseCode() != 200) return Result.success();      // non-OK response → stay quiet

            JSONObject j = new JSONObject(read(c.getInputStream()));
            // Starting from the server's own last value lets the mark advance even when no alert
            // is shown.
            long maxSeen = j.optLong("last", last);
            // With last at 0 the alerts are skipped and only the mark is stored, so the first run
            // does not flood the user with old alerts; enabled false likewise skips them while
            // still advancing the mark.
            if (last > 0 && j.optBoolean("enabled", true)) {              // first run only syncs, never spams
                JSONArray arr = j.optJSONArray("alerts");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.getJSONObject(i);
                    // The alert id, narrowed to int, doubles as notification id and PendingIntent
                    // request code.
                    show(ctx, (int) a.optLong("id"), a.optString("title"), a.optString("body"));
                    // Example: stored mark 40, server last 42, alert ids 41 and 43 give a new mark
                    // of 43.
                    maxSeen = Math.max(maxSeen, a.optLong("id"));
                }
            }
            // Saved only after the loop ends; if an exception interrupts it the mark is unchanged,
            // and the retry reposts under the same ids, replacing rather than duplicating
            // notifications.
            sp.edit().putLong("last_alert", maxSeen).apply();
        } catch (Exception ignored) {
            // Connection, HTTP and JSON errors all land here alike.
            return Result.retry();                                        // try again later
        } finally { if (c != null) c.disconnect(); }
        return Result.success();
    }

    /**
     * Collects the stream in 4 KB chunks until read reports end of stream, then decodes the bytes
     * as UTF-8.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Notifications need a channel only on API 26+, so older versions skip this; show calls it
     * before each post so the channel always exists first.
     */
    static void channel(Context ctx) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel nc = ApiHelper.newChannel(CHANNEL, "File alerts", NotificationManager.IMPORTANCE_HIGH);
            nc.setDescription("Your file, smart card or number plate is ready");
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(nc);
        }
    }

    private static void show(Context ctx, int id, String title, String body) {
        // Android 13+: obey the runtime permission (quietly skip until granted).
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        channel(ctx);
        // Tap → open the portal.
        Intent i = new Intent(ctx, MainActivity.class);
        i.setData(Uri.parse(MainActivity.HOME));
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking another; NEW_TASK
        // lets it start from outside an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Using the alert id as request code gives each notification its own PendingIntent;
        // Android 12+ requires the mutability flag.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify).setColor(MainActivity.BRAND)
                .setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setContentIntent(pi);
        // The permission can be revoked between the check and this call; swallowing the
        // SecurityException lets the worker still complete.
        try { NotificationManagerCompat.from(ctx).notify(id, b.build()); } catch (SecurityException ignored) {}
    }
}
