package app.policy.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.ui.VippieDatabase;

import common.util.log.Logger;

import java.util.Date;

import unique.packagename.features.policies.Policy;
import unique.packagename.settings.preference.PopupNotificationPreference;
import unique.packagename.settings.preference.VibrationPreference;

/**
 * Reads and writes Policy rows in the "policies" table of the shared app database.
 */
public class SqlPolicyStore implements PolicyStore
{
	public final SQLiteDatabase database;

	public SqlPolicyStore()
	{
		// Reads VippieDatabase.sharedDatabase once, so a later reassignment of that field is not
		// seen by this store.
		this.database = VippieDatabase.sharedDatabase;
	}

	/**
	 * Builds a ContentValues collection from all the settings in Policy
	 */
	public final ContentValues toContentValues(final Policy policy)
	{
		final ContentValues params = new ContentValues();
		params.put("identify", policy.identify);
		params.put("type", policy.type);
		params.put("enable_customNotification", policy.enableCustomNotification);
		params.put("message_ringtone", policy.messageRingtone);
		// Enums are stored by ordinal, so reordering VibrationPreference or
		// PopupNotificationPreference constants changes the meaning of rows already written.
		params.put("message_vibrate", policy.messageVibrate.ordinal());
		params.put("message_popup_notification", policy.messagePopupNotification.ordinal());
		params.put("message_light_hex_text", policy.messageLightHexText);
		params.put("call_ringtone", policy.callRingtone);
		params.put("call_vibrate", policy.callVibrate.ordinal());
		params.put("save_incoming_media", policy.saveIncomingMedia ? 1 : 0);
		// Stored as epoch milliseconds; readPolicy rebuilds the Date from this long.
		params.put("mute", policy.mute.getTime());

		// Workout the mute period, 1 when it is not a known one
		int mutePeriod = 1;
		for (int i = 0; i < Policy.MUTE_PERIODS.length; i++)
		{
			if (Policy.MUTE_PERIODS[i] == policy.mutePeriod)
			{
				mutePeriod = Policy.MUTE_PERIODS[i];
				break;
			}
		}
		// readPolicy maps unknown stored values to 0, so a written 1 reads back as 0 unless 1 is
		// itself in MUTE_PERIODS.
		params.put("mute_period", mutePeriod);

		params.put("show_notifications", policy.isShowNotifications() ? 1 : 0);
		params.put("background_image", policy.getBackgroundImage());

		// Add the message and group ids
		params.put("message_id", policy.messageId);
		params.put("group_id", policy.groupId);
		return params;
	}

	/**
	 * Builds the WHERE clause for one identity and type. A null uid becomes the text 'null' inside
	 * the quotes, matching only an identity stored as that word.
	 */
	public final String buildSelection(final String uid, final int type)
	{
		// Double any single quote so the identity stays inside the SQL literal
		final String escapedUid = uid != null ? uid.replace("'", "''") : null;
		return "identify='" + escapedUid + "'" + " AND type=" + type;
	}

	/**
	 * Writes the policy: updates its row (by identify and type), or inserts one when there is none.
	 */
	public void save(final Policy policy)
	{
		final ContentValues values = toContentValues(policy);
		final String[] args = new String[]{String.valueOf(policy.identify), String.valueOf(policy.type)};
		if (database.update("policies", values, "identify=? AND type=?", args) == 0)
		{
			database.insert("policies", null, values);
		}
		policy.loaded = true;
	}

	/**
	 * Re-reads the stored row into the given policy; without a row it is left as it is.
	 */
	public void load(final Policy policy)
	{
		final Cursor cursor = database.query("policies", null, "identify=? AND type=?",
				new String[]{String.valueOf(policy.identify), String.valueOf(policy.type)}, null, null, null, "1");
		try
		{
			if (cursor.moveToFirst())
			{
				readPolicy(policy, cursor);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	public Policy fetchPolicy(final Policy.FetchValues values)
	{
		return queryPolicy(values.identify, values.type);
	}

	/**
	 * Loads the stored policy for this identity and type.
	 * 
	 * @param uid identify unique contact
	 * @return the stored policy, or a policy with default values when none is stored.
	 */
	public Policy queryPolicy(final String uid, final int type)
	{
		final String baseSelection = buildSelection(uid, type);
		// With distinct set and no ordering, if several rows match, only the first one SQLite
		// returns is read.
		final Cursor cursor = database.query(true, "policies", null, baseSelection, null, null, null,
				null, null);

		// Built before reading, so a missing row still yields a Policy holding constructor
		// defaults; only readPolicy sets loaded here.
		final Policy info = new Policy(uid, type);
		try
		{
			if (cursor.moveToFirst())
			{
				readPolicy(info, cursor);
			}
		}
		finally
		{
			// Closed in finally so the cursor is released even if readPolicy throws.
			cursor.close();
		}

		return info;
	}

	/**
	 * Fills the given policy from the cursor's current row and returns that same object; identify
	 * and type are not read from the row.
	 */
	public Policy readPolicy(final Policy policy, final Cursor cursor)
	{
		// Show Custom Notifications
		policy.enableCustomNotification = cursor.getInt(cursor.getColumnIndex("enable_customNotification")) > 0;

		// Message Ringtone
		policy.messageRingtone = cursor.getString(cursor.getColumnIndex("message_ringtone"));

		// Message Vibrate On/Off
		policy.messageVibrate = VibrationPreference.typeFromOrdinal(cursor.getInt(cursor
				.getColumnIndex("message_vibrate")));

		// Message Show Notification Bar Text
		policy.messagePopupNotification = PopupNotificationPreference.typeFromOrdinal(cursor.getInt(cursor
				.getColumnIndex("message_popup_notification")));

		// Message Blink Light Hexadecimal Color
		policy.messageLightHexText = cursor.getString(cursor.getColumnIndex("message_light_hex_text"));

		// Call Ringtone
		policy.callRingtone = cursor.getString(cursor.getColumnIndex("call_ringtone"));

		// Call Vibrate On/Off
		policy.callVibrate = VibrationPreference.typeFromOrdinal(cursor.getInt(cursor.getColumnIndex("call_vibrate")));

		// Save Incoming Media
		policy.saveIncomingMedia = cursor.getInt(cursor.getColumnIndex("save_incoming_media")) > 0;

		// Mute till
		policy.mute = new Date(cursor.getLong(cursor.getColumnIndex("mute")));

		// Workout the mute period, 0 when it is not a known one
		policy.mutePeriod = 0;
		final int muteMilliseconds = cursor.getInt(cursor.getColumnIndex("mute_period"));
		for (int i = 0; i < Policy.MUTE_PERIODS.length; i++)
		{
			if (Policy.MUTE_PERIODS[i] == muteMilliseconds)
			{
				policy.mutePeriod = Policy.MUTE_PERIODS[i];
				break;
			}
		}

		// Show/hide Notifications
		policy.showNotifications = cursor.getInt(cursor.getColumnIndex("show_notifications")) == 1;
		final String backgroundImage = cursor.getString(cursor.getColumnIndex("background_image"));
		Logger.ErrorLogger.debug("Policy setBackgroundImage: " + backgroundImage);
		policy.backgroundImage = backgroundImage;

		// Policy is loaded successfully
		policy.loaded = true;

		policy.setMessageId(cursor.getString(cursor.getColumnIndex("message_id")));
		policy.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));

		return policy;
	}
}
