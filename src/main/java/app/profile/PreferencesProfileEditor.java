/*
 * Collects profile changes on one SharedPreferences editor. Setters return this so calls chain,
 * and nothing reaches storage before a commit. commitAndBroadcast commits and then sends the
 * intents that some setters queued. uploadProfileWithCallback marks the profile for upload,
 * commits, and posts it with ProfileUploadRequest, which reads the committed values back from the
 * current profile.
 */
package app.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import common.util.log.Logger;

import app.http.request.HttpRequestTask;
import app.util3.AppConfig;

import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.UserProfileEntry;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.util.imageloader.AppImageLoader;

public class PreferencesProfileEditor implements ProfileEditor
{
	public SharedPreferences.Editor editor;

	/**
	 * Filled only by setPresenceText, and by setAvatarTimestampFromDate when its parse succeeds;
	 * each Intent's action is the entry name.
	 */
	public List<Intent> pendingBroadcasts = new ArrayList<>();

	public PreferencesProfileEditor(SharedPreferences.Editor editor)
	{
		this.editor = editor;
	}

	/**
	 * Acts on the avatar store at once, not through the editor: null removes the avatar, and any
	 * other bitmap replaces it. The image loader's cached photo for the avatar URI is then
	 * deleted.
	 */
	public ProfileEditor setAvatar(Context contex, Bitmap bitmap)
	{
		AvatarManager am = AvatarManager.getInstance();
		if (bitmap == null)
		{
			am.removeAvatar();
		}
		else
		{
			am.saveAvatar(bitmap);
		}
		
		AppImageLoader.getInstance().deleteCachedPhoto(AvatarManager.getInstance().getAvatarUri());

		return this;
	}

	public ProfileEditor setAvatarTimestamp(long timestamp)
	{
		editor.putString(UserProfileEntry.AVATAR_TIMESTAMP.name(), Long.toString(timestamp));
		return this;
	}

	public ProfileEditor setAvatarTimestampFromDate(String avatarDateText)
	{
		try {
			// Stores the utcTimestampFormat parse as epoch milliseconds in a decimal string. On a
			// parse failure nothing is written or queued, and the error is only logged.
			editor.putString(UserProfileEntry.AVATAR_TIMESTAMP.name(), Long.toString(AppConfig.utcTimestampFormat.parse(avatarDateText).getTime()));
			pendingBroadcasts.add(new Intent(UserProfileEntry.AVATAR_TIMESTAMP.name()));
		} catch (ParseException e) {
			final String msg = "Cannot parse date format" + e;
			Logger.ErrorLogger.debug(msg);
		}
		return this;
	}

	public ProfileEditor setCity(String city)
	{
		editor.putString(UserProfileEntry.CITY.name(), city);
		return this;
	}

	public ProfileEditor setCountryIso(String countryIso)
	{
		editor.putString(UserProfileEntry.COUNTRY_ISO.name(), countryIso);
		return this;
	}

	public ProfileEditor setEmail(String email)
	{
		editor.putString(UserProfileEntry.EMAIL.name(), email);
		return this;
	}

	public ProfileEditor setFirstName(String firstName)
	{
		editor.putString(UserProfileEntry.FIRST_NAME.name(), firstName);
		return this;
	}

	public ProfileEditor setLastName(String lastName)
	{
		editor.putString(UserProfileEntry.LAST_NAME.name(), lastName);
		return this;
	}

	public ProfileEditor setLogin(String login)
	{
		editor.putString(UserProfileEntry.LOGIN.name(), login);
		return this;
	}

	public ProfileEditor setPresenceText(String presenceText)
	{
		editor.putString(UserProfileEntry.PRESENCE_TEXT.name(), presenceText);
		pendingBroadcasts.add(new Intent(UserProfileEntry.PRESENCE_TEXT.name()));
		return this;
	}

	public ProfileEditor setSex(String sex)
	{
		editor.putString(UserProfileEntry.SEX.name(), sex);
		return this;
	}

	public void uploadProfile(Context context)
	{
		uploadProfileWithCallback(context, null);
	}

	public void uploadProfileWithCallback(Context context,
			final ProfileRepository.ProfileCallback cb)
	{
		// The flag is committed before the request, together with any pending setter writes,
		// because the upload reads its values from storage. Only an OK result clears the flag, so
		// after a failure it stays true and the next loadProfileWithCredentials retries the
		// upload.
		editor.putBoolean(UserProfileEntry.PERFORM_UPLOAD.name(), true);
		editor.commit();
		new HttpRequestTask(context)
		{
			@Override
			public void onResult(HttpActionResponse result)
			{
				if (HttpActionResponse.Status.OK.equals(result.getStatus()))
				{
					editor.putBoolean(UserProfileEntry.PERFORM_UPLOAD.name(), false);
					editor.commit();
					if (cb != null)
					{
						cb.onSuccess(ProfileRepository.getCurrentProfile());
					}
				} else
				{
					if (cb != null)
					{
						cb.onFailure();
					}
				}
			}

		}.execute(new ProfileUploadRequest(context));
	}

	/**
	 * Broadcasts go out only after a successful commit, and the queue is cleared then; a failed
	 * commit keeps them queued.
	 */
	public void commitAndBroadcast(Context context)
	{
		if (editor.commit())
		{
			for (Intent i : pendingBroadcasts)
			{
				context.sendBroadcast(i);
			}
			pendingBroadcasts.clear();
		}
	}

}
