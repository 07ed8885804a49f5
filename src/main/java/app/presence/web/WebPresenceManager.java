/*
 * Keeps the user's and contacts' presence in step with an HTTP presence servlet and with SIP
 * subscriptions. Work runs as named tasks on one TaskQueue: start queues setLastActive and a
 * buddy-status fetch, then registers a local receiver whose SIP_PRESENCE_ACTION intents queue
 * getLastActive lookups. The buddy list goes to localStore and single lookups go to remoteStore.
 * Changes go out as broadcasts named PRESENCE_BROADCAST_KEY plus the contact's user part. register
 * and unregister count listeners per SipUri, so the first listener opens a SIP subscription and
 * the last one closes it.
 */
package app.presence.web;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.contacts.StringUtil;
import app.core.contacts.auth.AccountHelper;
import app.http.request.AuthFastPostHttp;
import app.http.request.FastPostHttp;
import app.http.request.HttpHeader;
import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.Profile;
import app.profile.ProfileEditor;
import app.profile.ProfileRepository;
import app.presence.ContactRecord;
import app.presence2.ContactsPresenceStore;
import app.presence2.PrefsPresenceStore;
import app.presence2.PresenceStore;
import app.presence2.UnknownPresence;
import app.sip.PresenceInfo;
import app.sipservice.PresencePublishTask;
import app.sipservice.SipService;
import app.util3.DateUtils2;
import app.util3.TaskQueue;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sip.manager.SipAccountController;
import app.sip.manager.SipClient;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.imageloader.AppImageLoader;

/*** Keeps presence in sync with the web presence service and broadcasts presence changes
 */
public class WebPresenceManager implements SipAccountController
{

	/**
	 * Path handed to the application state's buildUrl for every request that sendRequest makes.
	 */
	private static final String PRESENCE_SERVLET = "/presence";
	/**
	 * Added to presenceReceiver's filter only in onCreated; the registration made in start listens
	 * for SIP_PRESENCE_ACTION alone.
	 */
	private static final String SIP_PRESENCE_NOTIFY_ACTION = "com.netlive.pbx.SIP_PRESENCE_NOTIFY";
	/**
	 * Action of the in-process intents whose EXTRA_URI makes presenceReceiver queue a
	 * getLastActive lookup.
	 */
	public static final String SIP_PRESENCE_ACTION = "com.netlive.pbx.SIP_PRESENCE";
	/*** Prefix of the presence change broadcast actions */
	static final String PRESENCE_BROADCAST_KEY = "onPresenceChanged:";
	/*** Extra containing the SIP uri */
	public static final String EXTRA_URI = "EXTRA_URI";

	/**
	 * Used for the account manager, local and global broadcasts, and receiver registration.
	 */
	public Context context;
	/**
	 * Shared by every task this class queues; start and stop clear it, which drops pending work.
	 */
	public TaskQueue taskQueue = new TaskQueue();
	/**
	 * Receives the whole buddy list parsed by fetchCompanyBuddyStatus.
	 */
	public PresenceStore localStore;
	/**
	 * Holds per-contact presence saved by GetLastActiveTask; register and createSession read it
	 * back.
	 */
	public PresenceStore remoteStore;
	public static final String EXTRA_PRESENCE_STATUS = "onPresenceChangedStatusExtra";
	/**
	 * Put on the intent only when lastChange is positive, so a receiver must handle its absence.
	 */
	public static final String EXTRA_LAST_STATUS = "onPresenceChangedTimestampExtra";

	/**
	 * Publishes a status code and a text over SIP by posting a PresencePublishTask to the SIP
	 * service's handler. Any exception thrown while posting is logged and ends the task.
	 */
	public static class PresenceNotifyTask implements Runnable
	{
		public int status;
		public String text;

		public PresenceNotifyTask(int status, String text)
		{
			this.status = status;
			this.text = text;
		}

		@Override
		public void run()
		{
			int localStatus = status;
			String localText = text;
			try
			{
				SipService.sipHandler.post(new PresencePublishTask(localStatus, localText));
			}
			catch (Exception e)
			{
				Log.e("WebPresenceManager", "", e);
			}
		}
	}

	/**
	 * Turns SIP presence subscription on or off for one URI. register queues it for the first
	 * listener and unregister for the last.
	 */
	public class SubscribePresenceTask implements Runnable
	{
		public SipUri uri;
		public boolean subscribe;

