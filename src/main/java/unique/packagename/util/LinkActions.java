/*
 * Maps in-app link names to navigation: each enum constant supplies the name string returned by
 * getName and an execute action that starts screens from the given Activity. Most constants first
 * start the tabs screen with NO_ANIMATION and CLEAR_TOP, then start a second activity on top of
 * it, while some only bring up the tabs screen, sometimes on a chosen tab. The call, message and
 * video constants instead parse a phone number out of the data string by splitting it on '=' and
 * open the call or messages screen with a SipUri built from it. The constants hold no state of
 * their own.
 */
package unique.packagename.util;

import android.app.Activity;
import android.content.Intent;

import com.jalvatra.sip.SipUri;

import app.contacts.ContactsPresenter;
import app.util3.ChatAction;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.dialer.HelpActivity;
import unique.packagename.features.did.DidActivity;
import unique.packagename.features.plans.PlansFragmentActivity;
import unique.packagename.features.profile.DetailsActivity;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.features.profile.UserDidNumberActivity;
import unique.packagename.features.recharge.AccountFragmentActivity;
import unique.packagename.features.recharge.TopUpPopUp;
import unique.packagename.features.search.UserAddActivity;
import unique.packagename.features.tellfriend.TellFriendActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.groupchat.GroupChatCreateActivity;
import unique.packagename.settings.SettingsActivity;
import unique.packagename.tabs.TabsFragmentActivity;

/**
 * Each constant overrides both execute and getName; only LinkCall, LinkMessage and LinkVideo read
 * the data argument, so the others ignore it entirely.
 */
public enum LinkActions implements ChatAction
{



