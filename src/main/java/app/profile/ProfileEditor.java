package app.profile;

/**
 * Declares no methods, so callers cast to PreferencesProfileEditor to reach setters and commit.
 */
public interface ProfileEditor
{
}
