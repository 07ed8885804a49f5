package app.map.places;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;

import java.io.IOException;
import java.util.List;

import common.util.log.Logger;
import unique.packagename.features.geolocation.MapActivity;

public class SearchTextWatcher implements TextWatcher {
	public final MapActivity activity;
	public AddressLookupTask lookupTask;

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
		Logger.ErrorLogger.info("xxx afterTextChanged");
		// Text of three or more characters that differs from selectedAddress is debounced: each edit
		// restarts a 700 ms wait on message 1. Shorter or repeated text closes and clears the
		// suggestions.
		if (s.length() > 2 && !s.toString().equals(activity.selectedAddress)) {
			activity.handler.removeMessages(1);
			Message msg = activity.handler.obtainMessage(1, s);
			activity.handler.sendMessageDelayed(msg, 700);
			// The address suggestions come from the geocoder; a newer text replaces a running lookup.
			if (lookupTask != null) {
				lookupTask.cancel(true);
			}
			lookupTask = new AddressLookupTask(activity);
			lookupTask.execute(s.toString());
		} else {
			activity.searchField.dismissDropDown();
			activity.addressAdapter.clear();
		}
	}

	/**
	 * Looks up to five addresses for the text in the background and shows them as the search
	 * field's suggestions. A failed lookup leaves the suggestions as they were.
	 */
	public static class AddressLookupTask extends AsyncTask<String, Void, List<Address>> {
		public final MapActivity activity;

		public AddressLookupTask(MapActivity activity) {
			this.activity = activity;
		}

		@Override
		public List<Address> doInBackground(String... query) {
			try {
				return new Geocoder(activity).getFromLocationName(query[0], 5);
			} catch (IOException | IllegalArgumentException e) {
				Logger.ErrorLogger.info("Error in taking addresses for " + query[0], e);
				return null;
			}
		}

		@Override
		public void onPostExecute(List<Address> addresses) {
			if (addresses != null) {
				activity.addressAdapter.addresses = addresses;
				activity.addressAdapter.notifyDataSetChanged();
			}
		}
	}
}
