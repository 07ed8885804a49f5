/*
 * Runs on the activity's handler when a direct search returns no user. It blanks the found-user
 * fields and registers a FlagLookupCallback with the shared RateService. It then asks that service
 * for the rate of the dialable number prefixed with "int", and binds video and SMS actions for the
 * number. The destination, rate and flag are filled in later by the callback when the reply comes.
 */
package app.search;

import com.jalvatra.contacts.Phone;

import app.balance.ServiceRegistry;
import app.rate.RateService;
import app.sip.PhoneNumberHelper;
import app.util.StringBuilders;
import registration.ui.CountryLookup;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class LookupNumberRunnable implements Runnable {
	public final SearchResultHandler handler;
	public final String number;

	public LookupNumberRunnable(SearchResultHandler handler, String number) {
		this.handler = handler;
		this.number = number;
	}

	@Override
	public void run() {
		handler.activity.firstNameVal.setText("");
		handler.activity.lastNameVal.setText("");
		handler.activity.foundCountry.setText("");

		String rawNumber = number;
		CountryLookup phoneUtil = new CountryLookup(handler.activity.context);
		String dialableNumber = PhoneNumberHelper.toDialableNumber(rawNumber);

		RateService searchCache = ((ServiceRegistry) VippieApplication
				.getRegistry()).store;
		// The callback is registered before requestRates, so it is already listening whenever the
		// reply arrives. It accepts only a reply whose number equals "int" plus this same dialable
		// number.
		searchCache.addListener(new FlagLookupCallback(this, phoneUtil,dialableNumber, searchCache));

		SettingsManagerImpl instance = SettingsManagerImpl.getInstance();
		String serviceName = "int";
		String number = dialableNumber;
		searchCache.requestRates(handler.activity, instance.getUserName(), instance.getPassword(),
				StringBuilders.concat(serviceName, number));
		handler.activity.userInfoText.setText("");

		// this.number is the raw search text, not the dialable local variable that shadows it
		// above.
		Phone p = Phone.create(this.number, 2);

		handler.activity.bindVideoActions(p);
		handler.activity.bindSmsActions(p);

	}
}
