/*
 * Runs a two-step phone-number registration against the app's server and reports each outcome to a
 * RegistrationCallbacks listener. startRegistration reads the status last saved for the number in
 * SharedPreferences. It either replays that status to the listener or starts a StepOneThread,
 * whose reply comes back through handleStepOneResponse. Some replies are saved for the next start,
 * and a 201 reply starts SMS polling through delayed retryHandler messages. Each message runs a
 * SmsStateChecker on a new thread, which reports back through onSmsState and may schedule the next
 * poll. init must run before any method that touches prefs or prefsEditor, because both stay null
 * until then.
 */
package app.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.contacts.StringUtil;
import app.http.request.FastPostHttp;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.registration.number.RegistrationNumber;
import unique.packagename.settings.SettingsManagerImpl;

public class RegistrationHandler
{
	/**
	 * Receives every outcome. Callbacks made from handleStepOneResponse, onSmsState and
	 * sendFeedback run on background threads, not on the caller's thread.
	 */
	public RegistrationCallbacks listener;
	public Context context;
	/**
	 * Holds one entry per preparedNumber, whose value is the last saved status code as a string,
	 * or "1100" after a login was handed to the listener.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	public String udid;
	public RegistrationNumber number;
	public String pendingToken;
	/**
	 * retryDelay moves through 1000, 2000, 5000 and then stays at 10000 ms. elapsedDelay sums the
	 * delays already scheduled and is checked against the two-minute limit.
	 */
	public int retryDelay = 1000, elapsedDelay = 0;

	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so
	 * RegistrationHandler must be created on a thread that has one.
	 */
	public Handler retryHandler = new Handler()
	{
		@Override
		public void handleMessage( Message msg )
		{
			// Message 1 is the only kind handled. Its obj is the RegistrationRequest built in
			// scheduleRetry.
			if ( msg.what == 1 )
			{
				SmsStateChecker checker = new SmsStateChecker( (RegistrationListener) msg.obj );
				// checkSmsState makes a blocking HTTP call, so it runs on its own thread rather
				// than on the Handler's thread.
				new Thread( new Runnable()
				{

					@Override
					public void run()
					{
						// Reads the udid field at the moment the message fires, not the value it
						// had when the poll was scheduled.
						checker.checkSmsState( udid );
					}
				} ).start();
			}
		}
	};

	public RegistrationHandler( Context context, RegistrationCallbacks listener )
	{
		this.context = context;
		this.listener = listener;
	}

	public RegistrationHandler( Context context )
	{
		this.context = context;
		listener = new NoOpRegistrationListener(this);
	}

	public void init( String udid )
	{
		prefs = context.getSharedPreferences( "registration_prefs_vippie", Context.MODE_PRIVATE );
		prefsEditor = prefs.edit();
		this.udid = udid;
	}

	/**
	 * Commits any pending edits, cancels queued polls and restores the starting delays, so the
	 * next scheduleRetry begins from 1000 again.
	 */
	public void reset()
	{
		prefsEditor.commit();
		retryHandler.removeMessages( 1 );
		elapsedDelay = 0;
		retryDelay = 1000;
	}

	/**
	 * Removes every saved per-number status, not just the current number's, and returns the commit
	 * result.
	 */
	public Boolean clearSavedState()
	{
		prefsEditor.clear();
		return prefsEditor.commit();
	}

	// polls the sms state with a growing delay until two minutes have passed
	public final boolean scheduleRetry()
	{
		// Trace from a reset state: the first call turns 1000 into 2000, so the first poll fires
		// after 2 s with elapsedDelay 2000. The next calls reach 7000, then 17000, then rise by
		// 10000 each. The call made at 117000 still passes the check and schedules a poll ending
		// at 127000, and the one after that stops. That gives 14 polls in total. The method
		// returns false in every case.
		if ( elapsedDelay <= 1000 * 120 )
		{
			// Captures the number and pendingToken current at scheduling time. The checker later
			// hands the number back to onSmsState.
			RegistrationListener pending = new RegistrationRequest( this, number, pendingToken );
			switch ( retryDelay )
			{
			case 1000:
				retryDelay = 2000;
				break;
			case 2000:
				retryDelay = 5000;
				break;
			case 5000:
				retryDelay = 10000;
				break;
			}
			Message msg = retryHandler.obtainMessage( 1, pending );
			elapsedDelay += retryDelay;
			retryHandler.sendMessageDelayed( msg, retryDelay );
		}
		return false;
	}

