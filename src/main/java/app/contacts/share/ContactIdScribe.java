package app.contacts.share;

import android.text.TextUtils;

import c.e.f.f1;
import c.f.l_2;
import c.g.g1;

import ezvcard.VCardVersion;

import java.util.ArrayList;
import java.util.List;

public class ContactIdScribe extends f1 {
    public ContactIdScribe() {
        super(ContactIdField.class, "X-ID");
    }

    @Override
    public c.c_2 a(VCardVersion version) {
        return null;
    }

    @Override
    public g1 a(String text, c.c_2 dataType, VCardVersion version, l_2 parameters, List warnings) {
        f1.e_2 scribe = f1.d(text);
        long contactId = -1;
        String login = null;

        // Lines may come in any order and unknown lines are ignored. A repeated key overwrites the
        // earlier value.
        while (true) {
            String line = scribe.b();
            if (line == null)
                break;
            if (line.startsWith("LOGIN")) {
                String arg[] = line.split("=");
                if (arg.length == 2)
                    login = arg[1];
            } else if (line.startsWith("CONTACT_ID")) {
                String arg[] = line.split("=");
                if (arg.length == 2)
                    contactId = Long.parseLong(arg[1]);
            }
        }

        return ContactIdField.create(contactId, login);
    }

    @Override
    public String b(g1 g1, VCardVersion version) {
        ContactIdField field = (ContactIdField) g1;
        List<String> lines = new ArrayList<>();

        // LOGIN is left out when empty, while CONTACT_ID is always written, even as -1. For
        // example, login u1 with id 7 gives LOGIN=u1 then CONTACT_ID=7.
        if (!TextUtils.isEmpty(field.login))
            lines.add("LOGIN=" + field.login);

        lines.add("CONTACT_ID=" + field.contactId);

        return f1.a(lines.toArray());
    }

}
