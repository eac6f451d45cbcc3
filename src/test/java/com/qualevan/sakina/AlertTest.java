/*
 * Runs an alarm from end to end under Robolectric. fire() schedules one entry through the screen's
 * "App" interface, sends the resulting alarm's PendingIntent by hand and idles the main looper so
 * the receiver runs. An entry with an empty sound ends in a notification, while "adhan" and "fajr"
 * start AdhanService. Robolectric only records that start, so adhan() builds the service from the
 * recorded intent and runs it. Playback times in the tests depend on the media info provider set
 * before each one.
 */
package com.qualevan.sakina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** What happens when an alarm is due: a reminder, or the adhan with its Stop action. */
@RunWith(RobolectricTestRunner.class)
public class AlertTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One hour ahead, so scheduling treats the entry as future; ScheduleTest shows entries an hour
     * in the past are dropped.
     */
    final long t = System.currentTimeMillis() + 3_600_000L;

    @Before public void deviceCanPlayTheSounds() {
        // Each data source reports a 1000 ms duration and no preparation delay, so idling the
        // looper for 2 s runs playback to completion.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Schedules one entry through the screen and delivers its alarm as the system does when due. */
    void fire(String sound, int type) throws Exception {
        // The route "prayer/asr" is what the reminder test later expects as the URL fragment.
        ScheduleTest.schedule("[{\"t\":" + t + ",\"type\":" + type + ",\"title\":\"Asr\",\"body\":\"Time for Asr\","
                + "\"sound\":\"" + sound + "\",\"route\":\"prayer/asr\"}]");
        // Index 0 is the only alarm, because schedule() cancels earlier ones and the list holds a
        // single entry.
        shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation.send();
        // The broadcast is only queued by send(); idling delivers it to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service that the receiver started. */
    ServiceController<AdhanService> adhan(String sound, int type) throws Exception {
        fire(sound, type);
        // Flags 0 and startId 1 stand for the first start; the Stop test later sends a second
        // command with startId 2.
        return Robolectric.buildService(AdhanService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Sending records the activity start instead of launching it; the recorded Intent lets a test
     * check its target or build the screen from it.
     */
    Intent opened(PendingIntent pi) throws Exception {
        pi.send();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The URI form Robolectric gives a raw resource, so it compares equal to the source the
     * service handed its player.
     */
    static DataSource raw(int id) { return DataSource.toDataSource("android.resource://com.qualevan.sakina/" + id); }

    @Test public void reminderNotifiesAndOpensTheScreenAtItsRoute() throws Exception {
        fire("", 1);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("sk_alerts", n.getChannelId());
        assertEquals("Asr", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for Asr", n.extras.getString(Notification.EXTRA_TEXT));
        // Building the screen from the notification's own intent proves the route extra survives
        // the trip into the loaded URL.
        Intent open = opened(n.contentIntent);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertEquals("file:///android_asset/index.html#prayer/asr", shadowOf(screen.web).getLastLoadedUrl());
    }

    @Test public void adhanPlaysInTheForegroundUntilItEnds() throws Exception {
        ServiceController<AdhanService> c = adhan("adhan", 1);
        AdhanService svc = c.get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("Asr", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for Asr", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("إيقاف / Stop", n.actions[0].title);
        assertEquals(raw(R.raw.adhan), shadowOf(svc.mediaPlayer).getDataSource());
        assertTrue(svc.mediaPlayer.isPlaying());
        // The latest lock is taken to be the one the service acquired when it started.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // 2 s exceeds the 1000 ms duration, so completion fires and the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(svc).isStoppedBySelf());
        c.destroy();
        assertNull(svc.mediaPlayer);
        assertFalse(lock.isHeld());
    }

    @Test public void fajrPlaysTheFajrAdhan() throws Exception {
        AdhanService svc = adhan("fajr", 1).get();
        assertEquals(raw(R.raw.adhan_fajr), shadowOf(svc.mediaPlayer).getDataSource());
    }

    @Test public void stopActionEndsPlaybackAndTheService() throws Exception {
        ServiceController<AdhanService> c = adhan("adhan", 1);
        AdhanService svc = c.get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        // The Stop action starts the service again; that intent is then delivered to the same
        // instance as a second command.
        n.actions[0].actionIntent.send();
        c.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test public void alarmClockAndAdhanNotificationOpenTheScreen() throws Exception {
        // With the exact grant, type 0 becomes an alarm clock (see ScheduleTest), which carries a
        // show intent.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AdhanService svc = adhan("adhan", 0).get();
        ScheduledAlarm clock = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0);
        String screen = MainActivity.class.getName();
        assertEquals(screen, opened(clock.getAlarmClockInfo().getShowIntent()).getComponent().getClassName());
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(screen, opened(n.contentIntent).getComponent().getClassName());
    }
}
