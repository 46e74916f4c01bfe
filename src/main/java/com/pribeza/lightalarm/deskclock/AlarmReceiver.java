package com.pribeza.lightalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alert armed by Alarms.setNextAlert and the snooze notification's cancel_snooze.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(Alarms.ALARM_ID, -1);
        // The snooze is over either way: it fired, or the notification cancelled it.
        Alarms.disableSnoozeAlert(context, id);
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        if ("com.pribeza.lightalarm.cancel_snooze".equals(intent.getAction()) || alarm == null) {
            Alarms.setNextAlert(context);
            return;
        }

        // The alarm rings once: it is disabled now, so it is not armed again.
        alarm.enabled = false;
        Alarms.setAlarm(context, alarm);

        // The timer's alarm also ends the timer.
        if (id == context.getSharedPreferences("musicalarm", 0).getInt("simpleAlarm", -1)) {
            Utils.showEndPopup(context);
        }

        Intent playAlarm = new Intent(context, AlarmKlaxon.class);
        playAlarm.putExtra("intent.extra.alarm", alarm);
        context.startService(playAlarm);

        Intent alert = new Intent(context, AlarmAlertFullScreen.class);
        alert.putExtra("intent.extra.alarm", alarm);
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        context.startActivity(alert);
    }
}
