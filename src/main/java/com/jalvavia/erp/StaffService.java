/*
 * A foreground service that, once started, polls the portal's WhatsApp inbox every 30 seconds on
 * one background thread. It posts one high-importance notification per conversation, each with an
 * inline Reply action aimed at ReplyReceiver. The "last_wa" marker in the shared preferences lets
 * each poll ask only for messages after the highest id already seen. Requests carry the cookie
 * that MainActivity stored, and polling ends when the portal answers 401 or 403. sendReply posts a
 * reply form to the portal and reports the outcome as text.
 */
package com.jalvavia.erp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/** Staff inbox: posts customers' new WhatsApp messages with an inline Reply for ReplyReceiver. */
public class StaffService extends Service {

    /**
     * CHANNEL holds customers' messages at high importance; OWN holds only the service's own
     * ongoing notification, at low importance.
     */
    static final String CHANNEL = "wa_customers", OWN = "staff_inbox";
    private static final int ID = 0x5AFF00;  // clear of alert ids

    /**
     * Created once per service instance, so the repeated startService calls made on every
     * signed-in page load reuse the running poller instead of adding threads.
     */
    private Thread poller;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        channels(this);
        Notification n = new NotificationCompat.Builder(this, OWN).setSmallIcon(R.drawable.ic_notify).setOngoing(true).build();
        // On API 29 and later the data-sync foreground type is given explicitly; earlier versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= 29) ApiHelper.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(ID, n);
        if (poller == null) (poller = new Thread(() -> {
            // The loop ends when poll returns false or when onDestroy interrupts the sleep.
            try { while (poll()) Thread.sleep(30000); } catch (InterruptedException ignored) {}
        })).start();
        return START_STICKY;
    }

    @Override public void onDestroy() { if (poller != null) poller.interrupt(); }

    /** False once the portal refuses the session (signed out, or not staff). */
    private boolean poll() {
        SharedPreferences sp = getSharedPreferences(AlertWorker.PREFS, MODE_PRIVATE);
        // A marker of 0 means this install has never synced.
        long last = sp.getLong("last_wa", 0L);
        HttpURLConnection c = null;
        // Any exception in this block (network or JSON) is swallowed, so the marker stays as it
        // was and the loop keeps running.
        try {
            c = open(this, "wa/inbox/?after=" + last);
            int code = c.getResponseCode();
            if (code == 401 || code == 403) { stopSelf(); return false; }
            // Other non-200 codes are retried on the next tick without moving the marker.
            if (code != 200) return true;
            JSONObject j = new JSONObject(AlertWorker.read(c.getInputStream()));
            // Starts from the server's "last". For example, with last 0 and a reply of last 5 plus
            // five messages, nothing is shown and the marker becomes 5, so the next request asks
            // for after=5.
            long maxSeen = j.optLong("last", last);
            JSONArray arr = j.optJSONArray("messages");
            if (last > 0 && arr != null) for (int i = 0; i < arr.length(); i++) {   // first poll only syncs
                JSONObject m = arr.getJSONObject(i);
                show(this, m.optString("p"), m.optString("name"), m.optString("text"));
                // Any message id above the server's "last" still raises the marker.
                maxSeen = Math.max(maxSeen, m.optLong("id"));
            }
            sp.edit().putLong("last_wa", maxSeen).apply();
        } catch (Exception ignored) {
        } finally { if (c != null) c.disconnect(); }
        return true;
    }

    /** "" once the portal took the reply, else why not. */
    static String sendReply(Context ctx, String p, String text) {
        HttpURLConnection c = null;
        try {
            c = open(ctx, "wa/send/");
            c.setDoOutput(true);
            // Enabling output makes this a POST. p and text are sent as UTF-8, URL-encoded form
            // fields.
            c.getOutputStream().write(("p=" + URLEncoder.encode(p, "UTF-8") + "&text=" + URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
            if (c.getResponseCode() == 200) return "";
            // A body that is missing or not JSON throws, and the catch reports that there was no
            // answer. An empty "error" field gives a plain "Not sent".
            String err = new JSONObject(AlertWorker.read(c.getErrorStream())).optString("error");
            return err.isEmpty() ? "Not sent" : err;
        } catch (Exception e) { return "Not sent: no answer from the portal";
        } finally { if (c != null) c.disconnect(); }
    }

    private static HttpURLConnection open(Context ctx, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.HOME + path).openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(20000);
        // With no stored cookie an empty Cookie header is sent.
        c.setRequestProperty("Cookie", ctx.getSharedPreferences(AlertWorker.PREFS, MODE_PRIVATE).getString("cookie", ""));
        c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        c.setRequestProperty("User-Agent", "ErpApp/" + BuildConfig.VERSION_NAME + " (staff)");
        return c;
    }

    static void channels(Context ctx) {
        // Notification channels exist only from API 26; older versions post without them.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(ApiHelper.newChannel(CHANNEL, "Customers", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(ApiHelper.newChannel(OWN, "Staff inbox", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Both the notification id and the PendingIntent request code come from p's hash. A newer
     * message in the same conversation therefore replaces that conversation's notification and its
     * reply intent rather than adding another.
     */
    static int idOf(String p) { return p.hashCode(); }

    private static void show(Context ctx, String p, String name, String text) {
        Intent i = new Intent(ctx, ReplyReceiver.class).putExtra("p", p).putExtra("name", name);
        // Because the request code is shared per conversation, FLAG_UPDATE_CURRENT refreshes the
        // extras (such as name) in the existing intent.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, idOf(p), i, PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));  // mutable: takes the reply
        RemoteInput in = new RemoteInput.Builder("reply_text").setLabel("Reply").build();
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_notify)
                .setColor(MainActivity.BRAND).setContentTitle(name).setContentText(text)
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_notify, "Reply", pi).addRemoteInput(in).build());
        // If notification permission is missing, the message is dropped silently, but the marker
        // still advances past it.
        try { NotificationManagerCompat.from(ctx).notify(idOf(p), b.build()); } catch (SecurityException ignored) {}
    }
}