	public void startRegistration( RegistrationNumber number, String pendingToken, boolean spn, String firstName )
	{
		this.number = number;
		this.pendingToken = pendingToken;
		// Cancels polls left over from an earlier start, so two poll chains never run at once for
		// this handler.
		retryHandler.removeMessages( 1 );
		elapsedDelay = 0;
		retryDelay = 1000;
		String preparedNumber = number.preparedNumber;
		// "-1" is the default when nothing is saved for this number, and it leads straight to a
		// new request.
		String lastState = prefs.getString( preparedNumber, "-1" );
		boolean makeRequest = false;
		if ( "-1".equals( lastState ) )
		{
			retryDelay = 1000;
			makeRequest = true;
		}
		else
		{
			int parsedState = 0;
			// pendingToken is dereferenced here, so it must not be null once a status has been
			// saved for the number.
			if ( !pendingToken.equals( "-2" ) )
			{
				try
				{
					// An unparsable value leaves parsedState at 0. That falls to the default
					// branch below and sends a new request, as does the saved "1100".
					parsedState = Integer.parseInt( lastState );
					Logger.ErrorLogger.debug( "RegistrationActivity: on saved state " + parsedState );
				}
				catch ( Exception e )
				{
					e.printStackTrace();
				}
				switch ( parsedState )
				{
				// These four saved statuses are replayed to the listener without any network
				// request. For 201, polling also resumes.
				case 201:
					listener.onSmsPending();
					scheduleRetry();
					break;
				case 414:
					listener.onApiErrorSmsSentError();
					break;
				case 421:
					listener.onWrongNumberSmsSentError();
					break;
				case 422:
					listener.onBlacklistedNumberSmsSentError(number);
					break;
				default:
				{
					makeRequest = true;
				}
					break;
				}
			}
			else
			{
				try
				{
					// With token "-2", a saved 202 opens the feedback dialog and a saved 421 does
					// nothing. Any other value, including an unparsable one (read as 0), sends a
					// new request.
					parsedState = Integer.valueOf( lastState );
				}
				catch ( Exception e )
				{
					Logger.ErrorLogger.warn( "RegistrationHandler: error parsing saved state (int convertison error): " + lastState );
				}
				if ( parsedState == 202 )
				{
					listener.showFeedbackDialog(this.number);
				}
				else if ( parsedState != 421 )
				{
					makeRequest = true;
					Logger.ErrorLogger.warn( "RegistrationHandler: starting callback, last state was: " + lastState );
				}
			}
		}
		// StepOneThread's parameters are (code, useSpn, callbackToken). pendingToken is therefore
		// sent as the code parameter, and firstName travels on as the token, finally reaching
		// onAccountAlreadyExists as fname.
		if ( makeRequest )
		{
			( new StepOneThread( this, number, pendingToken, spn, firstName ) ).start();
		}
	}

