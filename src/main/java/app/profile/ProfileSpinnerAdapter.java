/*
 * Country spinner adapter that draws each row with the profile item layout. A recycled view is
 * reused, otherwise one is inflated; then its label gets the stripped country name and the flag is
 * loaded for that ISO code.
 */
package app.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import registration.ui.CountrySpinnerAdapter;

public class ProfileSpinnerAdapter extends CountrySpinnerAdapter
{

	public ProfileSpinnerAdapter(Context context)
	{
		super(context);
	}

	@Override
	public View createCustomView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = LayoutInflater.from(context).inflate(R.layout.registration_spinner_item_profile, null);
		}

		final String iso = countries[position];

		((TextView) view.findViewById(R.id.label)).setText(stripCountryName(iso));

		loadFlag(view, iso);

		return view;
	}

}
