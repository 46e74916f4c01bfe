/*
 * Shows a full-screen alarm alert over the lock screen and lets the user snooze or dismiss it
 * through buttons, hardware keys or broadcasts. onCreate reads the Alarm extra, which may be null.
 * When the alarm's screenLight is set, it also forces manual brightness and starts brightHandler
 * raising the level one step per second. It then inflates the layout, loads two banner ads with a
 * fallback and registers mReceiver. Snooze and dismiss both stop the alert service by its action
 * and finish the activity; snooze also saves a snooze time and posts a notification. mIsSnooze
 * links snooze() and onPause() so that the pause which follows a snooze keeps the snooze
 * notification instead of cancelling it.
 */
package com.pribeza.lightalarm.deskclock;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.pribeza.lightalarm.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Calendar;

/**
 * Alarm Clock alarm alert: full screen version which shows over the lock
 * screen.
 */
public class AlarmAlertFullScreen extends Activity {

    /**
     * Snooze length in minutes, as a string, used when the "snooze_duration" preference is unset;
     * snooze() parses it with Integer.parseInt.
     */
    private static final String DEFAULT_SNOOZE = "10";
    /**
     * Default for "volume_button_setting"; dispatchKeyEvent maps 1 to snooze and 2 to dismiss, so
     * by default the hardware keys dismiss.
     */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "2";
    /**
     * Intent extra key; when true, onCreate skips the flags that turn the screen on and keep it
     * on. onUserLeaveHint sets it when it relaunches the alert.
     */
    protected static final String SCREEN_OFF = "screen_off";

    protected Alarm mAlarm;
    /**
     * Parsed once in onCreate; any value other than 1 or 2 makes the handled keys do nothing, yet
     * they are still consumed.
     */
    private int mVolumeBehavior;

    /**
     * Set by snooze() just before finish() so the next onPause leaves the snooze notification in
     * place; onPause then clears it.
     */
    private boolean mIsSnooze = false;

    /**
     * Whether the screen was already on when onCreate ran; dismiss(true) sets the window
     * brightness to 0 when it was off.
     */
    private boolean bStartScreenOn;

    private Context mContext;
    /**
     * mCurtBrightMode and mCurBrightValue hold the system brightness mode and level captured
     * before the screen light forces manual mode; tapping the light view restores them.
     */
    private int mCurtBrightMode;
    private int mCurBrightValue;
    /**
     * Level brightHandler writes next; starts at 0 and rises by one per message up to 255.
     */
    private int mSetBrightValue;

    private MoPubView moPubView1;
    private MoPubView moPubView2;
    private LinearLayout adLinearLayout1;
    private LinearLayout adLinearLayout2;

    /**
     * The activity swaps these two views: alarmAlertLayout holds the buttons, and
     * screenLightLayout is a white view shown first when screenLight is on.
     */
    private LinearLayout  alarmAlertLayout;
    private RelativeLayout screenLightLayout;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        mContext = getBaseContext();

        // May be null; later uses check for null, or happen only where the snooze button is
        // enabled.
        mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");
        // Runs before updateLayout so that setTitle shows the label synced from the database.
        checkTitle();

        final String vol = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("volume_button_setting", DEFAULT_VOLUME_BEHAVIOR);
        // Integer.parseInt throws NumberFormatException if the stored value is not an integer
        // string.
        mVolumeBehavior = Integer.parseInt(vol);

        // make sure we get fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The screen state is recorded before the window flags below can turn the screen on.
        PowerManager PM = (PowerManager) getSystemService(POWER_SERVICE);
        if(PM.isScreenOn()) bStartScreenOn = true;
        else bStartScreenOn = false;

