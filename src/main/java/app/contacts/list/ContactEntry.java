/*
 * Holds per-contact extra data that ContactsQuery.fillEntries sets from data rows; only
 * rawContactId is given at construction.
 */
package app.contacts.list;

public class ContactEntry {
    public boolean hasVideo;
    public long rawContactId;
    public String photoUri;
    public int groupId;
	public String videoData;

    public ContactEntry(long contactId, long rawContactId) {
        this.rawContactId = rawContactId;
    }
}
