/*
 * Syncs the app's settings store with the preference screen. Values are pushed into the default
 * SharedPreferences before the screen is created, and on stop the screen's values are read back
 * into the store and saved to its file.
 */
package app.preferences.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import app.preferences.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class SettingsFragment extends PreferenceFragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	SettingsStore settingsStore = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store;
    	settingsStore.writeToPreferences(PreferenceManager.getDefaultSharedPreferences(getActivity()));

    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onStop() {
    	
    	SettingsStore settingsStore = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store;
    	settingsStore.readFromPreferences(getPreferenceScreen().getSharedPreferences());
    	settingsStore.saveToFile();
    	super.onStop();
    }
}
