/*
 * Finds a country's display name by scanning the countries resource array for the row that
 * contains the ISO code in square brackets.
 */
package app.util3;

import android.content.Context;

import common.util.log.Logger;
import app.util.StringBuilders;

import com.netlive.pbx.R;

/**
 * Looks up country names by ISO code in the countries resource list.
 */
public class CountryLookup {

    public String[] countries;

    public CountryLookup(final Context context) {
        this.countries = context.getResources().getStringArray(R.array.countries_list);
    }

    public String getCountryName(final String isoCode) {
        for (int i = 0, size = countries.length; i < size; i++) {
            final String countryInfo = countries[i];
            // The code is upper-cased and wrapped as [XX], and the first row containing it wins.
            if (countryInfo.contains(StringBuilders.create("[").append(isoCode.toUpperCase()).append("]").toString())) {
                String name = ""; // empty string as default
                try {
                    // The name is the text before the space that precedes "(". For "Foo (+1)
                    // [FO]", indexOf is 4, brokt is 3 and the name is "Foo". Without "(", brokt is
                    // -2 and the name stays empty.
                    final int brokt = countryInfo.indexOf("(") - 1;
                    if (brokt > 0) {
                        name = countryInfo.substring(0, brokt);
                    }
                } catch (final Exception ex) {
                    Logger.ErrorLogger.error("Error getting country name from row", ex);
                }
                return name;
            }
        }
        return "";
    }
}
