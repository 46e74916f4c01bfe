/*
 * Robolectric tests for the alarm core. A timer started from the preset screen is scheduled, fires
 * and rings. Alarm times carry overflowing minutes and hours, and past times roll to the next day.
 * The full-screen alert, its dismiss, snooze and kill paths, and the klaxon's sound, vibration,
 * fade-in and stop are checked through shadows of the alarm, notification, audio, vibrator and
 * telephony services. Each test sets up state, then fires a scheduled PendingIntent or clicks a
 * view, and idles the main looper before asserting, because broadcasts and posted work only run
 * when the looper is drained.
 */
package com.pribeza.lightalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.pribeza.lightalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmCoreTest {
    /**
     * Robolectric gives each test a fresh application, so these are fetched again before every
     * test and nothing scheduled carries over.
     */
    private Application app;
    private AlarmManager alarmManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The timer screen's first-start dialog has been acknowledged.
        app.getSharedPreferences("information", 0).edit().putInt("information", 1).commit();
    }

    /** Today (plus days) at hour:00, plus minutes. */
    private static long at(int days, int hour, int minutes) {
        // Days are added before minutes, and Calendar carries both, so minutes past 59 spill into
        // hours and days: at(0, 23, 80) is 00:20 tomorrow. Seconds and milliseconds are zeroed so
        // results compare exactly with whole-minute trigger times.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, days);
        c.add(Calendar.MINUTE, minutes);
        return c.getTimeInMillis();
    }

    /**
     * Each call builds a new timer screen. The preset must be clicked before start so that the
     * chosen length is the one that gets scheduled.
     */
    private void startTimer(int presetButton) {
        MusicTimerStandard screen = Robolectric.buildActivity(MusicTimerStandard.class).setup().get();
        screen.findViewById(presetButton).performClick();
        screen.findViewById(R.id.main_manner_start).performClick();
    }

    /**
     * screenLight is set on every stored alarm; the alert-screen test relies on it to get the
     * light overlay first. The object handed to addAlarm is returned so callers can read its id.
     */
    private Alarm storedAlarm(String label, boolean enabled) {
        Alarm alarm = new Alarm();
        alarm.label = label;
        alarm.enabled = enabled;
        alarm.screenLight = true;
        Alarms.addAlarm(app, alarm);
        return alarm;
    }

    /**
     * The alarm travels as the parcelable extra the alert screen reads. setup() leaves the
     * activity resumed, and the controller is returned so a test can pause and resume it.
     */
    private ActivityController<AlarmAlertFullScreen> alertScreen(Alarm alarm) {
        Intent intent = new Intent(app, AlarmAlertFullScreen.class).putExtra("intent.extra.alarm", alarm);
        return Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup();
    }

    @Test
    public void timerAlarmFiresKlaxonAndAlertScreenAndEndsTheTimer() throws Exception {
        // Wi-Fi is switched on and flagged in the settings, and music is reported as playing, so
        // the timer's end has Wi-Fi to turn off and music to stop.
        app.getSharedPreferences("musicalarm", 0).edit().putBoolean("wifi", true).commit();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // A device without Bluetooth.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        long before = System.currentTimeMillis();
        startTimer(R.id.five_minutes);
        // The timer screen saves its alarm's id under simpleAlarm; the assertions below compare
        // against it.
        int id = app.getSharedPreferences("musicalarm", 0).getInt("simpleAlarm", -1);
        long end = Utils.getEndTime(app);
        // The start happened between the two clock reads, so the end time must lie five minutes
        // after some moment in that span.
        assertTrue(end >= before + 5 * 60000 && end <= System.currentTimeMillis() + 5 * 60000);
        ScheduledAlarm scheduled = shadowOf(alarmManager).peekNextScheduledAlarm();
        // The trigger is the end time cut down to its minute, so an end of 12:05:37.250 is armed
        // for 12:05:00.000, and the alarm must be exact rather than windowed.
        assertEquals(end - end % 60000, scheduled.triggerAtTime);
        assertEquals(AlarmManager.WINDOW_EXACT, scheduled.getWindowLengthMs());

        // Sending the scheduled PendingIntent fires it as the alarm manager would. Idling the main
        // looper then delivers the broadcast, so the service and activity starts checked below
        // exist.
        scheduled.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Each getNext call removes the intent it returns from Robolectric's queue, so each start
        // can be asserted only once.
        Intent klaxon = shadowOf(app).getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmAlertFullScreen.class.getName(), alert.getComponent().getClassName());
        // The alert screen gets the timer's own alarm, labelled Timer. Afterwards the saved end
        // time reads 0, Wi-Fi is off and a stop key has been broadcast.
        Alarm ringing = alert.getParcelableExtra("intent.extra.alarm");
        assertEquals(id, ringing.id);
        assertEquals("Timer", ringing.label);
        assertEquals(0, Utils.getEndTime(app));
        assertFalse(wifi.isWifiEnabled());
        boolean musicStopped = false;
        // A broadcast with the stop action counts wherever it falls among the sent intents.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            musicStopped |= MusicButtonReceiver.KEY_STOP.equals(sent.getAction());
        }
        assertTrue(musicStopped);
        // It rang once: disabled, so nothing is armed again.
        assertFalse(Alarms.getAlarm(app.getContentResolver(), id).enabled);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void timeCarriesMinutesAndHoursOverAndPastTimesGoToTheNextDay() {
        // Expectations are built from the current hour and minute so they hold at any time of day.
        // With now at 10:50, minutes 130 means 12:10 today, which is still ahead, so it is armed
        // as is and addAlarm returns that trigger.
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minutes = minute + 80;
        assertEquals(at(0, hour, minute + 80), Alarms.addAlarm(app, alarm));
        assertEquals(at(0, hour, minute + 80), shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime);
        // 23:50 plus 0:30 stores hour 23, minutes 80: 00:20 on the next day.
        alarm.hour = 23;
        alarm.minutes = 80;
        assertEquals(at(1, 0, 20), Alarms.setAlarm(app, alarm));
        // An hour of 24 or more carries into the next day: hour 34 with minute 51 is 10:51
        // tomorrow.
        alarm.hour = 24 + hour;
        alarm.minutes = minute + 1;
        assertEquals(at(1, hour, minute + 1), Alarms.setAlarm(app, alarm));
        // The current minute has already begun and seconds are zeroed, so it counts as past and
        // moves to the same minute tomorrow.
        alarm.hour = hour;
        alarm.minutes = minute;
        assertEquals(at(1, hour, minute), Alarms.setAlarm(app, alarm));
    }

    @Test
    public void alertScreenShowsStoredLabelAndScreenLightUntilTapped() {
        // Manual mode at brightness 120 is the user's setting that the light must give back.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Alarm alarm = storedAlarm("Wake up", true);
        // The label is cleared only on the copy sent as the extra, so the shown title must come
        // from the stored alarm.
        alarm.label = null;
        AlarmAlertFullScreen screen = alertScreen(alarm).get();

        assertEquals("Wake up", ((TextView) screen.findViewById(R.id.alertTitle)).getText().toString());
        View light = screen.findViewById(R.id.screen_light);
        assertEquals(View.VISIBLE, light.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.alarm_alert).getVisibility());
        // Right after opening, brightness is 1; after two seconds of looper time it is expected at
        // 3.
        assertEquals(1, brightness());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, brightness());

        // Tapping the light hides it and reveals the alert controls, and two seconds later the
        // saved 120 is back.
        light.performClick();
        assertEquals(View.GONE, light.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alarm_alert).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(120, brightness());
    }

    private int brightness() {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    @Test
    public void dismissCancelsNotificationStopsKlaxonAndDeletesTimerAlarm() {
        // The alarm is disabled and saved as simpleAlarm with an end time of 1000, which marks it
        // as the running timer. Dismissing it must cancel its notification, stop the klaxon
        // service, delete the row and clear the end time.
        Alarm alarm = storedAlarm("Timer", false);
        app.getSharedPreferences("musicalarm", 0).edit().putInt("simpleAlarm", alarm.id)
                .putLong("time", 1000L).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(alarm.id, new Notification());
        AlarmAlertFullScreen screen = alertScreen(alarm).get();

        screen.findViewById(R.id.dismiss).performClick();

        assertNull(shadowOf(nm).getNotification(alarm.id));
        assertEquals("com.pribeza.lightalarm.deskclock.ALARM_ALERT",
                shadowOf(app).getNextStoppedService().getAction());
        assertNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
        assertEquals(0, Utils.getEndTime(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void snoozeArmsTheDefaultTenMinutesAndCancelSnoozeDropsIt() throws Exception {
        Alarm alarm = storedAlarm("Wake up", false);
        AlarmAlertFullScreen screen = alertScreen(alarm).get();

        long before = System.currentTimeMillis();
        screen.findViewById(R.id.snooze).performClick();

        // The snooze length defaults to ten minutes (600000 ms); the two clock reads bound when it
        // was armed.
        long snooze = shadowOf(alarmManager).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(snooze >= before + 600000 && snooze <= System.currentTimeMillis() + 600000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(alarm.id);
        // Snoozing posts a notification under the alarm's id whose ticker appends (snoozed) to the
        // label, and it stops the klaxon.
        assertEquals("Wake up (snoozed)", n.tickerText.toString());
        assertEquals("com.pribeza.lightalarm.deskclock.ALARM_ALERT",
                shadowOf(app).getNextStoppedService().getAction());

        // Sending the notification's content intent, then idling, cancels the snooze and leaves
        // nothing scheduled.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void snoozedAlarmRingsOnceMore() throws Exception {
        Alarm alarm = storedAlarm("Wake up", false);
        // saveSnoozeAlert arms the alarm manager. Firing it must start the alert screen for the
        // same alarm, even though the alarm is disabled, and leave nothing armed afterwards.
        Alarms.saveSnoozeAlert(app, alarm.id, System.currentTimeMillis() + 600000);
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        Alarm ringing = shadowOf(app).getNextStartedActivity().getParcelableExtra("intent.extra.alarm");
        assertEquals(alarm.id, ringing.id);
        assertNull(shadowOf(alarmManager).peekNextScheduledAlarm());
    }

    @Test
    public void alarmDeletedWhileRingingDisablesSnoozeAndDeleteOfNoTimerChangesNothing() {
        Alarm alarm = storedAlarm("Wake up", true);
        ActivityController<AlarmAlertFullScreen> controller = alertScreen(alarm);
        // The screen is paused before the deletes so that resume is where it sees the change.
        // Deleting id -1 matches no row and must leave the stored alarm alone; deleting the real
        // one disables the snooze button.
        controller.pause();
        Alarms.deleteAlarm(app, -1);
        assertNotNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
        Alarms.deleteAlarm(app, alarm.id);
        controller.resume();
        assertFalse(controller.get().findViewById(R.id.snooze).isEnabled());
    }

    @Test
    public void killBroadcastClosesOnlyItsOwnAlarmsScreen() {
        Alarm alarm = storedAlarm("Wake up", true);
        Alarm other = storedAlarm("Other", true);
        AlarmAlertFullScreen screen = alertScreen(alarm).get();

        // The kill broadcast names its alarm: one for another alarm leaves this screen open, and
        // one for its own alarm closes it.
        app.sendBroadcast(new Intent("com.pribeza.lightalarm.deskclock.alarm_killed")
                .putExtra("intent.extra.alarm", other));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());

        app.sendBroadcast(new Intent("com.pribeza.lightalarm.deskclock.alarm_killed")
                .putExtra("intent.extra.alarm", alarm));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    private AlarmKlaxon startKlaxon(Alarm alarm) {
        Intent intent = new Intent(app, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm);
        // create() is followed by startCommand with flags 0 and start id 1, the order in which the
        // system delivers a started service.
        return Robolectric.buildService(AlarmKlaxon.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void klaxonPlaysAtSavedVolumeVibratesAndStopsBoth() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's media player needs info registered for a data source before it can prepare
        // it. This registers a 1000 ms track with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The saved volume of 6 must be applied to the alarm stream when the klaxon starts.
        app.getSharedPreferences("musicalarm", 0).edit().putInt("volume", 6).commit();
        Alarm alarm = storedAlarm("Wake up", true);
        alarm.alert = sound;
        alarm.vibrate = true;

        AlarmKlaxon klaxon = startKlaxon(alarm);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The player is read by reflection to check that it plays looping on the alarm stream.
        MediaPlayer player = ReflectionHelpers.getField(klaxon, "mMediaPlayer");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(player).getTheAudioStreamType());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // onDestroy must release the player, putting it in the END state, and stop the vibration.
        klaxon.onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void klaxonFadesInAndReportsTimeOutAndCallAsKills() {
        // With fade-in on and volume 5, the alarm stream starts at 1 and reaches 5 within ten
        // seconds of looper time, while the screen stays open.
        app.getSharedPreferences("musicalarm", 0).edit().putInt("volume", 5)
                .putBoolean("volume_fade_in", true).commit();
        Alarm alarm = storedAlarm("Wake up", true);
        AlarmAlertFullScreen screen = alertScreen(alarm).get();
        startKlaxon(alarm);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(screen.isFinishing());

        // Ten more minutes without an answer time the alarm out, which closes its alert screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(screen.isFinishing());

        AlarmAlertFullScreen second = alertScreen(alarm).get();
        startKlaxon(alarm);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // On a second alert, a ringing phone call closes the screen once the looper is idled.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
