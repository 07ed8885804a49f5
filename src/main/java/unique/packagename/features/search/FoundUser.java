/*
 * Holds the profile of one user found by search, built either from a JSON object with short keys
 * or from a Parcel, and can draw that user's avatar from local storage into an ImageView. The
 * Parcel writer and the Parcel constructor use one fixed field order, so both must change
 * together. Avatar loading builds a file path from the login id, decodes the file, and passes the
 * bitmap, or a placeholder request, to an AvatarShape.
 */
package unique.packagename.features.search;

import app.util.AppUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import common.util.log.Logger;

import com.netlive.pbx.R;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.util.StorageUtils;

/**
 * Represents a user found with a search, either by MSISDN or email
 *
 */
public class FoundUser implements Parcelable {
	/**
	 * Every key is read with a getX call, so any missing or mistyped key throws JSONException and
	 * no object is built; "fe" counts as true only when it is exactly the string "1".
	 */
	public FoundUser(JSONObject jsonUser) throws JSONException {
		login = jsonUser.getInt("l");
		firstName = jsonUser.getString("fn");
		lastName = jsonUser.getString("ln");
		email = jsonUser.getString("em");
		userName = jsonUser.getString("un");
		os = jsonUser.getString("os");
		// A plus is always put in front of the JSON value, e.g. "48123" becomes "+48123", even if
		// the value already starts with one.
		phoneNumber = new StringBuilder("+").append(jsonUser.getString("pn")).toString();
		country = jsonUser.getString("co");
		city = jsonUser.getString("ci");
		timeSpan = jsonUser.getString("ts");
		fileExist = "1".equals(jsonUser.getString("fe"));
	}

	/**
	 * Field initializers run before either constructor's body, and both constructors then assign
	 * all eleven fields, so these defaults never survive construction.
	 */
	public int login = -1;
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String userName = "";
	public String os = "";
	public String phoneNumber = "";
	public String country = "";
	public String city = "";
	public String timeSpan = "";
	public boolean fileExist = false;

	public void loadAvatar(Context context, ImageView view) {
		// The file name is the login id plus ".jpg" appended to the path returned for "avatars/",
		// e.g. login 42 ends in "42.jpg".
		String fileName = StorageUtils.getHiddenFilePath("avatars/") + login + ".jpg";
		loadAvatarFile(context, view, fileName);
	}

	public void loadTempAvatar(Context context, ImageView imageView) {
		// Same naming as loadAvatar, but under the "temp/" path.
		String fileName = StorageUtils.getHiddenFilePath("temp/") + login + ".jpg";
		loadAvatarFile(context, imageView, fileName);
	}

	public final void loadAvatarFile(Context context, ImageView view, String fileName) {
			try {
				// The circle background is set before the file is opened, so it stays in place
				// even when the file turns out to be missing.
				view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.avatar_bg_circle));
				Logger.ErrorLogger.debug("xxx trying to load avatar in full size");
				Bitmap fullSize = null;
				FileInputStream in = new FileInputStream(fileName);
				try {
					fullSize = BitmapFactory.decodeStream(new BufferedInputStream(in));
				} finally {
					try {
						// Closing in finally releases the file whether decoding returned or threw;
						// a close error is ignored because the decode result is already known.
						in.close();
					} catch (IOException ignored) {
						// The bitmap is already decoded or failed; nothing more to do.
					}
				}

				AvatarShape avatarShape = AppUtils.createAvatarShape();
				// BitmapFactory returns null for data it cannot decode, which leads to the shape's
				// placeholder; a missing file instead skips AvatarShape and shows the round
				// contact icon.
				if (fullSize == null) {
					avatarShape.showPlaceholder(view);
				} else {
					avatarShape.applyBitmap(view, fullSize);
				}
			} catch (FileNotFoundException e) {
				view.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_round));
				Logger.ErrorLogger.error("FoundUser error loading avatar", e);
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("FoundUser [login=").append(login).append(", firstName=").append(firstName).append(", lastName=")
					.append(lastName).append(", email=").append(email).append(", userName=").append(userName).append(", os=").append(os)
					.append(", phoneNumber=").append(phoneNumber).append(", country=").append(country).append(", city=").append(city)
					.append(", timeSpan=").append(timeSpan).append(", fileExist=").append(fileExist).append("]").toString();
		}
		/**
		 * Android builds FoundUser objects from a Parcel through this field; both methods delegate
		 * to the Parcel constructor or plain array creation.
		 */
		public static final Parcelable.Creator<FoundUser> CREATOR = new Parcelable.Creator<FoundUser>() {

			@Override
			public FoundUser createFromParcel(Parcel source) {
				return new FoundUser(source);
			}

			@Override
			public FoundUser[] newArray(int size) {
				return new FoundUser[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order here must match the reads in FoundUser(Parcel); the boolean is written as
			// one byte, 1 or 0.
			dest.writeInt(login);
			dest.writeString(firstName);
			dest.writeString(lastName);
			dest.writeString(email);
			dest.writeString(userName);
			dest.writeString(os);
			dest.writeString(phoneNumber);
			dest.writeString(country);
			dest.writeString(city);
			dest.writeString(timeSpan);
			dest.writeByte((byte) (fileExist ? 1 : 0));
		}

		/**
		 * Reads in exactly the order writeToParcel wrote; any nonzero last byte restores fileExist
		 * as true.
		 */
		public FoundUser(Parcel p) {
			login = p.readInt();
			firstName = p.readString();
			lastName = p.readString();
			email = p.readString();
			userName = p.readString();
			os = p.readString();
			phoneNumber = p.readString();
			country = p.readString();
			city = p.readString();
			timeSpan = p.readString();
			fileExist = p.readByte() != 0;
		}
	}
