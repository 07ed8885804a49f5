package app.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.preferences.SettingsStore;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Formats amounts with the account currency kept in the settings: currency_symbol ("$"),
 * currency_on_left (true: "$1.50", false: "1.50$") and currency_fraction_digits (2).
 */
public final class CurrencyFormatter {

	private CurrencyFormatter() {
	}

	/**
	 * Rounds the amount to the fraction digits and adds the symbol: 1.5 gives "$1.50".
	 */
	public static String formatAmount(double amount) {
		BigDecimal value = BigDecimal.valueOf(amount).setScale(fractionDigits(), RoundingMode.HALF_UP);
		return formatWithSymbol(value.toPlainString());
	}

	/**
	 * Same for an amount given as text, e.g. a rate from the server ("0.015" gives "$0.02"). Text
	 * that is not a number is shown as it is, with the symbol.
	 */
	public static String formatAmount(String amount) {
		if (amount == null) {
			return "";
		}
		try {
			return formatAmount(Double.parseDouble(amount.trim()));
		} catch (NumberFormatException e) {
			return formatWithSymbol(amount.trim());
		}
	}

	/**
	 * Adds the currency symbol to the text as it is, on the configured side: "0.010" gives
	 * "$0.010".
	 */
	public static String formatWithSymbol(String amount) {
		if (amount == null) {
			return "";
		}
		String symbol = setting("currency_symbol", "$");
		boolean onLeft = !"false".equalsIgnoreCase(setting("currency_on_left", "true"));
		return onLeft ? symbol + amount : amount + symbol;
	}

	static int fractionDigits() {
		try {
			return Math.max(0, Integer.parseInt(setting("currency_fraction_digits", "2")));
		} catch (NumberFormatException e) {
			return 2;
		}
	}

	static String setting(String key, String fallback) {
		SettingsStore store = SettingsManagerImpl.getInstance().store;
		SettingsStore.Setting setting = store == null ? null : store.settings.get(key);
		return setting == null || setting.value == null ? fallback : setting.value;
	}
}
