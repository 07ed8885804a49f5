/*
 * Cancels the notification named by EXTRA_NOTIFICATION_ID and closes at once without showing
 * anything. A missing or negative id, or an Android version below P, skips the cancel.
 */
package unique.packagename.calling;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class DeclinePushActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		int id = intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1);
		if(id >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			NotificationManager nm = getSystemService(NotificationManager.class);
			nm.cancel(id);
		}
		
		finish();
	}

}
