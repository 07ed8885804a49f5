package app.contacts.groups;

import java.util.ArrayList;
import java.util.List;

/**
 * A contacts group of the app account (a PBX directory branch). id is the server's id, stored as
 * the group's SOURCE_ID; groupId is the provider's row id.
 */
public class ContactGroup {
    public int id;
    public int parentId;
    public String title;
    public boolean isDefault;
    public List<ContactGroup> children = new ArrayList<ContactGroup>();
    public long groupId = -1;
    /** Stored in the group's NOTES as "accountKey;extraInfo". */
    public int accountKey;
    public int extraInfo;
    /** The user's own login is a member. */
    public boolean own;

    public ContactGroup(int id, int parentId, String title, boolean isDefault) {
        this.id = id;
        this.parentId = parentId;
        this.title = title;
        this.isDefault = isDefault;
    }

    @Override
    public String toString() {
        return title;
    }
}
