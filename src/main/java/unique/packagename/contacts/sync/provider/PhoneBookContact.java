/*
 * Holds one phone-book contact and the data-row ids of its numbers, filled row by row through
 * updatePhoneIds into a map keyed by dialable number. For one number, each PhoneIds entry collects
 * the ids of the app's custom mime-typed rows and of plain phone rows, split into rows from the
 * given account and rows from other accounts. PhoneDelta and parsePhoneDeltas turn a JSON phones
 * array into add or delete records that all carry one type.
 */
package unique.packagename.contacts.sync.provider;

import android.accounts.Account;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sip.PhoneNumberHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBookContact
{
	public long	contactId		= -1;
	/**
	 * Stays -1 until updatePhoneIds sees a Phone row whose account type matches the given account.
	 */
	public long	rawContactId	= -1;
	/**
	 * Set to true by a matching-account Phone row whose label starts with "NetLive:", and never
	 * set back to false.
	 */
	public boolean	isPbxContact	= false;
	public String	displayName		= "";

	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Numbers whose dialable forms are equal share one entry.
	 */
	public Map<String,PhoneIds>	phones			= new HashMap<String,PhoneIds>();

	public PhoneBookContact(long contactId, String displayName)
	{
		super();
		this.contactId = contactId;
		this.displayName = displayName;
	}

	/**
	 * Call once per data row; mimetype chooses which id field receives ourId. mimetype must not be
	 * null, and accountType must not be null for Phone rows. Rows of any other mime type still
	 * create the map entry but fill nothing else.
	 */
	public void updatePhoneIds(Account account, String lookupKey, int contactType, String contactLabel, String mimetype, String accountType, long ourId, long rawContactId)
	{
		// phones are keyed by the normalized number, the entry keeps the original one
		String key = PhoneNumberHelper.toDialableNumber(lookupKey);
		PhoneIds phone = phones.get(key);
		// The first row for a key creates the entry, so lookupKey keeps the first spelling seen;
		// later rows reuse it.
		if (phone == null)
		{
			phone = new PhoneIds();
			phone.lookupKey = lookupKey;
			phones.put(key, phone);
		}

		switch (mimetype)
		{
				case "vnd.android.cursor.item/vnd.com.netlive.pbx.phone":
					phone.ourMimeTypedAudioId = ourId;
					break;
				case "vnd.android.cursor.item/vnd.com.netlive.pbx.phone.out":
					phone.ourMimeTypedAudioOutId = ourId;
					break;
				case "vnd.android.cursor.item/vnd.com.netlive.pbx.video":
					phone.ourMimeTypedVideoId = ourId;
					break;
				case "vnd.android.cursor.item/vnd.com.netlive.pbx.message":
					phone.ourMimeTypedMessageId = ourId;
					break;
				case "vnd.android.cursor.item/vnd.com.netlive.pbx.message.out":
					phone.ourMimeTypedMessageOutId = ourId;
					break;
				case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
					// A row from the given account fills the contact's rawContactId and the
					// entry's ourId, while a row from any other account fills the foreign fields
					// instead; when several rows match, the last one wins.
					if (accountType.equals(account.type))
					{
						this.rawContactId = rawContactId;
						phone.ourId = ourId;
						// The isEmpty check guards against a null label before startsWith is
						// called.
						if (!TextUtils.isEmpty(contactLabel) && contactLabel.startsWith("NetLive:"))
						{
							isPbxContact = true;
						}
					}
					else
					{
						phone.foreignId = ourId;
						phone.rawContactId = rawContactId;
						phone.phoneType = contactType;
						phone.phoneLabel = contactLabel;
					}
					break;
		}
	}

	public boolean isPbxContact()
	{
		return isPbxContact;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("PhoneBookContact{");
		sb.append("contactId=").append(contactId);
		sb.append(", rawContactId=").append(rawContactId);
		sb.append(", isPbxContact=").append(isPbxContact);
		sb.append(", displayName='").append(displayName).append('\'');
		sb.append(", phones=").append(phones);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Immutable record of one number change read from JSON, tagged with ADD or DEL.
	 */
	public static class PhoneDelta
	{

		public final Type		type;
		public final int		contactId;
		public final String	number;
		public final String	login;

		public PhoneDelta(Type type, int contactId, String number, String login)
		{
			super();
			this.type = type;
			this.contactId = contactId;
			this.number = number;
			this.login = login;
		}

		public Type getType()
		{
			return type;
		}

		@Override
		public String toString()
		{
			return "PhoneDelta{" + "type=" + type + ", contactId=" + contactId + ", number='" + number + '\'' + ", login='" + login + '\'' + '}';
		}

		public static enum Type
		{
			ADD, DEL
		}

	}

	/**
	 * Every id starts at -1, meaning no row of that kind has been seen for this number.
	 */
	public static class PhoneIds
	{
		public long	foreignId               = -1;
		public long	rawContactId            = -1;
		public long	ourId                   = -1;
		public long	ourMimeTypedAudioId     = -1;
		public long	ourMimeTypedAudioOutId  = -1;
		public long	ourMimeTypedVideoId     = -1;
		public long	ourMimeTypedMessageId   = -1;
		public long	ourMimeTypedMessageOutId = -1;
		public int	phoneType;
		public String phoneLabel;
        public String lookupKey;

		public String getPhoneLabel() {
		    return phoneLabel;
        }

        /**
         * Never returns null: an unset lookupKey yields "".
         */
        public String getLookupKey()
		{
			String key = this.lookupKey;
			return key == null ? "" : key;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("PhoneIds{");
			sb.append("foreignId=").append(foreignId);
			sb.append(", ourId=").append(ourId);
			sb.append(", ourMimeTypedAudioId=").append(ourMimeTypedAudioId);
			sb.append(", ourMimeTypedAudioOutId=").append(ourMimeTypedAudioOutId);
			sb.append(", ourMimeTypedVideoId=").append(ourMimeTypedVideoId);
			sb.append(", ourMimeTypedMessageId=").append(ourMimeTypedMessageId);
			sb.append(", ourMimeTypedMessageOutId=").append(ourMimeTypedMessageOutId);
			sb.append(", phoneType=").append(phoneType);
			sb.append(", phoneLabel='").append(phoneLabel).append('\'');
			sb.append('}');
			return sb.toString();
		}
	}

	/**
	 * A missing phones array yields an empty list. Each item must carry an int id and a string n,
	 * or a JSONException is thrown; l is optional and becomes "" when absent. For example,
	 * {"phones":[{"id":5,"n":"123"}]} with ADD gives one delta (ADD, 5, "123", "").
	 */
	public static List<PhoneDelta> parsePhoneDeltas(PhoneDelta.Type type, JSONObject json) throws JSONException
	{
		List<PhoneDelta> result = new ArrayList<PhoneDelta>();
		JSONArray jArray = json.optJSONArray("phones");
		if (jArray != null)
		{
			int size = jArray.length();
			for (int i = 0; i < size; i++)
			{
				JSONObject jsonObject = jArray.getJSONObject(i);
				PhoneDelta fromJSON = new PhoneDelta(type, jsonObject.getInt("id"), jsonObject.getString("n"),
						jsonObject.optString("l"));
				result.add(fromJSON);
			}
		}
		return result;
	}
}
