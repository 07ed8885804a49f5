package app.preferences.ui;

import a.b.k.o;

import a.b.k.p;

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
	/**
	 * Created lazily by getDelegate and reused for the activity's lifetime.
	 */
	public o appDelegate;
  
  
  @Override
  public void addContentView(View view, ViewGroup.LayoutParams params) {
      getDelegate().a(view, params);
  }
  
	public final o getDelegate() {
		if (appDelegate == null) {
			 appDelegate = o.a(this, null);
		}
		return appDelegate;
	}
  public a.b.k.a_2 getSupportActionBar() 
  {
  	p delegate = (p)getDelegate();
  	delegate.o();
  	return delegate.i;
  }
  
  @Override
  public MenuInflater getMenuInflater() {
      return getDelegate().b();
  }
  
  @Override
  public void invalidateOptionsMenu() {
      getDelegate().d();
  }

  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      getDelegate().a(newConfig);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
  	// These delegate calls must come before super.onCreate.
  	getDelegate().c();
  	getDelegate().a(savedInstanceState);
  	
    super.onCreate(savedInstanceState);
  	
  	SettingsStore settingsStore = ((SettingsManagerImpl)VippieApplication.getSettingsManager()).store;
  	// The store is copied into the default preferences so that headers and fragments opened from
  	// here start from the stored values.
  	settingsStore.writeToPreferences(PreferenceManager.getDefaultSharedPreferences(this));
    
  	// Status bar colouring needs API 21. Earlier versions keep the default bar.
  	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Window window = getWindow();
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      window.setStatusBarColor(a.h.k.a_2.a(this, R.color.notification_bar));
    }
    
    
  }//onCreate(Bundle savedInstanceState)
  
  @Override
  public void onDestroy() {
      super.onDestroy();
      getDelegate().e();
  }

  
  @Override
  public void onPause() {  
    super.onPause();
    // The foreground flag is cleared after super.onPause and set in onResume before
    // super.onResume.
    VippieApplication.setForeground(false,  getClass().getSimpleName());
  }

  
  @Override
  public void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      ((p)getDelegate()).i();
  }

  @Override
  public void onPostResume() {
      super.onPostResume();
      p delegate = (p)getDelegate();
      delegate.o();
      a.b.k.a_2 actionBar = delegate.i;
      // The value can be null, so it is checked before use.
      if (actionBar != null) {
          actionBar.f(true);
      }
  }
 
  
  @Override
  public void onResume() {  
  	VippieApplication.setForeground(true, getClass().getSimpleName());
    super.onResume();
  }//onResume()
  
  
  @Override
  public void onStop() {
      super.onStop();
      getDelegate().f();
  }
  
  @Override
  public void onTitleChanged(CharSequence title, int color) {
      super.onTitleChanged(title, color);
      getDelegate().a(title);
  }
  
  @Override
  public void setContentView(int layoutResID) {
      // All three setContentView overloads go through the delegate instead of the base activity.
      getDelegate().b(layoutResID);
  }

  @Override
  public void setContentView(View view) {
      getDelegate().a(view);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
      getDelegate().b(view, params);
  }
}
