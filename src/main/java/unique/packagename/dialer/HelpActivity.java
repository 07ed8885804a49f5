package unique.packagename.dialer;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.netlive.pbx.R;

import app.ui.BaseActivity;

/**
 * Help screen, opened from the drawer's Help entry and from the "help" deep link: a toolbar with
 * the Help title over the help text.
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		// The theme has no action bar, so the layout's toolbar becomes it; setupActionBar then adds
		// the up arrow and the title.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupActionBar();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.more_help);
	}
}
