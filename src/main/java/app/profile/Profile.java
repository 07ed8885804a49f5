package app.profile;

/**
 * Declares no methods, so callers cast to PreferencesProfile to read values.
 */
public interface Profile
{

	interface ProfileFilterFactory
	{
	}
}
