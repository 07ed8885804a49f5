package app.contacts.share;

import c.g.g1;

/**
 * Parsed X-ID data. contactId stays -1 and login stays null when the text lacks them.
 */
public class ContactIdField extends g1 {

    public long contactId;
    public String login;

    public static ContactIdField create(long contactId, String login) {
        ContactIdField field = new ContactIdField();
        field.contactId = contactId;
        field.login = login;
        return field;
    }
}
