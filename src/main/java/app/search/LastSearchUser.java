/*
 * Remembers one number with the result of its lookup, and answers queries by comparing a number's
 * dialable form with the stored one.
 */
package app.search;

import common.util.log.Logger;
import app.sip.PhoneNumberHelper;

public class LastSearchUser {
	public String lastNumber;
	public String lastResult = "sip_not_found";

	public synchronized void setSearchInProgress(boolean isInProgress) {
		Logger.ErrorLogger.debug("LastSearchUser: set search in progress to: "
				+ isInProgress);
	}

	/**
	 * Any number whose dialable form differs from lastNumber gets sip_not_found, including while
	 * lastNumber is still null.
	 */
	public synchronized String getResultFor(String number) {
		String dialableNumber = PhoneNumberHelper.toDialableNumber(number);
		if (dialableNumber.equals(lastNumber)) {
			return lastResult;
		}

		return "sip_not_found";
	}

	public boolean hasResultFor(String number) {
		// Non-digits are stripped first, so "+48 12" is looked up as "4812".
		number = number.replaceAll("\\D", "");
		// a result counts unless the lookup found nothing for this number
		boolean retVal = !getResultFor(number).equals("sip_not_found")
				|| getResultFor(number).equals("non_vippie_user");
		Logger.ErrorLogger.debug("LastSearchUser: already have result for nubmer: "
				+ number + " :" + retVal);
		return retVal;
	}

}
