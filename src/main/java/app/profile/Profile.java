/*
 * Read-side profile contract whose edit() gives the ProfileEditor for changes, while
 * ProfileFilterFactory supplies the IntentFilter for a change broadcast.
 */
package app.profile;

import android.content.Context;
import android.content.IntentFilter;

import java.util.Date;

/**
 * A user's profile values, as PreferencesProfile keeps them.
 */
public interface Profile
{
	ProfileEditor edit();

	String getFirstName();

	String getLastName();

	String getSex();

	String getCountryIso();

	String getCity();

	Date getBirthday();

	String getFormattedBirthday(Context context);

	interface ProfileFilterFactory
	{
		IntentFilter createFilter();
	}
}
