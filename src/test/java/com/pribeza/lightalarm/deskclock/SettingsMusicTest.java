/*
 * Robolectric tests for the settings screen and the music controls. Each test changes a preference
 * the way a user would, by clicking it or picking a dialog item. It then checks the effect where
 * the value is used: the alert screen's snooze and volume keys, the system ringer settings, the
 * saved music choice, the app lists built from package-manager queries, and the media-button
 * broadcasts sent to the chosen player. Most saved values live in the musicalarm preferences,
 * which the tests read directly.
 */
package com.pribeza.lightalarm.deskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.pribeza.lightalarm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsMusicTest {
    private Application app;
    /**
     * The settings screen writes this preference file and the alarm, timer and music code read it,
     * so assertions go straight to it.
     */
    private SharedPreferences musicalarm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        musicalarm = app.getSharedPreferences("musicalarm", 0);
    }

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private void click(SettingsActivity settings, String key) {
        // performClick needs the enclosing screen. Idling afterwards lets any dialog or activity
        // start caused by the click appear before the caller looks.
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Picks an entry in a list preference's dialog, as the user does.
    private void choose(SettingsActivity settings, String key, int index) {
        click(settings, key);
        // This relies on the click having just opened the list dialog, as the latest alert dialog
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlarmAlertFullScreen alertScreen() {
        // Each call stores a fresh alarm, so every alert screen has its own id and row.
        Alarm alarm = new Alarm();
        alarm.label = "Wake up";
        Alarms.addAlarm(app, alarm);
        Intent intent = new Intent(app, AlarmAlertFullScreen.class).putExtra("intent.extra.alarm", alarm);
        return Robolectric.buildActivity(AlarmAlertFullScreen.class, intent).setup().get();
    }

    private long snoozeArmedIn() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Measured from now, so once the test has run a while the result is a little under the
        // snooze length.
        return shadowOf(am).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void snoozeLengthSetsSummaryAndTheAlertScreensSnooze() {
        SettingsActivity settings = openSettings();
        // Index 0 of the snooze list is five minutes. The summary shows that entry, and the alert
        // screen's snooze uses it, armed between four and five minutes ahead.
        choose(settings, "snooze_duration", 0);
        ListPreference snooze = (ListPreference) settings.findPreference("snooze_duration");
        assertEquals("5 minutes", snooze.getSummary().toString());

        alertScreen().findViewById(R.id.snooze).performClick();
        long in = snoozeArmedIn();
        assertTrue(in > 4 * 60000 && in <= 5 * 60000);
    }

    private void pressVolumeKey(AlarmAlertFullScreen screen) {
        // The screen must still be open after the key-down, so the chosen action runs on key-up.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void volumeKeyChoiceSnoozesDismissesOrDoesNothing() {
        SettingsActivity settings = openSettings();
        // Index 1 snoozes, by more than nine minutes, matching the ten-minute default since no
        // snooze length was picked here. Index 2 dismisses and stops the klaxon service, and index
        // 0 leaves the screen open.
        choose(settings, "volume_button_setting", 1);
        AlarmAlertFullScreen screen = alertScreen();
        pressVolumeKey(screen);
        assertTrue(screen.isFinishing());
        assertTrue(snoozeArmedIn() > 9 * 60000);

        choose(settings, "volume_button_setting", 2);
        screen = alertScreen();
        pressVolumeKey(screen);
        assertTrue(screen.isFinishing());
        assertEquals("com.pribeza.lightalarm.deskclock.ALARM_ALERT",
                shadowOf(app).getNextStoppedService().getAction());

        choose(settings, "volume_button_setting", 0);
        screen = alertScreen();
        pressVolumeKey(screen);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void alarmInSilentModeClearsAndSetsTheAlarmStreamBit() {
        // 22 is 16 + 4 + 2, and 16 is the bit for AudioManager.STREAM_ALARM (1 << 4). The first
        // click clears that bit, leaving 6, and the second sets it again, giving 22.
        Settings.System.putInt(app.getContentResolver(), Settings.System.MODE_RINGER_STREAMS_AFFECTED, 22);
        SettingsActivity settings = openSettings();
        click(settings, "alarm_in_silent_mode");
        assertEquals(6, Settings.System.getInt(app.getContentResolver(),
                Settings.System.MODE_RINGER_STREAMS_AFFECTED, -1));
        click(settings, "alarm_in_silent_mode");
        assertEquals(22, Settings.System.getInt(app.getContentResolver(),
                Settings.System.MODE_RINGER_STREAMS_AFFECTED, -1));
    }

    private AlertDialog openVolumeDialog(SettingsActivity settings) {
        // The preview plays the default alarm sound, so that URI needs registered media info
        // before the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        click(settings, "volume");
        MediaPlayer preview = ReflectionHelpers.getField(settings, "mMediaPlayer");
        assertTrue(preview.isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.SeekBar01)).setProgress(4);
        return dialog;
    }

    @Test
    public void volumeDialogPreviewsAndOnlyDoneSavesTheLevel() {
        SettingsActivity settings = openSettings();
        // Cancelling discards the level, so no volume key is written, and the preview player is
        // released and its field cleared.
        openVolumeDialog(settings).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(musicalarm.contains("volume"));
        assertNull(ReflectionHelpers.getField(settings, "mMediaPlayer"));

        // Only the positive button saves the level of 4, and it also clears the preview.
        openVolumeDialog(settings).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, musicalarm.getInt("volume", -1));
        assertNull(ReflectionHelpers.getField(settings, "mMediaPlayer"));

        // A screen that turns with the dialog open stops the preview.
        ActivityController<SettingsActivity> turned = Robolectric.buildActivity(SettingsActivity.class).setup();
        openVolumeDialog(turned.get());
        MediaPlayer preview = ReflectionHelpers.getField(turned.get(), "mMediaPlayer");
        // Destroying the activity while the dialog is open must take the preview player to END.
        turned.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
    }

    @Test
    public void fadeInPolicyAndMusicItems() {
        SettingsActivity settings = openSettings();
        // Each click flips both the fade-in box and its saved flag.
        click(settings, "volume_fade_in");
        assertTrue(musicalarm.getBoolean("volume_fade_in", false));
        click(settings, "volume_fade_in");
        assertFalse(musicalarm.getBoolean("volume_fade_in", true));

        // The policy entry opens an http link with ACTION_VIEW, and the music entry opens the app
        // list screen.
        click(settings, "policy");
        Intent browser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http", browser.getData().getScheme());

        click(settings, SettingsActivity.KEY_MUSIC);
        assertEquals(MusicAppListActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiAndBluetoothBoxesSaveWhatTheTimerEndReads() {
        SettingsActivity settings = openSettings();
        // Each box writes the same key the timer reads when it ends, named like the preference
        // itself.
        for (String key : new String[] { "wifi", "bluetooth" }) {
            click(settings, key);
            assertTrue(musicalarm.getBoolean(key, false));
            click(settings, key);
            assertFalse(musicalarm.getBoolean(key, true));
            // The screen shows the saved state, not the box's own copy.
            musicalarm.edit().putBoolean(key, true).commit();
            assertTrue(((CheckBoxPreference) openSettings().findPreference(key)).isChecked());
        }
    }

    private static ResolveInfo app(String packageName, String name, String label) {
        // Builds a resolve entry with the package set on both the activity and its application
        // info. nonLocalizedLabel supplies a label without resources.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = name;
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    @Test
    public void musicAppChoiceListsMediaButtonAppsAndSavesThePick() throws Exception {
        // Three apps answer media buttons and two have launcher activities. The choice list is
        // expected to hold two rows: first the package that has both, listed by its launcher
        // activity, then Player by its media receiver. The other receiver and the launcher-only
        // app are expected to be left out.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mediaButton,
                app("com.example.player", "com.example.player.MediaReceiver", "Player"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mediaButton,
                app("com.android.chrome", "com.android.chrome.MediaReceiver", "Chrome"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mediaButton,
                app("com.iloen.melon", "com.iloen.melon.MediaReceiver", "Melon"));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher,
                app("com.iloen.melon", "com.iloen.melon.Main", "Melon"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher,
                app("com.example.notes", "com.example.notes.Main", "Notes"));

        MusicAppListActivity loading = Robolectric.buildActivity(MusicAppListActivity.class).setup().get();
        ShadowActivity.IntentForResult select = null;
        // The list screen's for-result start of the choice screen has not happened right after
        // setup, so the test polls up to 100 times, 50 ms apart, for about five seconds.
        for (int i = 0; i < 100 && select == null; i++) {
            Thread.sleep(50);
            select = shadowOf(loading).getNextStartedActivityForResult();
        }
        assertNotNull(select);
        MusicAppSelectActivity choice =
                Robolectric.buildActivity(MusicAppSelectActivity.class, select.intent).setup().get();
        ListView list = choice.findViewById(R.id.musicAppsListView);

        assertEquals(2, list.getAdapter().getCount());
        AppInfo first = (AppInfo) list.getAdapter().getItem(0);
        assertEquals("com.iloen.melon.Main", first.activityName);
        // getView builds row 1 as a checkable text row. Clicking it saves the title, package,
        // receiver class and the selected flag, then closes the choice screen.
        CheckedTextView row = (CheckedTextView) list.getAdapter().getView(1, null, list);
        assertEquals("Player", row.getText().toString());
        row.performClick();

        assertEquals("Player", musicalarm.getString("title", null));
        assertEquals("com.example.player", musicalarm.getString("packageName", null));
        assertEquals("com.example.player.MediaReceiver", musicalarm.getString("activityName", null));
        assertTrue(musicalarm.getBoolean("isSelectMusic", false));
        assertTrue(choice.isFinishing());
        // Handing the result (code 0) back to the list screen finishes it as well.
        shadowOf(loading).receiveResult(select.intent, 0, null);
        assertTrue(loading.isFinishing());
    }

    private List<Intent> sendKey(String action) {
        // The log is cleared first, and what it returns includes the triggering broadcast itself
        // at index 0. That is why a key pair expects three intents.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getBroadcastIntents();
    }

    private static void assertKeyPair(List<Intent> sent, int keyCode, String component) {
        // Index 1 must be the key-down and index 2 the key-up, both sent explicitly to the saved
        // receiver component.
        assertEquals(3, sent.size());
        for (int i = 1; i <= 2; i++) {
            Intent intent = sent.get(i);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, intent.getAction());
            assertEquals(component, intent.getComponent().flattenToString());
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(keyCode, event.getKeyCode());
            assertEquals(i == 1 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, event.getAction());
        }
    }

    @Test
    public void musicKeysSendMediaButtonsToTheSavedApp() {
        // With this receiver saved, each music key maps to its matching media key.
        musicalarm.edit().putString("packageName", "com.example.player")
                .putString("activityName", "com.example.player.MediaReceiver").commit();
        String player = "com.example.player/com.example.player.MediaReceiver";
        assertKeyPair(sendKey(MusicButtonReceiver.KEY_TOGGLE), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, player);
        assertKeyPair(sendKey(MusicButtonReceiver.KEY_PRE), KeyEvent.KEYCODE_MEDIA_PREVIOUS, player);
        assertKeyPair(sendKey(MusicButtonReceiver.KEY_NEXT), KeyEvent.KEYCODE_MEDIA_NEXT, player);
        assertKeyPair(sendKey(MusicButtonReceiver.KEY_STOP), KeyEvent.KEYCODE_MEDIA_STOP, player);

        // For this saved package, the stop key is expected to go out as play/pause instead.
        musicalarm.edit().putString("packageName", "com.mnet.app")
                .putString("activityName", "com.mnet.app.MediaReceiver").commit();
        assertKeyPair(sendKey(MusicButtonReceiver.KEY_STOP), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                "com.mnet.app/com.mnet.app.MediaReceiver");
    }

    @Test
    public void musicKeyOpensSavedAppSystemPlayerOrTheChoice() {
        // Player is registered as installed, with a launcher activity that can be found by its
        // package.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.example.player", "com.example.player.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.player"),
                app("com.example.player", "com.example.player.Main", "Player"));

        // With no package saved, the generic music-player action is started.
        sendKey(MusicButtonReceiver.KEY_MUSIC);
        assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(app).getNextStartedActivity().getAction());

        // A saved, installed package opens its launcher activity.
        musicalarm.edit().putString("packageName", "com.example.player").commit();
        sendKey(MusicButtonReceiver.KEY_MUSIC);
        assertEquals("com.example.player.Main",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A saved package that isn't installed opens the app choice screen instead.
        musicalarm.edit().putString("packageName", "com.example.gone").commit();
        sendKey(MusicButtonReceiver.KEY_MUSIC);
        assertEquals(MusicAppSelectActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
