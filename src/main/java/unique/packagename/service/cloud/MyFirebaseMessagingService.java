/*
 * Handles Firebase Cloud Messaging pushes. onMessageReceived passes each data map to
 * handleDataMessage, which starts the sync and notification services and then branches on the
 * "key" value: "ic" is an incoming call, "mc" is a missed call, and anything else starts an events
 * sync. From Android P an incoming call is shown as a full-screen, insistent notification whose
 * Accept and Decline buttons broadcast to the two nested receivers; older versions open the call
 * screen directly. The static g_notificationId and g_pendingCallerNames are shared by the incoming
 * and missed-call paths to know which notification belongs to which caller number. PushUtils
 * gathers static helpers for formatting, validation, number handling, deep links, share intents
 * and sizes.
 */
package unique.packagename.service.cloud;

import app.util.AppUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.widget.RemoteViews;

import common.util.log.Logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.netlive.pbx.R;
import com.jalvatra.sip.SipUri;

import java.util.HashMap;
import java.util.Map;

import app.events.sync.EventSyncManager;
import app.events.sync.NetworkEventSyncManager;
import app.events.sync2.EventsSyncService;
import app.notification.NotificationService;
import registration.ui.CountryLookup;
import app.util3.AppConfig;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.VibrationPreference;
import unique.packagename.util.LinkActions;
import app.util3.ChatAction;
import app.policy.db.SqlPolicyStore;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    /**
     * Handles the notification's Accept button: it cancels that notification and opens the call
     * screen with every extra of the broadcast. Those extras include the call data copied from
     * callIntent and EXTRA_CALL_ACCEPTED.
     */
    public static class IncomingPushCallAccepter extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing id yields -1, so a broadcast without it does nothing.
			int notificationId = intent.getIntExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ID, -1);
			if (notificationId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				NotificationManager nm = context.getSystemService(NotificationManager.class);
				nm.cancel(notificationId);
				
				Intent targetIntent = new Intent(context, CallActivity.getActivityClass());
				// NEW_TASK is needed because the activity is started from a receiver context, not
				// from an activity.
				targetIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
				targetIntent.putExtras(intent); // copy extra params
				context.startActivity(targetIntent);
			}
		}
	}

	/**
	 * Handles the Decline button; it only removes the notification and starts no activity.
	 */
	public static class IncomingPushCallDecliner extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int notificationId = intent.getIntExtra(MyFirebaseMessagingService.EXTRA_NOTIFICATION_ID, -1);
			if (notificationId >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				NotificationManager nm = context.getSystemService(NotificationManager.class);
				nm.cancel(notificationId);
			}
		}
	}

	
	/**
	 * The "key" value that marks a missed-call push.
	 */
	private static final String MISSED_CALL_KEY = "mc";
	/**
	 * The extra that carries the notification id to the receivers and to the call screen.
	 */
	private static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
	
	/**
	 * Raised before each incoming-call notification, so the first one posted uses 10000001.
	 * Missed-call handling cancels the caller's id from g_pendingCallerNames, or else the latest value.
	 */
	public static int g_notificationId = 10000000;
	/**
	 * The three services start on every push before the key is read, so even unknown or missing
	 * keys start them. Keys used: key, ci (passed on as the push header extra), ct, and cl and cdn
	 * through parseCallUri.
	 */
	public void handleDataMessage(Map<String, String> data)
	{
		EventSyncManager.start(this);
		NetworkEventSyncManager.start(getApplicationContext());
		NotificationService.start(getApplicationContext());
		String callInfoKey = data.get("key");
		
		boolean isIncomingCall = false;
		// A null key is not "ic" and falls to the other branch, where it ends in an events sync.
		isIncomingCall = "ic".equals(callInfoKey);
		if(isIncomingCall)
		{
			 String CALL_EXTRA_HEADER = "calling.push.header";
			 String extraHeader = data.get("ci");
			 
			 SipUri uri = parseCallUri(data);
			 Boolean external = uri.external;
			 String displayName = uri.displayName;
			 String normalizedPhone = uri.normalizedNumber;
			 String username = uri.getUser();
			 String host = uri.host;
			 String callType = data.get("ct");
			 // Only "v" marks a video call; a missing or other value gives a voice call.
			 boolean isVideoCall = (callType != null && "v".equals(callType));

			 Intent callIntent = new Intent(this, CallActivity.getActivityClass());
			 callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
			 callIntent.putExtra("EXTRA_CALL_HOST", host);
			 callIntent.putExtra("EXTRA_CALL_EXTERNAL", external);
			 callIntent.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
			 callIntent.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedPhone);
			 callIntent.putExtra("EXTRA_CALL_USER", username);
			 callIntent.putExtra("EXTRA_CALL_TYPE", 2);
			 callIntent.putExtra(CALL_EXTRA_HEADER, extraHeader);
			 callIntent.putExtra("EXTRA_CALL_VIDEO", isVideoCall);
			 
			 // From API 28 the call is offered as a notification; on older versions the else
			 // branch opens CallActivity at once.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			 {
				String channelId = "channelId2";
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// An existing channel's sound cannot be changed, so the channel is deleted and
					// created again on each incoming call to pick up the current default ringtone.
					if(mNotificationManager.getNotificationChannel(channelId) != null)
					{
						mNotificationManager.deleteNotificationChannel(channelId);
					}
					{							
						SqlPolicyStore sqlPolicyStore = new SqlPolicyStore();
						// vibrationType stays TYPE_OFF when the caller's policy is not loaded.
						// When it is loaded, the caller's call vibration is used if custom
						// notification is enabled, or else the global "settings_global" policy's.
						Policy policyCall = sqlPolicyStore.queryPolicy(uri.getUser(), 0);
						VibrationPreference.Type vibrationType = VibrationPreference.Type.TYPE_OFF;

						if (policyCall.loaded)
						{
							// policy for contact is set
							if (policyCall.enableCustomNotification)
							{
								policyCall.load();
								vibrationType = policyCall.callVibrate;
							}
							else
							{
								// policy for contact is not set, get the global policy
								policyCall = sqlPolicyStore.queryPolicy("settings_global", 0);
								policyCall.load();
								vibrationType = policyCall.callVibrate;
							}
						}
						Uri soundUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext() ,RingtoneManager.TYPE_RINGTONE);
						
				        final AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build();
					    // IMPORTANCE_HIGH lets the notification appear as heads-up and lets its
					    // full-screen intent launch.
					    NotificationChannel mChannel = new NotificationChannel(channelId, "Dialer.example", NotificationManager.IMPORTANCE_HIGH);
					    mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
					    mChannel.setDescription("Incoming call");
					    mChannel.setSound(soundUri, audioAttributes);
					    mChannel.enableVibration(true);
					    mChannel.enableLights(true);
					    mChannel.setLightColor(Color.GRAY);
					    
					    // the channel uses a fixed pattern whatever the policy's vibration type is
					    mChannel.setVibrationPattern(new long[]{200,0,200,0,500,0});
					    mNotificationManager.createNotificationChannel(mChannel);
					}
				}
				
				RemoteViews contentViewIncoming = new RemoteViews(getPackageName(), R.layout.notification_incoming_call);
				contentViewIncoming.setTextViewText(R.id.textViewContactName, displayName);
				
				// FLAG_UPDATE_CURRENT replaces extras on a matching PendingIntent; FLAG_IMMUTABLE
				// stops other apps from changing them.
				int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				
				// The id is raised before use and then mapped to the caller's number. Example: two
				// calls from one number get 10000001 and then 10000002, and the map then holds
				// only 10000002 for that number.
				g_notificationId++;
				g_pendingCallerNames.put(normalizedPhone, g_notificationId);
				int requestCode = g_notificationId;

				callIntent.putExtra(EXTRA_NOTIFICATION_ID, g_notificationId);
				// The three PendingIntents use the notification id as request code, so each
				// notification keeps its own call's extras.
				PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, callIntent, flags);

				// Decline carries only the notification id, since it just cancels the
				// notification.
				Intent declineIntent = new Intent(this, IncomingPushCallDecliner.class);
				declineIntent.putExtra(EXTRA_NOTIFICATION_ID, g_notificationId);
				contentViewIncoming.setOnClickPendingIntent(R.id.buttonDecline, PendingIntent.getBroadcast(this, requestCode, declineIntent, flags));
				Intent acceptIntent = new Intent(this, IncomingPushCallAccepter.class);
				// Accept copies every call extra, so the accepter can pass them on to
				// CallActivity.
				acceptIntent.putExtras(callIntent); // copy extra params
				acceptIntent.putExtra(EXTRA_NOTIFICATION_ID, g_notificationId);
				acceptIntent.putExtra("EXTRA_CALL_ACCEPTED", true);
				contentViewIncoming.setOnClickPendingIntent(R.id.buttonAccept, PendingIntent.getBroadcast(this, requestCode, acceptIntent, flags));

				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
				notificationBuilder.setSmallIcon(android.R.drawable.sym_def_app_icon);
				notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
				notificationBuilder.setCustomContentView(contentViewIncoming);
				// An ongoing notification cannot be swiped away; tapping its body opens the call
				// screen and, through auto-cancel, removes it.
				notificationBuilder.setOngoing(true);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				notificationBuilder.setCategory(NotificationCompat.CATEGORY_CALL);
				notificationBuilder.setOnlyAlertOnce(false);
				// With highPriority true, the full-screen intent can open the call screen directly
				// on a locked or idle device.
				notificationBuilder.setFullScreenIntent(contentIntent, true);
				notificationBuilder.setAutoCancel(true);
				Notification notification = notificationBuilder.build();
				// FLAG_INSISTENT repeats the sound until the notification is cancelled; the flags
				// the builder set, such as ongoing, are kept.
				notification.flags |= Notification.FLAG_INSISTENT;
				// This id is the one the receivers and a later missed-call push cancel.
				NotificationManagerCompat.from(this).notify(g_notificationId, notification);
			 }
			 else
			 {
				 // callIntent already has NEW_TASK, which a service needs to start an activity.
				 startActivity(callIntent);
			 }
		}
		else
		{
			boolean isMissedCall = false;
			isMissedCall = MISSED_CALL_KEY.equals(callInfoKey);

			if(isMissedCall)
			{
				// Cancels the incoming-call notification of this caller; an unknown caller falls
				// back to the newest one.
				Integer callerNotificationId = g_pendingCallerNames.remove(new SipUri(data.get("cl"), null, null, null).normalizedNumber);
				NotificationManagerCompat.from(this).cancel(callerNotificationId != null ? callerNotificationId : g_notificationId);
				
				// Without a group call activity class, a missed call only cancels the
				// notification.
				if (CallActivity.getGroupActivityClass() != null)
				{
					Intent i = new Intent(getApplicationContext(), CallActivity.getGroupActivityClass());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);

					SipUri uri = parseCallUri(data);
					Boolean external = uri.external;
					String displayName = uri.displayName;
					String normalizedPhone = uri.normalizedNumber;
					String username = uri.getUser();
					String host = uri.host;
					 
					 
					i.putExtra("EXTRA_CALL_HOST", host);
					i.putExtra("EXTRA_CALL_EXTERNAL", external);
					i.putExtra("EXTRA_CALL_DISPLAYNAME", displayName);
					i.putExtra("EXTRA_CALL_NORMALIZEDNUMBER", normalizedPhone);
					i.putExtra("EXTRA_CALL_USER", username);
					i.putExtra("EXTRA_END_PUSH_CALL", true);
					startActivity(i);
				}
			}
			else
			{
				// Any other key, including a missing one, starts an events sync.
				EventsSyncService.startEventsSync(getApplicationContext());
			}
		}
	}
    /**
     * Every data message goes to handleDataMessage, whatever its priority.
     */
    @Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	    int priority = remoteMessage.getPriority();
	    int originalPriority = remoteMessage.getOriginalPriority();
	    Log.i("jdoe", "Message received | from=" + remoteMessage.getFrom() + " | priority=" + priority + " | originalPriority=" + originalPriority);
	    Map<String, String> data = remoteMessage.getData();

	    StringBuilder dataToLog = new StringBuilder();
	    for(Map.Entry<String, String> entry : data.entrySet())
	    {
	        // Example: a map holding key=ic and ct=v becomes "key:ic|ct:v|", in the map's
	        // iteration order.
	        dataToLog.append(entry.getKey()).append(":").append(entry.getValue()).append("|");
	    }
	    
		String pushText = "print incoming push |" + dataToLog.toString();
	    
	    handleDataMessage(data);
    }

	/**
	 * Maps a normalized caller number to the id of its incoming-call notification. An incoming
	 * push adds an entry and a missed-call push removes it.
	 */
	public static HashMap<String, Integer> g_pendingCallerNames = new HashMap<String, Integer>();
	
	/**
	 * Builds the caller's SipUri from cl (the address) and cdn (the display name), using the SIP
	 * server from settings as the domain. The "+" check runs only for display names that
	 * isInternationalNumber accepts. external is set when CountryLookup accepts the display name
	 * as a phone number.
	 */
	public final SipUri parseCallUri(Map<String, String> data)
	{
		String callerAddress = data.get("cl");
		String callerDispName = data.get("cdn");
		if(PushUtils.isInternationalNumber(callerDispName))
		{
			String CharacterPlus = "+";
			if(!callerDispName.startsWith(CharacterPlus))
			{
				callerDispName =  CharacterPlus + callerDispName;
			}
		}
		
		String domain = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getSipServer();
		SipUri uri = new SipUri(callerAddress, domain, callerDispName, "");

		String text = String.format("call push info address:%s callerDispName:%s uri:%s", callerAddress, callerDispName, uri);
		
		if(CountryLookup.isValidPhoneNumber(callerDispName))
		{
			uri.external = true;
		}
		
		return uri;
	}

    /**
     * Each refreshed token is forwarded at once through AppUtils.sendCloudToken.
     */
    @Override
	public void onNewToken(String token)
	{
        String text = "Refreshed token: " + token;
        AppUtils.sendCloudToken(true, null, token, "");
    }

	public static class PushUtils
	{
		/**
		 * Example: 3,725,000 ms gives hours 1, rest 125,000, minutes 2 and seconds 5, so "1:2:05";
		 * 65,000 ms gives "1:05". Only seconds are zero-padded. rest is below 3,600,000, so the
		 * int cast before the division cannot overflow.
		 */
		public static String formatDuration(long millis)
		{
			int hours = (int) (millis / 3600000L);
			long rest = millis % 3600000L;
			int minutes = (int) rest / 60000;
			int seconds = (int) (rest % 60000L / 1000L);
			return (hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
		}

		public static boolean isBlank(String text)
		{
			// Whitespace-only text counts as blank.
			return text == null || text.trim().equals("");
		}

		public static boolean hasMinimumLength(String text)
		{
			// text must not be null.
			return text.length() >= 6;
		}

		public static final boolean isValidEmail(String email)
		{
			// Null or empty input gives false.
			if (TextUtils.isEmpty(email))
			{
				return false;
			}
			return Patterns.EMAIL_ADDRESS.matcher(email).matches();
		}

		// returns the string resource describing the validation result
		public static int validateUsername(String username)
		{
			// The checks run in order: a leading digit first, then the pattern, then the length.
			// Examples: "9abc" hits the number message, "a__b" fails the pattern because it has
			// two separators in a row, "abc" is too short, and "ab_c12" is correct.
			if (username.matches("^[0-9]{1,}\\w*"))
			{
				return R.string.set_username_msg_username_can_t_start_with_number;
			}
			if (!username.matches("^[a-zA-Z]([\\._]?[a-zA-Z0-9])*"))
			{
				return R.string.set_username_msg_only_letters_and_numbers;
			}
			if (username.length() < 6)
			{
				return R.string.set_username_msg_username_is_to_short;
			}
			return R.string.set_username_msg_username_correct;
		}

		/**
		 * The first dial code the number starts with is removed, and "+" is added if the number
		 * starts with "00". The later checks need the number, with its first run of slashes
		 * removed, to be all digits and longer than five characters. Example with no matching dial
		 * code: "0044123456" becomes "+44123456". Null or empty input is returned unchanged.
		 */
		public static String normalizeNumber(String number)
		{
			if (!TextUtils.isEmpty(number))
			{
				for (String prefix : AppConfig.dialCodes)
				{
					if (number.startsWith(prefix))
					{
						if (number.startsWith("00"))
						{
							return "+" + number.substring(prefix.length());
						}
						return number.substring(prefix.length());
					}
				}
				if (number.replaceFirst("/+", "").matches("\\d+") && number.length() > 5 && number.startsWith("+"))
				{
					return number;
				}
				if (number.replaceFirst("/+", "").matches("\\d+") && number.length() > 5 && number.startsWith("00"))
				{
					return number.replaceFirst("00", "+");
				}
				if (number.replaceFirst("/+", "").matches("\\d+") && number.length() > 5
						&& !number.startsWith(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getCountryCode()))
				{
					return number;
				}
				if (number.replaceFirst("/+", "").matches("\\d+") && number.length() > 5)
				{
					number = "+" + number;
				}
			}
			return number;
		}

		/**
		 * Removes the first matching dial code only, with no "+" added; null or empty input is
		 * returned unchanged.
		 */
		public static String stripDialPrefix(String number)
		{
			if (!TextUtils.isEmpty(number))
			{
				for (String prefix : AppConfig.dialCodes)
				{
					if (number.startsWith(prefix))
					{
						return number.substring(prefix.length());
					}
				}
			}
			return number;
		}

		/**
		 * Works in dp: the screen width minus a margin on both sides of every column, divided by
		 * the column count, capped at recycler_height. Example: 360 dp, 8 dp margin and 3 columns
		 * give (360 − 48) / 3 = 104 dp.
		 */
		public static float calculateItemSize(Activity activity, int columns)
		{
			Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			defaultDisplay.getMetrics(metrics);
			float density = activity.getResources().getDisplayMetrics().density;
			float screenWidth = metrics.widthPixels / density;
			float margin = activity.getResources().getDimension(R.dimen.recycler_margin) / density;
			float columnCount = columns;
			float itemSize = (screenWidth - margin * columnCount * 2.0F) / columnCount;
			float maxSize = activity.getResources().getDimension(R.dimen.recycler_height) / density;
			return !(itemSize > maxSize) ? itemSize : maxSize;
		}

		/**
		 * Returns true exactly when the number starts with "00"; null or empty gives false.
		 */
		public static boolean isInternationalNumber(String number)
		{
			if (TextUtils.isEmpty(number))
			{
				return false;
			}
			if (!TextUtils.isEmpty("00"))
			{
				return number.startsWith("00");
			}
			if (!TextUtils.isEmpty(""))
			{
				return !number.startsWith("");
			}
			return false;
		}

		/**
		 * Malformed JSON returns null; callers must cast the result to the requested type.
		 */
		public static Object fromJson(String json, Class type)
		{
			try
			{
				return new GsonBuilder().create().fromJson(json, type);
			}
			catch (JsonSyntaxException e)
			{
				return null;
			}
		}

		public static boolean isNetworkAvailable(Context context)
		{
			NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
					.getActiveNetworkInfo();
			// getActiveNetworkInfo is null when there is no default network.
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}

		/**
		 * The scheme prefix is removed wherever it occurs, case-sensitively. The link action with the
		 * longest name that starts the rest runs. Returns false when the action or data is null or
		 * nothing matches.
		 */
		public static boolean handleDeepLink(Activity activity, Intent intent)
		{
			String action = intent.getAction();
			Uri data = intent.getData();
			String actionText = "action received: " + action;
			String uriText = "uri received: " + data;
			boolean handled = false;
			if (action != null && data != null)
			{
				String content = data.toString().replace("vippiePbxOHN://", "");
				String contentText = "content received: " + content;
				LinkActions[] linkActions = LinkActions.values();
				ChatAction match = null;
				for (int i = 0; i < linkActions.length; i++)
				{
					ChatAction linkAction = linkActions[i];
					// The longest matching name wins, so "profile_details" is not taken for "profile".
					if (content.startsWith(linkAction.getName()) && (match == null || linkAction.getName().length() > match.getName().length()))
					{
						match = linkAction;
					}
				}
				if (match != null)
				{
					// The action receives the whole content, including its own name.
					match.execute(activity, content);
					return true;
				}
				return handled;
			}
			return handled;
		}

		public static boolean isShareIntent(Intent intent)
		{
			String action = intent.getAction();
			intent.getType();
			// True for both single and multiple share actions.
			return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
		}

		public static void copyShareData(Intent source, Intent target)
		{
			String action = source.getAction();
			if (action != null)
			{
				if (action.equals(Intent.ACTION_SEND))
				{
					// For a single share the text is copied only when there is no stream.
					Uri stream = (Uri) source.getParcelableExtra(Intent.EXTRA_STREAM);
					target.putExtra(Intent.EXTRA_STREAM, stream);
					Logger.ErrorLogger.debug("ShareActionHelper: uri: " + stream);
					if (stream == null)
					{
						String text = source.getExtras().getString(Intent.EXTRA_TEXT);
						target.putExtra(Intent.EXTRA_TEXT, text);
						Logger.ErrorLogger.debug("ShareActionHelper: string: " + text);
					}
				}
				else if (action.equals(Intent.ACTION_SEND_MULTIPLE))
				{
					target.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							source.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
				}
			}
			// Type and action are always copied, even when the action is null.
			target.setType(source.getType());
			target.setAction(action);
		}

		public static int dpToPx(Context context, int dp)
		{
			// The scale is densityDpi / 160 and the result is truncated. Example: 480 dpi and 10
			// dp give 30 px.
			return (int) (context.getResources().getDisplayMetrics().densityDpi / 160.0F * dp);
		}
	}
}
