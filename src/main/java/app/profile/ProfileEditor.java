package app.profile;

import android.content.Context;

/**
 * Changes to a Profile, as PreferencesProfileEditor writes them.
 */
public interface ProfileEditor
{
	ProfileEditor setFirstName(String firstName);

	ProfileEditor setCountryIso(String countryIso);

	ProfileEditor setCity(String city);

	void uploadProfile(Context context);
}
