package com.pribeza.lightalarm.deskclock;

import android.graphics.Bitmap;

/**
 * One music app in the music app choice list.
 */
public class AppInfo {
    public Bitmap iconBitmap;
    public CharSequence title;
    public String packageName;
    public String activityName;
}
