/*
 * Contact used during sync that adds name parts, job data, group ids, provider ids and avatar
 * details, and bases its identity on syncLogin instead of the inherited id.
 */
package com.jalvatra.contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains contact information for sync
 */

public class ContactForSync extends Contact {
    public List<Integer> groupIds = new ArrayList<>();
    public String syncLogin;
    public boolean avatarExists;
    public long avatarTimestamp;
    public String firstName;
    public String lastName;
    public String nickname;
    public String statusText;
    public String jobTitle;
    public String company;
    /** Provider ids of the contact and of its raw contact in the app account. */
    public long contactId;
    public long rawContactId;
    /** Uri of the contact's photo data row. */
    public String dataUri;
    public String photoUri;

    /**
     * Status text is kept in statusText, so the inherited statusMessage field, which Contact
     * parcels, is left unchanged.
     */
    @Override
    public void setStatusMessage(String text) {
        statusText = text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Only objects of exactly this class match, and two instances with a null syncLogin are
        // equal.
        if (ContactForSync.class != obj.getClass())
            return false;
        ContactForSync other = (ContactForSync) obj;
        if (syncLogin == null) {
            if (other.syncLogin != null)
                return false;
        } else if (!syncLogin.equals(other.syncLogin))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes syncLogin alone, as equals compares; a null login gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((syncLogin == null) ? 0 : syncLogin.hashCode());
        return result;
    }

    @Override
    public String getStatusMessage() {
        return statusText;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ContactForSync{");
        // syncLogin is printed under the label mLogin.
        sb.append("mLogin='").append(syncLogin).append('\'');
        sb.append(", mAvatarExist=").append(avatarExists);
        sb.append(", mAvatarTimestamp=").append(avatarTimestamp);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }
}
