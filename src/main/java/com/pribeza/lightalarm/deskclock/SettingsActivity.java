/*
 * Shows the alarm settings screen and copies each choice into the private "musicalarm" preference
 * file that the rest of the app reads. onCreate loads that file into the Wi-Fi, Bluetooth and
 * fade-in check boxes. onPreferenceTreeClick writes each toggle back, opens the policy page, or
 * opens the volume dialog. The silent-mode box is stored in the system ringer-stream mask rather
 * than in the file. The volume dialog plays the default alarm sound on a loop through one
 * MediaPlayer field, which the dialog's cancel and Done handlers and onDestroy release.
 */
package com.pribeza.lightalarm.deskclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.pribeza.lightalarm.R;

import java.io.IOException;

/**
 * 기본 설정 클래스 입니다.
 *
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Keys into the "musicalarm" file; Utils reads the wifi, bluetooth and time entries by the
     * same literal strings, so a renamed key must be changed there too.
     */
    static final String KEY_ALARM_SNOOZE = "snooze_duration";
    static final String KEY_VOLUME_BEHAVIOR = "volume_button_setting";
    private static final String KEY_ALARM_IN_SILENT_MODE =
            "alarm_in_silent_mode";
    static final String KEY_TIME = "time";
    static final String KEY_WIFI = "wifi";
    static final String KEY_BLUETOOTH = "bluetooth";
    static final String KEY_POLICY = "policy";
    static final String KEY_VOLUME = "volume";
    static final String KEY_SELECT_MUSIC = "isSelectMusic";
    static final String KEY_TITLE = "title";
    static final String KEY_MUSIC = "music";
    static final String KEY_SIMPLE_ALARM = "simpleAlarm";
    static final String KEY_ACTIVITY_NAME = "activityName";
    static final String KEY_PACKAGE_NAME = "packageName";
    static final String KEY_VOLUME_FADE_IN = "volume_fade_in";

    static final String PREFS_NAME = "musicalarm";

    private Preference mVolumePref;
    private Preference mPolicy;
    private CheckBoxPreference mVolumeFadeInPref;
    /**
     * Mask bit for the alarm stream within MODE_RINGER_STREAMS_AFFECTED; with STREAM_ALARM equal
     * to 4 this is 16.
     */
    private static final int ALARM_STREAM_TYPE_BIT =
            1 << AudioManager.STREAM_ALARM;

    private AlertDialog alertDialog;
    private LayoutInflater inflater;
    private View viewInDialog;
    private SeekBar seekBar;
    private AudioManager audioManager;
    private MediaPlayer mMediaPlayer;
    /**
     * Chosen volume shared by the dialog, the seek bar listener and the Done handler, which saves
     * it.
     */
    private int mProgress = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        mVolumePref = findPreference(KEY_VOLUME);
        mVolumeFadeInPref = (CheckBoxPreference) findPreference(KEY_VOLUME_FADE_IN);
        // The check boxes otherwise show their own stored state, so the values in "musicalarm" are
        // copied onto them at creation.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        boolean isFadeIn = settings.getBoolean(KEY_VOLUME_FADE_IN, false);
        mVolumeFadeInPref.setChecked(isFadeIn);
        ((CheckBoxPreference) findPreference(KEY_WIFI)).setChecked(settings.getBoolean(KEY_WIFI, false));
        ((CheckBoxPreference) findPreference(KEY_BLUETOOTH)).setChecked(settings.getBoolean(KEY_BLUETOOTH, false));

    }


    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        // A screen that goes, or turns, while the volume dialog is open releases the looping preview.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * 기본 설정의 각 항목에 선택시 해당 이벤트 시작
     */
    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = true;

        // mPolicy is looked up in refresh, which onResume runs before any click can arrive; the
        // page opens in whatever app handles ACTION_VIEW.
        if (preference == mPolicy) {
            Uri uri = Uri.parse("http://policy.example/privacy");          
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }

        if (preference == mVolumePref) {
            showVolumeDialog();
        }

        // A check box has already toggled by the time this runs, so isChecked is the new state
        // being saved.
        if (preference == mVolumeFadeInPref) {

            if (mVolumeFadeInPref.isChecked()) {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);                
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_VOLUME_FADE_IN, true);
                editor.commit();
            }
            else {
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);                
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(KEY_VOLUME_FADE_IN, false);
                editor.commit();
            }
        }

        // The Wi-Fi and Bluetooth boxes are mirrored the same way, under their own keys.
        if (KEY_WIFI.equals(preference.getKey()) || KEY_BLUETOOTH.equals(preference.getKey())) {
            getSharedPreferences(PREFS_NAME, 0).edit().putBoolean(preference.getKey(),
                    ((CheckBoxPreference) preference).isChecked()).commit();
        }

        // Example: mask 38 with bit 16 clear; checking keeps 38 & ~16 = 38, and unchecking gives
        // 38 | 16 = 54, so alarms then follow the ringer mode.
        if (KEY_ALARM_IN_SILENT_MODE.equals(preference.getKey())) {
            CheckBoxPreference pref = (CheckBoxPreference) preference;
            // When checked, the alarm stream is removed from the streams
            // affected by the ringer mode, so alarms sound in silent mode.
            int ringerModeStreamTypes = Settings.System.getInt(
                    getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED,
                    0);

            if (pref.isChecked()) {
                ringerModeStreamTypes &= (~ALARM_STREAM_TYPE_BIT);
            } else {
                ringerModeStreamTypes |= (ALARM_STREAM_TYPE_BIT);
            }

            Settings.System.putInt(getContentResolver(),
                    Settings.System.MODE_RINGER_STREAMS_AFFECTED,
                    ringerModeStreamTypes);
        } else {
            // Every preference except silent mode, including those handled above, ends here, and
            // the superclass decides the returned result.
            result = super.onPreferenceTreeClick(
                    preferenceScreen, preference);
        }

        return result;
    }

    /**
     * 알람 음량조절 대화상자
     */
    private void showVolumeDialog() {

        // Loads the saved volume, starts a looping preview and opens a slider whose moves change
        // the music stream volume at once.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audioManager
                .getStreamVolume(AudioManager.STREAM_ALARM);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);        
        // Defaults to 10 when nothing is saved; the seek bar clamps it to the stream maximum
        // below.
        mProgress = settings.getInt(KEY_VOLUME, 10);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgress, 0);
        try {      

            // A player left from an earlier dialog is reused instead of replaced.
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
            }
            mMediaPlayer.setDataSource(SettingsActivity.this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)); 
            // The preview uses the music stream, the same stream the slider adjusts, so the user
            // hears each new level.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();         

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewInDialog = inflater.inflate(R.layout.seekbar, null);
        seekBar = (SeekBar) viewInDialog.findViewById(R.id.SeekBar01);
        seekBar.setMax(max);
        seekBar.setProgress(mProgress);        
        // Reads back the clamped value; for example, a stored 10 with a maximum of 7 leaves
        // mProgress at 7.
        mProgress = seekBar.getProgress();
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setView(viewInDialog);
        ab.setTitle(getString(R.string.alarm_volume_title));

        // Cancelling stops and frees the preview but writes no volume, while the music stream
        // keeps the last slider level.
        ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {    
                if (mMediaPlayer != null) {            
                    mMediaPlayer.stop();            
                    mMediaPlayer.release();            
                    mMediaPlayer = null;         
                }
            }
        });

        ab.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {         
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);         
                SharedPreferences.Editor editor = settings.edit();        
                // Only Done saves the slider value under the volume key.
                editor.putInt(KEY_VOLUME, mProgress);
                editor.commit();                

                dialog.dismiss();
                if (mMediaPlayer != null) {            
                    mMediaPlayer.stop();            
                    mMediaPlayer.release();            
                    mMediaPlayer = null;         
                }
            }
        }).create();

        ab.show();
    }


    /**
     * 음량조절 시크바 객체 리스너
     */
    public SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new 
    SeekBar.OnSeekBarChangeListener()
    {           
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {                  
        }           
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {          
        }           
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, 
                boolean fromUser)
        {
            // Each move updates mProgress, which Done will save, and sets the music stream so the
            // playing preview follows the slider.
            mProgress = progress;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mProgress, 0); 
        }
    };

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // refresh registers this listener only on the snooze list, so the cast holds.
        ListPreference listPref = (ListPreference) pref;

        int idx = listPref.findIndexOfValue((String) newValue);
        // Shows the label of the chosen value as the summary, since getEntry would still return
        // the previous choice at this point.
        listPref.setSummary(listPref.getEntries()[idx]);

        // Returning true lets the new value be stored.
        return true;
    }

    /**
     * 설정 항목 상태 갱신
     */
    private void refresh() {
        // Runs on every resume so the screen matches settings that may have changed elsewhere.
        CheckBoxPreference alarmInSilentModePref =
                (CheckBoxPreference) findPreference(KEY_ALARM_IN_SILENT_MODE);

        int silentModeStreams = Settings.System.getInt(getContentResolver(),
                Settings.System.MODE_RINGER_STREAMS_AFFECTED, 0);

        // Checked when the alarm bit is clear, meaning the ringer mode does not silence alarms.
        alarmInSilentModePref.setChecked(
                (silentModeStreams & ALARM_STREAM_TYPE_BIT) == 0);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        settings.getString(KEY_TITLE, KEY_MUSIC);        

        mPolicy = findPreference(KEY_POLICY);

        ListPreference snoozePref =
                (ListPreference) findPreference(KEY_ALARM_SNOOZE);
        // The summary shows the current snooze label; onPreferenceChange keeps it current after
        // each change.
        snoozePref.setSummary(snoozePref.getEntry());
        snoozePref.setOnPreferenceChangeListener(this);
    }
}
