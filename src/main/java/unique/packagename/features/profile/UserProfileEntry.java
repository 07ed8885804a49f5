/*
 * Lists the keys of the stored user profile; each is used by its name() as a preference key and
 * carries its default value as text.
 */
package unique.packagename.features.profile;

import app.preferences.SettingsComponent;

public enum UserProfileEntry  implements SettingsComponent{


	LOGIN,
	 FIRST_NAME,
	 LAST_NAME,
	 EMAIL,
	 PHONE,
	 COUNTRY_ISO,
	 PREFIX,
	 CITY,
	 TIME_ZONE(0L),
	 AVATAR_TIMESTAMP(0L),
	 PROFILE_VIDEO_TIMESTAMP(0L),
	 VIDEO_FILE_ID,
	 PRESENCE_STATUS(2L),
	 PRESENCE_TEXT,
	 BIRTHDAY,
	 USERNAME,
	 SHARE_PHONE,
	 SEX,
	 ANY_FETCH_FROM_SERVER_DONE(false),
	 PERFORM_UPLOAD(false);
	
	/**
	 * Empty unless a constructor sets it: the long defaults give "0" or "2", and the boolean flags
	 * give "false".
	 */
	public String mDefaultValue = "";
	
	private UserProfileEntry() {
	}

	UserProfileEntry(long defaultValue) {
		mDefaultValue = Long.toString(defaultValue);
	}

	UserProfileEntry(boolean defaultValue) {
		mDefaultValue = Boolean.toString(defaultValue);
	}

}
