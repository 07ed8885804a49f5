package unique.packagename.features.tellfriend;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.netlive.pbx.R;

import app.lordalor.LordaLorHelper;
import common.util.log.Logger;

/**
 * Posts the invite text: hands it to the system share sheet (where the Twitter app is one of the
 * choices) and closes.
 */
public class Tweet extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, LordaLorHelper.inviteText(this));
		try {
			startActivity(Intent.createChooser(send, getString(R.string.intro_share_twitter)));
		} catch (ActivityNotFoundException e) {
			Logger.ErrorLogger.error(e);
		}
		finish();
	}
}
