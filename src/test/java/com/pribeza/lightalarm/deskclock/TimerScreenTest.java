/*
 * Robolectric tests that drive the MusicTimerStandard timer screen through its real views and
 * check what reaches shared preferences, the alarms content provider, started intents, toasts and
 * the log. open() builds the activity fully set up, and openAcknowledged() first stores the
 * first-run flag so the information dialog stays away. timerAlarm() reads back the alarm whose id
 * the screen saved under "simpleAlarm". Within a test, preferences written before a screen opens
 * are what that screen reads, so each test sets them before calling open().
 */
package com.pribeza.lightalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.admixer.AdView;
import com.pribeza.lightalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest {
    /**
     * Fetched again before each test in setUp, so helpers always use the current test's
     * application.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup() runs the lifecycle through resume, so onCreate and onResume have both run before the
     * screen is returned.
     */
    private MusicTimerStandard open() {
        return Robolectric.buildActivity(MusicTimerStandard.class).setup().get();
    }

    /**
     * Writes 1, the value that the dialog's positive button stores in the first test; commit()
     * writes synchronously, so the value is in place before the activity reads it.
     */
    private MusicTimerStandard openAcknowledged() {
        app.getSharedPreferences("information", 0).edit().putInt("information", 1).commit();
        return open();
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The id defaults to -1 when no timer id has been saved.
     */
    private Alarm timerAlarm() {
        int id = app.getSharedPreferences("musicalarm", 0).getInt("simpleAlarm", -1);
        return Alarms.getAlarm(app.getContentResolver(), id);
    }

    @Test
    public void informationDialogShowsUntilAcknowledged() {
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.information_title), shadowOf(dialog).getTitle().toString());

        // Idling the main looper lets work posted by the click run before the flag is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.getSharedPreferences("information", 0).getInt("information", 0));

        // Clears the record of the latest dialog, so the null check below proves the second screen
        // showed no dialog at all.
        ShadowDialog.reset();
        open();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void presetsCarryIntoHoursAndShowDurationAndStopTime() {
        MusicTimerStandard screen = openAcknowledged();
        Button start = screen.findViewById(R.id.main_manner_start);
        // Start stays disabled while the chosen duration is zero.
        assertFalse(start.isEnabled());

        // Two ten-minute and two thirty-minute presses add up to 80 minutes, which the picker
        // shows as 1 hour 20 minutes: minutes past 60 carry into the hour.
        screen.findViewById(R.id.ten_minutes).performClick();
        screen.findViewById(R.id.ten_minutes).performClick();
        screen.findViewById(R.id.thirty_minutes).performClick();
        screen.findViewById(R.id.thirty_minutes).performClick();

        TimePicker picker = screen.findViewById(R.id.time);
        assertEquals(1, (int) picker.getCurrentHour());
        assertEquals(20, (int) picker.getCurrentMinute());
        assertEquals("80 minutes", text(screen, R.id.main_manner_during));
        // The expected stop time is the current clock plus the same 80 minutes, formatted as
        // two-digit hour and minute.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 80);
        assertEquals(String.format("Stop time %02d : %02d", end.get(Calendar.HOUR_OF_DAY),
                end.get(Calendar.MINUTE)), text(screen, R.id.main_manner_stoptime));
        assertTrue(start.isEnabled());

        // Reset sets the minutes back to 0, shows the singular "0 minute" and disables start
        // again.
        screen.findViewById(R.id.main_manner_init).performClick();
        assertEquals(0, (int) picker.getCurrentMinute());
        assertEquals("0 minute", text(screen, R.id.main_manner_during));
        assertFalse(start.isEnabled());
    }

    @Test
    public void startStoresTimerAlarmAndDeleteEndsIt() {
        Uri sound = Uri.parse("content://media/internal/audio/media/3");
        // Sound and vibrate are stored under the preference names the screen reads, before the
        // screen opens.
        app.getSharedPreferences("simeple_lightalarm", 0).edit().putString("simple_alarm", sound.toString())
                .putBoolean("simple_vibrate", false).commit();
        MusicTimerStandard screen = openAcknowledged();
        screen.findViewById(R.id.five_minutes).performClick();
        screen.findViewById(R.id.main_manner_start).performClick();

        // Starting shows a toast, finishes the screen, marks the timer as played and stores an
        // alarm that takes the preset sound and vibrate setting, the "simple" label and a coded
        // days value of 0.
        assertEquals(app.getString(R.string.start_timer), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
        assertTrue(Utils.isTimerPlayed(app));
        Alarm alarm = timerAlarm();
        assertEquals(sound, alarm.alert);
        assertFalse(alarm.vibrate);
        assertEquals(app.getString(R.string.simple), alarm.label);
        assertEquals(0, alarm.daysOfWeek.getCoded());

        // Reopening while the timer runs relabels the reset button; confirming its dialog deletes
        // the alarm, clears the played flag and restores the revert label.
        MusicTimerStandard again = open();
        assertEquals(app.getString(R.string.delete), text(again, R.id.main_manner_init));
        again.findViewById(R.id.main_manner_init).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(Alarms.getAlarm(app.getContentResolver(), alarm.id));
        assertFalse(Utils.isTimerPlayed(app));
        assertEquals(app.getString(R.string.revert), text(again, R.id.main_manner_init));
    }

    @Test
    public void shareSettingsAndSetAlarmOpenTheirScreens() {
        MusicTimerStandard screen = openAcknowledged();
        ShadowActivity shadow = shadowOf(screen);

        screen.findViewById(R.id.share).performClick();
        // Share starts a chooser whose wrapped intent carries the message text, a newline and the
        // store link.
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.message_text)
                + "\nhttps://play.google.com/store/apps/details?id=com.pribeza.lightalarm",
                send.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.setting).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadow.getNextStartedActivity().getComponent().getClassName());

        // The timer-settings button opens SetAlarm with the "simple" extra set to true.
        screen.findViewById(R.id.main_manner_setting).performClick();
        Intent setAlarm = shadow.getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), setAlarm.getComponent().getClassName());
        assertTrue(setAlarm.getBooleanExtra("simple", false));
    }

    @Test
    public void soundAndVibratePickedInSetAlarmGoToTheNextTimerAlarm() {
        // Choosing the sound in SetAlarm starts the ringtone picker for a result; receiveResult
        // hands the picked URI back as if the picker had returned it.
        SetAlarm setAlarm = Robolectric.buildActivity(SetAlarm.class).setup().get();
        Preference ringtone = setAlarm.findPreference("simple_alarm");
        ringtone.performClick(setAlarm.getPreferenceScreen());
        ShadowActivity.IntentForResult picker = shadowOf(setAlarm).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/9");
        shadowOf(setAlarm).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // One click on the vibrate preference, after which the test expects the next timer alarm
        // to have vibrate off.
        setAlarm.findPreference("simple_vibrate").performClick(setAlarm.getPreferenceScreen());

        MusicTimerStandard screen = openAcknowledged();
        screen.findViewById(R.id.five_minutes).performClick();
        screen.findViewById(R.id.main_manner_start).performClick();

        assertEquals(sound, timerAlarm().alert);
        assertFalse(timerAlarm().vibrate);
    }

    @Test
    public void bannerFallsBackToAdMixerWhenMoPubHasNoFill() {
        // After idling, the last child of the ad layout is an AdMixer AdView, the moPubView field
        // is null and the interstitial log line was never written.
        MusicTimerStandard screen = openAcknowledged();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout adLayout = screen.findViewById(R.id.ad_layout);
        assertTrue(adLayout.getChildAt(adLayout.getChildCount() - 1) instanceof AdView);
        assertNull(ReflectionHelpers.getField(screen, "moPubView"));
        assertFalse(loggedByTimerScreen().contains("ICAN addInterstitialMoPubView~~~~~~~~~~~2"));
    }

    /**
     * Collects, in order, the messages logged under the "ICAN" tag.
     */
    private static List<String> loggedByTimerScreen() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ICAN")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    @Config(qualifiers = "ko")
    public void koreanLocaleRunsTheInterstitialWithFallback() {
        // The "ko" qualifier sets the locale for resources, and setDefault sets the JVM default
        // that Locale.getDefault returns.
        Locale.setDefault(Locale.KOREA);
        MusicTimerStandard screen = openAcknowledged();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected message ends in a space, so the match must be exact; the interstitial field
        // is null once the failure is handled.
        assertTrue(loggedByTimerScreen().contains("ICAN onInterstitialFailed~~~~~~~~~~~2 "));
        assertNull(ReflectionHelpers.getField(screen, "mInterstitial"));
    }
}
