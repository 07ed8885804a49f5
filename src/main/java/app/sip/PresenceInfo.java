/*
 * Holds one contact's presence state as public mutable fields, with value equality used to compare
 * snapshots. equals uses the uri, status, text and both timestamps for avatar and video profile;
 * lastChange takes no part, so two snapshots that differ only there are equal.
 */
package app.sip;

import com.jalvatra.sip.SipUri;

/**
 * Models the presence state.
 */
public class PresenceInfo {

	public SipUri sipUri;
	public int presenceStatus = 0;
	public String presenceText = null;
	public long avatarLastChange = 0;
	public long videoProfileLastChange = 0;
	public long lastChange = 0;

	public PresenceInfo() {
	}

	/**
	 * Leaves videoProfileLastChange at its default of 0; set the field directly when it is needed.
	 */
	public PresenceInfo(SipUri sipUri, int presenceStatus, String presenceText, long avatarLastChange, long lastChange) {
		this.sipUri = sipUri;
		this.presenceStatus = presenceStatus;
		this.presenceText = presenceText;
		this.avatarLastChange = avatarLastChange;
		this.lastChange = lastChange;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PresenceInfo that = (PresenceInfo) o;

		if (presenceStatus != that.presenceStatus) return false;
		if (avatarLastChange != that.avatarLastChange) return false;
		if (videoProfileLastChange != that.videoProfileLastChange) return false;
		if (sipUri != null ? !sipUri.equals(that.sipUri) : that.sipUri != null) return false;
		return !(presenceText != null ? !presenceText.equals(that.presenceText) : that.presenceText != null);

	}

	/**
	 * Combines only fields that equals also compares, so equal objects always give equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = sipUri != null ? sipUri.hashCode() : 0;
		result = 31 * result + presenceStatus;
		result = 31 * result + (presenceText != null ? presenceText.hashCode() : 0);
		result = 31 * result + (int) (avatarLastChange ^ (avatarLastChange >>> 32));
		return result;
	}

	/**
	 * Omits sipUri and lastChange from the text.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("PresenceInfo{");
		sb.append("mPresenceStatus=").append(presenceStatus);
		sb.append(", mPresenceText='").append(presenceText).append('\'');
		sb.append(", mAvatarLastChange=").append(avatarLastChange);
		sb.append(", mVideoProfileLastChange=").append(videoProfileLastChange);
		sb.append('}');
		return sb.toString();
	}
}
