package app.map.places;

import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import core.util.logging.Logger.ErrorLogger;
import unique.packagename.features.geolocation.MapActivity;

public class SearchTextWatcher implements TextWatcher {
	public final MapActivity activity;

	public SearchTextWatcher(MapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		ErrorLogger.info("xxx afterTextChanged");
		// Text of three or more characters that differs from lastQuery is debounced: each edit
		// restarts a 700 ms wait on message 1. Shorter or repeated text closes and clears the
		// suggestions.
		if (s.length() > 2 && !s.toString().equals(activity.lastQuery)) {
			activity.handler.removeMessages(1);
			Message msg = activity.handler.obtainMessage(1, s);
			activity.handler.sendMessageDelayed(msg, 700);
		} else {
			activity.searchView.dismissDropDown();
			activity.adapter.clear();
		}
	}
}
