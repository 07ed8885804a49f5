/*
 * Contact data holding a set of phones, linked ids, display fields and a login from which avatar
 * urls are built. Phones sit in a TreeSet, so their order and duplicate checks come from
 * Phone.compareTo, and the helpers here filter out external phones or take the first one in that
 * order. Identity is the numeric id alone. Visibility is checked against FeatureFlags.instance,
 * created on first use, and the contact is parceled field by field.
 */
package com.jalvatra.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.features.FeatureFlags;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

/**
 * Contains contact information.
 */
public class Contact implements Parcelable {
    public long id;
    public String sortKey;
    public long photoId;
    public String name;
    /**
     * Ordered by Phone.compareTo, which puts non-external phones before external ones and
     * otherwise sorts by user in descending order; two phones with the same user count as one
     * entry.
     */
    public Set<Phone> phones = new TreeSet<Phone>();
    public boolean starred = false;
    /**
     * Keeps insertion order and drops repeated ids.
     */
    public Set<Long> linkedIds = new LinkedHashSet<Long>();
    public String organization;

    public String login;
    public String avatarUrl;
    public String videoThumbnailUrl;

    public Contact() {
        id = -1;
        name = "";
    }

    public long getId() {
        return id;
    }

    public void addPhone(Phone phone) {
        // TreeSet.add keeps the stored element when an equal one is present, so a non-external
        // phone whose user is already in the set is removed and re-added to replace it. An
        // external phone with a known user is not added again.
        if (!phone.external && phones.contains(phone)) {
            phones.remove(phone);
            phones.add(phone);
        } else {
            phones.add(phone);
        }
    }

    public int getPhoneCount() {
        return phones.size();
    }

    @Deprecated
    public List<Phone> getPhoneList() {
        return new ArrayList<Phone>(phones);
    }

    public ArrayList<Phone> getVisiblePhoneList() {
        ArrayList<Phone> phoneList = new ArrayList<Phone>();
        for (Phone phone : phones) {
            if (!phone.external) {
                phoneList.add(phone);
            }
        }

        return phoneList;
    }

    public Set<Phone> getVisiblePhonesSorted() {
        Set<Phone> phoneList = new TreeSet<Phone>();
        for (Phone phone : phones) {
            if (!phone.external) {
                phoneList.add(phone);
            }
        }

        return phoneList;
    }

    public String getName() {
        return name;
    }

    /**
     * First non-external phone in set order, or null when all are external or the set is empty;
     * getFirstPhone may return an external one.
     */
    public Phone getDefaultPhone() {
        for (Phone phone : phones) {
            if (!phone.external) {
                return phone;
            }
        }

        return null;
    }

    public Phone getFirstPhone() {
        if (phones.size() > 0) {
            return phones.iterator().next();
        }

        return null;
    }

    public boolean hasVisiblePhone() {
        for (Phone phone : phones) {
            if (!phone.external) {
                return true;
            }
        }

        return false;
    }


    @Override
    public int hashCode() {
        // Truncates the long id to int; equals compares only the id, so all contacts still at the
        // default -1 are equal.
        return (int) id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }

        if (o == this) {
            return true;
        } else {
            Contact contact = (Contact) o;
            return contact.id == id;
        }
    }

    @Override
    public String toString() {
        return String.format("id: %d name: %s", id, name);
    }

    // Status message
    public String statusMessage;

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String text) {
        statusMessage = text;
    }

    /**
     * True unless the login is listed in enabledFeatures.
     */
    public boolean isAllowed() {
        if (FeatureFlags.instance == null) {
            FeatureFlags.instance = new FeatureFlags();
        }

        return !FeatureFlags.instance.enabledFeatures.contains(login);

    }

    public void setHiddenOnServer(boolean hidden) {
        if (FeatureFlags.instance == null) {
            FeatureFlags.instance = new FeatureFlags();
        }
        FeatureFlags.instance.setEnabled(login, hidden);
    }

    /**
     * An empty or null login is ignored and leaves login and both urls unchanged.
     */
    public void setLogin(String login) {
        if (!TextUtils.isEmpty(login)) {
            avatarUrl = AvatarManager.getAvatarUrl(login);
            videoThumbnailUrl = VippieApplication.getAppState().buildUrl("/avatar/video/thumbnail/" + login);
            this.login = login;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<Contact> CREATOR = new Creator() {

        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Reads in the exact order writeToParcel writes: scalar fields, then a phone count and that
     * many phones, then a linked id count and the ids. login, avatarUrl and videoThumbnailUrl are
     * not parceled and come back null.
     */
    public Contact(Parcel in) {
        id = in.readLong();
        sortKey = in.readString();
        photoId = in.readLong();
        name = in.readString();
        starred = (in.readByte() != 0);
        statusMessage = in.readString();
        organization = in.readString();

        int phoneCount = in.readInt();
        for (int i = 0; i < phoneCount; ++i) {
            Phone phone = in.readParcelable(Phone.class.getClassLoader());
            phones.add(phone);
        }

        int inCount = in.readInt();
        for (int i = 0; i < inCount; ++i) {
            linkedIds.add(in.readLong());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(sortKey);
        dest.writeLong(photoId);
        dest.writeString(name);
        dest.writeByte((byte) ((starred) ? 1 : 0));
        dest.writeString(statusMessage);
        dest.writeString(organization);

        dest.writeInt(phones.size());
        for (Phone phone : phones) {
            dest.writeParcelable(phone, flags);
        }

        dest.writeInt(linkedIds.size());
        for (Long l : linkedIds) {
            dest.writeLong(l);
        }
    }
}
