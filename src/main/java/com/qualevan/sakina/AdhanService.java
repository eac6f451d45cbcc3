/*
 * Plays the adhan as a foreground service. Each start either stops on the STOP action, or posts an
 * ongoing notification with a Stop button, takes a timed wake lock and plays a raw clip as an
 * alarm stream. Completion, Stop and any playback error all end in stopSelf, so onDestroy does the
 * cleanup.
 */
package com.qualevan.sakina;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class AdhanService extends Service {
    /**
     * Kept between starts so that a new start can release the previous player before replacing it.
     */
    MediaPlayer mediaPlayer;
    PowerManager.WakeLock wakeLock;
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's Stop button sends this action back to the service, and stopping here
        // leads to onDestroy.
        if (intent != null && "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
        // The channels must exist before the builder below uses CH_ADHAN on Android O and later.
        AlarmReceiver.channels(this);
        String title = intent == null ? "" : intent.getStringExtra("title");
        String body = intent == null ? "" : intent.getStringExtra("body");
        // Any sound other than "fajr", null included, plays the regular adhan clip.
        String sound = intent == null ? "adhan" : intent.getStringExtra("sound");

        PendingIntent stop = PendingIntent.getService(this, 2,
                new Intent(this, AdhanService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, AlarmReceiver.CH_ADHAN)
                : new Notification.Builder(this);
        b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
         .setContentTitle(title).setContentText(body)
         .setContentIntent(Sched.openIntent(this))
         .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause,
                 "إيقاف / Stop", stop).build())
         .setOngoing(true);

        // AlarmReceiver starts this service with startForegroundService on O and later, so
        // startForeground has to run right away. Q and later also take the media playback type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(77, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(77, b.build());
        }

        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sakina:adhan");
            // The timeout of 6 × 60 × 1000 = 360,000 ms (six minutes) lets the lock lapse by
            // itself if cleanup never runs.
            wakeLock.acquire(6 * 60 * 1000L);

            if (mediaPlayer != null) { mediaPlayer.release(); }
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            mediaPlayer = MediaPlayer.create(this,
                    "fajr".equals(sound) ? R.raw.adhan_fajr : R.raw.adhan,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build(),
                    audioManager.generateAudioSessionId());
            mediaPlayer.setOnCompletionListener(mp -> stopSelf());
            mediaPlayer.start();
        } catch (Exception e) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (mediaPlayer != null) {
            // stop() can throw if the player never reached a started state, and release still runs
            // after it.
            try { mediaPlayer.stop(); } catch (Exception ignored) {}
            mediaPlayer.release(); mediaPlayer = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true);
        super.onDestroy();
    }
}
