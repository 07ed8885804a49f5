package app.sip;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;
import common.util.log.Logger;

/**
 * Phone number utilities working with country and area codes.
 */
public class PhoneNumberHelper {
    public static PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    public static String defaultCountryCode = "55";				// default country calling code (Brazil)

    /**
     * Two-digit area codes, checked only for the default country after a leading 0.
     */
    public static String[] areaCodes = {"12","13","14","15","16","17","18","19","21","23","24","25","26","27","28","29", "31","32","34","35","36","38","41","42","43","45","46","47","48","49", "51","52","53","54","56","57","58","61","62","63","64","65","67","69", "71","72","75","81","84","85","89","91","95","96","98"};

    /**
     * Cleans the number and returns it with the given prefix in front and the country code added where missing.
     * */
    public static String formatWithPrefix(String number, String countryCode, String prefix) {
        number = cleanNumber(number);
        if (number.startsWith(countryCode)) {
            // With an empty country code this branch always runs: formatWithPrefix("0048 123", "",
            // "+") gives "+48123".
            return prefix + addPrefix(number, countryCode);
        }
        return prefix + addPrefix(number, countryCode);
    }

    /**
     * Method for removing international prefix.
     * */
    public static String stripPrefix(String number, String countryCode) {
        // The checks run in sequence, so with "55" both "0055219999" and "0219999" end as
        // "219999": the national number without the country code.
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (number.startsWith("00")) {
            number = number.substring(2);
        }
        if (number.startsWith("011")) {
            number = number.substring(3);
        }
        if (number.startsWith("0")) {
            number = countryCode + number.substring(1);
        }
        if (number.startsWith(countryCode)) {
            // replaceFirst reads countryCode as a regex; a code made only of digits matches
            // literally.
            number = number.replaceFirst(countryCode, "");
        }
        return number;
    }

    /**
     * Normalizes a number for the given country. For the default country it removes international prefixes,
     * a leading 0 and a known area code, and adds the country code where missing.
     */
    public static String normalizeForCountry(String number, String countryCode) {
        if (number == null) {
            return "";
        }

        number = cleanNumber(number);

        // Numbers for other countries are only cleaned.
        if (countryCode.equals(defaultCountryCode)) {
            if (number.startsWith("+")) {
                number = number.substring(1);
            }
            else if (number.startsWith("00")) {
                number = number.substring(2);
            }
            else if (number.startsWith("0")) {
                number = number.substring(1);
                boolean hasAreaCode = false;
                for (String areaCode : areaCodes) {
                    if (number.startsWith(areaCode)) {
                        hasAreaCode = true;
                        break;
                    }
                }
                if (hasAreaCode) {
                    number = number.substring(2);
                }
                number = countryCode + number;
            }

            else if (!number.startsWith(countryCode)) {
                number = countryCode + number;
            }
        }
        return number;
    }

    public static String cleanNumber(String num) {
        // A "+" anywhere yields one leading "+": "1+2" becomes "+12" and "(21) 9876-5432" becomes
        // "2198765432".
        if (num.contains("+")) {
            return "+" + num.replaceAll("[^0-9*#]", "");
        }
        return num.replaceAll("[^0-9*#]", "");
    }

    /**
     * Returns numbers starting with a letter unchanged, otherwise normalizes them for the configured country.
     */
    public static String toDialableNumber(String number) {
        // Inputs starting with a letter are returned as given, except "int" followed by seven
        // digits, which is normalized like a number.
        boolean isAlpha = !TextUtils.isEmpty(number) && number.matches("\\A[A-Za-z].*") && !number.matches("\\Aint[0-9]{7}.*");

        if (isAlpha) {
            return number;
        }

        return normalizeForCountry(number, ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getCountryCode());
    }

