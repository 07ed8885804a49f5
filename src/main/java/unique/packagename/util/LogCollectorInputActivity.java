/*
 * Shows a title-less screen with email and description fields, the email prefilled from the
 * settings store entry "settings_key_log_sender_email". Pressing send requires both fields to be
 * non-blank; otherwise a toast is shown and the screen stays open, else the screen finishes and
 * the email is written back to the same entry through saveLogSenderEmail.
 */
package unique.packagename.util;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import common.util.log.Logger;

import com.netlive.pbx.R;

import app.ui.SimpleActivity;
import app.preferences.SettingsStore;

import unique.packagename.VippieApplication;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;

public class LogCollectorInputActivity extends SimpleActivity
{
	/**
	 * The settings file is rewritten only when setStringValue reports success; a false result logs
	 * an error and nothing is saved.
	 */
	public static void saveLogSenderEmail(String sender)
	{
		SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		if (settings.store.setStringValue("settings_key_log_sender_email", sender)) {
			settings.store.saveToFile();
			String message = String.format("LogSenderEmail changed to: %s", sender);
			Logger.ErrorLogger.verbose(message);
		} else {
			Logger.ErrorLogger.error("Couldn't save LogSenderEmail value in settings");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// 120 dpi is DisplayMetrics.DENSITY_LOW; only such screens also pan the window to keep the
		// focused field above the keyboard, which starts hidden on every density.
		if (metrics.densityDpi == 120)
		{
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		else
		{
			getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		// Must run before setContentView; Android throws if a window feature is requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.log_input_dialog);

		final EditText emailField = findViewById(R.id.email);
		SettingsStore storage = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store;
		SettingsStore.Setting senderSetting = storage.settings.get("settings_key_log_sender_email");
		// A missing entry leaves the email field empty.
		String senderValue = senderSetting != null ? senderSetting.value : "";
		String savedMsg = "Saved sender: " + senderValue;
		Logger.ErrorLogger.verbose(savedMsg);
		emailField.setText(senderValue);
		final EditText descriptionField = findViewById(R.id.description);
		Button sendBtn = findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = emailField.getText().toString();
				String description = descriptionField.getText().toString();
				if (MyFirebaseMessagingService.PushUtils.isBlank(email) || MyFirebaseMessagingService.PushUtils.isBlank(description))
				{
					Toast.makeText(LogCollectorInputActivity.this, R.string.log_input_error_msg, Toast.LENGTH_LONG).show();
				}
				else
				{
					// finish only schedules closing, so the save on the next line still runs.
					finish();
					saveLogSenderEmail(email);
				}
			}
		});
	}
}
