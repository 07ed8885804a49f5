/*
 * Immutable value that carries the chosen country and number, or email-registration mode, between
 * components as a Parcelable.
 */
package unique.packagename.registration.number;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data class for a number to be entered by user.
 */
public class RegistrationNumber implements Parcelable {
	public final String countryIso;
	public final String countryCode;
	public final String rawNumber;
	public final String preparedNumber;
	public final boolean isEmailRegister;

	/**
	 * Create regular register mode.
	 */
	public RegistrationNumber(String countryIso2, String countryCode, String rawNumber) {
		this.countryIso = countryIso2;
		this.countryCode = countryCode;
		this.rawNumber = rawNumber;
		this.isEmailRegister = false;
		// E.g. countryCode "31" and rawNumber "612345678" give preparedNumber "31612345678".
		this.preparedNumber = countryCode + rawNumber;
	}

	/** Create mode registering based on email address. */
	public RegistrationNumber(String countryIso, String countryCode) {
		this.countryIso = countryIso;
		this.countryCode = countryCode;
		this.rawNumber = "";
		// In email mode the raw and prepared numbers are both empty.
		this.isEmailRegister = true;
		this.preparedNumber = "";
	}

	public RegistrationNumber(Parcel in) {
		// Reads the fields in the same order writeToParcel writes them; changing one order without
		// the other would mix up the fields.
		this.countryIso = in.readString();
		this.countryCode = in.readString();
		this.rawNumber = in.readString();
		this.preparedNumber = in.readString();
		// Any non-zero byte means email mode; writeToParcel writes 1 or 0.
		this.isEmailRegister = in.readByte() != 0;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.countryIso);
		dest.writeString(this.countryCode);
		dest.writeString(this.rawNumber);
		dest.writeString(this.preparedNumber);
		dest.writeByte((byte) (this.isEmailRegister ? 1 : 0));
	}
	
	public static final Parcelable.Creator<RegistrationNumber> CREATOR = new Parcelable.Creator<RegistrationNumber>() {
		@Override
		public RegistrationNumber createFromParcel(Parcel in) {
			return new RegistrationNumber(in);
		}

		@Override
		public RegistrationNumber[] newArray(int size) {
			return new RegistrationNumber[size];
		}
	};


	@Override
	public String toString() {
		return "RegistrationNumber [" +
			"countryIso=" + countryIso +
			", countryCode=" + countryCode+
			", rawNumber=" + rawNumber +
			", preparedNumber=" + preparedNumber +
			", isEmailRegister=" + isEmailRegister +
		"]";
	}
}
