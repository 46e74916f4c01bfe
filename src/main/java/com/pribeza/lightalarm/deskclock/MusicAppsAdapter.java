/*
 * Shows each AppInfo as a CheckedTextView row with its icon and title. A click saves that app's
 * title, package name and activity name to the "musicalarm" preferences and then closes the
 * hosting activity. getView tags each row with its AppInfo so onClick can read the entry back.
 * MusicButtonReceiver reads the saved package and activity names to target its media key events.
 */
package com.pribeza.lightalarm.deskclock;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;

import com.pribeza.lightalarm.R;

import java.util.ArrayList;

/* This adapter is used to display the available music apps in the phone.
 * Clicking an app stores it as the selected music app.
 */
public class MusicAppsAdapter extends ArrayAdapter<AppInfo> implements View.OnClickListener {
	private final LayoutInflater appsInflater;
	private ListAdapter mListAdapter;
	private Activity mActivity;
	
	public MusicAppsAdapter(Activity activity,ArrayList<AppInfo> items){
		// Resource id 0 is passed because getView inflates its own row layout instead of using
		// ArrayAdapter's default view.
		super(activity, 0, items);
		appsInflater=LayoutInflater.from(activity);
		mActivity=activity;
		
	}
	
	@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = appsInflater.inflate(R.layout.app_textview, parent, false);
		}
			AppInfo appInfo = getItem(position);
			CheckedTextView appText=(CheckedTextView) convertView;
			if(appInfo.iconBitmap!=null)
			{
				// No density, so the 80-pixel bitmap is not rescaled for the screen.
				appInfo.iconBitmap.setDensity(Bitmap.DENSITY_NONE);
				appText.setCompoundDrawablesWithIntrinsicBounds(new FastBitmapDrawable(appInfo.iconBitmap),
						null, null, null);
			}else{
				// A recycled row may still hold the previous app's icon, so it is cleared when
				// this entry has none.
				appText.setCompoundDrawablesWithIntrinsicBounds(null,
						null, null, null);
			}
			appText.setText(appInfo.title);
		
			appText.setOnClickListener(this);
			appText.setTag(appInfo);
			
			return convertView;
		}

	@Override
	public void onClick(View view) {
		SharedPreferences settings=mActivity.getSharedPreferences("musicalarm",0);
		SharedPreferences.Editor mEditor=settings.edit();
		
		CheckedTextView appText=(CheckedTextView) view;
		AppInfo appInfo=(AppInfo)appText.getTag();
		mEditor.putString("title", appInfo.title.toString());
		mEditor.putString("packageName", appInfo.packageName);//packagename
		mEditor.putString("activityName", appInfo.activityName);//classname
	    mEditor.putBoolean("isSelectMusic",true);
		// commit writes synchronously, so the choice is stored before finish closes the activity.
		mEditor.commit();
		mActivity.finish();
	}
}
