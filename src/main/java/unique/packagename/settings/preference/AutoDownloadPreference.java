/*
 * Declares the three auto-download choices and maps a stored ordinal back to one of them.
 */
package unique.packagename.settings.preference;

import app.preferences.ui.ListPreferenceBase;

public abstract class AutoDownloadPreference extends ListPreferenceBase {

	public enum Type implements Option{
		AUTODOWNLOAD_WIFI,
		AUTODOWNLOAD_WIFI_AND_3G,
		AUTODOWNLOAD_NEVER;

	}
	
	/**
	 * Any out-of-range i throws.
	 */
	public static Type typeFromOrdinal(int i){
		return Type.values()[i];
	}
	
	protected AutoDownloadPreference() {
		super(null);
	}

}
