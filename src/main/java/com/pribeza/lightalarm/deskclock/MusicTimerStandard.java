/*
 * Lets the user pick a countdown length in hours and minutes on a 24-hour TimePicker and shows the
 * stop time it leads to. Starting it stores an end time through Utils, schedules a one-off alarm
 * through Alarms and closes the screen. mSettingHour and mSettingMinute hold the chosen length and
 * are kept in step by onTimeChanged, the quick-add buttons and initScreen. updateScreen rebuilds
 * the texts and button states from those fields and from Utils.isTimerPlayed. While a timer runs,
 * a Runnable started in onResume polls once a second until onPause removes it, and banner and
 * interstitial ads come from MoPub with AdMixer views used when MoPub fails.
 */
package com.pribeza.lightalarm.deskclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.admixer.AdInfo;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;
import com.pribeza.lightalarm.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import java.util.Calendar;

public class MusicTimerStandard extends Activity implements
		TimePicker.OnTimeChangedListener {
	private static final String LOG_TAG = "ICAN";
	public static final boolean isGoogle = true;

	private LinearLayout mannerModeLayout;
	private ImageView mShare;
	private ImageView mSettingImage;
	
	private MoPubView moPubView;
	private MoPubInterstitial mInterstitial;
	private LinearLayout buttonLayout;
	private LayoutInflater layoutInflater;
	/**
	 * Value of the "information" preference read at startup; zero or less means the information
	 * dialog has not been acknowledged, so onCreate shows it.
	 */
	private int firstStart;

	private final int REQ_SETTINGTIME = 101;
	private int mSettingHour;
	private int mSettingMinute;

	private TextView mMainDuring;
	private TextView mMainStopTime;

	private Button mSetting;
	private Button mStart;
	private Button mPause;
	private Button mRestart;
	private Button mInit;
	private Button mFiveMinutes;
	private Button mTenMinutes;
	private Button mThirtyMinutes;

	private int mId;
	/**
	 * Static and starting at -1, so the first poll after class load always differs from any real
	 * minute value and forces a text refresh; the value is shared by every instance of this
	 * screen.
	 */
	private static int mIngMinutes = -1;

	private TimePicker timePicker;


	private Handler mHandler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mHandler = new Handler();

		setContentView(R.layout.standard_mode_activity);

		layoutInflater = getLayoutInflater();

		mannerModeLayout = (LinearLayout) findViewById(R.id.manner_mode_layout);
		timePicker = (TimePicker) findViewById(R.id.time);
		buttonLayout = (LinearLayout) findViewById(R.id.ad_layout);

		

		mSetting = (Button) findViewById(R.id.main_manner_setting);
		mStart = (Button) findViewById(R.id.main_manner_start);
		mPause = (Button) findViewById(R.id.main_manner_pause);
		mRestart = (Button) findViewById(R.id.main_manner_restart);
		mInit = (Button) findViewById(R.id.main_manner_init);
		mFiveMinutes = (Button) findViewById(R.id.five_minutes);
		mTenMinutes = (Button) findViewById(R.id.ten_minutes);
		mThirtyMinutes = (Button) findViewById(R.id.thirty_minutes);

		mMainDuring = (TextView) findViewById(R.id.main_manner_during);
		mMainStopTime = (TextView) findViewById(R.id.main_manner_stoptime);

		mShare = (ImageView) findViewById(R.id.share);
		mSettingImage = (ImageView) findViewById(R.id.setting);

		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);

		setClickEvent();

		// The fields are set before each picker update, so any onTimeChanged callback fired by the
		// picker sees matching values.
		mSettingHour = 0;
		timePicker.setCurrentHour(mSettingHour);
		mSettingMinute = 0;
		timePicker.setCurrentMinute(mSettingMinute);

		String language = getResources().getConfiguration().locale
				.getDisplayLanguage();

		// 언어가 한국어일때
		if ("한국어".equals(language)) {
			addInterstitialMoPubView();
		}
		addBannerMoPubView();
		SharedPreferences settings = getSharedPreferences("musicalarm", 0);
		SharedPreferences information = getSharedPreferences("information", 0);
		firstStart = information.getInt("information", 0);
		// Dialog id 1 is built by onCreateDialog.
		if (firstStart <= 0)
			showDialog(1);

		mSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(MusicTimerStandard.this,
						SetAlarm.class);
				intent.putExtra("simple", true);
				startActivity(intent);

			}
		});

		mFiveMinutes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setAddMinutes(5);

			}
		});

		mTenMinutes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setAddMinutes(10);

			}
		});

		mThirtyMinutes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setAddMinutes(30);

			}
		});

	}

	/**
	 * Dialog 1 is the information dialog. Its button stores a positive "information", so it is
	 * shown until the user has acknowledged it once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than 1 is left to the superclass.
		if (id != 1)
			return super.onCreateDialog(id);
		return new AlertDialog.Builder(this)
				.setTitle(R.string.information_title)
				.setMessage(R.string.information_text)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getSharedPreferences("information", 0).edit()
										.putInt("information", 1).commit();
							}
						}).create();
	}

	/**
	 * Adds to the chosen minutes with a single carry into the hour. For example, 1:50 plus 30
	 * gives 80 minutes, which becomes 1:20 with the hour raised to 2, i.e. 2:20. One carry is
	 * enough because the minute is at most 59 and the largest step is 30, so the sum stays below
	 * 120. The hour is not limited here.
	 */
	protected void setAddMinutes(int minutes) {
		mSettingMinute += minutes;
		if (mSettingMinute >= 60) {
			mSettingMinute = mSettingMinute - 60;
			timePicker.setCurrentMinute(mSettingMinute);
			mSettingHour++;
		} else {
			timePicker.setCurrentMinute(mSettingMinute);
		}

		timePicker.setCurrentHour(mSettingHour);
		
	}

	

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (moPubView != null) {
			moPubView.destroy();
		}
		if (mInterstitial != null) {
			mInterstitial.destroy();
		}
	}

	/**
	 * Wires the start, init/delete, share and settings controls. The init button acts as delete
	 * while a timer runs; setInitButtonText switches its label to match.
	 */
	private void setClickEvent() {

		mStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				long endTime = System.currentTimeMillis();
				// The duration goes from minutes to milliseconds. For example, 1:30 is 90 minutes,
				// so endTime is now plus 5,400,000 ms.
				endTime += 1000L * (getDuringMinute() * 60);
				Utils.setEndTime(MusicTimerStandard.this, endTime);

				Toast.makeText(MusicTimerStandard.this, R.string.start_timer,
						Toast.LENGTH_SHORT).show();

				// The alarm is saved before finish() closes the screen, so the start takes effect
				// even though the user never sees the updated screen.
				saveAlarm();
				finish();


			}
		});

		mInit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A running timer needs a confirmed delete of its stored alarm; otherwise only the
				// picker and texts are reset.
				if (Utils.isTimerPlayed(MusicTimerStandard.this)) {
					deleteAlarm();
				} else {

					initScreen();

				}
			}
		});

		mShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String message = getText(R.string.message_text).toString()
						+ "\n"
						+ "https://play.google.com/store/apps/details?id=com.pribeza.lightalarm";
				senMessage(message);

			}
		});

		mSettingImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MusicTimerStandard.this,
						SettingsActivity.class);
				startActivity(intent);
			}
		});

	}

	/**
	 * Sends the text through an ACTION_SEND chooser with MIME type text/plain.
	 */
	private void senMessage(String message_string) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message_string);
		sendIntent.setType("text/plain");

		startActivity(Intent.createChooser(sendIntent,
				getText(R.string.recommend)));

	}

	private int getDuringMinute() {
		// Total minutes of the chosen length, e.g. 2:15 gives 135.
		return mSettingHour * 60 + mSettingMinute;
	}

	/**
	 * Shows the stop time and, when no timer runs, the chosen length. While a timer runs, the stop
	 * time comes from the stored end time and during keeps its starting value of 100. That leaves
	 * the length text untouched and keeps the stop time visible. Otherwise the stop time is now
	 * plus the chosen length.
	 */
	private void setTimeText() {
		long endTime = System.currentTimeMillis();
		int during = 100;
		if (Utils.isTimerPlayed(this))
			endTime = Utils.getEndTime(this);
		else {
			during = getDuringMinute() * 60;
			endTime += 1000L * during;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(endTime);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		if (!Utils.isTimerPlayed(this)) {
			// during / 60 is the length in minutes. Values of 0 or 1 use the singular string and
			// larger ones the plural string, e.g. 0:45 gives 2700 seconds, then 45, so the plural
			// text.
			if (during / 60 <= 1) {
				mMainDuring.setText(during / 60
						+ " "
						+ getResources().getText(
								R.string.during_time_manner_singular));
			} else {
				mMainDuring.setText(during / 60 + " "
						+ getResources().getText(R.string.during_time_manner));
			}
		}

		mMainStopTime.setText(getResources().getText(R.string.stop_time) + " "
				+ Utils.transferTime(hour) + " : "
				+ Utils.transferTime(minute));

		// Only a 0:00 length with no timer running gives during 0, which hides the stop time.
		if (during <= 0)
			mMainStopTime.setVisibility(View.INVISIBLE);
		else
			mMainStopTime.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onResume() {
		super.onResume();
		updateScreen();
		// The polling loop is only started when a timer is running; the 10 ms delay makes the
		// first refresh almost immediate.
		if (Utils.isTimerPlayed(this))
			mHandler.postDelayed(mUpdateIngScreen, 10);

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(LOG_TAG, "ICAN onPause");
		// Removing the callback stops the once-a-second loop so it does not keep running while the
		// screen is paused.
		mHandler.removeCallbacks(mUpdateIngScreen);

		
	}

	final int INFORMATION = 0;

	/**
	 * Refreshes the countdown and reschedules itself every 1000 ms for as long as Utils reports
	 * the timer running. Once the timer stops, the loop ends.
	 */
	private Runnable mUpdateIngScreen = new Runnable() {
		public void run() {
			updateIngScreen();
			if (Utils.isTimerPlayed(MusicTimerStandard.this))
				mHandler.postDelayed(mUpdateIngScreen, 1000);
			else
				mHandler.removeCallbacks(mUpdateIngScreen);
		}
	};

	private void updateIngScreen() {

		// Remaining whole seconds until the stored end time, split into parts. For example, 3725
		// gives seconds 5, then 62 minutes, so minutes 2 and then hours 1. Only the minute part is
		// used below.
		int duration = (int) ((Utils.getEndTime(MusicTimerStandard.this) - System.currentTimeMillis()) / 1000);
		int seconds = duration % 60;
		duration /= 60;
		int minutes = duration % 60;
		duration /= 60;
		int hours = duration % 24;
		// Refresh the texts only when the minute value changes
		if (mIngMinutes != minutes)
			setTimeText();
		// Stored after the comparison, so setTimeText runs once per change of the remaining minute
		// rather than every second.
		mIngMinutes = minutes;
	}

	private void updateScreen() {
		setTimeText();
		setStartButton();
		setInitButtonText();

	}

	/**
	 * Restart and pause are always hidden and start always shown. Start is disabled for a 0:00
	 * length and enabled for a nonzero length when no timer runs. With a timer running and a
	 * nonzero length, its enabled state is left as it was.
	 */
	private void setStartButton() {
		mRestart.setVisibility(View.INVISIBLE);
		mStart.setVisibility(View.VISIBLE);
		mPause.setVisibility(View.INVISIBLE);

		if (mSettingHour <= 0 && mSettingMinute <= 0) {
			mStart.setEnabled(false);
		} else {
			if (!Utils.isTimerPlayed(this))
				mStart.setEnabled(true);
		}
	}

	private void setInitButtonText() {
		if (Utils.isTimerPlayed(this))
			mInit.setText(R.string.delete);
		else
			mInit.setText(R.string.revert);
	}

	/**
	 * Each picker change copies the new values into the fields and refreshes the texts and
	 * buttons.
	 */
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		mSettingHour = hourOfDay;
		mSettingMinute = minute;
		updateScreen();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Takes a new length from the "hour" and "minute" extras when request code 101 returns
		// RESULT_OK.
		if (requestCode == REQ_SETTINGTIME && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			mSettingHour = extras.getInt("hour");
			mSettingMinute = extras.getInt("minute");
			updateScreen();
		}
	}

	/**
	 * Builds an enabled alarm whose hour and minutes are each the current clock value plus the
	 * chosen part, e.g. at 14:10 with 1:20 they are 15 and 30. Vibrate and ringtone come from the
	 * "simeple_lightalarm" preferences. When no ringtone is stored, the system default alarm URI
	 * is used. The value returned is whatever the Alarms call returns.
	 */
	private long saveAlarm() {
		Alarm alarm = new Alarm();
		// An id of -1 sends the alarm through Alarms.addAlarm. The id it then holds is stored
		// under "simpleAlarm" so deleteAlarm can find it later.
		alarm.id = -1;
		alarm.enabled = true;

		// Get alarm giving data
		Calendar calender = Calendar.getInstance();
		alarm.hour = mSettingHour + calender.get(Calendar.HOUR_OF_DAY);
		alarm.minutes = mSettingMinute + calender.get(Calendar.MINUTE);

		alarm.daysOfWeek = new Alarm.DaysOfWeek(0);

		SharedPreferences alarmData = getSharedPreferences("simeple_lightalarm",
				0);
		alarm.vibrate = alarmData.getBoolean("simple_vibrate", true);

		if (alarmData.getString("simple_alarm", null) != null)
			alarm.alert = Uri.parse(alarmData.getString("simple_alarm", null));
		else
			alarm.alert = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_ALARM);

		alarm.label = getString(R.string.simple);
		alarm.lightMinutes = 0;
		alarm.screenLight = true;
		alarm.flashLight = true;
		alarm.flashTime = 0;

		long time;
		if (alarm.id == -1) {
			time = Alarms.addAlarm(MusicTimerStandard.this, alarm);
			mId = alarm.id;

			SharedPreferences settings = getSharedPreferences("musicalarm", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("simpleAlarm", mId);
			editor.commit();

		} else {
			time = Alarms.setAlarm(MusicTimerStandard.this, alarm);
		}
		return time;
	}

	/**
	 * Asks for confirmation; cancel does nothing. On OK it reads the stored id (default -1) and
	 * writes -1 back so the timer has no saved alarm. It then resets the screen and deletes the
	 * alarm under the id it read before clearing it.
	 */
	private void deleteAlarm() {
		new AlertDialog.Builder(MusicTimerStandard.this)
				.setTitle(getString(R.string.delete_alarm))
				.setMessage(getString(R.string.delete_alarm_confirm))
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences settings = getSharedPreferences(
										"musicalarm", 0);
								int sId = settings.getInt("simpleAlarm", -1);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putInt("simpleAlarm", -1);
								editor.commit();
								Log.d(LOG_TAG, "ICAN saveAlarm " + sId);
								initScreen();
								Alarms.deleteAlarm(MusicTimerStandard.this, sId);
							}
						}).setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Clears the stored end time through Utils, returns the picker and fields to 0:00 and
	 * refreshes, which relabels the init button and disables start.
	 */
	private void initScreen() {
		Utils.initEndTime(this);
		mSettingHour = 0;
		timePicker.setCurrentHour(mSettingHour);
		mSettingMinute = 0;
		timePicker.setCurrentMinute(mSettingMinute);
		updateScreen();
	}

	/**
	 * Loads the MoPub banner from the layout using Alarm.BANNER_KEY.
	 */
	void addBannerMoPubView() {

		Log.d(LOG_TAG, "ICAN addBannerMoPubView~~~~~~~~~~~1 ");
		moPubView = (MoPubView) findViewById(R.id.ad_mopubview);

		moPubView.setAdUnitId(Alarm.BANNER_KEY);

		moPubView.loadAd();

		moPubView.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerLoaded(MoPubView banner) {
				Log.d(LOG_TAG, "ICAN onBannerLoaded~~~~~~~~~~~1 ");

			}

			@Override
			public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
				Log.d(LOG_TAG, "ICAN onBannerFailed~~~~~~~~~~~1 ");
				// The failed banner is destroyed and nulled so onDestroy skips it, then an AdMixer
				// banner is added in its place.
				moPubView.destroy();
				moPubView = null;
				addBannerView();

			}

			@Override
			public void onBannerExpanded(MoPubView banner) {
				Log.d(LOG_TAG, "ICAN onBannerExpanded~~~~~~~~~~~1 ");

			}

			@Override
			public void onBannerCollapsed(MoPubView banner) {
				Log.d(LOG_TAG, "ICAN onBannerCollapsed~~~~~~~~~~~1 ");

			}

			@Override
			public void onBannerClicked(MoPubView banner) {
				Log.d(LOG_TAG, "ICAN onBannerClicked~~~~~~~~~~~1 ");

			}
		});

	}

	void addInterstitialMoPubView() {

		Log.d(LOG_TAG, "ICAN addInterstitialMoPubView~~~~~~~~~~~2");

		// Only created when the display language is Korean; the ad is shown as soon as it finishes
		// loading.
		mInterstitial = new MoPubInterstitial(this, Alarm.FULL_KEY);
		mInterstitial.load();

		mInterstitial
				.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {
						Log.d(LOG_TAG, "ICAN onInterstitialShown~~~~~~~~~~~2 ");

					}

					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
						Log.d(LOG_TAG, "ICAN onInterstitialLoaded~~~~~~~~~~~2 ");

						mInterstitial.show();

					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial,
							MoPubErrorCode errorCode) {
						Log.d(LOG_TAG, "ICAN onInterstitialFailed~~~~~~~~~~~2 ");

						// On failure the MoPub interstitial is released and an AdMixer
						// interstitial is requested instead.
						mInterstitial.destroy();
						mInterstitial = null;
						addInterstitialAdView();

					}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {
						Log.d(LOG_TAG, "ICAN onInterstitialDismissed~~~~~~~~~~~2 ");

					}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {
						Log.d(LOG_TAG, "ICAN onInterstitialClicked~~~~~~~~~~~2 ");

					}
				});

	}

	/**
	 * Builds an AdMixer banner with Alarm.ADMIX_KEY and no-op listeners. It is laid out full width
	 * and aligned to the parent bottom, then appended to the ad_layout container.
	 */
	void addBannerView() {

		AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);
		adInfo.setDefaultAdTime(0);
		adInfo.setMaxRetryCountInSlot(-1);

		AdView adView = new AdView(this);
		adView.setAdInfo(adInfo, this);
		adView.setAlwaysShowAdView(true);
		adView.setAdViewListener(new AdViewListener() {

			@Override
			public void onReceivedAd(String slotId, AdView adView) {
			}

			@Override
			public void onFailedToReceiveAd(int errorCode, String slotId,
					AdView adView) {
			}

			@Override
			public void onClickedAd(String slotId, AdView adView) {

			}
		});

		RelativeLayout.LayoutParams adParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		adParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adView.setLayoutParams(adParam);
		// Add the AdView to the view hierarchy.
		buttonLayout.addView(adView);

	}

	private InterstitialAd interstialAd;

	/**
	 * Requests an AdMixer interstitial held in a local variable and starts it immediately; its
	 * listener callbacks do nothing.
	 */
	void addInterstitialAdView() {
		AdInfo adInfo = new AdInfo(Alarm.ADMIX_KEY);

		adInfo.setInterstitialTimeout(0);

		InterstitialAd interstialAd = new InterstitialAd(this);
		interstialAd.setAdInfo(adInfo, this);
		interstialAd
				.setInterstitialAdListener(new InterstitialAdListener() {

					@Override
					public void onInterstitialAdFailedToReceive(int arg0,
							String arg1, InterstitialAd arg2) {

					}

					@Override
					public void onInterstitialAdReceived(String arg0,
							InterstitialAd arg1) {

					}

					@Override
					public void onInterstitialAdClosed(InterstitialAd arg0) {

					}

					@Override
					public void onLeftClicked(String arg0, InterstitialAd arg1) {

					}

					@Override
					public void onRightClicked(String arg0, InterstitialAd arg1) {

					}

					@Override
					public void onInterstitialAdShown(String arg0,
							InterstitialAd arg1) {

					}
				});

		interstialAd.startInterstitial();
	}
}
