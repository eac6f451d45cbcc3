/*
 * Checks scheduling along the same path the page uses. schedule() launches MainActivity, takes the
 * bridge registered on its WebView under "App", and passes it a JSON array of {t, type} entries.
 * Results are read back from the shadow AlarmManager and from the "alarms" string in the "sk"
 * preferences. Times are offsets from now, so an hour ahead counts as future and an hour back as
 * past.
 */
package com.qualevan.sakina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Scheduling through the page's interface, and setting the saved list again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    static final long HOUR = 3_600_000L;
    final long now = System.currentTimeMillis();
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** Launches the screen and hands its interface a list, as the page does. */
    static int schedule(String json) {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The interface object is called directly, exactly as the page's JavaScript would call it,
        // and its return value is the count of alarms set.
        return ((MainActivity.Bridge) shadowOf(screen.web).getJavascriptInterface("App")).schedule(json);
    }

    static String entry(long t, int type) { return "{\"t\":" + t + ",\"type\":" + type + "}"; }

    /**
     * Mode 0 is MODE_PRIVATE; the result is null while nothing has been saved.
     */
    String saved() { return app.getSharedPreferences("sk", 0).getString("alarms", null); }

    /**
     * Each test gives its entries distinct times, so the trigger time identifies an alarm; null
     * means none was set for it.
     */
    ScheduledAlarm alarmAt(long t) {
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) if (a.triggerAtTime == t) return a;
        return null;
    }

    /**
     * Of three entries, type 0 at +1 h becomes an alarm clock, type 1 at +2 h becomes exact and
     * allowed while idle with a zero window, and the one at −1 h is dropped, so 2 are set and
     * saved.
     */
    @Test public void setsFutureEntriesAsAlarmClockOrExactAndSavesThem() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String list = "[" + entry(now + HOUR, 0) + "," + entry(now + 2 * HOUR, 1) + "," + entry(now - HOUR, 2) + "]";
        assertEquals(2, schedule(list));
        assertEquals(2, new JSONArray(saved()).length());
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertNotNull(alarmAt(now + HOUR).getAlarmClockInfo());
        ScheduledAlarm exact = alarmAt(now + 2 * HOUR);
        assertNull(exact.getAlarmClockInfo());
        assertTrue(exact.allowWhileIdle);
        assertEquals(0, exact.getWindowLengthMs());
    }

    /**
     * Without the grant, even type 0 gets no alarm clock info; both entries are allowed while idle
     * but get a nonzero window.
     */
    @Test public void withoutExactGrantEveryEntryIsInexact() {
        assertEquals(2, schedule("[" + entry(now + HOUR, 0) + "," + entry(now + 2 * HOUR, 1) + "]"));
        for (ScheduledAlarm a : alarms.getScheduledAlarms()) {
            assertNull(a.getAlarmClockInfo());
            assertTrue(a.allowWhileIdle);
            assertTrue(a.getWindowLengthMs() != 0);
        }
    }

    /**
     * The second call must cancel both alarms from the first, and an empty list clears everything
     * and returns 0.
     */
    @Test public void newListCancelsTheSavedAlarms() {
        schedule("[" + entry(now + HOUR, 1) + "," + entry(now + 2 * HOUR, 2) + "]");
        assertEquals(1, schedule("[" + entry(now + 3 * HOUR, 1) + "]"));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(alarmAt(now + 3 * HOUR));
        assertEquals(0, schedule("[]"));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test public void parseErrorStopsThereAndKeepsTheSavedList() {
        schedule("[" + entry(now + HOUR, 1) + "]");
        String before = saved();
        // The middle entry has no "t". A count of 1 shows the first entry was set and parsing
        // stopped there, and the saved list is still the earlier one.
        assertEquals(1, schedule("[" + entry(now + 2 * HOUR, 1) + ",{\"type\":1}," + entry(now + 3 * HOUR, 1) + "]"));
        assertNotNull(alarmAt(now + 2 * HOUR));
        assertNull(alarmAt(now + 3 * HOUR));
        assertEquals(before, saved());
    }

    @Test public void bootSetsTheSavedAlarmsAgainAndDropsPastOnes() throws Exception {
        app.getSharedPreferences("sk", 0).edit()
                .putString("alarms", "[" + entry(now - HOUR, 1) + "," + entry(now + HOUR, 1) + "]").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertNotNull(alarmAt(now + HOUR));
        // The saved list is rewritten without the past entry.
        assertEquals(1, new JSONArray(saved()).length());
    }
}
