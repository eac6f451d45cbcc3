/*
 * Receives the broadcasts that Sched arms, whose extras carry title, body, sound and route. It
 * also owns the two notification channels that this receiver and AdhanService post to.
 */
package com.qualevan.sakina;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Fires when a scheduled alarm is due. Entries with a sound hand off to
// the foreground AdhanService so playback survives and can be stopped;
// the rest just show a notification.
public class AlarmReceiver extends BroadcastReceiver {
    static final String CH_ADHAN = "sk_adhan";
    static final String CH_ALERT = "sk_alerts";

    /**
     * Creates the reminder channel and the adhan channel on O and later. It runs on every receive
     * and every service start, so both channels exist before any notification needs them. Older
     * versions have no channels.
     */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel alerts = new NotificationChannel(CH_ALERT, "Reminders / تذكيرات", NotificationManager.IMPORTANCE_HIGH);
        NotificationChannel adhan = new NotificationChannel(CH_ADHAN, "Adhan / الأذان", NotificationManager.IMPORTANCE_HIGH);
        adhan.setSound(null, null); // the service plays its own sound
        nm.createNotificationChannel(alerts);
        nm.createNotificationChannel(adhan);
    }

    @Override public void onReceive(Context c, Intent in) {
        channels(c);
        String title = in.getStringExtra("title");
        String body = in.getStringExtra("body");
        String sound = in.getStringExtra("sound");
        String route = in.getStringExtra("route");

        // A null or empty sound goes straight to the plain notification.
        if (sound != null && sound.length() > 0) {
            Intent svc = new Intent(c, AdhanService.class)
                    .putExtra("title", title).putExtra("body", body).putExtra("sound", sound);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(svc);
                else c.startService(svc);
                return;
            } catch (Exception ignored) { /* fall through to a plain notification */ }
        }

        // The route is passed to MainActivity as an extra and is empty when absent.
        Intent open = new Intent(c, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("route", route == null ? "" : route);
        // The request code comes from the clock: for example, 1,700,000,123,456 ms gives 23,456.
        // Reminders fired at different times therefore get separate PendingIntents instead of
        // updating one. Two reminders that give the same remainder would share one.
        PendingIntent pi = PendingIntent.getActivity(c, (int) (System.currentTimeMillis() % 100000), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CH_ALERT)
                : new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.ic_popup_reminder)
         .setContentTitle(title).setContentText(body).setContentIntent(pi).setAutoCancel(true);
        // Before O there are no channels, so sound, vibration and high priority are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the clock modulo 1,000,000, which gives 123,456 for the time above. This keeps
        // earlier reminders on screen instead of replacing them.
        nm.notify((int) (System.currentTimeMillis() % 1000000), b.build());
    }
}
