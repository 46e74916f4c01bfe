package com.pribeza.lightalarm.deskclock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pribeza.lightalarm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*This is activity used to collect all the installed music APPs and open the list that lets user choose one
 */

public class MusicAppListActivity extends Activity {

	/**
	 * Static so that MusicAppSelectActivity can read the list this activity builds. Every onCreate
	 * replaces it with a new empty list.
	 */
	public static ArrayList<AppInfo> mMusicAppslist = null; // list of available music apps
	private List<ResolveInfo> mPlayerList = null; // list of music apps gotten by package manager
	private List<ResolveInfo> mAllApps = null;  // list of launchable apps in this device
	private Intent mMainIntent = new Intent(Intent.ACTION_MAIN, null);  // intent to get apps from the package manager
	
	private ListView mAppListView = null;
	private RelativeLayout mProgressRelativeLayout = null;
	
	static final int ICON_SIZE = 80;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_app_list);
		
		mMusicAppslist = new ArrayList<AppInfo>();
		// Loading every launcher icon and label is slow, so the scan runs off the main thread.
		// When the list is filled, the thread opens the selection screen.
		new DataThread().start();  // Start a thread to compute available music apps
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the selection screen returns, this loading screen closes, so Back never lands
		// on it.
		finish();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/* Called by DataThread class to set available music apps list
	 * It query all the available music apps and put them to global list mMusicAppslist
	 */
	public void setMusicAppList(){

		// Order matters here. The three apps matched by launcher activity are added first. A media
		// button receiver from the same package is then skipped, so those apps keep their launcher
		// activity name.
		PackageManager mPackageManager = getPackageManager();
		mPlayerList = getMusicAppsInfoList(mPackageManager);
		
		mMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  // set the activity intent category as launcher
		
		mAllApps = mPackageManager.queryIntentActivities(mMainIntent, 0);  // get all launchable apps from the package manager
		int i;
		for(i = 0; i < mAllApps.size(); i++){  // iterate all the launchable apps
			ResolveInfo sResolveInfo = mAllApps.get(i);
			AppInfo appInfo=new AppInfo();
			
			Drawable sIconDrawable = sResolveInfo.activityInfo.loadIcon(mPackageManager);  // load the app's icon 
			appInfo.iconBitmap = createIconBitmap(sIconDrawable);
			appInfo.title=sResolveInfo.activityInfo.loadLabel(mPackageManager);
			appInfo.packageName = sResolveInfo.activityInfo.packageName; // get the package name and activity name of the app
			appInfo.activityName = sResolveInfo.activityInfo.name;
			// From the launcher list, only these three packages are taken. Every other launchable
			// app is ignored here.
			if(appInfo.packageName.equals("com.iloen.melon") || appInfo.packageName.equals("com.soribada.android") || appInfo.packageName.equals("jp.tom016.flipf")) {
				// These music apps are added with their launcher activity
				mMusicAppslist.add(appInfo);  // add the choosed appInfo to the available music app list
			}
		}
		// getMusicAppsInfoList always appends the default player last, and size()-1 stops before
		// it, so it is never listed. For example, with 5 entries only indices 0 to 3 are checked.
		for(i = 0; i < mPlayerList.size()-1; i++){  // iterate the music apps gotten by package manager, except the appended default player
			ResolveInfo sResolveInfo = mPlayerList.get(i);
			boolean sIsSameApp = false;
			// Duplicates are found by package name only, and this list also grows inside this
			// loop. A package with two media button receivers is therefore listed once, with its
			// first receiver.
			for(int j = 0; j < mMusicAppslist.size(); j++){
				AppInfo sCompareApp = mMusicAppslist.get(j);
				if(sResolveInfo.activityInfo.packageName.equals(sCompareApp.packageName)){  // the app is already in the available music apps list
					sIsSameApp = true;
					break;
				}
			}
			
			if(!sIsSameApp) { 
				AppInfo appInfo=new AppInfo();  // if the app is not in our available music app list, let's put it in 
				Drawable sIconDrawable = sResolveInfo.activityInfo.loadIcon(mPackageManager);  // load the app's icon
				appInfo.iconBitmap = createIconBitmap(sIconDrawable);
				
				appInfo.title=sResolveInfo.activityInfo.loadLabel(mPackageManager);
				appInfo.packageName = sResolveInfo.activityInfo.packageName;  // get package name and activity name
				// For these entries the activity name is the receiver class, which pressKey later
				// uses as the broadcast target.
				appInfo.activityName = sResolveInfo.activityInfo.name;	
				mMusicAppslist.add(appInfo);
			}
		}
		
	}

	// Create app icon bitmap
	private Bitmap createIconBitmap(Drawable icon) {
		// Every icon is drawn into a new 80x80 ARGB bitmap and stretched to fill it, whatever its
		// own size, so all rows show the same size.
		Bitmap b = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);

		icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
		icon.draw(canvas);
		
		return b;
	}

   /* Query the music apps list by using package manager
    */
	public List<ResolveInfo> getMusicAppsInfoList(PackageManager pm){
        // Any app with a receiver for media button broadcasts is treated as a music player.
        Intent sMediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        List<ResolveInfo> sReceiverList = pm.queryBroadcastReceivers(
                sMediaButtonIntent, PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
        // These packages also receive media buttons but are left out by exact package name match.
        ArrayList<String> sExcludedPackages = new ArrayList<String>();  // the package list we think it's not music app
        sExcludedPackages.add("com.google.android.videos");
        sExcludedPackages.add("com.vlingo.midas");
        sExcludedPackages.add("com.sec.android.app.mv.player");
        sExcludedPackages.add("com.sec.android.mmapp");
        sExcludedPackages.add("com.sec.android.automotive.drivelink");
        sExcludedPackages.add("com.sec.android.app.storycam");
        sExcludedPackages.add("com.sec.android.app.mediasync");
        sExcludedPackages.add("com.sec.android.app.videoplayer");
        sExcludedPackages.add("com.sec.android.app.ve");
        sExcludedPackages.add("com.sec.android.app.soundplayer");
        sExcludedPackages.add("com.sec.android.app.voicerecorder");
        sExcludedPackages.add("com.sec.android.app.voicenote");
        sExcludedPackages.add("com.dailymotion.dailymotion");
        sExcludedPackages.add("com.android.chrome");
        sExcludedPackages.add("com.google.android.apps.magazines");
        ArrayList<ResolveInfo> sMusicArrayList = new ArrayList<ResolveInfo>();
        Iterator<ResolveInfo> sIterator=sReceiverList.iterator();
        while (sIterator.hasNext()) {
            ResolveInfo sResolveInfo = sIterator.next();
            if (!sExcludedPackages.contains(sResolveInfo.activityInfo.packageName)) {
                sMusicArrayList.add(sResolveInfo);
            }
        }
        // A hand-built entry for the default player is always appended last. setMusicAppList
        // relies on that position to skip it. It holds only a package and receiver name.
        ResolveInfo sDefaultPlayer = new ResolveInfo();
        sDefaultPlayer.activityInfo = new ActivityInfo();
        sDefaultPlayer.activityInfo.packageName = "com.android.music";
        sDefaultPlayer.activityInfo.name = "com.android.music.MediaButtonIntentReceiver";
        sMusicArrayList.add(sDefaultPlayer);
        return sMusicArrayList;
	}
	
	/*Class used to compute the available music apps in the phone
	 */
	class DataThread extends Thread{
		public void run(){
			setMusicAppList();  // set the available music apps list
			Intent intent = new Intent(MusicAppListActivity.this,MusicAppSelectActivity.class);
			// Request code 0 is not checked. onActivityResult finishes this activity for any
			// result.
			startActivityForResult(intent,0);
			}		
	}

}
