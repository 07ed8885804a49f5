/*
 * Turns results of the number-service operations into UI updates on the activity: most callbacks
 * post a Runnable to activity.handler, which then shows a dialog or toast, rebuilds the numbers
 * list, or feeds offers and areas to the activity. showProgress and hideProgress call the progress
 * dialog directly without posting. After a purchase or removal the numbers are loaded again, so
 * onNumbersLoaded follows and rebuilds the list adapter.
 */
package app.did.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.TreeMap;

import unique.packagename.features.did.DidActivity;

public class DidActivityListener implements DidEventListener
{
	public final DidActivity activity;

	public DidActivityListener(DidActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onNumberBought(final PhoneNumber number)
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DidActivity	    activity     = DidActivityListener.this.activity;
				PhoneNumber 	boughtNumber = number;
				
				// Dialogs are built only while the activity is started, but the numbers reload
				// below runs either way.
				if (activity.started)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name)
					.setMessage(activity.getString(R.string.did_buy_succes) + " " + boughtNumber.number)
					.setPositiveButton(R.string.button_ok, new BuySuccessOkListener(activity));
					builder.create().show();
				}
				DidActivityListener.this.activity.didLoader.loadNumbers();
			}
		});
	}

	@Override
	public void onNumbersLoaded(final ArrayList<PhoneNumber> numbers)
	{
		activity.handler.post(new NumbersLoadedTask(numbers));
	}

	/*
	 * Shows the loaded numbers. The remove buttons of the list reach the
	 * activity through the outer references of the callback created here.
	 */
	public class NumbersLoadedTask implements Runnable
	{
		/**
		 * Exposes the enclosing listener so code holding only the callback can walk back to the
		 * activity.
		 */
		public final DidActivityListener outerListener = DidActivityListener.this;
		private final ArrayList<PhoneNumber> numbers;

		public NumbersLoadedTask(ArrayList<PhoneNumber> numbers)
		{
			this.numbers = numbers;
		}

		@Override
		public void run()
		{
			// A fresh adapter is built for each load; each row's remove button later casts this
			// callback to RemoveNumberCallback, so NumberAdapter must receive this type.
			NumberAdapterCallback callback = new RemoveNumberCallback();
			activity.didAdapter = new NumberAdapter(activity.context,numbers,callback);
			activity.numbersList.setAdapter(activity.didAdapter);
			activity.updateNumbersVisibility();
		}

		public class RemoveNumberCallback implements NumberAdapterCallback
		{
			/**
			 * Holds the task that created it, giving RemoveButtonListener the chain
			 * outerRunnable.outerListener.activity to reach the handler.
			 */
			public final NumbersLoadedTask outerRunnable = NumbersLoadedTask.this;
		}
	}

	@Override
	public void onUnknownError()
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity.context, activity.getString(R.string.did_unknown_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onInsufficientFunds()
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DidActivity activity = DidActivityListener.this.activity;

				if (activity.started)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name)
							.setMessage(activity.getString(R.string.did_insufficient_funds))
							.setPositiveButton(R.string.button_ok, new InsufficientFundsOkListener(activity));
					builder.create().show();
				}
			}
		});
	}

	@Override
	public void onCommunicationError()
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(activity.context, activity.getString(R.string.did_communication_error), Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onOffersLoaded(final TreeMap<String, DidOffer[]> offers)
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Both spinners are fed from the same offer map in one posted step.
				activity.setCountries(offers);
				activity.setPeriods(offers);
			}
		});
	}
	
	@Override
	public void showProgress()
	{
		// Runs on the caller's thread, unlike the callbacks that post to the handler.
		activity.didManager.showDialog();		
	}

	@Override
	public void onAreasLoaded(final ArrayList<AreaOffer> areas)
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				activity.setAreas(areas);					
			}
		});
	}

	@Override
	public void hideProgress()
	{
		activity.didManager.dismissDialog();		
	}

	@Override
	public void onNumberRemoved(final String removedNr)
	{
		activity.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DidActivity activity = DidActivityListener.this.activity;

				if (activity.started)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.app_name)
							.setMessage(activity.getString(R.string.did_number_removed))
							.setPositiveButton(R.string.button_ok, new NumberRemovedOkListener(activity));
					builder.create().show();
				}
				// Reloads the list so the removed number drops out; this runs even when no dialog
				// was shown.
				DidActivityListener.this.activity.didLoader.loadNumbers();
			}
		});
	}
}
