/*
 * Holds one alarm's settings and moves it between three forms: a database row read in
 * AlarmProvider.QUERY_COLUMNS order, a Parcel for intent extras, and the values Alarms writes
 * back. Booleans travel as ints, with 1 read as true and any other value read as false, and the
 * repeat days travel as DaysOfWeek's coded int. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them, so a new field has to go in the same place in both, as well
 * as in the Cursor constructor, the column list and the table.
 */
package com.pribeza.lightalarm.deskclock;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pribeza.lightalarm.R;

import java.util.Calendar;

/**
 * One alarm as stored by AlarmProvider and passed in the "intent.extra.alarm" extra.
 */
public final class Alarm implements Parcelable {

    public final static String BANNER_KEY        = "YOUR_BANNER_KEY";
    public final static String FULL_KEY          = "YOUR_FULL_KEY";
    public final static String ADMIX_KEY         = Utils.ADMIX_KEY;

    public int        id;
    public boolean    enabled;
    public int        hour;
    public int        minutes;
    public DaysOfWeek daysOfWeek;
    public boolean    vibrate;
    public String     label;
    public Uri        alert;
    public int        lightMinutes;
    public boolean    screenLight;
    public boolean    flashLight;
    public int        flashTime;

    /**
     * A fresh alarm has id -1, which Alarms.deleteAlarm treats as no stored alarm. It rings at the
     * current hour and minute, vibrates, is not enabled, and has a null label and sound.
     */
    public Alarm() {
        id = -1;
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        vibrate = true;
        daysOfWeek = new DaysOfWeek(0);
    }

    /**
     * Reads a row in the column order of AlarmProvider.QUERY_COLUMNS.
     */
    public Alarm(Cursor c) {
        id = c.getInt(0);
        enabled = c.getInt(1) == 1;
        hour = c.getInt(2);
        minutes = c.getInt(3);
        daysOfWeek = new DaysOfWeek(c.getInt(4));
        vibrate = c.getInt(5) == 1;
        label = c.getString(6);
        // A null sound column stays null, and AlarmKlaxon then plays the default alarm ringtone.
        alert = c.getString(7) == null ? null : Uri.parse(c.getString(7));
        lightMinutes = c.getInt(8);
        screenLight = c.getInt(9) == 1;
        flashLight = c.getInt(10) == 1;
        flashTime = c.getInt(11);
    }

    public Alarm(Parcel p) {
        id = p.readInt();
        enabled = p.readInt() == 1;
        hour = p.readInt();
        minutes = p.readInt();
        daysOfWeek = new DaysOfWeek(p.readInt());
        vibrate = p.readInt() == 1;
        label = p.readString();
        alert = (Uri) p.readParcelable(null);
        lightMinutes = p.readInt();
        screenLight = p.readInt() == 1;
        flashLight = p.readInt() == 1;
        flashTime = p.readInt();
    }

    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
        public Alarm createFromParcel(Parcel p) {
            return new Alarm(p);
        }

        public Alarm[] newArray(int size) {
            return new Alarm[size];
        }
    };

    /**
     * No file descriptors are written, so no content flags are set.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags) {
        p.writeInt(id);
        p.writeInt(enabled ? 1 : 0);
        p.writeInt(hour);
        p.writeInt(minutes);
        // The Parcel constructor wraps this coded int in a new DaysOfWeek.
        p.writeInt(daysOfWeek.getCoded());
        p.writeInt(vibrate ? 1 : 0);
        p.writeString(label);
        p.writeParcelable(alert, flags);
        p.writeInt(lightMinutes);
        p.writeInt(screenLight ? 1 : 0);
        p.writeInt(flashLight ? 1 : 0);
        p.writeInt(flashTime);
    }

    /**
     * Falls back to the default_label string when the label is null or empty, so both null and ""
     * give the default.
     */
    public String getLabelOrDefault(Context context) {
        if (label == null || label.length() == 0) {
            return context.getString(R.string.default_label);
        }
        return label;
    }

    /**
     * The stored repeat days; the app sets 0 only: the alarm rings once.
     */
    static final class DaysOfWeek {
        private int mDays;

        DaysOfWeek(int days) {
            mDays = days;
        }

        public int getCoded() {
            return mDays;
        }
    }
}