	LinkAccount
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Bring the tabs screen to the front before opening the target screen
			Intent intent = TabsFragmentActivity.createIntent(activity);
			// NO_ANIMATION suppresses the transition for this intermediate screen, since another
			// activity is usually started right after it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// CLEAR_TOP finishes any activities above an existing tabs screen in the task, so the
			// screen opened next sits directly above the tabs screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			// Must follow the tabs intent; started first, the target would be cleared or covered
			// when the tabs screen is brought to the front.
			activity.startActivity(new Intent(activity, AccountFragmentActivity.class));
		}

		@Override
		public String getName()
		{
			return "account";
		}
	},
	LinkAddContact
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// No tabs screen is started first here; the contact insert intent from
			// ContactsPresenter is launched straight over the current activity.
			activity.startActivity(ContactsPresenter.getInstance().getInsertIntent());
		}

		@Override
		public String getName()
		{
			return "add_contact";
		}
	},
	LinkBuyNumber
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, DidActivity.class));
		}

		@Override
		public String getName()
		{
			return "buy_number";
		}
	},
	LinkCall
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Expects data such as "call?number=123&type=paid", which splits into ["call?number",
			// "123&type", "paid"]; data with no '=' makes splittedData[1] throw
			// ArrayIndexOutOfBoundsException, and null data throws NullPointerException.
			String[] splittedData = data.split("=");
			// A third part exists only when a type value follows; for "call?number=123" the array
			// has two parts and type is empty.
			String type = splittedData.length > 2 ? splittedData[2] : "";
			// Strips the "&type" left attached by the split, so "123&type" becomes "123"; any
			// other trailing parameter stays in the number.
			String number = splittedData[1].replace("&type", "");
			// The SipUri gets only the number, and its formatted form is what the call screen
			// receives; LinkVideo makes the same call with true as the last argument.
			final SipUri uri = new SipUri(number, null, null, null);
			int callMode = 1;
			if (type.equals("paid"))
			{
				callMode = 2;
			}
			if (callMode == 2)
			{
				CallActivity.startCallActivity(activity, uri.toFormattedUri(), null, false);
			}
			else
			{
				CallActivity.startCallActivity(activity, uri.toFormattedUri(), null, false);
			}
		}

		@Override
		public String getName()
		{
			// Unlike the plain names, this one ends with a query up to '='; execute relies on data
			// containing that '=' before the number.
			return "call?number=";
		}
	},
	LinkCallsHistory
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Opens the tabs screen already on the call-log tab, with no second activity started
			// after it.
			Intent intent = TabsFragmentActivity.createIntent(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "calls_history";
		}
	},
	LinkContacts
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity, TabsFragmentActivity.Tabs.TAB_CONTACTS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "contacts";
		}
	},
	LinkDialpad
	{
		@Override
		public void execute(Activity activity, String data)
		{

		}

		@Override
		public String getName()
		{
			return "dialpad";
		}
	},
	LinkFindFriends
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, UserAddActivity.class));
		}

		@Override
		public String getName()
		{
			return "find_friends";
		}
	},
	LinkGC
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, GroupChatCreateActivity.class));
		}

		@Override
		public String getName()
		{
			return "groupchat";
		}
	},
	LinkHelp
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, HelpActivity.class));
		}

		@Override
		public String getName()
		{
			return "help";
		}
	},
	LinkInvite
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, TellFriendActivity.class));
		}

		@Override
		public String getName()
		{
			return "invite_friends";
		}
	},
	LinkLogin
	{
		@Override
		public void execute(Activity activity, String data)
		{
		}

		@Override
		public String getName()
		{
			return "login";
		}
	},
	LinkMessage
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Runs before any parsing, so every "AMP" in the data, including inside the message
			// text, becomes '&'.
			data = data.replace("AMP", "&");
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			// The tabs intent has already been sent here, so an exception from the parsing below
			// comes after it.
			String[] splittedData = data.split("=");
			// For "message?number=+48 12&text=hi&type=free" this second part is "+48 12&text".
			String number = splittedData[1];
			String messageText = "";
			// Keeps only digits and dots, so "+48 12&text" becomes "4812"; the plus sign, spaces
			// and the attached parameter name are dropped.
			number = number.replaceAll("[^\\d.]", "");

			final SipUri uri = new SipUri(number, null, null, null);

			// The text runs from just after "text=" to the first "&type", or to the end of the
			// data; in the example above it is "hi".
			if (data.contains("text="))
				messageText = data.substring(data.indexOf("text=") + 5, data.contains("&type") ? data.indexOf("&type") : data.length());
			// Only an explicit "type=free" keeps the URI as parsed; any other or missing type
			// marks it external before the same conversation intent is started.
			if (data.contains("type=free"))
				activity.startActivity(MessagesFragmentActivity.createIntent(activity, uri, null, messageText));
			else
			{
				uri.external = true;
				activity.startActivity(MessagesFragmentActivity.createIntent(activity, uri, null, messageText));
			}
		}

		@Override
		public String getName()
		{
			return "message?number=";
		}
	},
	LinkNumDetails
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, UserDidNumberActivity.class));
		}

		@Override
		public String getName()
		{
			return "number_details";
		}
	},
	LinkPlans
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, PlansFragmentActivity.class));
		}

		@Override
		public String getName()
		{
			return "plans";
		}
	},
	LinkProfile
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, MyProfileActivity.class));
		}

		@Override
		public String getName()
		{
			return "profile";
		}
	},
	LinkProfileDetails
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, DetailsActivity.class));
		}

		@Override
		public String getName()
		{
			return "profile_details";
		}
	},
	LinkRates
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "rates?iso=";
		}
	},
	LinkSettings
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, SettingsActivity.class));
		}

		@Override
		public String getName()
		{
			return "settings";
		}
	},
	LinkShowPlan
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "plan?id=";
		}
	},
	LinkSignup
	{
		@Override
		public void execute(Activity activity, String data)
		{
		}

		@Override
		public String getName()
		{
			return "signup";
		}
	},
	LinkTextHistory
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity, TabsFragmentActivity.Tabs.TAB_MESSAGES);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "text_history";
		}
	},
	LinkTopup
	{
		@Override
		public void execute(Activity activity, String data)
		{
			Intent intent = TabsFragmentActivity.createIntent(activity);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			activity.startActivity(new Intent(activity, TopUpPopUp.class));
		}

		@Override
		public String getName()
		{
			return "topup";
		}
	},
	LinkVideo
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Splits like LinkCall but keeps the whole second part, so any later '&' parameter
			// stays attached to the number.
			String[] splittedData = data.split("=");
			String number = splittedData[1];
			final SipUri uri = new SipUri(number, null, null, null);
			CallActivity.startCallActivity(activity, uri.toFormattedUri(), null, true);
		}

		@Override
		public String getName()
		{
			return "video?number=";
		}
	},
	LinkVM
	{
		@Override
		public void execute(Activity activity, String data)
		{
			// Same call-log tab as LinkCallsHistory, with the extra value 4 passed on to
			// TabsFragmentActivity.createIntent.
			Intent intent = TabsFragmentActivity.createIntent(activity, TabsFragmentActivity.Tabs.TAB_CALLSLOG, 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
		}

		@Override
		public String getName()
		{
			return "voicemail";
		}
	};

}
