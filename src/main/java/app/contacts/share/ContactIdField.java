/*
 * Custom vCard property pairing a contact id with a login; ContactIdScribe writes it as X-ID, and
 * parsing leaves the id at -1 when absent.
 */
package app.contacts.share;

import ezvcard.property.VCardProperty;

public class ContactIdField extends VCardProperty {

    public long contactId;
    public String login;

    public static ContactIdField create(long contactId, String login) {
        ContactIdField field = new ContactIdField();
        field.contactId = contactId;
        field.login = login;
        return field;
    }
}