    /**
     * Removes international calling prefixes: 00, 000 and 011 from number, replaces a leading 0 with the country
     * code and adds the country code if it is missing
     */
    public static String addPrefix(String p_number, String countryCode) {
        // Numbers containing "*" are never rewritten.
        if (p_number.contains("*")) {
            return p_number;
        }
        if (p_number.startsWith("+")) {
            p_number = p_number.substring(1);
        }
        else if (p_number.startsWith("000")) {
            p_number = p_number.substring(3);
        }
        else if (p_number.startsWith("00")) {
            p_number = p_number.substring(2);
        }
        else if (p_number.startsWith("011")) {
            p_number = p_number.substring(3);
        }
        else if (p_number.startsWith("0")) {
            p_number = countryCode + p_number.substring(1);
        }
        else if (!p_number.startsWith(countryCode)) {
            p_number = countryCode + p_number;
        }
        return p_number;
    }

    /**
     * Formats a phone number to international format
     *
     * @param in  Local or international number, may contain a prefix
     * @param countryCode Country dialing code
     * @return formatted number, or the given number if it cannot be parsed
     */
    public static String formatInternational(String in, String countryCode) {
        if (TextUtils.isEmpty(in)) {
            return in;
        }

        if (in.contains("*")) {
            return in;
        }
        try {
            String prefix = getDialPrefix(in);
            if (prefix.isEmpty()) {
                String formatted = formatWithPrefix(in, countryCode, "+");
                Phonenumber.PhoneNumber number = phoneUtil.parse(formatted, "");
                String internationalNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // Cuts "+", the country code and the following space: with "55", "+55 21
                // 98765-4321" becomes "21 98765-4321".
                return internationalNumber.substring(countryCode.length() + 2);
            }
            else {
                String formatted = formatWithPrefix(in, "", "+");
                // The number already starts with "+", so the region argument does not decide the
                // country.
                Phonenumber.PhoneNumber number = phoneUtil.parse(formatted, "PL");
                String internationalNumber = phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                // The original prefix replaces "+": "0048..." comes back as "00" followed by the
                // formatted number.
                return prefix + internationalNumber.substring(1).replace("*", "");
            }
        } catch (NumberParseException e) {
            Logger.ErrorLogger.error("PhoneNumberVippie falied parsing number:" + e.getMessage());
        }
        // Reached after a parse failure, returning the input unchanged.
        return in;
    }

    /**
     * Returns the international dialing prefix the number starts with, or an empty string
     */
    public static String getDialPrefix(String num) {
        // "000" is reported as "00".
        if (num.startsWith("+")) {
            return "+";
        }
        else if (num.startsWith("00")) {
            return "00";
        }
        else if (num.startsWith("011")) {
            return "011";
        }
        else {
            return "";
        }
    }


    /**
     * Checks if given string is a valid phone number
     *
     * @param number String containing potential valid phone number
     * @return whether the number is valid
     */
    public static boolean isValidNumber(String number) {
        boolean valid = true;

        try {
            // With no region, only numbers starting with "+" parse; the rest fall back to a
            // character check that accepts digits, *, #, +, parentheses, spaces and dashes.
            Phonenumber.PhoneNumber phone = phoneUtil.parse(number, "");
            valid = phoneUtil.isValidNumber(phone);
        } catch (NumberParseException e) {
            valid = number.matches("[0-9*#+() -]*");
        }
        return valid;
    }

    /**
     * Returns the country code of a number with an international prefix, otherwise null.
     */
    public static String extractCountryCode(String p_number) {
        try {
            String prefix = getDialPrefix(p_number);
            // Numbers without an international prefix, and any failure below, give null.
            if (prefix.isEmpty()) {
                return null;
            }
            p_number = formatWithPrefix(p_number, "", "+");
            Phonenumber.PhoneNumber number = phoneUtil.parse(p_number, "");

            int countryCode = number.getCountryCode();
            Logger.ErrorLogger.info("PhoneNumberVippie countryCode " + countryCode);

            // For example, "+48 123 456 789" gives "48".
            return "" + countryCode;
        } catch(Exception e) {
            return null;
        }
    }
}