		public SubscribePresenceTask(SipUri uri, boolean subscribe)
		{
			this.uri = uri;
			this.subscribe = subscribe;
		}

		@Override
		public void run()
		{

			// A null URI makes the task do nothing.
			if (uri != null)
			{

				// First try to activate presence subscription on this uri
				if (subscribe)
				{
					final String message = String.format("subscribing presence for uri: %s", uri);
				}
				else
				{
					final String message = String.format("unSubscribing presence from uri: %s", uri);
				}

				try
				{
					SipService.subscribeForPresence(uri, subscribe);
				}
				catch (Exception e)
				{
					Log.w("WebPresenceManager", "Error while subscribing for presence: ", e);
					// When subscribing fails and no SipManager instance exists yet, it asks
					// getInstance for a manager and calls register on it. A SipClientException
					// from that call is only printed.
					if (SipManager.instance == null)
					{
						// Here trying to update the state, because it's unknow
						try
						{
							final SipManager manager = (SipManager) SipManager.getInstance();
							manager.register();// TODO : isn't it a
											// bit harsh ?
						}
						catch (SipClient.SipClientException e1)
						{
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}

	/*
	 * Create and configure
	 */
	public WebPresenceManager(Context context)
	{
		this.context = context;
		// Both stores are created once here and shared by every task the manager queues.
		this.localStore = new ContactsPresenceStore(context);
		this.remoteStore = new PrefsPresenceStore(context);
	}

	/**
	 * Static form of sendRequest without extra headers, used by the set-status tasks.
	 */
	public static FastPostHttp.FullResponse invoke(WebPresenceManager manager, String method, JSONObject params)
	{
		return manager.sendRequest(method, params, null);
	}

	/**
	 * refresh and reload both only queue the buddy-status fetch, which still skips the request
	 * while the saved expiry lies in the future.
	 */
	@Override
	public void refresh()
	{
		fetchCompanyBuddyStatus();
	}

	@Override
	public void reload()
	{
		fetchCompanyBuddyStatus();
	}

	/**
	 * Clearing first drops tasks left from an earlier run before the new ones are queued; the
	 * receiver is registered last.
	 */
	@Override
	public void start()
	{
		taskQueue.clear();
		taskQueue.schedule("setLastActive", 4000L, new SetLastActiveTask(this));
		fetchCompanyBuddyStatus();
		registerReceiver();
	}

	@Override
	public void stop()
	{
		// Drops the pending presence work and stops listening for SIP presence.
		taskQueue.clear();
		unregisterReceiver();
	}

	/**
	 * Unlike stop, this leaves the queue uncleared, so pending tasks and the setLastActive queued
	 * here can still run after the receiver is removed.
	 */
	@Override
	public void close()
	{
		taskQueue.schedule("setLastActive", 4000L, new SetLastActiveTask(this));
		unregisterReceiver();
	}

	/**
	 * Both receiver methods lock the manager, so registering and unregistering do not interleave.
	 */
	public final synchronized void registerReceiver()
	{
		try
		{
			// Registered with LocalBroadcastManager, so only in-process broadcasts of
			// SIP_PRESENCE_ACTION reach it. An earlier registration is dropped first, so a restart
			// does not deliver each broadcast twice.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(presenceReceiver);
			LocalBroadcastManager.getInstance(context).registerReceiver(presenceReceiver,
					new IntentFilter(SIP_PRESENCE_ACTION));
		}
		catch (final Exception e)
		{
			Log.w("WebPresenceManager", "Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	public final synchronized void unregisterReceiver()
	{
		try
		{
			LocalBroadcastManager.getInstance(context).unregisterReceiver(presenceReceiver);
		}
		catch (final Exception e)
		{
			Log.w("WebPresenceManager", "Unregistering presence receiver");
		}
	}

	/**
	 * Queues the company buddy-status sync under the name getCompanyBuddyStatus. The task runs
	 * only when an account exists and the cached expiry has passed. It sends If-Modified-Since
	 * with the saved date. On a 200 it stores the new date and expiry, then parses the body only
	 * when its MD5 differs from the stored presence_hash.
	 */
	public final void fetchCompanyBuddyStatus()
	{
		// sync with web server
		taskQueue.schedule("getCompanyBuddyStatus", 3000L, new Runnable()
		{

			@Override
			public void run()
			{
				final AccountManager accountManager = AccountManager.get(context);
				final Account account = AccountHelper.getAccount(context);

				// Without a device account nothing is requested, and no retry is queued.
				if ((accountManager != null) && (account != null))
				{
					// isLastCheckExpired reads pres_expire; for example, a stored time one minute
					// ahead skips the request until that minute has passed.
					if (isLastCheckExpired(accountManager, account))
					{
						// make request
						final List<HttpHeader> headers = new ArrayList<HttpHeader>();

						// pres_last_date holds the Date header of the last 200 response and is
						// sent back as If-Modified-Since.
						final String lastCheckDate = accountManager.getUserData(account, "pres_last_date");
						if (!TextUtils.isEmpty(lastCheckDate))
						{
							headers.add(new HttpHeader("If-Modified-Since", lastCheckDate));
						}
						final FastPostHttp.FullResponse response = sendRequest("getCompanyBuddyStatus", null, headers);

						// only a 200 response is processed
						if (response.statusCode == HttpStatus.SC_OK)
						{
							final String message = "get buddy list lastCheckDate:" + lastCheckDate + "|date:" + response.date
									+ "|expires:" + response.expires;

							if (!TextUtils.isEmpty(response.date))
							{
								accountManager.setUserData(account, "pres_last_date", response.date);
							}

							// An empty Expires or one of -1 leaves the earlier pres_expire in
							// place, so the previous expiry still gates the next fetch.
							if (!TextUtils.isEmpty(response.expires) && !"-1".equals(response.expires))
							{
								saveExpiration(accountManager, account, response.expires);
							}
							if (!TextUtils.isEmpty(response.body))
							{
								// check if something changed
								String presenceHashOld = accountManager.getUserData(account, "presence_hash");
								// An unchanged body hash skips parsing, so an identical list is
								// not saved again; an empty stored hash forces a parse.
								final String presenceHashNew = StringUtil.md5(response.body);
								if ((StringUtil.isEmptyString(presenceHashOld)) || (!presenceHashOld.equals(presenceHashNew)))
								{
									final String responseMessage = "get buddy response: " + response.body;
									// The hash is saved before parsing; a body that fails to
									// parse restores the old hash so it is parsed again later.
									accountManager.setUserData(account, "presence_hash", presenceHashNew);
									try
									{
										// Any JSON error abandons the whole list: nothing
										// reaches localStore, though profile changes from earlier
										// rows are already committed.
										final JSONArray jsonArray = new JSONArray(response.body);

										// get own login
										final String me = ((PreferencesProfile) ProfileRepository.getCurrentProfile()).prefs
												.getString(UserProfileEntry.LOGIN);
										// Keyed by login; when the array repeats a login, the last
										// record wins.
										final Map<String, PresenceInfo> info = new HashMap<String, PresenceInfo>();

										for (int i = 0; i < jsonArray.length(); i++)
										{
											final ContactRecord record = new ContactRecord(jsonArray.getJSONObject(i));
											info.put(record.login, record);

											// The user's own row also updates the profile's
											// presence text, avatar timestamp and video avatar
											// state, committed and broadcast for that row.
											if (me.equals(record.login))
											{
												final ProfileEditor profileEditor = ((PreferencesProfile) ProfileRepository
														.getCurrentProfile()).edit();
												final PreferencesProfileEditor preferencesEditor = (PreferencesProfileEditor) profileEditor;
												preferencesEditor.setPresenceText(record.presenceText);
												preferencesEditor.setAvatarTimestampFromDate(record.avatarDateText);
												updateVideoAvatar(profileEditor, record);
												preferencesEditor.commitAndBroadcast(context);
											}
										}

										// Save to the local presence store
										localStore.savePresences(info);
									}
									catch (final JSONException e)
									{
										Log.e("WebPresenceManager", "Cannot parse buddy list", e);
										accountManager.setUserData(account, "presence_hash", presenceHashOld);
									}
								}
							}

						}
						else
						{
							// Any other status, including 304 Not Modified for an unchanged list,
							// leaves all stored data as it was.
							Log.w("WebPresenceManager", "get buddy list wrong response status:" + response.statusCode);
						}
					}

				}
			}
		});
	}

	/**
	 * Builds a form POST to the presence servlet URL. It always sets m to the method, and sets pm
	 * to the params' JSON text when params is non-null. headers may be null. Every network call in
	 * this class passes through here.
	 */
	public final FastPostHttp.FullResponse sendRequest(String method, JSONObject params, List<HttpHeader> headers)
	{
		final FastPostHttp post = new AuthFastPostHttp();

		final List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
		pairs.add(new BasicNameValuePair("m", method));

		if (params != null)
		{
			pairs.add(new BasicNameValuePair("pm", params.toString()));
		}

		return post.execute(pairs, null, VippieApplication.getAppState().buildUrl(PRESENCE_SERVLET), headers);
	}

	public final void requestLastActive(String identity) throws JSONException
	{
		final JSONObject requestJson = new JSONObject();
		requestJson.put("l", identity);

		try
		{
			// The task keeps identity as its key, so the result is saved and broadcast under the
			// same user part that register builds its filter action from.
			taskQueue.schedule("getLastActive", 1000L, new GetLastActiveTask(this, requestJson, null, identity));
		}
		catch (final Exception e)
		{
			Log.w("WebPresence", e);
		}
	}

	/**
	 * Turns each SIP_PRESENCE_ACTION intent into a getLastActive request for the user part of the
	 * URI in EXTRA_URI. Other actions, such as the notify action added in onCreated, are ignored.
	 */
	public BroadcastReceiver presenceReceiver = new BroadcastReceiver()
		{

			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (WebPresenceManager.SIP_PRESENCE_ACTION.equals(intent.getAction()))
				{
					// Request SiP presence
					try
					{
						requestLastActive(SipUri.parse(intent.getStringExtra(EXTRA_URI)).getUser());
					}
					catch (final JSONException e)
					{
						Log.e("WebPresenceManager", "Problem sending web presence refresh action", e);
					}
				}
			}
		};

	/**
	 * Sends the profile's status and/or text to the server as the flags ask, then always queues a
	 * SIP publish of both.
	 */
	@Override
	public void configure(boolean changeStatus, boolean changeText)
	{
		final Profile profile = ProfileRepository.getCurrentProfile();

		// If this action needs to change the presence status...
		if (changeStatus)
		{
			// Get the presence status from the profile
			final int statusId = ((PreferencesProfile) profile).getPresenceStatus();
			try
			{
				final JSONObject requestJson = new JSONObject();
				// Profile status codes map to server words: 2 is online, 5 busy and 4 away; every
				// other code is sent as logged out.
				switch (statusId)
				{
				case 2:
					requestJson.put("s", "online");
					break;
				case 5:
					requestJson.put("s", "busy");
					break;
				case 4:
					requestJson.put("s", "away");
					break;
				default:
					requestJson.put("s", "logged out");
					break;
				}
				taskQueue.execute(new SetStatusTask(this, requestJson));
			}
			catch (JSONException e)
			{
				Log.e("WebPresenceManager", "Cannot parse json", e);
			}
		}

		// If this action needs to update the presence text...
		if (changeText)
		{
			// Get the presence text from the profile
			final String presenceText = ((PreferencesProfile) profile).getPresenceText();
			try
			{
				final JSONObject requestJson = new JSONObject();
				requestJson.put("ts", presenceText);

				taskQueue.execute(new SetTextStatusTask(this, requestJson));
			}
			catch (Exception e)
			{
				Log.w("WebPresence", e);
			}
		}

		// Status and text are read from the profile again, so the SIP publish reflects the profile
		// even when neither flag is set.
		final PreferencesProfile prefProfile = (PreferencesProfile) profile;
		taskQueue.execute(new PresenceNotifyTask(prefProfile.getPresenceStatus(), prefProfile.getPresenceText()));
	}

	/**
	 * Returns false only while pres_expire holds epoch milliseconds later than now. A missing,
	 * empty or non-numeric value counts as expired, so the fetch goes ahead.
	 */
	public final boolean isLastCheckExpired(final AccountManager accountManager, final Account account)
	{
		final String strDate = accountManager.getUserData(account, "pres_expire");
		if (!TextUtils.isEmpty(strDate))
		{
			try
			{
				final Date expirationTime = new Date(Long.parseLong(strDate));
				if (expirationTime.after(Calendar.getInstance().getTime()))
				{
					return false;
				}
			}
			catch (NumberFormatException e)
			{
				Log.w("WebPresenceManager", "Wrong expiration time. Return isLastCheckExpired as true");
			}
		}
		return true;
	}

	/**
	 * Parses the Expires header with DateUtils2 and stores it in pres_expire as epoch
	 * milliseconds. A date already past is replaced by now plus five minutes; for example, an
	 * Expires equal to the current time gives a five-minute cache. A parse failure is logged and
	 * stores nothing.
	 */
	public final void saveExpiration(AccountManager accountManager, Account account, String expireHeader)
	{
		try
		{
			final Date expirationDate = DateUtils2.parseDate(expireHeader);
			if (expirationDate.before(Calendar.getInstance().getTime()))
			{
				Log.w("WebPresenceManager", "Wrong expiration time. Set expiration to 5 minutes by default");
				final Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.MINUTE, 5);
				accountManager.setUserData(account, "pres_expire", Long.toString(calendar.getTimeInMillis()));
			}
			else
			{
				accountManager.setUserData(account, "pres_expire",
						Long.toString(expirationDate.getTime()));
			}
		}
		catch (final ParseException e)
		{
			Log.e("WebPresenceManager", "ParseException", e);
		}
	}

	/**
	 * Acts only when the record's video timestamp differs from the profile's. It deletes the
	 * cached video file and the cached thumbnails for both the server URL and the local file path.
	 * It then writes the new timestamp, and sets VIDEO_FILE_ID to the user name when
	 * record.presenceVisible is true, or to empty otherwise. These writes go into the caller's
	 * editor, which commits them.
	 */
	public final void updateVideoAvatar(ProfileEditor profileEditor, ContactRecord record)
	{
		// Get the profile
		final PreferencesProfile profile = (PreferencesProfile) ProfileRepository.getCurrentProfile();

		// Check if the contact record has a different timestamp
		if (profile.prefs.getLong(UserProfileEntry.PROFILE_VIDEO_TIMESTAMP) != record.videoProfileLastChange)
		{
			final String userName = SettingsManagerImpl.getInstance().getUserName();

			// Build up the URL of the thumbnail
			final StringBuilder url = new StringBuilder(VippieApplication.getAppState().buildUrl("/avatar/video/thumbnail"));
			url.append('/').append(userName);

			// Delete the cached video file
			final String fileName = AvatarManager.getAvatarFile(profile.prefs.getString(UserProfileEntry.VIDEO_FILE_ID));
			// The file name comes from the current VIDEO_FILE_ID, which is read before it is
			// overwritten below.
			final File file = new File(fileName);
			if (file.exists())
			{
				file.delete();
			}

			final String thumbnailUri = "file:/" + new File(AvatarManager.getAvatarFile(userName)).getPath();
			// Delete the cached image(s)
			AppImageLoader.getInstance().deleteCachedPhoto(url.toString());
			AppImageLoader.getInstance().deleteCachedPhoto(thumbnailUri);

			// Make sure we update the timestamp in the profile as well
			final PreferencesProfileEditor preferencesEditor = (PreferencesProfileEditor) profileEditor;
			preferencesEditor.editor.putString(UserProfileEntry.PROFILE_VIDEO_TIMESTAMP.name(),
					Long.toString(record.videoProfileLastChange));

			// See if the profile contains a video avatar
			if (record.presenceVisible)
			{
				// Indicate that the video avatar is present
				preferencesEditor.editor.putString(UserProfileEntry.VIDEO_FILE_ID.name(), userName);
			}
			else
			{
				// Indicate that the video avatar is not present
				preferencesEditor.editor.putString(UserProfileEntry.VIDEO_FILE_ID.name(), "");
			}
		}
	}

	/**
	 * Registers the receiver for this URI's broadcast action and counts listeners per SipUri. The
	 * first listener queues a SIP subscribe. Later listeners get an immediate broadcast built from
	 * remoteStore's cached presence, because the subscription is already open.
	 */
	@Override
	public void register(Context context, SipUri uri, long expires, BroadcastReceiver mPresenceReceiver)
	{
		String message = "registerPresenceChangedReceiver on uri:" + uri;
		// The action is PRESENCE_BROADCAST_KEY plus uri.getUser(), the same form broadcastPresence must
		// be called with for the receiver to match.
		// From API 33 a receiver must say whether it is exported; broadcastPresence sends from this
		// app, which a not-exported receiver still gets.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
		{
			context.registerReceiver(mPresenceReceiver,
					new IntentFilter(PRESENCE_BROADCAST_KEY + uri.getUser()), Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			context.registerReceiver(mPresenceReceiver,
					new IntentFilter(PRESENCE_BROADCAST_KEY + uri.getUser()));
		}
		int listenersNumber = 0;
		// A URI with no entry counts as zero listeners.
		if (subscriptions.get(uri) != null)
		{
			listenersNumber = subscriptions.get(uri);
		}
		if (listenersNumber == 0)
		{
			taskQueue.execute(new SubscribePresenceTask(uri, true));
			subscriptions.put(uri,1);
			
		}else{
			//update registers map
			subscriptions.put(uri,listenersNumber + 1);
			
			//if user subscribed for the same contact, we need to update it from cache
			PresenceInfo info = remoteStore.getPresence(uri.getUser(), expires);
			this.broadcastPresence(uri.getUser(), info.presenceStatus, info.lastChange);
		}
	}

	/**
	 * Listener count per SipUri; unregister removes the entry when the count would drop to zero.
	 */
	public Map<SipUri,Integer> subscriptions = new HashMap<SipUri, Integer>();
	/**
	 * Unregisters the receiver and lowers the count. Going from one to zero queues the SIP
	 * unsubscribe and removes the entry. A URI with no entry leaves every count unchanged.
	 */
	@Override
	public void unregister(Context context, SipUri uri, BroadcastReceiver mPresenceReceiver)
	{ 
		String message = "unregisterPresenceChangedReceiver from uri:" + uri;
		context.unregisterReceiver(mPresenceReceiver);
		
		int listenersNumber = 0;
		if (subscriptions.get(uri) != null)
		{
			listenersNumber = subscriptions.get(uri);
		}
		if (listenersNumber > 1)
		{
			//decrease in map
			subscriptions.put(uri, listenersNumber-1);
		}else if (listenersNumber == 1)
		{
			//do uregister
			taskQueue.execute(new SubscribePresenceTask(uri, false));
			subscriptions.remove(uri);
		}
	}

	/**
	 * Returns the cached remote presence for the URI's user, passing expires through to the store,
	 * or UNKNOWN for a null URI.
	 */
	@Override
	public PresenceInfo createSession(SipUri uri, long expires)
	{
		if (uri != null)
		{
			return remoteStore.getPresence(uri.getUser(), expires);
		}

		return UnknownPresence.UNKNOWN;
	}

	/**
	 * Sends a global broadcast whose action is PRESENCE_BROADCAST_KEY plus the given string, for
	 * example onPresenceChanged:u1 for user u1, which matches register's filter. The timestamp
	 * extra is left out when lastChange is zero or negative.
	 */
	public final void broadcastPresence(String uri, int presenceStatus, long lastChange)
	{
		String message = "notifyActiveChanged:" + uri + " status:" + presenceStatus + " timestamp:" + lastChange;
		final Intent broadcastIntent = new Intent(PRESENCE_BROADCAST_KEY + uri);
		broadcastIntent.putExtra(WebPresenceManager.EXTRA_PRESENCE_STATUS, presenceStatus);
		if (lastChange > 0)
		{
			broadcastIntent.putExtra(WebPresenceManager.EXTRA_LAST_STATUS, lastChange);
		}
		context.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreated(SipClient sipClient)
	{
		final IntentFilter filter = new IntentFilter();
		filter.addAction(SIP_PRESENCE_ACTION);
		filter.addAction(SIP_PRESENCE_NOTIFY_ACTION);
		try
		{
			// Registers presenceReceiver for both SIP actions, in place of the single-action
			// registration made in start.
			LocalBroadcastManager.getInstance(context).unregisterReceiver(presenceReceiver);
			LocalBroadcastManager.getInstance(context).registerReceiver(presenceReceiver, new IntentFilter(filter));
		}
		catch (final Exception e)
		{
			Log.w("WebPresenceManager", "Error registering presenceReceiver for presences- already registered?" + e);
		}
	}

	@Override
	public void onStarted(SipClient sipClient)
	{
	}

	@Override
	public void onRegistrationResult(SipClient sipClient, int newStatus, int oldStatus, String msg)
	{
		// Only a change into status 200 republishes; with both flags false, configure queues just
		// the SIP publish of the profile's status and text.
		if (oldStatus != newStatus && newStatus == 200)
		{
			configure(false, false);
		}
	}

	@Override
	public void onStopped(SipClient sipClient)
	{
		// Only the local receiver is dropped; queued tasks and the subscription counts stay as
		// they are.
		unregisterReceiver();
	}

	@Override
	public void onFailed(SipClient sipClient)
	{
	}

	@Override
	public void onRestart(SipClient sipClient)
	{
	}
}
