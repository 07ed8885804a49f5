package app.did.ui;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * What DidLoader reports. Every call but showProgress comes from the loader's worker thread.
 */
public interface DidEventListener {

	/**
	 * A request is starting; called on the thread that asked.
	 */
	void showProgress();

	/**
	 * The request has ended, whatever its result.
	 */
	void hideProgress();

	/**
	 * The user's own numbers (getNumbers).
	 */
	void onNumbersLoaded(ArrayList<PhoneNumber> numbers);

	/**
	 * The offers for sale (getOffers), grouped by country code, e.g. "US" to its offers.
	 */
	void onOffersLoaded(TreeMap<String, DidOffer[]> offers);

	/**
	 * The areas of the offer picked with DidLoader.pickNumber.
	 */
	void onAreasLoaded(ArrayList<AreaOffer> areas);

	/**
	 * An order went through; the new number.
	 */
	void onNumberBought(PhoneNumber number);

	/**
	 * The number was removed from the account.
	 */
	void onNumberRemoved(String number);

	/**
	 * An order was refused for lack of credit (reply 442).
	 */
	void onInsufficientFunds();

	/**
	 * No reply from the server.
	 */
	void onCommunicationError();

	/**
	 * A reply that could not be used.
	 */
	void onUnknownError();
}
