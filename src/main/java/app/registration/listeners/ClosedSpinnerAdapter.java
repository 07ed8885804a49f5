/*
 * Draws the closed (collapsed) spinner row of the country picker: a label with the stripped
 * country name and its flag, with an optional text color override. It reuses the countries array,
 * stripCountryName and loadFlag from CountrySpinnerAdapter.
 */
package app.registration.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import registration.ui.CountrySpinnerAdapter;

public class ClosedSpinnerAdapter extends CountrySpinnerAdapter {
	/**
	 * -2 marks the color as unset; any other value is applied, so by default the layout's
	 * own text color stays.
	 */
	public int textColor = -2;

	public ClosedSpinnerAdapter(Context context) {
		super(context);
	}

	@Override
	public View createCustomView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is, and the closed-label layout is inflated only when
		// convertView is null, so every recycled view must come from this same layout.
		View selectDialogItem = convertView;
		if (selectDialogItem == null) {
			selectDialogItem = LayoutInflater.from(context).inflate(R.layout.registration_spinner_item_closed_label, null);
		}

		String countryName = countries[position];

		TextView textView = selectDialogItem.findViewById(R.id.label);
		// The label and the flag are set again for each position, because a reused view still
		// holds the previous country.
		textView.setText(stripCountryName(countryName));
		if (textColor != -2) {
			textView.setTextColor(textColor);
		}
		// The flag is looked up by the full, unstripped country entry.
		loadFlag(selectDialogItem, countryName);
		return selectDialogItem;
	}
}