	/**
	 * Posts the feedback on a new thread to /nc.ashx. The listener hears true only for a body of
	 * exactly "200" and false for any other body. If the request throws, no callback is made at
	 * all.
	 */
	public void sendFeedback( final String number, final String udid, final String description )
	{
		new Thread()
		{
			@Override
			public void run()
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>( 6 );
				params.add( new BasicNameValuePair( "pn", number ) );
				params.add( new BasicNameValuePair( "os", "and" ) );
				params.add( new BasicNameValuePair( "osvn", Build.VERSION.RELEASE ) );
				params.add( new BasicNameValuePair( "d", Build.DEVICE ) );
				params.add( new BasicNameValuePair( "vvn", VippieApplication.getVersionName() ) );
				params.add( new BasicNameValuePair( "udid", udid ) );
				params.add( new BasicNameValuePair( "em", description ) );

				FastPostHttp http = new FastPostHttp();
				try
				{
					String voiceMailResponse = http.execute( params, null, VippieApplication.getAppState().buildUrl("/nc.ashx"), null ).body;
					Logger.ErrorLogger.debug( "FeedbackActivity: feedback send response" + voiceMailResponse );
					if ( "200".equals( voiceMailResponse ) )
					{
						listener.onFeedbackSent( true );
					}
					else
					{
						listener.onFeedbackSent( false );
					}
				}
				catch ( Exception e )
				{
					Logger.ErrorLogger.error( "Error setting voicemail attachmend send email ", e );
				}
			}
		}.start();
	}

	/**
	 * The request always carries "-4" as its code parameter. The code argument is not sent; it is
	 * passed to handleStepOneResponse as the token. An empty body or a thrown exception becomes
	 * "001".
	 */
	public void sendStepOne( final RegistrationNumber number, final String code )
	{
		new Thread()
		{
			@Override
			public void run()
			{
				List<NameValuePair> params = buildStepOneParams( number, udid, "-4" );
				String responseBody = null;
				FastPostHttp http = new FastPostHttp();
				String requestUrl = VippieApplication.getAppState().buildUrl( "/register.ashx" );
				try
				{
					responseBody = http.postForText( params, requestUrl );
					if ( StringUtil.isEmptyString( responseBody ) )
						responseBody = defaultErrorCode();
				}
				catch ( Exception e )
				{
					Logger.ErrorLogger.error( "Error sending login set one request ", e );
					responseBody = defaultErrorCode();
				}
				handleStepOneResponse( number, responseBody, code );
			}
		}.start();
	}

	/**
	 * Three characters long, so it takes the status-code branch of handleStepOneResponse, where it
	 * is reported as a connection error.
	 */
	public final String defaultErrorCode()
	{
		return "001";
	}

	/**
	 * A body longer than 3 characters is read as JSON with credentials under p, l and ext. A
	 * shorter body is read as a numeric status, so "200" counts as a status. A JSON error is
	 * logged and reported as an unknown error.
	 */
	public final void handleStepOneResponse( RegistrationNumber number, String responseBody, String token )
	{
		int responseCode = 0;
		if ( responseBody.length() > 3 )
		{
			try
			{
				JSONObject state = new JSONObject( responseBody );
				// A JSON reply missing any of the three keys makes getString throw JSONException,
				// which ends in onUnknownError.
				String pass = state.getString( "p" );
				String login = state.getString( "l" );
				String smsCode = state.getString( "ext" );
				submitLogin( pass, login, number, smsCode, token );
			}
			catch ( JSONException e )
			{
				Logger.ErrorLogger.debug( "Registration Activity: error or not a JsonObject " + responseBody );
				e.printStackTrace();
				listener.onUnknownError();
			}
			// A JSON reply never reaches the status-saving step below.
			return;
		}
		else if ( defaultErrorCode().equals( responseBody ) )
		{
			// No answer from the server: not to be read as code 1.
			listener.onConnectionError();
		}
		else
		{
			try
			{
				// A body that does not parse leaves responseCode at 0, which falls to
				// onUnknownError. "200" parses, but it has no case, so it also ends in
				// onUnknownError and is not saved.
				responseCode = Integer.parseInt( responseBody );
				Logger.ErrorLogger.debug( "RegistrationActivity: step 1 response code " + responseBody );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			// Only 201, 422, 202, 403 and 421 set this flag. Their raw body, for example "201", is
			// saved under the number, and startRegistration replays it on the next start.
			Boolean isNumberAlreadySent = false;
			String saveState = responseBody;
			switch ( responseCode )
			{
			case 414:
			{
				handleExpired();
				break;
			}
			case 201:
			{
				isNumberAlreadySent = true;
				listener.onSmsPending();
				scheduleRetry();
				break;
			}
			case 500:
			{
				listener.onServerError();
				break;
			}
			case 422:
			{
				isNumberAlreadySent = true;
				// A 422 goes through onNumberAccepted, which reports
				// onBlacklistedNumberSmsSentError. This is the same callback startRegistration
				// replays for a saved 422.
				onNumberAccepted( number );
				break;
			}
			case 202:
			{
				isNumberAlreadySent = true;
				listener.onCallbackStarted();
				break;
			}
			case 403:
			{
				isNumberAlreadySent = true;
				listener.onNumberRejected(number);
				break;
			}
			case 441:
			{
				listener.onAlreadyAssignedNumberError();
				break;
			}
			case 427:
			{
				listener.onTooManySmsRequests(number);
				break;
			}
			case 436:
			{
				listener.onAlreadyExistNumberError();
				break;
			}
			case 421:
			{
				isNumberAlreadySent = true;
				listener.onWrongNumberSmsSentError();
				break;
			}
			// A body that parses to 1 reports success and returns before the saving step, so
			// nothing is stored for it.
			case 1:
			{
				listener.onSuccess();
				return;
			}
			default:
				listener.onUnknownError();
				break;
			}
			if ( isNumberAlreadySent )
			{
				prefsEditor.putString( number.preparedNumber, saveState );
				prefsEditor.commit();
			}
		}
	}

	public final void handleExpired()
	{
		listener.onApiErrorSmsSentError();
	}

	/**
	 * Runs on the checker's thread. Codes other than 0, 4, 6, 9, 11 and 15 schedule another poll,
	 * including the -1 the checker produces on failure. scheduleRetry uses this handler's number
	 * and pendingToken fields, not the number argument.
	 */
	public final void onSmsState( String udid, SmsStateChecker.SmsState state, RegistrationNumber number )
	{
		Logger.ErrorLogger.warn( "Registration test: " + udid + " " + state.toString() );
		switch ( state.code )
		{
		case 0:
		{
			listener.onSmsState(Boolean.valueOf(true), number);
			break;
		}
		case 4:
		case 6:
			listener.onSmsState(Boolean.valueOf(false), number);
			break;
		case 9:
		case 11:
		case 15:
		{
			listener.onWrongNumberSmsSentError();
			break;
		}
		default:
			scheduleRetry();
		}
	}

	public final void onNumberAccepted( RegistrationNumber number )
	{
		listener.onBlacklistedNumberSmsSentError(number);
	}

	/**
	 * Builds six pairs. Unlike buildStepTwoParams, it carries no password and no device details.
	 */
	public final List<NameValuePair> buildStepOneParams( RegistrationNumber number, String udid, String code )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(5);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("code", code));

		return params;
	}
	
	/**
	 * firstName becomes the thread's callbackToken. StepTwoThread passes that value on as fname.
	 */
	public void startStepTwo( final RegistrationNumber number, String code, boolean spn, String firstName )
	{
		new StepTwoThread( this, number, code, spn, firstName ).start();
	}

	/**
	 * The last parameter, named listener, carries a plain string that is forwarded as fname. The
	 * listener field is therefore reached through this. Saving "1100" means a later
	 * startRegistration for this number sends a fresh request instead of replaying a status.
	 */
	public final void submitLogin( String pass, String login, RegistrationNumber number,String smsCode, String listener  )
	{
		if( StringUtil.isEmptyString( pass ) || StringUtil.isEmptyString( login ) )
		{
			this.listener.onEmptyCredentials();
			Logger.ErrorLogger.debug("RegistrationHandler: login:" + login + " pass empty:" + StringUtil.isEmptyString( pass ));
		}
		else
		{
			this.listener.onAccountAlreadyExists(login, pass, number, smsCode, listener);
			String savedState = String.valueOf(1100);
			prefsEditor.putString(number.preparedNumber, savedState);
			prefsEditor.commit();
		}
	}
	
	/**
	 * An empty pass or login stops here with onEmptyCredentials, and nothing is saved.
	 */
	public final void validateAndSubmitLogin( String pass, String login, RegistrationNumber number, String code, String fname)
	{
		
		if( StringUtil.isEmptyString( pass ) || StringUtil.isEmptyString( login ))
			listener.onEmptyCredentials();
		else
		{
			saveLoginAndNotify(pass, login, number, code, fname);
		}
	}
	
	/**
	 * Calls the same saving path as submitLogin, but reports onAccountActivated instead of
	 * onAccountAlreadyExists.
	 */
	public final void saveLoginAndNotify( String pass, String login, RegistrationNumber number, String code, String fname)
	{
		listener.onAccountActivated(login, pass, number, code, fname);
		String savedState = String.valueOf(1100);
		prefsEditor.putString(number.preparedNumber, savedState);
		prefsEditor.commit();
	}
	
	/**
	 * Takes the login, password and extension from the settings, without the empty check
	 * validateAndSubmitLogin applies. The extension is passed as the code.
	 */
	public final void startLoginFromSettings( RegistrationNumber number, String fname )
	{
		String login = (((SettingsManagerImpl)VippieApplication.getSettingsProvider())).getUserName();
		String pass = SettingsManagerImpl.getInstance().getPassword();
		String extension = SettingsManagerImpl.getInstance().getExtensions();
		saveLoginAndNotify( pass, login, number, extension, fname );
	}
	
	/**
	 * Builds nine pairs. Here d is the manufacturer and model, whereas sendFeedback sends
	 * Build.DEVICE.
	 */
	public final List<NameValuePair> buildStepTwoParams( String password, String udid, RegistrationNumber number, String code )
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>(8);
		params.add(new BasicNameValuePair("os", "and"));
		params.add(new BasicNameValuePair("osvn", Build.VERSION.RELEASE));
		params.add(new BasicNameValuePair("udid", udid));
		params.add(new BasicNameValuePair("d", Build.MANUFACTURER + " " + Build.MODEL));
		params.add(new BasicNameValuePair("cc", number.countryCode));
		params.add(new BasicNameValuePair("cn", number.countryIso));
		params.add(new BasicNameValuePair("pn", number.preparedNumber));
		params.add(new BasicNameValuePair("p", password));
		params.add(new BasicNameValuePair("code", code));
		
		return params;
	}
	
	
	public final void handleStepTwoResponse(String responseCode)
	{
		int errorCode = 0;
		try
		{
			// A body that does not parse leaves errorCode at 0, so both onAccountActivationError
			// and onUnknownError fire.
			errorCode = Integer.parseInt(responseCode);
			Logger.ErrorLogger.debug("RegistrationActivity: step 2 response code " + responseCode);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Any code other than 1 first reports onAccountActivationError and then its specific
		// callback. For example, "500" yields onAccountActivationError followed by onServerError.
		if (errorCode != 1)
			listener.onAccountActivationError();
		
		// "001" parses to 1, so it skips onAccountActivationError above. This check must come
		// before the switch, or that body would reach case 1 and report onSuccess.
		if (defaultErrorCode().equals(responseCode))
		{
			// No answer from the server: not to be read as code 1.
			listener.onConnectionError();
			return;
		}
		switch(errorCode)
		{
			case 1:
			{
				listener.onSuccess();
				break;
			}
			case 500:
			{
				listener.onServerError();
				break;
			}
			case 405:
			{
				listener.onWrongAuthorizationCode();
				break;
			}
			case 412:
			{
				listener.onTooManyAuthorizationAttempts();
				break;
			}
			case 441:
			{
				listener.onAlreadyAssignedNumberError();
				break;
			}
			case 436:
			{
				listener.onAlreadyExistNumberError();
				break;
			}
			default:
			{
				listener.onUnknownError();
				break;
			}
		}
	}
}
