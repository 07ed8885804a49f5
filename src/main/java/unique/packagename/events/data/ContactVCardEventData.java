/*
 * Holds a shared contact vCard event. setVCard keeps the raw text in data1, parses it and spreads
 * the result across data2 (display name), data3 (contact id) and either data4 (avatar attachment
 * id) or data5 (avatar temp id). The path getters turn those ids into file paths through
 * resolvePath. copyAsType copies the avatar file when only a temp id exists. data5 is also
 * overwritten by setTimestamp, which changes the path getFilePath returns.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import app.contacts.share.AvatarFieldScribe;
import app.contacts.share.ContactIdField;
import app.contacts.share.ContactIdScribe;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;

import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.events.EventsContract;
import unique.packagename.util.StorageUtils;

public class ContactVCardEventData extends EventData {
	public ContactVCardEventData() {

	}

	public ContactVCardEventData(SipUri sipUri, long eventID, int eventSubType, String vCard) {
		super(sipUri, eventID, eventSubType);

		setVCard(vCard);

		// Set after setVCard and the superclass constructor, so it is the final subtype.
		this.subType = 5;
	}

	public VCard getVCard() {
		// Parses the stored text again on every call and returns null if it cannot be read.
		return parseVCard(getData("data1"));
	}

	public String getAttachmentPath() {
		// Prefers the attachment id and falls back to the temp id.
		if (!TextUtils.isEmpty(getAttachmentId())) {
			return resolvePath(getAttachmentId());
		}
		return resolvePath(getTempId());
	}

	@Override
	public EventData copyAsType(String attachmentId, String attachmentPath, int eventSubType) {
		ContactVCardEventData copy = (ContactVCardEventData) super.copyAsType(attachmentId, attachmentPath, eventSubType);

		// Only a copy that has a temp id but no attachment id gets a fresh data5 timestamp. The
		// file at the old temp path is then copied to the new path. On IOException, data5 is
		// cleared so the copy points at no temp file.
		if (TextUtils.isEmpty(getAttachmentId()) && !TextUtils.isEmpty(getTempId())) {
			try {
				copy.setTimestamp(Long.toString(new Date().getTime()));
				StorageUtils.copyFile(getFilePath(), copy.getFilePath());
			}
			catch (IOException ex) {
				Log.e("ContactVCardEventData", "", ex);
				copy.extraData.put("data5", "");
			}
		}

		return copy;
	}

	@Override
	public Uri getContentUri() {
		return EventsContract.ContactVcard.contactVcardUri;
	}

	@Override
	public String getBody() {
		// Constant whatever the contact: "~[ATT RID:'0' type:'5' ext:'.vcf' or:'0']".
		return String.format(Locale.US, "~[ATT RID:'%s' type:'%d' ext:'%s' or:'%d']", 0, 5, ".vcf",
			0);
	}

	@Override
	public String getSubtitle() {
		// A display name of "Ann" gives "Ann.vcf".
		return getData("data2") + ".vcf";
	}

	@Override
	public String getPreviewText() {
		return getData("data1");
	}

	public final String resolvePath(String fileName) {
		// Keeps only the last path component, so "/a/b/x1" resolves to the hidden attachments path
		// plus "x1.jpg".
		String name = fileName != null ? new File(fileName).getName() : fileName;
		return StorageUtils.getHiddenFilePath("attachments/") + name + '.' + "jpg";
	}

	public ContactVCardEventData(Cursor original) {
		super(original);
	}

	public ContactVCardEventData(EventData original) {
		super(original);
	}

	@Override
	public EventData createEmpty() {
		return new ContactVCardEventData();
	}

	public void setVCard(String vCardData) {
		// Null or empty input leaves every field untouched.
		if (vCardData == null || vCardData.isEmpty())
			return;
		this.extraData.put("data1", vCardData);

		VCard vCard = parseVCard(vCardData);
		// Unparseable text keeps only the raw data1 value; the derived fields keep their earlier
		// values.
		if (vCard == null)
			return;

		String displayName = vCard.getFormattedName() != null ? vCard.getFormattedName().getValue() : "";
		this.extraData.put("data2", displayName);

		ContactIdField contactField = vCard.getProperty(ContactIdField.class);
		String contactId = "";
		if (contactField != null) {
			contactId = contactField.login;
		}
		this.extraData.put("data3", contactId);

		AvatarCustomField avatarField = vCard.getProperty(AvatarCustomField.class);
		if (avatarField != null) {
			// At most one of data4 and data5 is written, depending on the avatar type; other types
			// write neither.
			if (AvatarCustomField.AvatarType.ATT_ID.equals(avatarField.type)) {
				this.extraData.put("data4", avatarField.value);
			}
			else if (AvatarCustomField.AvatarType.TEMP_ID.equals(avatarField.type)) {
				this.extraData.put("data5", avatarField.value);
			}
		}
	}

	public final VCard parseVCard(String vCardData) {
		VCardReader vCardParser = new VCardReader(vCardData);

		AvatarFieldScribe avatarScribe = new AvatarFieldScribe();
		// The custom scribes must be registered before readNext so these properties parse into
		// ContactIdField and AvatarCustomField.
		vCardParser.registerScribe(avatarScribe);

		ContactIdScribe idScribe = new ContactIdScribe();
		vCardParser.registerScribe(idScribe);

		try {
			// Only the first vCard in the text is read.
			VCard vCard = vCardParser.readNext();


			return vCard;
		}
		catch (IOException ex) {
			Log.e("ContactVCardEventData", "", ex);
		}
		finally {
			try {
				// Closed in finally on both the success and the failure path.
				vCardParser.close();
			}
			catch (IOException ex) {
				Log.e("ContactVCardEventData", "", ex);
			}
		}
		return null;
	}

	public void setTimestamp(String timestamp) {
		// Shares the temp id key, so the new value replaces the temp id and changes getFilePath.
		this.extraData.put("data5", timestamp);
	}

	public String getDisplayName2() {
		return getData("data3");
	}

	public String getTempId() {
		return getData("data5");
	}

	public String getAttachmentFilePath() {
		return resolvePath(getAttachmentId());
	}

	public String getAttachmentId() {
		return getData("data4");
	}

	public String getFilePath() {
		return resolvePath(getTempId());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds no fields of its own, so the parcel constructor only delegates.
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<ContactVCardEventData> CREATOR = new Parcelable.Creator<ContactVCardEventData>() {

		@Override
		public ContactVCardEventData createFromParcel(Parcel source) {
			return new ContactVCardEventData(source);
		}

		@Override
		public ContactVCardEventData[] newArray(int size) {
			return new ContactVCardEventData[size];
		}
	};

	public ContactVCardEventData(Parcel source) {
		super(source);
	}
}
