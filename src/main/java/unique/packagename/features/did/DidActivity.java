/*
 * Lets the user see owned phone numbers and pick a new one by country, area and period. A
 * DidLoader built with a DidActivityListener on this activity fetches the data; it is refreshed on
 * every onResume and reloaded whenever the buy section is shown. The setCountries, setAreas and
 * setPeriods methods each build a new adapter and attach it to its spinner, and
 * updateNumbersVisibility switches between the numbers list and the buy section from the number
 * adapter's contents. The order button stays disabled until setMode(2) is called, and the options
 * menu offers an edit toggle only while numbers exist.
 */
package unique.packagename.features.did;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.TreeMap;

import app.ui.BaseActivity;
import app.balance.ServiceRegistry;
import app.did.ui.AreaOffer;
import app.did.ui.AreaSelectedListener;
import app.did.ui.AreaSpinnerAdapter;
import app.did.ui.CountrySelectedListener;
import app.did.ui.CountrySpinnerAdapter;
import app.did.ui.DidActivityListener;
import app.core.features.did.DidLoader;
import app.did.ui.DidOffer;
import app.did.ui.NumberAdapter;
import app.did.ui.OfferSelectedListener;
import app.did.ui.OfferSpinnerAdapter;
import app.did.ui.OrderClickListener;
import app.did.ui.RefreshClickListener;
import app.util3.ProgressDialogHelper;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.widget.LinearListView;

public class DidActivity extends BaseActivity {
	public Spinner countrySpinner;
	public Spinner periodSpinner;
	public Spinner areaSpinner;
	public Context context;
	public LinearListView numbersList;
	public LinearLayout numbersSection;
	public LinearLayout buySection;
	public LinearLayout buyNewSection;
	public LinearLayout orderButtonHolder;
	public Handler handler = new Handler();
	public CountrySpinnerAdapter countryAdapter;
	public OfferSpinnerAdapter periodAdapter;
	public AreaSpinnerAdapter areaAdapter;
	public NumberAdapter didAdapter;
	public DidLoader didLoader;
	/**
	 * Holds the last value given to setMode; only 1 and 2 change the order button.
	 */
	public int selectedMode;
	public Button buyShow;
	public ProgressDialogHelper didManager;

	/**
	 * True between onStart and onStop.
	 */
	public boolean started;
	/**
	 * Set by updateNumbersVisibility and read by onPrepareOptionsMenu to show or hide the edit
	 * item.
	 */
	public boolean hasDids;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.did_activity);

		context = this;
		didManager = new ProgressDialogHelper(this);
		buySection = (LinearLayout) findViewById(R.id.buy_section);
		countrySpinner = (Spinner) findViewById(R.id.country_spinner);
		periodSpinner = (Spinner) findViewById(R.id.period_spinner);
		areaSpinner = (Spinner) findViewById(R.id.area_spinner);
		orderButtonHolder = (LinearLayout) findViewById(R.id.order);
		numbersList = (LinearListView) findViewById(R.id.numbers_list);
		numbersSection = (LinearLayout) findViewById(R.id.numbers_section);
		buyNewSection = (LinearLayout) findViewById(R.id.buy_new_section);
		buyShow = (Button) findViewById(R.id.buy_show);
		// didLoader is still null here, so showBuySection only sets visibility and skips its
		// reload.
		showBuySection(false);
		numbersSection.setVisibility(View.GONE);

		didLoader = new DidLoader(context, new DidActivityListener(this));
		// Must follow the orderButtonHolder lookup, since setMode enables or disables that view.
		setMode(1);

		countrySpinner.setOnItemSelectedListener(new CountrySelectedListener(this));
		areaSpinner.setOnItemSelectedListener(new AreaSelectedListener(this));
		periodSpinner.setOnItemSelectedListener(new OfferSelectedListener(this));

		orderButtonHolder.setOnClickListener(new OrderClickListener(this));
		buyShow.setOnClickListener(new RefreshClickListener(this));
		IBalanceHandler bal = ((ServiceRegistry) VippieApplication.getRegistry()).balanceHandler;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.did_buy, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();

		switch (id) {
		case R.id.action_did_edit:
			if (didAdapter != null) {
				// XOR with true flips editMode; notifyDataSetChanged then redraws the rows in the
				// new mode.
				didAdapter.editMode ^= true;
				didAdapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// findItem returns null if the inflated did_buy menu has no such item, so the check avoids
		// a crash.
		final MenuItem editNumber = menu.findItem(R.id.action_did_edit);
		if (editNumber != null) {
			editNumber.setVisible(hasDids);
			editNumber.setEnabled(hasDids);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Runs on every resume, including the first after onCreate, so the list is fetched again
		// when the user comes back.
		didLoader.refresh();
		super.onResume();
	}

	@Override
	public void onStart() {
		started = true;
		super.onStart();
	}

	@Override
	public void onStop() {
		// Closes any progress dialog the helper shows, so none stays up while the screen is
		// stopped.
		didManager.dismissDialog();
		started = false;
		super.onStop();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.did_title);
	}

	public final void setPeriods(TreeMap<String, DidOffer[]> offers) {
		periodAdapter = new OfferSpinnerAdapter(context, offers);
		periodSpinner.setAdapter(periodAdapter);
	}

	public final void setAreas(ArrayList<AreaOffer> offersArray) {
		areaAdapter = new AreaSpinnerAdapter(context, offersArray);
		areaSpinner.setAdapter(areaAdapter);
	}

	public final void setCountries(TreeMap<String, DidOffer[]> countries) {
		countryAdapter = new CountrySpinnerAdapter(context, countries);
		countrySpinner.setAdapter(countryAdapter);
	}

	public void updateNumbersVisibility() {
		// didAdapter must already be set. With an empty adapter the numbers section hides, the buy
		// section shows and reloads, hasDids becomes false and the edit item disappears.
		boolean empty = didAdapter.isEmpty();
		if (!empty) {
			numbersSection.setVisibility(View.VISIBLE);
		} else {
			numbersSection.setVisibility(View.GONE);
		}
		showBuySection(empty);
		hasDids = !empty;
		// Makes the menu run onPrepareOptionsMenu again, so the edit item follows the new hasDids.
		supportInvalidateOptionsMenu();
	}

	public final void pickNumber(DidOffer offer) {
		if (offer != null) {
			didLoader.pickNumber(offer);
		}
	}

	/**
	 * The buy section and the buy-new section are shown one at a time, never both.
	 */
	public final void showBuySection(boolean show) {
		if (show) {
			buySection.setVisibility(View.VISIBLE);
			buyNewSection.setVisibility(View.GONE);
			if(didLoader != null) {
				didLoader.reload();
			}
		} else {
			buySection.setVisibility(View.GONE);
			buyNewSection.setVisibility(View.VISIBLE);
		}
	}

	public final void reloadNumbers() {
		if (didLoader != null) {
			didLoader.reload();
		}
	}

	/**
	 * Mode 1 disables the order button, mode 2 enables it.
	 */
	public final void setMode(int mode) {
		selectedMode = mode;
		switch (selectedMode) {
		case 1:
			orderButtonHolder.setEnabled(false);
			break;
		// Case 2 falls through into default, which only breaks; any other value leaves the
		// button's enabled state as it was.
		case 2:
			orderButtonHolder.setEnabled(true);
		default:
			break;

		}
	}
}
