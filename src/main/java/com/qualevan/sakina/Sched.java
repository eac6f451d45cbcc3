/*
 * Sets AlarmManager alarms from a JSON array of entries and keeps the scheduled list in the "sk"
 * preferences under "alarms". scheduleAll arms each future entry, then overwrites the stored list
 * with only those entries. cancelAll rebuilds the same PendingIntents from the stored list, so it
 * must run before scheduleAll replaces that list. reschedule replays the stored list.
 */
package com.qualevan.sakina;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sched {
    static final String PREFS = "sk";

    /**
     * The id is the minute number times 4 plus the type. For t = 1,700,000,040,000 ms the minute
     * is 28,333,334, so type 1 gives 113,333,337. Ids stay distinct only for types 0 to 3, with
     * one entry per minute and type.
     */
    static int idOf(long t, int type) { return (int) (t / 60000L) * 4 + type; }

    static PendingIntent alarmIntent(Context c, JSONObject a) throws Exception {
        // A missing t throws here, which ends the caller's whole loop.
        long t = a.getLong("t");
        int type = a.optInt("type", 0);
        Intent i = new Intent(c, AlarmReceiver.class);
        // Distinct action per entry — extras don't participate in PendingIntent
        // identity, so a single-action filter would let one overwrite the rest.
        i.setAction("sk." + idOf(t, type));
        i.putExtra("type", type)
                .putExtra("title", a.optString("title"))
                .putExtra("body", a.optString("body"))
                .putExtra("sound", a.optString("sound"))
                .putExtra("route", a.optString("route"));
        return PendingIntent.getBroadcast(c, idOf(t, type), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray arr = new JSONArray(p.getString("alarms", "[]"));
            for (int k = 0; k < arr.length(); k++) am.cancel(alarmIntent(c, arr.getJSONObject(k)));
        } catch (Exception ignored) {}
    }

    static int scheduleAll(Context c, String json) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int count = 0;
        try {
            JSONArray arr = new JSONArray(json);
            long now = System.currentTimeMillis();
            JSONArray kept = new JSONArray();
            for (int k = 0; k < arr.length(); k++) {
                JSONObject a = arr.getJSONObject(k);
                long t = a.getLong("t");
                // Entries in the past, or exactly at now, are neither armed nor kept, so later
                // reschedules drop them.
                if (t <= now) continue;
                PendingIntent pi = alarmIntent(c, a);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                    // Without the exact-alarm permission fall back to an inexact alarm.
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                } else if (a.optInt("type", 0) == 0) {
                    // Type 0 becomes an alarm clock, which the system shows as the next alarm; its
                    // info intent opens MainActivity.
                    am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, openIntent(c)), pi);
                } else {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pi);
                }
                kept.put(a);
                count++;
            }
            // This line is reached only when every entry parses. On an exception the stored list
            // stays as it was, alarms already set stay armed, and count reflects those alarms.
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alarms", kept.toString()).apply();
        } catch (Exception ignored) {}
        return count;
    }

    static PendingIntent openIntent(Context ctx) {
        return PendingIntent.getActivity(ctx, 1, new Intent(ctx, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void reschedule(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        scheduleAll(c, p.getString("alarms", "[]"));
    }
}
