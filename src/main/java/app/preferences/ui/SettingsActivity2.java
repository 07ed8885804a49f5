/*
 * Runs a PreferenceActivity with an AppCompat delegate so it can use the support action bar and
 * AppCompat views. Content-view, menu, title and several lifecycle calls are forwarded to one
 * lazily created delegate. On creation it copies the app's settings store into the default
 * SharedPreferences so the preference screens show current values. On resume and pause it reports
 * the activity to the application as foreground or background.
 */
package app.preferences.ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.netlive.pbx.R;

import app.preferences.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class SettingsActivity2 extends PreferenceActivity 
{
	public AppCompatDelegate appDelegate;
  
  
  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
      getDelegate().addContentView(view, params);
  }
  
	public final AppCompatDelegate getDelegate() {
		// Created on first use with no callback; every forwarding method goes through here, so one
		// delegate serves the activity's whole life.
		if (appDelegate == null) {
			 appDelegate = AppCompatDelegate.create(this, null);
		}
		return appDelegate;
	}
  public ActionBar getSupportActionBar() 
  {
  	return getDelegate().getSupportActionBar();
  }
  
  @Override
  public MenuInflater getMenuInflater() {
      return getDelegate().getMenuInflater();
  }
  
  @Override
  public void invalidateOptionsMenu() {
      getDelegate().invalidateOptionsMenu();
  }

  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      getDelegate().onConfigurationChanged(newConfig);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
  	// The view factory must be installed and the delegate created before super.onCreate so
  	// AppCompat can inflate its views.
  	getDelegate().installViewFactory();
  	getDelegate().onCreate(savedInstanceState);
  	
    super.onCreate(savedInstanceState);
  	
  	// The cast requires the settings provider to be a SettingsManagerImpl.
  	SettingsStore settingsStore = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).store;
  	settingsStore.writeToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    
  	// On Lollipop and later, the window draws its own status bar background in the app's
  	// notification bar color.
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.notification_bar));
    }
    
    
  }//onCreate(Bundle savedInstanceState)
  
  @Override
  public void onDestroy() {
      super.onDestroy();
      getDelegate().onDestroy();
  }

  
  @Override
  public void onPause() {  
    super.onPause();
    // The simple class name is passed along with the flag to identify this screen.
    VippieApplication.setForeground(false,  getClass().getSimpleName());
  }

  
  @Override
  public void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      getDelegate().onPostCreate(savedInstanceState);
  }

  @Override
  public void onPostResume() {
      super.onPostResume();
      getDelegate().onPostResume();
  }
 
  
  @Override
  public void onResume() {  
  	VippieApplication.setForeground(true, getClass().getSimpleName());
    super.onResume();
  }//onResume()
  
  
  @Override
  public void onStop() {
      super.onStop();
      getDelegate().onStop();
  }
  
  @Override
  public void onTitleChanged(CharSequence title, int color) {
      super.onTitleChanged(title, color);
      // Keeps the delegate's action bar title in step with the activity title.
      getDelegate().setTitle(title);
  }
  
  @Override
  public void setContentView(int layoutResID) {
      getDelegate().setContentView(layoutResID);
  }

  @Override
  public void setContentView(View view) {
      getDelegate().setContentView(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
      getDelegate().setContentView(view, params);
  }
}
