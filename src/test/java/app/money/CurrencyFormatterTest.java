/*
 * Checks CurrencyFormatter output first with the default settings, "$" on the left and two
 * fraction digits, then with " zł" on the right and one digit. The finally block puts those three
 * settings back even if the assert fails, so other tests see the defaults again.
 */
package app.money;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.preferences.SettingsStore;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CurrencyFormatterTest {

    /** Rounding to the fraction digits, the symbol's side from the settings, and text that is no number. */
    @Test
    public void formatsWithAccountCurrency() {
        // At two digits 0.015 shows as 0.02; further down, with one digit, 2.45 shows as 2.5.
        assertEquals("$0.02", CurrencyFormatter.formatAmount("0.015"));
        assertEquals("$3", CurrencyFormatter.formatWithSymbol("3"));
        assertEquals("$n/a", CurrencyFormatter.formatAmount("n/a"));
        SettingsStore store = SettingsManagerImpl.getInstance().store;
        store.setStringValue("currency_symbol", " zł");
        store.setBooleanValue("currency_on_left", false);
        store.settings.get("currency_fraction_digits").value = "1";
        try {
            assertEquals("2.5 zł", CurrencyFormatter.formatAmount(2.45));
        } finally {
            store.setStringValue("currency_symbol", "$");
            store.setBooleanValue("currency_on_left", true);
            store.settings.get("currency_fraction_digits").value = "2";
        }
    }
}
