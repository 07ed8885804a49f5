package unique.packagename.registration.id;

import android.os.Bundle;

import com.netlive.pbx.R;

import app.ui.BaseActivity;

public class LoginActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate runs first so that the support action bar, if any, exists before it
		// is configured below.
		super.onCreate(savedInstanceState);
		// The app theme has no action bar of its own.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
		setContentView(R.layout.login_activity);
	}

	@Override
	public String getActionBarTitle() {
		return null;
	}
}
