/*
 * A phone number stored as a SipUri user part, with label data, a provider data id, and primary
 * and verified flags. The external flag marks a phone as hidden, and compareTo uses it to sort
 * visible phones first, which Contact's TreeSet relies on. Parcel fields follow the SipUri fields
 * in a fixed order.
 */
package com.jalvatra.contacts;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.jalvatra.sip.SipUri;

/**
 * Contains phone information.
 */
public class Phone extends SipUri implements Parcelable, Comparable {
    public String label;
    public int labelType;
    public String customLabel;
    public long dataId = -1;
    public boolean primary = false;
    public boolean verified = false;

    /**
     * Builds a phone with no label text and no custom label, marked external.
     */
    public static Phone create(String number, int labelType) {
        return new Phone(number, null, labelType, null, true);
    }

    public Phone(String number, String label, int tipe, String custom, boolean hidden) {
        super(number, null, null, null);

        this.external = hidden;
        this.label = label;
        labelType = tipe;
        customLabel = custom;
    }

    @Override
    public int compareTo(Object another) {
        int result;

        Phone p = (Phone) another;
        // The argument comes first, so users sort in descending order. Example: this visible 100
        // against visible 200 gives a positive result, placing 200 first. An equal user gives 0
        // whatever the external flags.
        result = p.user.compareTo(user);
        if (result == 0) {
            return 0;
        } else {
            // When users differ, an external phone sorts after a non-external one; between two of
            // the same kind, the user order stands.
            if (external) {
                if (p.external) {
                    // keep
                } else {
                    result = 1;
                }

            } else {
                if (p.external) {
                    result = -1;
                } else {
                    // keep
                }
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || Phone.class != o.getClass()) {
            return false;
        }

        Phone phone = (Phone) o;

        // Compares labelType, customLabel and user only; label, external, dataId and the flags are
        // ignored. A TreeSet of phones uses compareTo, not this method.
        if (labelType != phone.labelType) {
            return false;
        }
        if (customLabel != null ? !customLabel.equals(phone.customLabel) : phone.customLabel != null) {
            return false;
        }
        if (user != null ? !user.equals(phone.user) : phone.user != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = labelType;
        result = 31 * result + (customLabel != null ? customLabel.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }

    public long getDataId() {
        return dataId;
    }

    @Deprecated
    public SipUri asSipUri() {
        return this;
    }

    public boolean isPrimary() {
        return primary;
    }

    public CharSequence getLabel(Context context) {
        // The platform returns the custom label for the custom type and the standard label for
        // other types.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), labelType, customLabel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Phone> CREATOR = new Creator() {

        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };

    /**
     * Reads the SipUri fields first, then the rest in writeToParcel order; the flags travel as
     * ints equal to 1 or 0.
     */
    public Phone(Parcel in) {
        super(in);
        label = in.readString();
        labelType = in.readInt();
        customLabel = in.readString();
        primary = in.readInt() == 1;
        verified = in.readInt() == 1;
        dataId = in.readLong();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(label);
        dest.writeInt(labelType);
        dest.writeString(customLabel);
        dest.writeInt((byte) (primary ? 1 : 0));
        dest.writeInt((byte) (verified ? 1 : 0));
        dest.writeLong(dataId);

    }
}
