package app.sip;

import app.contacts.StringUtil;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Number format utility class for the Dialer.
 */
public class DialNumberFormatter {
	private static final char PLUS = '+';
	private static final char STAR = '*';
	private static final char HASH = '#';
	private static final char DDD_1 = '0';
	private static final char DDD_2 = '9';
	/**
	 * Only the first input character can be kept from CHARS_START, and only the last from
	 * CHARS_END.
	 */
	private static final char[] CHARS_START = new char[]{PLUS, STAR};
	private static final char[] CHARS_END = new char[]{HASH};

	/**
	 * Prefix used instead of the configured one when set.
	 */
	public static String defaultPrefix;

	static {
		String[] avoidPrefixes = new String[]{"+", "*", "00"};
	}

	public static boolean containsChar(char character, char[] chars) {
		for (char keyChar : chars) {
			if (character == keyChar) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Normalize the number. Keeps a leading "+" or "*" and a trailing "#", strips all other non digits and
	 * adjusts the leading prefix.
	 *
	 * @param number dialer number.
	 * @return normalized number.
	 */
	public static String normalizeNumber(String number) {

		// Blank input is returned as given.
		if (StringUtil.isBlank(number)) {
			return number;
		}
		// Getting first chars and last char
		Character f = null;
		Character l = null;
		if (number.length() > 0) {
			f = number.charAt(0);
			if (number.length() > 1) {
				// The last character is read only when there are at least two, so a single "#" is
				// not kept as a trailing character.
				l = number.charAt(number.length() - 1);
			}
		}
		// Removes every non-digit, including the first and last characters captured above.
		number = number.replaceAll("\\D", "");

		// Rebuilds string with * and # + at the first and last positions only
		StringBuffer sb = new StringBuffer(number.length() + 2);
		if (f != null && containsChar(f, CHARS_START)) {
			sb.append(f);
		}
		sb.append(number);
		if (l != null && containsChar(l, CHARS_END)) {
			sb.append(l);
		}
		number = sb.toString();
		//
		sb = new StringBuffer(number);
		if (sb.length() > 0) {
			char c = sb.charAt(0);
			// With default prefix P: "12345" becomes P + "12345", "+48123" becomes "48123" and
			// "9123" stays unchanged.
			switch (c) {
				case PLUS:
					sb.delete(0, 1);
					break;
				case STAR:
					break;
				case DDD_1:
					sb.delete(0, 1);
					break;
				case DDD_2:
					break;
				default:
					// Assumes local operator code
					sb.insert(0, getDefaultPrefix());
			}
			// For example, "012345" becomes P + "12345" and "0048123" becomes "48123".
			if (c == DDD_1) {
				// After a leading 0, drop a second 0 or insert the default prefix
				if (sb.length() > 0) {
					c = sb.charAt(0);
					switch (c) {
						case STAR:
							break;
						case DDD_1:
							sb.delete(0, 1);
							break;
						default:
							// Inserts default local operator when
							// prefixed by Ddd_1
							sb.insert(0, getDefaultPrefix());
					}
				}
			}
		}
		// Remove a trailing *
		if (sb.length() > 0) {
			int p = sb.length() - 1;
			// A lone "*" ends up here and becomes an empty string.
			if (sb.charAt(p) == STAR) {
				sb.delete(p, p + 1);
			}
		}
		//
		number = sb.toString();
		return number;
	}

	public static String getDefaultPrefix() {
		// A non-null defaultPrefix overrides the own MSISDN prefix from settings.
		return defaultPrefix != null ? defaultPrefix
                : ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).getOwnMsisdnPrefix();
	}

}
