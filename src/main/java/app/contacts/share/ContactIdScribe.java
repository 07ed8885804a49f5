/*
 * Reads and writes the X-ID vCard property as a ContactIdField, using structured components of the
 * form KEY=value. On parse every component is scanned, in any order; components starting with
 * LOGIN or CONTACT_ID set their field and others are ignored. For example LOGIN=abc;CONTACT_ID=42
 * gives login abc and id 42.
 */
package app.contacts.share;

import android.text.TextUtils;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.CannotParseException;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.io.text.WriteContext;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.List;

public class ContactIdScribe extends VCardPropertyScribe {
    public ContactIdScribe() {
        super(ContactIdField.class, "X-ID");
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

    @Override
    public VCardProperty _parseText(String text, VCardDataType dataType, VCardVersion version, VCardParameters parameters, List warnings) {
        StructuredIterator scribe = structured(text);
        // -1 and null remain when the matching component is absent or malformed.
        long contactId = -1;
        String login = null;

        while (true) {
            String line = scribe.nextString();
            if (line == null)
                break;
            if (line.startsWith("LOGIN")) {
                // split drops trailing empty strings, so LOGIN= yields one part and leaves login
                // null; a value containing another '=' yields more than two parts and is also
                // ignored.
                String arg[] = line.split("=");
                if (arg.length == 2)
                    login = arg[1];
            } else if (line.startsWith("CONTACT_ID")) {
                String arg[] = line.split("=");
                // A non-numeric CONTACT_ID makes parseLong throw NumberFormatException out of the
                // parse.
                if (arg.length == 2)
                    contactId = Long.parseLong(arg[1]);
            }
        }

        return ContactIdField.create(contactId, login);
    }

    @Override
    public String _writeText(VCardProperty property, WriteContext context) {
        ContactIdField field = (ContactIdField) property;
        List<String> lines = new ArrayList<>();

        // An empty login is left out, while CONTACT_ID is always written, so the output may be
        // just CONTACT_ID=-1.
        if (!TextUtils.isEmpty(field.login))
            lines.add("LOGIN=" + field.login);

        lines.add("CONTACT_ID=" + field.contactId);

        return structured(lines.toArray());
    }

}
