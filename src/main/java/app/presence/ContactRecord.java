/*
 * Reads one contact's record from server JSON into PresenceInfo fields: the login, the presence
 * text, visibility, and the change times of the avatar and the video profile. The keys "l", "av",
 * "avdt", "pv", "pvdt", "ts" and "tsdt" are all read with getString, so a missing one throws
 * JSONException.
 */
package app.presence;

import android.text.TextUtils;

import common.util.log.Logger;

import java.text.ParseException;

import app.sip.PresenceInfo;
import app.util3.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactRecord extends PresenceInfo
{

	public final String login;

	public String avatarDateText;

	public final boolean presenceVisible;

	/**
	 * Tries localTimestampFormat first, then logTimestampFormat. Empty text, or text that neither
	 * format accepts, gives 0, and only the second failure is logged.
	 */
	public final long parseDate(String dateText)
	{
		if (TextUtils.isEmpty(dateText))
		{
			return 0;
		}

		try
		{
			return AppConfig.localTimestampFormat.parse(dateText).getTime();
		} catch (ParseException e2)
		{
			// is probably in a different format
		}

		try
		{
			return AppConfig.logTimestampFormat.parse(dateText).getTime();
		} catch (ParseException e)
		{
			Logger.ErrorLogger.error(" cannot parse date", e);
			return 0;
		}
	}

	public ContactRecord(JSONObject jsonObject) throws JSONException
	{
		jsonObject.optInt("id");
		login = jsonObject.getString("l");

		boolean avatarVisibility = "1".equals(jsonObject.getString("av"));

		avatarDateText = jsonObject.getString("avdt");
		this.avatarLastChange = parseDate(avatarDateText);

		// Only the exact text "1" makes presence visible.
		if ("1".equals(jsonObject.getString("pv")))
		{
			presenceVisible = true;
		} else
		{
			presenceVisible = false;
		}

		this.videoProfileLastChange = parseDate(jsonObject.getString("pvdt"));

		this.presenceText = jsonObject.getString("ts");
		jsonObject.getString("tsdt");

	}

}
