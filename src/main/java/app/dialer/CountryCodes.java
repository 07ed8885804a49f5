package app.dialer;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.ShortNumberInfo;

import java.util.Locale;

import unique.packagename.settings.SettingsManagerImpl;

/**
 * Tells which dialed numbers belong to the phone's own dialer rather than to a SIP call: emergency
 * numbers, network codes such as *#06# or *100#, and the short numbers of the user's country.
 */
public class CountryCodes {

	/**
	 * Emergency numbers of the user's country (e.g. 112, 911) and network codes that start with
	 * * or # and end with #.
	 */
	public static boolean isSpecial(String number) {
		String dialed = strip(number);
		if (dialed.length() == 0) {
			return false;
		}
		if ((dialed.startsWith("*") || dialed.startsWith("#")) && dialed.endsWith("#")) {
			return true;
		}
		return ShortNumberInfo.getInstance().connectsToEmergencyNumber(dialed, region());
	}

	/**
	 * A special number, or a short number valid in the user's country (e.g. 9999 for directory
	 * help). Numbers with a "+" or a dial prefix are never short.
	 */
	public static boolean isShortCode(String number) {
		if (isSpecial(number)) {
			return true;
		}
		String dialed = strip(number);
		if (dialed.length() == 0 || !dialed.matches("[0-9]+")) {
			return false;
		}
		String region = region();
		try {
			Phonenumber.PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(dialed, region);
			return ShortNumberInfo.getInstance().isValidShortNumberForRegion(parsed, region);
		} catch (NumberParseException e) {
			return false;
		}
	}

	/**
	 * Drops the spaces, dashes, dots and brackets a formatted number carries.
	 */
	public static String strip(String number) {
		return number == null ? "" : number.replaceAll("[\\s\\-().]", "");
	}

	/**
	 * The ISO country saved at registration, else the device's country.
	 */
	public static String region() {
		String iso = null;
		try {
			iso = SettingsManagerImpl.getInstance().store.settings.get("settings_key_country_iso").value;
		} catch (RuntimeException e) {
			// no settings yet
		}
		if (iso == null || iso.length() == 0) {
			iso = Locale.getDefault().getCountry();
		}
		return iso.toUpperCase(Locale.US);
	}
}
