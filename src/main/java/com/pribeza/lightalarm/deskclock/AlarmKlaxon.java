/*
 * Rings the alarm handed over in the "intent.extra.alarm" extra. Each start first stops any alarm
 * already ringing, then sets the alarm stream volume, loops the sound, vibrates and arms a
 * time-out on the Handler. The KILLER message and the call-state listener both end the ringing the
 * same way: they broadcast alarm_killed with the current alarm, then stop the service, whose
 * onDestroy releases the player and vibrator and stops listening for calls. The broadcast must
 * come before stopSelf, because stop clears mCurrentAlarm.
 */
package com.pribeza.lightalarm.deskclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Plays the alarm's sound in a loop on the alarm stream and vibrates while the alarm rings. Stopped
 * through the com.pribeza.lightalarm.deskclock.ALARM_ALERT action.
 */
public class AlarmKlaxon extends Service {

    // Ringing stops by itself after this many minutes.
    private static final int ALARM_TIMEOUT_MINUTES = 10;
    /**
     * Repeats from index 0: waits 500 ms, vibrates 500 ms, and so on until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };

    private static final int KILLER = 1000;
    private static final int FADE_IN = 1001;

    private Alarm mCurrentAlarm;
    private MediaPlayer mMediaPlayer;
    private Vibrator mVibrator;
    private AudioManager mAudioManager;
    private TelephonyManager mTelephonyManager;
    private int mVolume;
    private int mInitialCallState;

    /**
     * Made on the thread that creates the service, so its messages run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case KILLER:
                sendKillBroadcast(false);
                stopSelf();
                break;
            case FADE_IN:
                // One step a second from low up to the saved level.
                int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM) + 1;
                mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);
                // For example, a saved level of 5 starts at 1 and steps to 2, 3, 4 and 5 a second
                // apart. At 5 the check fails and no further step is posted.
                if (volume < mVolume) {
                    sendEmptyMessageDelayed(FADE_IN, 1000);
                }
                break;
            }
        }
    };

    // A call that starts while the alarm rings silences it.
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            // An idle state, or the state found at start, does not stop the alarm, so a call
            // already going on when it fired does not silence it. Only a change to some other
            // non-idle state does.
            if (state != TelephonyManager.CALL_STATE_IDLE && state != mInitialCallState
                    && mCurrentAlarm != null) {
                sendKillBroadcast(true);
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a restart of the sticky service the intent is null, which leads here and stops the
        // service.
        Alarm alarm = intent == null ? null : (Alarm) intent.getParcelableExtra("intent.extra.alarm");
        if (alarm == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Clears the previous alarm's player, vibration and pending messages before the new alarm
        // starts.
        stop();
        mCurrentAlarm = alarm;
        play(alarm);
        mInitialCallState = mTelephonyManager.getCallState();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        return START_STICKY;
    }

    private void play(Alarm alarm) {
        SharedPreferences settings = getSharedPreferences("musicalarm", 0);
        mVolume = settings.getInt("volume", 10);
        // Fading in starts from the lowest level, so it needs a saved level above that.
        boolean fadeIn = settings.getBoolean("volume_fade_in", false) && mVolume > 1;
        // Flags 0 changes the level without showing any volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, fadeIn ? 1 : mVolume, 0);
        if (fadeIn) {
            mHandler.sendEmptyMessageDelayed(FADE_IN, 1000);
        }

        Uri alert = alarm.alert != null ? alarm.alert
                : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(this, alert);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.setLooping(true);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            // A sound that fails to load is only logged. Vibration and the time-out still go
            // ahead, so the alarm still ends itself.
            Log.e("AlarmKlaxon", "Cannot play " + alert, e);
        }

        if (alarm.vibrate) {
            mVibrator.vibrate(VIBRATE_PATTERN, 0);
        }
        // KILLER fires 10 × 60 × 1000 = 600000 ms after play starts.
        mHandler.sendEmptyMessageDelayed(KILLER, ALARM_TIMEOUT_MINUTES * 60 * 1000);
    }

    private void sendKillBroadcast(boolean call) {
        Intent alarmKilled = new Intent("com.pribeza.lightalarm.deskclock.alarm_killed");
        // The receiver gets the alarm that was ringing and whether a call stopped it.
        alarmKilled.putExtra("intent.extra.alarm", mCurrentAlarm);
        alarmKilled.putExtra("alarm_killed.call", call);
        sendBroadcast(alarmKilled);
    }

    // Stops the sound, the vibration and the pending time-out and fade-in.
    private void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mVibrator.cancel();
        mHandler.removeMessages(KILLER);
        mHandler.removeMessages(FADE_IN);
        // Cleared last, so any call-state change after this point does nothing.
        mCurrentAlarm = null;
    }

    @Override
    public void onDestroy() {
        stop();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
