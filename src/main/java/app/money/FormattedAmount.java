package app.money;

/**
 * An amount of money as shown to the user, e.g. "$12.50" (see CurrencyFormatter).
 */
public class FormattedAmount {

	/**
	 * The display text, currency symbol included.
	 */
	public final String value;

	public FormattedAmount(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
