/*
 * Builds a contact's presence from server JSON: the "s" text becomes a numeric presenceStatus, and
 * the "ls" text, when not empty, becomes lastChange in epoch milliseconds. A missing key throws
 * JSONException, and a date that cannot be parsed surfaces as the ParseException that
 * DateUtils2.parseDate throws.
 */
package app.presence;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.Date;

import app.sip.PresenceInfo;
import app.util3.DateUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPresence extends PresenceInfo
{

	public ContactPresence(JSONObject jsonObject) throws ParseException,
			JSONException
	{

		String status = jsonObject.getString("s");

		// The codes match ProfileRepository.getPresenceIcon: online 2, away 4, busy 5, while
		// "offline" and any unknown text both give 3.
		if ("offline".equals(status))
		{
			this.presenceStatus = 3;
		} else if ("online".equals(status))
		{
			this.presenceStatus = 2;
		} else if ("busy".equals(status))
		{
			this.presenceStatus = 5;
		} else if ("away".equals(status))
		{
			this.presenceStatus = 4;
		} else
		{
			this.presenceStatus = 3;
		}

		String lastSeenDateText = jsonObject.getString("ls");

		if (!TextUtils.isEmpty(lastSeenDateText))
		{
			// replace the 'T' date/time separator with a space before parsing
			lastSeenDateText = lastSeenDateText.replaceFirst("T", " ");

			Date lastSeenDate = DateUtils2.parseDate(lastSeenDateText);

			this.lastChange = lastSeenDate.getTime();
		}

	}
}
