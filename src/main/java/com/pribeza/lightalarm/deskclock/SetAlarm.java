package com.pribeza.lightalarm.deskclock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.pribeza.lightalarm.R;

/**
 * The timer alarm's sound and vibrate, saved as "simple_alarm" and "simple_vibrate" in the
 * "simeple_lightalarm" preferences that MusicTimerStandard.saveAlarm reads.
 */
public class SetAlarm extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName("simeple_lightalarm");
        addPreferencesFromResource(R.xml.alarm_prefs);
    }
}
