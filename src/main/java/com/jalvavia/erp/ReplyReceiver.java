/*
 * Handles the reply action of a notification. It takes the text typed into the reply field and
 * sends it for the value p via StaffService.sendReply on a background thread. It then reposts a
 * notification under StaffService.idOf(p) showing either the sent text or the error.
 */
package com.jalvavia.erp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

/**
 * Sends a reply typed straight into a notification (RemoteInput) through
 * StaffService, then updates the notification with the outcome.
 */
public class ReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, Intent intent) {
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = input == null ? null : input.getCharSequence("reply_text");
        final String p = intent.getStringExtra("p");
        // Both the typed text and p are required; a broadcast missing either is dropped.
        if (reply == null || p == null) return;
        final String text = reply.toString().trim();
        if (text.isEmpty()) return;

        // sendReply blocks, so goAsync lets the thread outlive onReceive; finish in the finally
        // block releases the broadcast even when posting fails.
        final PendingResult pr = goAsync();
        new Thread(() -> {
            // Returns an empty string when delivered, otherwise an error message that becomes the
            // notification text.
            String err = StaffService.sendReply(ctx, p, text);
            try {
                StaffService.channels(ctx);
                NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, StaffService.CHANNEL)
                        .setSmallIcon(R.drawable.ic_notify).setColor(MainActivity.BRAND)
                        // An empty result means it was delivered.
                        .setContentTitle(intent.getStringExtra("name"))
                        .setContentText(err.isEmpty() ? "\u2714 Sent: " + text : "\u2716 " + err)
                        .setOnlyAlertOnce(true)
                        .setTimeoutAfter(err.isEmpty() ? 8000 : 60000)
                        .setAutoCancel(true);
                // Posting under idOf(p) replaces any notification already shown with that id; a
                // sent note times out after 8 seconds, an error after 60.
                NotificationManagerCompat.from(ctx).notify(StaffService.idOf(p), b.build());
            } catch (SecurityException ignored) {
            } finally { pr.finish(); }
        }).start();
    }
}
