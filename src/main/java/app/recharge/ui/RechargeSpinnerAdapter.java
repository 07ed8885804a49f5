/*
 * Spinner adapter over country labels that prefers a supplied items list and falls back to the
 * superclass's countries array when no items are set. Each row shows the stripped country name
 * beside a flag chosen from the full label.
 */
package app.recharge.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.ArrayList;

import common.util.log.Logger;
import registration.ui.CountrySpinnerAdapter;

/**
 * Adapter for spinner prefix zone
 */
public class RechargeSpinnerAdapter extends CountrySpinnerAdapter {
	
	public ArrayList<SpinnerItem> items;
	
	public RechargeSpinnerAdapter(Context context) {
		super(context);
	}
	
	@Override
	public int getCount() {
		// A non-null but empty items list yields zero rows, not the countries array.
		return items != null ? items.size() : countries.length;
	}
	
	@Override
	public Object getItem(int position) {
		
		if(items != null && items.size() > 0) {
			SpinnerItem item = items.get(position);
			return item.label;
		} else {
			return countries[position];		
		}
	}
	
	@Override
	public View createCustomView(int position, View convertView, ViewGroup parent) {
		TextView label;

		// Reuses the recycled row when one is given, inflating only on first use.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.registration_spinner_item_recharge, null);
		}

		String country = (String) getItem(position);

		label = (TextView) convertView.findViewById(R.id.label);

		label.setText(stripCountryName(country));

		// Loading flag
		loadFlag(convertView, country);
		
		Logger.ErrorLogger.debug("Rate Spinner: "+ label.getText());
		
		return convertView;
	}
	
	/**
	 * Represents a spinner item
	 */
	public class SpinnerItem {
		public String label;
	}
}
