/*
 * Shows call and SMS rates for a country picked in a spinner. onCreate binds the views and fills
 * the country spinner from a RechargeSpinnerAdapter. It then preselects the SIM's country by
 * matching an "[ISO]" tag in the item text, and creates two rate adapters whose headers are hidden
 * while they are empty. Last, it builds a RatesLoader wired to a RatesActivityHost. The spinner
 * listener, host and loader are each handed this activity, and its fields are public.
 */
package unique.packagename.features.rates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.netlive.pbx.R;

import app.ui.BaseActivity;
import app.rates.ui.RateListAdapter;
import app.rates.ui.RateSpinnerListener;
import app.rates.ui.RatesActivityHost;
import app.rates.ui.RatesLoader;
import app.recharge.ui.RechargeSpinnerAdapter;

import unique.packagename.widget.LinearListView;

/**
 * Screen showing call and SMS rates for a selected country
 */
public class RatesActivity extends BaseActivity {

	/**
	 * Created without a Looper argument, so it posts to the thread that constructs the activity.
	 */
	public Handler handler = new Handler();
	public RateListAdapter callRatesAdapter;
	public RateListAdapter smsRatesAdapter;
	public RatesLoader presenter;

	public int countryIndex = 0;
	public String countryCode = "";
	public boolean ready = true;

	public LinearListView callRatesList;
	public LinearListView smsRatesList;
    public Spinner countrySpinner;
    public TextView callRatesHeader;
    public TextView smsRatesHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates_activity);

		// find various views
		callRatesHeader = (TextView) this.findViewById(R.id.rates_call_rates);
		smsRatesHeader = (TextView) this.findViewById(R.id.rates_sms_rates);

        // get spinners
        countrySpinner = (Spinner)this.findViewById(R.id.rates_country_spiner);


        // get our lists
		callRatesList = (LinearListView) this.findViewById(R.id.rates_cr);
		smsRatesList  = (LinearListView) this.findViewById(R.id.rates_sr);


        // initialize adapters on spinners
        countryAdapter = new RechargeSpinnerAdapter(this);
        // Registered before the adapter is set and before setSelection, so the listener is already
        // attached when the preselected country is applied.
        countrySpinner.setOnItemSelectedListener(new RateSpinnerListener(this));
        countrySpinner.setAdapter(countryAdapter);

        // select our country from sim
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Yields an empty string when no SIM country is known, which findCountryPosition turns
		// into position 0.
		final String countryIso = tm.getSimCountryIso();
        // Must run after countryAdapter is assigned, because findCountryPosition iterates over it.
        int position = findCountryPosition(countryIso);
        countrySpinner.setSelection(position, true);

        // get progress bar
        ProgressBar progressBar = (ProgressBar)this.findViewById(R.id.rates_country_progress);

		// initialize adapters on rate lists
        callRatesAdapter = new RateListAdapter(this);
        callRatesList.setAdapter(callRatesAdapter);
        smsRatesAdapter  = new RateListAdapter(this);
        smsRatesList.setAdapter(smsRatesAdapter);
        // Runs only after both rate adapters exist, since it reads their isEmpty.
        updateSectionVisibility();

		RatesActivityHost ratesActivityHost = new RatesActivityHost(this);

		presenter = new RatesLoader(this);
		// The host is set on the loader after construction rather than passed to it.
		presenter.host = ratesActivityHost;
	}

	public RechargeSpinnerAdapter countryAdapter;

	/**
	 * Returns the index of the first adapter item whose text contains the upper-cased ISO code in
	 * brackets, so "pl" searches for "[PL]". An empty code or no match leaves 0, the first item,
	 * and a null code would throw at equals.
	 */
	public int findCountryPosition(String countryIso) {
		int position = 0;
		if (!countryIso.equals("")) {
			for (int i = 0; i < countryAdapter.getCount(); i++) {
				String it = countryAdapter.getItem(i).toString();
				if (it.contains("[" + countryIso.toUpperCase() + "]")) {
					position = i;
					break;
				}
			}

		}
		return position;
	}


	@Override
	public String getActionBarTitle() {
		return getString(R.string.account_rates);
	}



	/**
	 * Each header is shown only while its adapter has rows, so an empty rate section shows no
	 * title.
	 */
	public final void updateSectionVisibility() {
		if (callRatesAdapter.isEmpty()) {
			callRatesHeader.setVisibility(View.GONE);
		} else {
			callRatesHeader.setVisibility(View.VISIBLE);
		}

		if (smsRatesAdapter.isEmpty()) {
			smsRatesHeader.setVisibility(View.GONE);
		} else {
			smsRatesHeader.setVisibility(View.VISIBLE);
		}
	}

}
