/*
 * Base for dialer screens: for the fragment's lifetime it registers a listener with the shared SIP
 * manager, forwards that manager's events to empty hooks that subclasses may override, and offers
 * callNumber to start an outgoing call. onCreate adds the listener and onDestroy removes it, so
 * the two must stay paired. onViewCreated sets numberLookupMode from the host activity's intent
 * action; callNumber opens the call screen only when that mode is off.
 */
package app.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import app.ui.VippieFragment;
import registration.ui.CountryLookup;
import common.util.log.Logger;
import app.sip.manager.AbstractSipManager;
import app.sip.manager.SipClient;
import app.sip.manager.SipClient.SipClientListener;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.settings.SettingsManagerImpl;

public abstract class AbstractDialerFragment extends VippieFragment
{
	public SipClient phoneService;
	public boolean numberLookupMode;

	/**
	 * Only onCreated, onStopped, onRestart and onRegistrationResult reach a hook; onFailed and
	 * onStarted do nothing.
	 */
	public SipClientListener callListener = new SipClientListener()
	{
		@Override
		public void onCreated(SipClient sipManager)
		{
			onServiceReady();
		}

		@Override
		public void onFailed(SipClient sipManager)
		{

		}

		@Override
		public void onStarted(SipClient sipManager)
		{

		}

		@Override
		public void onStopped(SipClient sipManager)
		{
			onServiceStopped();
		}

		@Override
		public void onRestart(SipClient sipManager)
		{
			onLookupDone();
		}

		@Override
		public void onRegistrationResult(SipClient sipManager, int statusCode, int errorCode, String info)
		{
			onLookupFailed();
		}
	};

	public void onLookupFailed()
	{
	}

	public void onLookupDone()
	{

	}

	public void onServiceStopped()
	{
	}

	public void onServiceReady()
	{
	}

	public final void callNumber(String normalizedNumber, String displayName)
	{
		// Short codes are placed directly through VippieApplication.placeCall, which skips the SIP
		// URI and the lookup-mode check.
		if (CountryCodes.isShortCode(normalizedNumber))
		{
			VippieApplication.placeCall(getActivity(), normalizedNumber);
			return;
		}

		Logger.ErrorLogger.debug("Call thru state: " + false);

		if (numberLookupMode == false)
		{
			String modifiedNumber = normalizedNumber;
			if (CountryLookup.isValidPhoneNumber(normalizedNumber))
			{
				modifiedNumber = normalizedNumber + "";
			}

			// The number becomes a SIP URI marked external, and its formatted form is passed to
			// CallActivity.
			SipUri sipUri = new SipUri(modifiedNumber, "", displayName, "");
			sipUri.external = true;
			CallActivity.startCallActivity(getActivity(), sipUri.toFormattedUri(), false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The casts here and in onDestroy assume the shared manager is an AbstractSipManager.
		phoneService = VippieApplication.getSipManager();
		((AbstractSipManager) phoneService).addListener(callListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialer, container, false);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((AbstractSipManager) phoneService).removeListener(callListener);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Intent msgIntent = getActivity().getIntent();
		// With no action, numberLookupMode keeps its current value. Any action resets it to false,
		// and only "ACTION_GET_NUMBER" sets it to true.
		if (msgIntent.getAction() != null)
		{
			numberLookupMode = false;
			if (msgIntent.getAction().equals("ACTION_GET_NUMBER"))
			{
				Logger.ErrorLogger.debug("Dialer.onNewIntent: GetNumberMode = true");
				numberLookupMode = true;
			}
		}
		super.onViewCreated(view, savedInstanceState);
	}
}