        // The first message writes level 1 at once, and each later one follows after 1000 ms, so
        // reaching 255 takes about 254 seconds.
        if(mAlarm != null && mAlarm.screenLight){
            getCurBrightnessMode(getBaseContext());
            mSetBrightValue = 0;
            android.provider.Settings.System.putInt(mContext.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            brightHandler.sendEmptyMessage(0);
        }

        // Turn on the screen unless we are being launched with the
        // screen-off extra.
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (!getIntent().getBooleanExtra(SCREEN_OFF, false)) {
            win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
        // Must precede the banner calls, which look up views in the inflated layout and rely on
        // the ad containers set at the end of updateLayout.
        updateLayout();

        addBannerMoPubView1();
        addBannerMoPubView2();

        // Register to get the alarm killed/snooze/dismiss intent.
        IntentFilter filter = new IntentFilter("com.pribeza.lightalarm.deskclock.alarm_killed");
        filter.addAction("com.pribeza.lightalarm.deskclock.ALARM_SNOOZE");
        filter.addAction("com.pribeza.lightalarm.deskclock.ALARM_DISMISS");
        // mReceiver is unregistered in onDestroy; the alarm_killed action acts only when its alarm
        // id matches mAlarm.
        registerReceiver(mReceiver, filter);

        Alarms.setNextAlert(this);
    }

    /**
     * Reads the stored "simpleAlarm" id (default -1) and always resets it to 0. It deletes the
     * alarm and calls Utils.initEndTime only when the shown alarm has that id. For example, stored
     * 7 with mAlarm.id 7 deletes alarm 7, while stored 7 with mAlarm.id 3 only resets the
     * preference. It can run several times per alert; after the first run the stored value is 0.
     */
    private void deleteSimpleAlarm() {
        SharedPreferences setting = getSharedPreferences("musicalarm", 0);
        int sId = setting.getInt("simpleAlarm", -1);

        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("simpleAlarm", 0);
        editor.commit();

        if(mAlarm != null && mAlarm.id == sId) {
            Alarms.deleteAlarm(this, sId);
            Utils.initEndTime(this);
        }
    }

    private void setTitle() {
        // With no alarm, the layout's own title text is left unchanged.
        if(mAlarm != null) {
            String label = mAlarm.getLabelOrDefault(this);
            TextView title =  (TextView)findViewById(R.id.alertTitle);
            title.setText(label);
        }
    }

    private void updateLayout() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // setContentView replaces the whole view tree, so the listeners and findViewById lookups
        // below must come after it.
        setContentView(inflater.inflate(R.layout.alarm_alert, null));

        // Done repeats the steps of dismiss(false) inline: clear the simple alarm, stop the alert
        // service, cancel this alarm's notification (or all of them without an alarm), then
        // finish.
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteSimpleAlarm();
                // Always silence the alarm.
                stopService(new Intent("com.pribeza.lightalarm.deskclock.ALARM_ALERT").setPackage(getPackageName()));

                if(mAlarm != null) {
                    final NotificationManager nm = getNotificationManager();
                    nm.cancel(mAlarm.id);
                } else {
                    final NotificationManager nm = getNotificationManager();
                    nm.cancelAll();
                }
                finish();

            }
        });

        Button snooze = (Button) findViewById(R.id.snooze);
        snooze.requestFocus();
        snooze.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                snooze();
            }
        });
        // Without an alarm there is no id to snooze; snooze() sees the disabled button and
        // dismisses instead.
        if(mAlarm == null) {
            snooze.setEnabled(false);
        }

        findViewById(R.id.dismiss).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteSimpleAlarm();
                        dismiss(false);
                    }
                });

        setTitle();

        alarmAlertLayout = (LinearLayout) findViewById(R.id.alarm_alert);

        screenLightLayout = (RelativeLayout) findViewById(R.id.screen_light);
        screenLightLayout.setBackgroundColor(Color.WHITE);
        // A tap ends the brightness ramp by removing pending message 0, restores the saved
        // brightness settings and shows the buttons.
        screenLightLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                screenLightLayout.setVisibility(View.GONE);
                alarmAlertLayout.setVisibility(View.VISIBLE);

                brightHandler.removeMessages(0);
                setBrightnessMode(mContext, mCurtBrightMode, mCurBrightValue);	
            }
        });

        // When the screen light is on, the white view shows first and the buttons stay hidden
        // until it is tapped.
        if (mAlarm != null && mAlarm.screenLight) {
            alarmAlertLayout.setVisibility(View.GONE);
            screenLightLayout.setVisibility(View.VISIBLE);
        } else{
            alarmAlertLayout.setVisibility(View.VISIBLE);
            screenLightLayout.setVisibility(View.GONE);
        }

        // Containers for the fallback banners; they must be set before any MoPub failure callback
        // calls addBannerView.
        adLinearLayout1 = (LinearLayout) findViewById(R.id.ad_alert1);
        adLinearLayout2 = (LinearLayout) findViewById(R.id.ad_alert2);

    }

    // Attempt to snooze this alert.
    private void snooze() {
        // Do not snooze if the snooze button is disabled.
        if (!findViewById(R.id.snooze).isEnabled()) {
            // The button is disabled when there is no alarm or when onResume finds the alarm
            // deleted, and in both cases the alert is dismissed instead.
            dismiss(false);
            return;
        }
        // Must be set before finish() so that the onPause which follows keeps the notification
        // posted below.
        mIsSnooze = true;
        final String snooze =
                PreferenceManager.getDefaultSharedPreferences(this)
                .getString("snooze_duration", DEFAULT_SNOOZE);
        int snoozeMinutes = Integer.parseInt(snooze);

        // For example, the default 10 minutes adds 1000 * 60 * 10 = 600000 ms to the current time.
        final long snoozeTime = System.currentTimeMillis()
                + (1000 * 60 * snoozeMinutes);
        Alarms.saveSnoozeAlert(AlarmAlertFullScreen.this, mAlarm.id,
                snoozeTime);

        // Get the display time for the snooze and update the notification.
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(snoozeTime);

        // Append (snoozed) to the label.
        String label = mAlarm.getLabelOrDefault(this);
        label = getString(R.string.alarm_notify_snooze_label, label);

        // Notify the user that the alarm has been snoozed.
        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("com.pribeza.lightalarm.cancel_snooze");
        cancelSnooze.putExtra("alarm_id", mAlarm.id);
        PendingIntent broadcast =
                PendingIntent.getBroadcast(this, mAlarm.id, cancelSnooze, 0);
        NotificationManager nm = getNotificationManager();
        Notification n = new Notification(R.drawable.stat_notify_alarm, label, 0);
        n.setLatestEventInfo(this, label,
                getString(R.string.alarm_notify_snooze_text,
                        Alarms.formatTime(this, c)), broadcast);
        n.flags |= Notification.FLAG_AUTO_CANCEL
                | Notification.FLAG_ONGOING_EVENT;
        // Posted under the alarm id, the same id that dismiss and onPause cancel.
        nm.notify(mAlarm.id, n);

        String displayTime = getString(R.string.alarm_alert_snooze_set,
                snoozeMinutes);

        // Display the snooze minutes in a toast.
        Toast.makeText(AlarmAlertFullScreen.this, displayTime, Toast.LENGTH_LONG).show();
        stopService(new Intent("com.pribeza.lightalarm.deskclock.ALARM_ALERT").setPackage(getPackageName()));
        finish();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    // Dismiss the alarm.
    private void dismiss(boolean killed) {
        // With killed false (user or broadcast dismissal), the notification is cancelled and the
        // service stopped. With killed true, the alert was ended by an alarm_killed broadcast, so
        // the only step is dimming the window if the alert woke the screen.
        if (!killed) {
            if(mAlarm != null) {
                NotificationManager nm = getNotificationManager();
                nm.cancel(mAlarm.id);
            } else {
                NotificationManager nm = getNotificationManager();
                nm.cancelAll();
            }
            stopService(new Intent("com.pribeza.lightalarm.deskclock.ALARM_ALERT").setPackage(getPackageName()));
        } else {
            // Dim the window again if the screen was off when the alert started.
            if(!bStartScreenOn) {
                Window mywindow = getWindow();
                WindowManager.LayoutParams lp = mywindow.getAttributes();
                // A window screenBrightness of 0 is the darkest level for this window only; system
                // settings are untouched.
                lp.screenBrightness = 0; 
                mywindow.setAttributes(lp);
            }
        }

        finish();
    }

    // Dismiss the alarm when a call is received.
    private void dismissFromCall() {
        finish();
    }

    // Receives the alarm killed, snooze and dismiss broadcasts.
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three registered actions arrive here, so the final else handles
            // alarm_killed.
            if (action.equals("com.pribeza.lightalarm.deskclock.ALARM_SNOOZE")) {
                snooze();
            } else if (action.equals("com.pribeza.lightalarm.deskclock.ALARM_DISMISS")) {
                dismiss(false);
            } else {
                Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
                // Kill broadcasts for other alarms, or ones without an alarm extra, are ignored.
                if (mAlarm != null && alarm != null && mAlarm.id == alarm.id) {
                    if (intent.getBooleanExtra("alarm_killed.call", false)) {
                        // A kill caused by a call only finishes, leaving the window brightness
                        // unchanged.
                        dismissFromCall();
                    } else {
                        dismiss(true);
                    }
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent may lack the extra, which sets mAlarm to null; setTitle then keeps the
        // current title.
        mAlarm = intent.getParcelableExtra("intent.extra.alarm");

        // Since the new intent has a new alarm, set the title.
        setTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the alarm was deleted at some point, disable snooze.
        if(mAlarm != null && Alarms.getAlarm(getContentResolver(), mAlarm.id)== null) {
            Button snooze = (Button) findViewById(R.id.snooze);
            snooze.setEnabled(false);
        }
    }

    @Override
    protected void onPause() {
        // Any pause other than the one right after a snooze cancels the alarm's notification and
        // clears the simple alarm, but does not stop the alert service.
        if(!mIsSnooze) {
            if(mAlarm != null) {
                deleteSimpleAlarm();
                NotificationManager nm = getNotificationManager();
                nm.cancel(mAlarm.id);
            } else {
                NotificationManager nm = getNotificationManager();
                nm.cancelAll();
            }
        } else{
            mIsSnooze = false;
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered here to match onCreate; a banner is skipped if its failure
        // callback already destroyed and nulled it.
        unregisterReceiver(mReceiver);
        
        if(moPubView1 != null) moPubView1.destroy();
        if(moPubView2 != null) moPubView2.destroy();

    }

    // Disable the volume keys from adjusting the media volume while the alarm
    // is
    // firing.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Acts only on key release, but both press and release return true, so these keys never
        // reach the system.
        final boolean up = event.getAction() == KeyEvent.ACTION_UP;
        switch (event.getKeyCode()) {
        // Volume keys and camera keys snooze or dismiss the alarm, per the setting
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
        case KeyEvent.KEYCODE_FOCUS:
            handled = true;
            if (up) {
                switch (mVolumeBehavior) {
                case 1:
                    snooze();
                    break;

                case 2:
                    dismiss(false);
                    break;

                default:
                    break;
                }
            }
            break;

        default:
            // All other keys get the default handling.
            handled = super.dispatchKeyEvent(event);
            break;
        }
        return handled;
    }

    /**
     * Left empty so Back cannot leave the alert.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false for Back skips the default handling.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onUserLeaveHint() {
        // When the user leaves, for example with Home, the alert relaunches itself with SCREEN_OFF
        // true, so it returns without the screen-on flags; mAlarm is passed even when null.
        Intent i = new Intent(this, AlarmAlertFullScreen.class);
        i.putExtra("intent.extra.alarm", mAlarm);
        i.putExtra(SCREEN_OFF, true);
        this.startActivity(i);

        super.onUserLeaveHint();
    }

    private void checkTitle() {
        if(mAlarm != null) {
            // Syncs the label with the stored alarm. A null local label takes the stored label
            // only when that is non-null; a non-null local label is replaced whenever they differ,
            // including by a null stored label.
            Alarm mAlarmFromDB = Alarms.getAlarm(getContentResolver(), mAlarm.id);
            if(mAlarmFromDB != null) {
                if(mAlarm.label == null) {
                    if(mAlarmFromDB.label != null) {
                        mAlarm.label = mAlarmFromDB.label;
                    }
                } else{
                    if(!mAlarm.label.equals(mAlarmFromDB.label)) {
                        mAlarm.label = mAlarmFromDB.label;
                    }
                }
            }
        }
    }

    void addBannerMoPubView1() {
    	android.util.Log.d("ICAN", "ICAN addBannerMoPubView~~~~~~~~~~~1 ");

        // Both slots use the same ad unit key; the listener is attached after loadAd is called.
        moPubView1 = (MoPubView)findViewById(R.id.ad_mopubview1);
        moPubView1.setAdUnitId(Alarm.BANNER_KEY);
        moPubView1.loadAd();
        moPubView1.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerLoaded(MoPubView arg0) {
				android.util.Log.d("ICAN", "ICAN onBannerLoaded~~~~~~~~~~~1 ");
				
			}

			@Override
			public void onBannerFailed(MoPubView arg0, MoPubErrorCode arg1) {
				// On failure the MoPub view is destroyed and nulled so onDestroy skips it, and an
				// AdMixer banner goes into adLinearLayout1 instead.
				android.util.Log.d("ICAN", "ICAN onBannerFailed~~~~~~~~~~~1 ");
				
				// Fall back to an AdMixer banner.
				moPubView1.destroy();
				moPubView1 = null;
				addBannerView(adLinearLayout1);
			}

			@Override
			public void onBannerExpanded(MoPubView arg0) {
				android.util.Log.d("ICAN", "ICAN onBannerExpanded~~~~~~~~~~~1 ");
				
			}

			@Override
			public void onBannerCollapsed(MoPubView arg0) {
				android.util.Log.d("ICAN", "ICAN onBannerCollapsed~~~~~~~~~~~1 ");
				
			}

			@Override
			public void onBannerClicked(MoPubView arg0) {
				android.util.Log.d("ICAN", "ICAN onBannerClicked~~~~~~~~~~~1 ");
				
			} });
	}
    
    void addBannerMoPubView2() {
    	// Same flow as the first slot, for the second view and adLinearLayout2.
    	android.util.Log.d("ICAN", "ICAN addBannerMoPubView~~~~~~~~~~~1 ");

    	moPubView2 = (MoPubView)findViewById(R.id.ad_mopubview2);
    	moPubView2.setAdUnitId(Alarm.BANNER_KEY);
    	moPubView2.loadAd();
    	moPubView2.setBannerAdListener(new MoPubView.BannerAdListener() {

    		@Override
    		public void onBannerLoaded(MoPubView arg0) {
    			android.util.Log.d("ICAN", "ICAN onBannerLoaded~~~~~~~~~~~1 ");

    		}

    		@Override
    		public void onBannerFailed(MoPubView arg0, MoPubErrorCode arg1) {
    			android.util.Log.d("ICAN", "ICAN onBannerFailed~~~~~~~~~~~1 ");

    			// Fall back to an AdMixer banner.
    			moPubView2.destroy();
    			moPubView2 = null;
    			addBannerView(adLinearLayout2);
    		}

    		@Override
    		public void onBannerExpanded(MoPubView arg0) {
    			android.util.Log.d("ICAN", "ICAN onBannerExpanded~~~~~~~~~~~1 ");

    		}

    		@Override
    		public void onBannerCollapsed(MoPubView arg0) {
    			android.util.Log.d("ICAN", "ICAN onBannerCollapsed~~~~~~~~~~~1 ");

    		}

    		@Override
    		public void onBannerClicked(MoPubView arg0) {
    			android.util.Log.d("ICAN", "ICAN onBannerClicked~~~~~~~~~~~1 ");

    		} });
    }
    
    void addBannerView(LinearLayout layout) {
    	AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);

    	// Ad settings come from the AdMixer API; the banner is created fresh on each call, so
    	// repeated failures would add more views.
    	adInfo.setDefaultAdTime(0);
    	adInfo.setMaxRetryCountInSlot(-1);
    	AdView admixerAdView2 = new AdView(this); 
    	admixerAdView2.setAdInfo(adInfo, this); 
    	admixerAdView2.setAlwaysShowAdView(true); 
    	admixerAdView2.setAdViewListener(new AdViewListener() { 
    		@Override 
    		public void onReceivedAd(String type, AdView adView) { 
    		} 

    		@Override 
    		public void onFailedToReceiveAd(int error, String type, AdView adView) {  
    		} 

    		@Override 
    		public void onClickedAd(String type, AdView adView) { 
    		} 
    	}); 
    	// Full width, content height, with a rule to align to the parent's bottom.
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
    	admixerAdView2.setLayoutParams(params); 
    	layout.addView(admixerAdView2);
    }
    
    private void setBrightnessMode(Context context, int brightMode, int brightValue) {
    	// The mode is always written. The level is written only when the captured mode
    	// mCurtBrightMode is manual, so a saved automatic mode restores just the mode.
    	android.provider.Settings.System.putInt(context.getContentResolver(),
    			android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
    			brightMode);
    	
    	if(mCurtBrightMode == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
    		android.provider.Settings.System.putInt(context.getContentResolver(),
                android.provider.Settings.System.SCREEN_BRIGHTNESS,
                brightValue);
    	}
    	
    }
    
    private void getCurBrightnessMode(Context context) {
    	// If either setting is missing, the trace is printed and the fields keep their earlier
    	// values; the level is not read when reading the mode fails.
    	try {
    		mCurtBrightMode = android.provider.Settings.System.getInt(context.getContentResolver(),
    				android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE);
    		
    		mCurBrightValue = android.provider.Settings.System.getInt(context.getContentResolver(),
    				android.provider.Settings.System.SCREEN_BRIGHTNESS);

    	} catch (Settings.SettingNotFoundException e) {
    		e.printStackTrace();
    	}
    }
    
    // Raises the screen brightness by one step per second up to the maximum.
    private Handler brightHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Each message raises the level by one and writes it to system settings. Rescheduling
        	// stops once 255 is written, or earlier when a tap removes message 0.
        	mSetBrightValue++;
        	android.provider.Settings.System.putInt(mContext.getContentResolver(),
        			android.provider.Settings.System.SCREEN_BRIGHTNESS,
        				mSetBrightValue);
        	
        	if(mSetBrightValue < 255) {
        		brightHandler.sendEmptyMessageDelayed(0, 1000);
        	}
        }
    };

}
