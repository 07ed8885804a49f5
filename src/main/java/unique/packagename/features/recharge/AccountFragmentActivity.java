/*
 * Account screen that shows the current balance and rows leading to numbers, rates and bonuses.
 * onCreate binds the views, hides the top bar, plans, transfer and web-payment rows, and attaches
 * click listeners to the numbers, rates and get-more rows. The balance comes from the registry's
 * balance handler: any cached value is shown at once, a refresh is requested, and updates reach
 * balanceObserver. The observer posts them to the UI handler, which updates the text. onDestroy
 * unregisters the observer. onCreateDialog maps ids 1 to 3 to billing error dialogs whose OK
 * button closes the screen.
 */
package unique.packagename.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.text.DecimalFormat;

import app.ui.BaseActivity;
import registration.callbacks.RegistrationMarker;
import app.balance.ServiceRegistry;
import app.money.FormattedAmount;
import app.recharge.ui.BonusButtonListener;
import app.recharge.ui.DidButtonListener;
import app.recharge.ui.RatesButtonListener;

import unique.packagename.VippieApplication;
import unique.packagename.features.balance.IBalanceHandler;
import unique.packagename.widget.LinearListView;

/**
 * Account screen showing the balance and links to numbers, rates and bonuses
 */
public class AccountFragmentActivity extends BaseActivity {

	final private static DecimalFormat df = new DecimalFormat("0");
	final private static DecimalFormat df2 = new DecimalFormat("0.00");
	public Context context;

	public TextView webPaymentsRow;
	public TextView getMoreRow;
	public LinearLayout bonusSection;
	public LinearLayout bonusItemsSection;
	public TextView bonusEmptyText;
	public TextView balanceText;
	public IBalanceHandler balanceHandler;
	public LinearLayout plansRow;
	public LinearLayout numbersRow;
	public LinearLayout ratesRow;
	public LinearLayout transferRow;
	public TextView offersText;
	public View topBar;

	/**
	 * Formatted into both the title and the message of dialog 1; it is null if nothing assigns it
	 * first.
	 */
	public String billingErrorDetail;
	public AccountBalanceListener balanceListener = new AccountBalanceListener();
	/**
	 * Bound to the thread that creates the activity, so balance updates posted through it touch
	 * views on the UI thread.
	 */
	public Handler handler = new Handler();

	/**
	 * A null title skips setTitle. The dialog is not cancelable, so OK is the only way out, and OK
	 * finishes the whole activity.
	 */
	public final Dialog createErrorDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setIcon(android.R.drawable.stat_sys_warning).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int arg1) {
				finish();
			}
		});
		return builder.create();
	}

	/**
	 * The callback does no view work itself; it posts to handler so the TextView is updated on the
	 * handler's thread whatever thread calls balanceChanged.
	 */
	public IBalanceHandler.BalanceObserver balanceObserver = new IBalanceHandler.BalanceObserver() {

		@Override
		public void balanceChanged(final FormattedAmount balance) {

			// wykonujemy dalsze rzeczy
			handler.post(new Runnable() {

				@Override
				public void run() {
					// A null balance is ignored, so the previously shown text stays.
					if (balance != null) {
						setBalanceText(balance.value);
					}

				}
			});
		}
	};

	@Override
	public String getActionBarTitle() {
		return getString(R.string.account_title);
	}

	public final void setBalanceText(String balance) {

		balanceText.setText(balance);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_list);

		context = this;
		topBar = findViewById(R.id.top_bar);
		// The top bar from the shared layout is not used on this screen.
		topBar.setVisibility(View.GONE);
		LinearListView listView = (LinearListView) findViewById(R.id.recharge_list);
		webPaymentsRow = (TextView) findViewById(R.id.row_web_payments);

		getMoreRow = (TextView) findViewById(R.id.row_get_more);
		bonusSection = (LinearLayout) findViewById(R.id.bonus_section);
		bonusItemsSection = (LinearLayout) findViewById(R.id.bonus_items_section);
		bonusEmptyText = (TextView) findViewById(R.id.bonus_empty_text);

		balanceText = (TextView) findViewById(R.id.recharge_balance);

		// use VippieApplication to get balanceHandler
		ServiceRegistry dataStore = (ServiceRegistry) VippieApplication.getRegistry();
		// When the registry has no balance handler, no listener is added, no refresh is requested
		// and the balance text is left unset.
		balanceHandler = dataStore.balanceHandler;

		String startupBalance = null;

		if (balanceHandler != null) {
			// Added before requestBalance so a result delivered by the refresh cannot be missed.
			balanceHandler.addListener(balanceObserver);
			// Cached state; null when nothing has been fetched yet.
			FormattedAmount balance = balanceHandler.getBalanceState();
			if (balance != null) {
				startupBalance = balance.value;
			}
			// The fresh balance arrives through balanceObserver.
			balanceHandler.requestBalance(this, IBalanceHandler.OnAction.REFRESH);
		}

		// Set synchronously after the refresh request. A posted update from the observer runs only
		// after onCreate returns, so a fresh value always overwrites this cached one.
		if (startupBalance != null) {
			setBalanceText(startupBalance);
		}

		// get buttons
		plansRow = (LinearLayout) findViewById(R.id.row_plans);
		numbersRow = (LinearLayout) findViewById(R.id.row_numbers);
		ratesRow = (LinearLayout) findViewById(R.id.row_rates);
		transferRow = (LinearLayout) findViewById(R.id.row_transfer);
		offersText = (TextView) findViewById(R.id.offers);

		numbersRow.setVisibility(View.VISIBLE);
		numbersRow.setOnClickListener(new DidButtonListener(this));
		plansRow.setVisibility(View.GONE);
		ratesRow.setOnClickListener(new RatesButtonListener(this));
		transferRow.setVisibility(View.GONE);
		offersText.setVisibility(View.VISIBLE);

		webPaymentsRow.setVisibility(View.GONE);

		getMoreRow.setOnClickListener(new BonusButtonListener(this));
	}

	public class AccountBalanceListener implements RegistrationMarker {

	};

	/**
	 * Id 1 uses the billing detail text, ids 2 and 3 share the not-supported title, and id 3 uses
	 * the generic registration error message. Any other id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case 1:
			d = createErrorDialog(getString(R.string.billing_cannot_connect_title, billingErrorDetail), getString(R.string.billing_cannot_connect_message, billingErrorDetail));
			break;
		case 2:
			d = createErrorDialog(getString(R.string.billing_not_supported_title), getString(R.string.billing_not_supported_message));
			break;

		case 3:
			d = createErrorDialog(getString(R.string.billing_not_supported_title), getString(R.string.regstate_default_error));
			break;

		default:
			break;
		}
		return d;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (balanceHandler != null) {
			// Unregistering and clearing the field stops later balance callbacks from posting text
			// updates into a destroyed activity.
			balanceHandler.removeListener(balanceObserver);
			balanceHandler = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden on every resume, not only on first creation.
		bonusSection.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
