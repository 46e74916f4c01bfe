package com.pribeza.lightalarm.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Static helpers over the alarms store: add, change, delete and read alarms, keep the one pending
 * snooze, and arm AlarmManager for the next alert.
 */
public class Alarms {

    public static final String ALARM_ALERT_ACTION = "com.pribeza.lightalarm.deskclock.ALARM_ALERT_FIRE";
    public static final String ALARM_ID = "alarm_id";

    private static final String PREFERENCES = "AlarmClock";
    private static final String PREF_SNOOZE_ID = "snooze_id";
    private static final String PREF_SNOOZE_TIME = "snooze_time";

    /**
     * Stores a new alarm, sets alarm.id to its row id and arms the next alert.
     *
     * @return the time in ms at which the alarm rings
     */
    public static long addAlarm(Context context, Alarm alarm) {
        Uri uri = context.getContentResolver().insert(AlarmProvider.CONTENT_URI,
                createContentValues(alarm));
        alarm.id = (int) ContentUris.parseId(uri);
        setNextAlert(context);
        return calculateAlarm(alarm).getTimeInMillis();
    }

    /**
     * Stores the changes of an existing alarm and arms the next alert.
     *
     * @return the time in ms at which the alarm rings
     */
    public static long setAlarm(Context context, Alarm alarm) {
        context.getContentResolver().update(AlarmProvider.CONTENT_URI, createContentValues(alarm),
                "_id=?", new String[] { String.valueOf(alarm.id) });
        setNextAlert(context);
        return calculateAlarm(alarm).getTimeInMillis();
    }

    /**
     * Deletes the alarm and its pending snooze. -1 means no alarm and changes nothing.
     */
    public static void deleteAlarm(Context context, int alarmId) {
        if (alarmId == -1) return;
        disableSnoozeAlert(context, alarmId);
        context.getContentResolver().delete(AlarmProvider.CONTENT_URI, "_id=?",
                new String[] { String.valueOf(alarmId) });
        setNextAlert(context);
    }

    /**
     * @return the stored alarm, or null when there is no such alarm
     */
    public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
        Cursor cursor = contentResolver.query(AlarmProvider.CONTENT_URI,
                AlarmProvider.QUERY_COLUMNS, "_id=?", new String[] { String.valueOf(alarmId) }, null);
        Alarm alarm = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                alarm = new Alarm(cursor);
            }
            cursor.close();
        }
        return alarm;
    }

    private static ContentValues createContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put("enabled", alarm.enabled ? 1 : 0);
        values.put("hour", alarm.hour);
        values.put("minutes", alarm.minutes);
        values.put("daysofweek", alarm.daysOfWeek.getCoded());
        values.put("vibrate", alarm.vibrate ? 1 : 0);
        values.put("message", alarm.label);
        values.put("alert", alarm.alert == null ? null : alarm.alert.toString());
        values.put("lightminutes", alarm.lightMinutes);
        values.put("screenlight", alarm.screenLight ? 1 : 0);
        values.put("flashlight", alarm.flashLight ? 1 : 0);
        values.put("flashtime", alarm.flashTime);
        return values;
    }

    /**
     * Arms AlarmManager for the earliest of the enabled alarms and the pending snooze, or cancels
     * the armed alert when there is none.
     */
    public static void setNextAlert(Context context) {
        int nextId = -1;
        long nextTime = Long.MAX_VALUE;

        Cursor cursor = context.getContentResolver().query(AlarmProvider.CONTENT_URI,
                AlarmProvider.QUERY_COLUMNS, "enabled=?", new String[] { "1" }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Alarm alarm = new Alarm(cursor);
                long time = calculateAlarm(alarm).getTimeInMillis();
                if (time < nextTime) {
                    nextTime = time;
                    nextId = alarm.id;
                }
            }
            cursor.close();
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        int snoozeId = prefs.getInt(PREF_SNOOZE_ID, -1);
        long snoozeTime = prefs.getLong(PREF_SNOOZE_TIME, 0);
        if (snoozeId != -1 && snoozeTime < nextTime) {
            nextTime = snoozeTime;
            nextId = snoozeId;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ALARM_ALERT_ACTION);
        if (nextId == -1) {
            am.cancel(PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
            return;
        }
        intent.putExtra(ALARM_ID, nextId);
        am.setExact(AlarmManager.RTC_WAKEUP, nextTime, PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Keeps one snooze: the alarm rings again at time. Arms the next alert.
     */
    public static void saveSnoozeAlert(Context context, int id, long time) {
        context.getSharedPreferences(PREFERENCES, 0).edit().putInt(PREF_SNOOZE_ID, id)
                .putLong(PREF_SNOOZE_TIME, time).commit();
        setNextAlert(context);
    }

    /**
     * Drops the pending snooze when it is the given alarm's.
     */
    static void disableSnoozeAlert(Context context, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, 0);
        if (prefs.getInt(PREF_SNOOZE_ID, -1) == id) {
            prefs.edit().remove(PREF_SNOOZE_ID).remove(PREF_SNOOZE_TIME).commit();
        }
    }

    /**
     * The next time the alarm rings. Hour and minutes may pass 23 and 59 (the timer adds its
     * duration to the clock) and carry over into the next hour and day. A time that is not after
     * now moves to the next day.
     */
    static Calendar calculateAlarm(Alarm alarm) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, alarm.hour);
        c.set(Calendar.MINUTE, alarm.minutes);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (c.getTimeInMillis() <= now) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return c;
    }

    public static String formatTime(Context context, Calendar c) {
        String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        return DateFormat.format(format, c).toString();
    }
}
