/*
 * Maps a phone number in international form to the country-list entries whose dialing code it
 * begins with. findCountries strips the international prefix and passes the rest to
 * findCountriesByPrefix, which narrows candidates digit by digit using findCountryNamesByCode.
 * Matching raw entries are wrapped as Country objects, which split out name, numeric code and
 * bracketed part. The country list is read from resources on the first lookup and kept in
 * countryNames.
 */
package registration.ui;

import android.content.Context;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class CountryLookup {

    public static boolean isValidPhoneNumber(String phoneNumber) {
        // accepts only digits and - # + * ( ), longer than 7 characters
        String number  = phoneNumber;
       String regex = "^[0-9\\-#\\+\\*\\(\\)]+$";
        return Pattern.matches(regex, number) && number.length() > 7;

    }
    public String countryNames[] ;
    public Context context;

    public CountryLookup(Context context) {
        this.context = context;
        }

    public Country[] findCountries(String number) {
        // Returns null when the number is under five characters or starts with none of +, 00 or
        // 011; e.g. "0048123" is searched as "48123".
        if (number.length() < 5) {
            return null;
        }
        if (number.startsWith("+")) {
            return findCountriesByPrefix(number.substring(1));
        }
        if (number.startsWith("00")) {
            return findCountriesByPrefix(number.substring(2));
        }
        if (number.startsWith("011")) {
            return findCountriesByPrefix(number.substring(3));
        }
        return null;
    }

    /**
     * Narrows by one, two, then three leading digits while more than one entry matches, and stops
     * when a longer code matches none. E.g. "4812" tries +4, then +48. Other characters (spaces) are
     * skipped; the prefix needs at least 3 digits or substring throws.
     */
    public final Country[] findCountriesByPrefix(String prefix) {
        String analyzed = prefix.replaceAll("[^0-9]", "").substring(0,3);
        StringBuilder buf = new StringBuilder();
        int idx = Character.getNumericValue(analyzed.charAt(0));
        buf.append(idx);
        ArrayList<String> countries = findCountryNamesByCode(idx);
        for (int i = 1; i < analyzed.length() && countries.size() > 1; i++) {
             ArrayList<String> countrySubset = new ArrayList<>();
            buf.append(Character.getNumericValue(analyzed.charAt(i)));
            // If the longer code matches nothing, the previous, wider list is kept.
            countrySubset = findCountryNamesByCode(Integer.parseInt(buf.toString()));
            if (countrySubset.size() < 1) {
                break;
            }
             countries = countrySubset;

        }
        Country[] results = new Country[countries.size()];
        for (int i = 0; i < results.length; i++) {
                results[i] = new Country(countries.get(i));
            }
        return results;
    }

    public final ArrayList<String> findCountryNamesByCode(int code) {
        ArrayList<String> result = new ArrayList<>();
        // The resource array is loaded once and reused by later lookups on this instance.
        if (countryNames == null) {
            countryNames = context.getResources().getStringArray(R.array.countries_list);
        }
        for (int i = 0; i < countryNames.length; i++) {
            // This is a substring match, so code 4 also matches entries with "+48"; narrowing
            // relies on that.
            if (countryNames[i].contains("+" + code)) {
                result.add(countryNames[i]);
            }
        }
        return result;
    }

    public class Country {
        public String rawEntry;
        public String name;
        public String prefix;
        public int countryCode;

        public Country(String rawEntry) {
            this.rawEntry = rawEntry;
            int start = rawEntry.indexOf("(+");
            int end = rawEntry.indexOf(")",start);
            // For "Name (+48) [PL]": name is "Name", countryCode is 48 and prefix is "[PL]". The
            // entry must contain "(+" followed by digits and ")", or substring or parseInt throws.
            this.name = rawEntry.substring(0,start).trim();
            this.countryCode = Integer.parseInt(rawEntry.substring(start+2,end));
            this.prefix = rawEntry.substring(end+1).trim();
        }

        public String getPrefixDigits() {
            // Drops the first and last characters of prefix, e.g. "[PL]" gives "PL".
            String digits = prefix.substring(1);
            digits=  digits.substring(0, digits.length()-1);
            return digits;
        }

        @Override
        public String toString() {
            return "Country [name=" + name + ", countryCode="
                    + countryCode + ", prefix=" + prefix
                    + "]";
        }
    }
}
