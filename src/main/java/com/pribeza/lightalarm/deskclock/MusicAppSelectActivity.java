package com.pribeza.lightalarm.deskclock;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pribeza.lightalarm.R;

/*This is activity used to show the available music APPs and let user choose one
 */
public class MusicAppSelectActivity extends Activity {
	
	private ListView  appListView = null;
	private ListAdapter listAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_app_select);
		setTitle(R.string.select_music_app);
		
		
		appListView=(ListView) findViewById(R.id.musicAppsListView);
		// Shows the static list last built by MusicAppListActivity in this process, also when this
		// screen is opened directly from MusicButtonReceiver.
		listAdapter=new MusicAppsAdapter(this,MusicAppListActivity.mMusicAppslist);
		appListView.setAdapter(listAdapter);
		
	}
}
