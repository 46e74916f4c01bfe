package com.pribeza.lightalarm.deskclock;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;

/*
 * This class is a broadcast receiver which receives the key actions of the music alarm
 * It forwards them as media button events to the user selected music app, or launches that app
 */
public class MusicButtonReceiver extends BroadcastReceiver {

	/**
	 * Set on every onReceive so sendMediaKey can use it. It is only meaningful during that call.
	 */
	private Context mContext;  // context used to send the media key events
	public static String KEY_TOGGLE = "com.pribeza.lightalarm.deskclock.key_toggle";
	public static String KEY_PRE = "com.pribeza.lightalarm.deskclock.key_pre";
	public static String KEY_NEXT = "com.pribeza.lightalarm.deskclock.key_next";
	public static String KEY_STOP = "com.pribeza.lightalarm.deskclock.key_stop";
	public static String KEY_MUSIC = "com.pribeza.lightalarm.deskclock.key_music";
	// Intent.ACTION_MUSIC_PLAYER, which the current SDK no longer declares.
	private static final String ACTION_MUSIC_PLAYER = "android.intent.action.MUSIC_PLAYER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		String sAction = intent.getAction();
		
	    // Matching uses startsWith, so an action with extra text after one of these prefixes still
	    // matches. None of the prefixes begins another.
	    if (sAction.startsWith(KEY_TOGGLE)) {
        	sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        } else if (sAction.startsWith(KEY_PRE)) {
        	sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        } else if (sAction.startsWith(KEY_NEXT)) {
        	sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        } else if (sAction.startsWith(KEY_STOP)) {
        	SharedPreferences sAlarmSettings = context.getSharedPreferences("musicalarm",0);
        	// If no app was ever chosen, the default action string matches none of the prefixes
        	// below, so the stop key is sent.
        	String sPackageName = sAlarmSettings.getString("packageName", ACTION_MUSIC_PLAYER);
        	// By default, we send the stop key to the music app
        	// For these music apps we send the play/pause key instead
        	if(sPackageName.startsWith("com.mnet.app") || sPackageName.startsWith("com.evonit.mymusicon") || sPackageName.startsWith("com.mnet.app")) {
        		sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        	} else {
            	sendMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        	}
        } else if (sAction.startsWith(KEY_MUSIC)) {
        	SharedPreferences sSettings = context.getSharedPreferences("musicalarm",0);  // get the user selected music app package name and activity name
     		// The default action string marks "no app selected" and leads to the system player
     		// branch.
     		String sPackageName = sSettings.getString("packageName", ACTION_MUSIC_PLAYER);  // set the default music app to system default music player app 
        	try{
     			if(ACTION_MUSIC_PLAYER.equals(sPackageName)){  // it's default music player which is just android player
     				Intent sIntent = new Intent(ACTION_MUSIC_PLAYER);
     				sIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
     				// Started from a receiver context, so a new task is required.
     				sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     				context.startActivity(sIntent);
     			} else {  // it's third party music app
     				Intent sIntent =context.getPackageManager() 
     					     .getLaunchIntentForPackage(sPackageName); 
     				// Any failure to start the chosen app falls through to the catch, which
     				// reopens the selection list.
     				context.startActivity(sIntent);
     			}
     		} catch(Exception e) {  // if it can't start the music app that returns to app selection list
     			Intent sIntent = new Intent(context,MusicAppSelectActivity.class);
     			sIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
     			sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
     			context.startActivity(sIntent);
     		}
        }
	    
	    
	}
	
	 // Send the select media key event
    private void sendMediaKey(int keyCode) {
    	pressKey(mContext, keyCode);
    }
    
    /**
     * Simulates one press: a key down event and then a key up event are sent as two ordered
     * broadcasts to the saved component. With nothing saved, both names default to the action
     * string. An empty package name sends nothing.
     */
    public void pressKey(Context context, int keyCode) {
        SharedPreferences sSettings = context.getSharedPreferences("musicalarm", 0);
        String sPackageName = sSettings.getString("packageName", ACTION_MUSIC_PLAYER);
        String sActivityName = sSettings.getString("activityName", ACTION_MUSIC_PLAYER);
        if (sPackageName.length() == 0) {
            return;
        }
        ComponentName sComponent = new ComponentName(sPackageName, sActivityName);
        // Each event uses one uptime reading as both its down and event time. The up event takes a
        // fresh reading, so it is never earlier than the down event.
        long sDownTime = SystemClock.uptimeMillis();
        Intent sDownIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        sDownIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(sDownTime, sDownTime, KeyEvent.ACTION_DOWN, keyCode, 0));
        // The explicit component means only the saved app's receiver gets the key event.
        sDownIntent.setComponent(sComponent);
        context.sendOrderedBroadcast(sDownIntent, null);
        long sUpTime = SystemClock.uptimeMillis();
        Intent sUpIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        sUpIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(sUpTime, sUpTime, KeyEvent.ACTION_UP, keyCode, 0));
        sUpIntent.setComponent(sComponent);
        context.sendOrderedBroadcast(sUpIntent, null);
    }
}
