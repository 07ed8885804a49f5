package unique.packagename.features.balance;

import android.content.Context;

import app.money.FormattedAmount;

/**
 * Supplies the account balance; each request carries an OnAction naming what started it, and
 * observers are added to and removed from the same handler.
 */
public interface IBalanceHandler {

	/**
	 * Retrieve balance.
	 */
	public abstract void requestBalance(Context uiContext, OnAction action, String... params);
	
	/**
	 * Returns the current balance state.
	 */
	public FormattedAmount getBalanceState();

	/**
	 * Listen for balance updates.
	 * 
	 * Use {@link #addListener(BalanceObserver)} to start receiving the updates.
	 */
	interface BalanceObserver {
		/**
		 * Called with each newly fetched balance, on the thread that fetched it.
		 */
		void balanceChanged(FormattedAmount balance);
	}

	/**
	 * Balance action describes initiator.
	 */
	enum OnAction {
		/**
		 * Request made during registration.
		 */
		ON_REGISTRATION,

		/**
		 * Request made to refresh the balance.
		 */
		REFRESH
	}

	/**
	 * Use this to add BalanceObserver to the provider.
	 */
	public void addListener(BalanceObserver observer);

	/**
	 * Remove previously added observer from provider.
	 */
	public void removeListener(BalanceObserver observer);
}
