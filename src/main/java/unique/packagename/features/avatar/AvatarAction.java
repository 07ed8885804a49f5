package unique.packagename.features.avatar;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.http.IHttpAction;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Action used to act with server for avatar images.
 * 
 * @see TYPE
 * 
 */
public class AvatarAction implements IHttpAction {

	/**
	 * Action type.
	 */
	public enum TYPE {
		/**
		 * Action used to add avatar for provided resourceId/value.
		 */
		add,

		/**
		 * Action used to delete avatar for provided resourceId/value.
		 */
		del,

		/**
		 * Action used to download avatar for provided resourceId/value.
		 */
		get,

		/**
		 * Action used to check if there is an avatar for provided
		 * resourceId/value.
		 */
		check
	}

	/**
	 * Only createAction sets this; an action built with the constructor has no type, and
	 * getEntity throws NullPointerException at actionType.name() until one is assigned.
	 */
	public TYPE actionType;
	public String avatarValue;
	public byte[] avatarData;

	public AvatarAction(String avatar, Context context) {
		this.avatarValue = avatar;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public HttpEntity getEntity() {
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		SettingsManagerImpl sm = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
		builder.addTextBody("l", sm.getUserName());
		builder.addTextBody("p", sm.getPassword());
		builder.addTextBody("a", actionType.name());

		// The av text part and the datafile binary part are both optional, so a request can carry
		// neither, one or both.
		if (avatarValue != null) {
			builder.addTextBody("av", avatarValue);
		}
		if (avatarData != null) {
			ContentType ct = ContentType.create("image/jpeg");
			// The part name, content type and file name are fixed; avatarData is sent as given and
			// is not checked to be JPEG.
			builder.addBinaryBody("datafile", avatarData, ct, "VippieAvatar123.jpg");
		}
		return builder.build();
	}

	@Override
	public String getUrl() {
		return VippieApplication.getAppState().buildUrl("/avatar.ashx");
	}

	@Override
	public HttpActionResponse parseResponse(String rawData, Map<String, String> headers) {
		// Every response is reported as OK, with the raw body as the single element, so server
		// errors are not told apart here.
		return new HttpActionResponse(HttpActionResponse.Status.OK, new String[] { rawData });
	}

	/**
	 * Creates action.
	 * 
	 * @param avatar
	 *            avatar resourceId/value used for server interaction.
	 * @return newly created action.
	 */
	public static AvatarAction createAction(String avatar, Context context) {
		AvatarAction action = new AvatarAction(avatar, context);
		// Always produces a get action; callers reassign actionType to add, delete or check.
		action.actionType = TYPE.get;
		return action;
	}

	@Override
	public Map<String, String> getHeaders(Context c) {
		Map<String, String> headers = new HashMap<String, String>();
		String username = "USERNAME_PLACEHOLDER";
		String password = "PASSWORD_PLACEHOLDER";

		String credentials = username + ":" + password;
		// NO_WRAP keeps the Base64 text on one line, since a line break would split the header
		// value.
		headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		return headers;
	}
}
