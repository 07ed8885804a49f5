/*
 * Asks the rate service for the calling rate of a prefix and shows its destination, rate and
 * duration. The prefix either comes in the intent extra, which hides the input and sends the
 * request at once, or is typed and sent with the check button. Answers arrive through a listener
 * added to the service in onCreate and removed in onDestroy. Each answer is posted as message 1 to
 * a Handler, which fills the three result views.
 */
package unique.packagename.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.SimpleActivity;
import app.balance.ServiceRegistry;
import app.rate.RateService;
import app.preferences.SettingsProvider;

import common.util.log.Logger;

import com.netlive.pbx.R;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.widget.Button;

public class CheckrateActivity extends SimpleActivity {

	public TextView titleView;
	public EditText prefixEdit;
	
	public TextView destinationView;
	public TextView rateView;
	public TextView durationView;
	
	public Button cancelButton;
	public Button checkrateButton;

	public RateService checkrateHandler;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity; only
	 * message code 1, carrying a RateInfo, is acted on.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				RateService.RateInfo info = (RateService.RateInfo)msg.obj;
				destinationView.setText(info.destination);
				rateView.setText(info.rate);
				durationView.setText(info.duration);
			}
		}
	};
	
	public RateService.RateListener checkrateListener = new RateService.RateListener() {
		@Override
		public void onRateReceived(RateService.RateInfo info) {
			// Only the answer for the prefix asked last is shown.
			if (info.number.equals(prefix)) {
				handler.sendMessage(handler.obtainMessage(1, info));
			}
		}
	};
	
	public String prefix;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The rate service is the registry's store field; when it is null the activity closes
		// before any view is set up, and onDestroy's null check then skips removing the listener.
		checkrateHandler = ((ServiceRegistry) VippieApplication.getRegistry()).store;
		if (checkrateHandler == null) {
			finish();
			return;
		}

		setContentView(R.layout.checkrate);
	
		// Null when launched without the extra, which keeps the prefix field and check button
		// visible.
		prefix = getIntent().getStringExtra("EXTRA_PREFIX");

		titleView = (TextView)findViewById(R.id.checkrate_title);
		titleView.setText(R.string.checkrate_title);

		prefixEdit = (EditText)findViewById(R.id.checkrate_prefix);

		destinationView = (TextView)findViewById(R.id.checkrate_info_destination_value);
		rateView = (TextView)findViewById(R.id.checkrate_info_rate_value);
		durationView = (TextView)findViewById(R.id.checkrate_info_duration_value);

		checkrateButton = (Button)findViewById(R.id.checkrate_btn_checkrate);
		cancelButton = (Button)findViewById(R.id.checkrate_btn_cancel);

		checkrateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting prefix before the request also moves the listener's filter to the new
				// prefix, so late answers for an earlier prefix are dropped.
				prefix = prefixEdit.getText().toString();
				checkrate();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		// Added before the automatic request below so that answer has a listener to arrive at.
		checkrateHandler.addListener(checkrateListener);
		
		if (prefix != null) {
			prefixEdit.setVisibility(View.GONE);
			checkrateButton.setVisibility(View.GONE);
			checkrate();
		}	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (checkrateHandler != null) {
			checkrateHandler.removeListener(checkrateListener);
			checkrateHandler = null;
		}
	}

	public final void checkrate() {
		// A null or empty prefix sends nothing and leaves the previous results on screen.
		if (prefix == null || prefix.length() == 0) {
			return;
		}
		
		// Clear old values so results from a previous prefix are not shown while the new request
		// is pending.
		destinationView.setText(null);
		rateView.setText(null);
		durationView.setText(null);

		// Credentials come from the settings provider cast to SettingsManagerImpl; any exception,
		// a failed cast included, is only logged, and the result views then stay empty.
		try {
			SettingsProvider preferences = VippieApplication.getSettingsProvider();
			checkrateHandler.requestRates(
					CheckrateActivity.this, 
					((SettingsManagerImpl)preferences).getUserName(), 
					((SettingsManagerImpl)preferences).getPassword(), 
					prefix);
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}		
	}
}
