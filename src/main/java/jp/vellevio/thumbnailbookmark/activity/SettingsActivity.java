/*
 * Edits the AppConf preferences defined in the pref XML and reacts when the bookmark data source
 * changes. The change listener is registered in onResume and removed in onPause, so only changes
 * made while the screen is in front are handled. Below Android 6.0 a new source updates the
 * summary, broadcasts a restart and closes the screen. From 6.0 on, any value other than INTERNAL
 * is reset to a fixed list index and a toast is shown.
 */
package jp.vellevio.thumbnailbookmark.activity;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;

import jp.vellevio.thumbnailbookmark.R;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsReporter;
import jp.vellevio.thumbnailbookmark.analytics.AnalyticsTypes.Screen;
import jp.vellevio.thumbnailbookmark.util.AppConfig;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private LocalBroadcastManager broadcastManager;
    private ListPreference bookmarkSourcePref;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before addPreferencesFromResource so the preferences read and write the
        // AppConf file that other screens read.
        getPreferenceManager().setSharedPreferencesName("AppConf");
        addPreferencesFromResource(R.xml.pref);

        this.bookmarkSourcePref = (ListPreference)findPreference("bookmark_data_source");
        // The summary starts as the label of the currently selected entry.
        this.bookmarkSourcePref.setSummary(this.bookmarkSourcePref.getEntry());
        this.broadcastManager  = LocalBroadcastManager.getInstance(this);
    	AnalyticsReporter.sendScreenView(this, Screen.SettingsScreen);
    }

    
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceScreen ps = getPreferenceScreen();
        ps.getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
         if(key.equals("bookmark_data_source")) {
             if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				 this.bookmarkSourcePref.setSummary(this.bookmarkSourcePref.getEntry());
				 AppConfig.sendRestartBroadcast(this);
				 finish();
             }else {
            	 if(!bookmarkSourcePref.getValue().equals("INTERNAL")) {
	            	 // setValueIndex saves the new value, which calls this listener again with the
	            	 // reset value.
	            	 this.bookmarkSourcePref.setValueIndex(2);
	            	 AppConfig.showBrowserUnsupportedToast(SettingsActivity.this);
            	 }
             }
         }
    }
    

	@Override
	public void onStart() {
		super.onStart();
	}

}
