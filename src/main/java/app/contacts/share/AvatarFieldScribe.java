package app.contacts.share;

import android.text.TextUtils;

import c.e.f.f1;
import c.f.l_2;
import c.g.g1;

import ezvcard.VCardVersion;

import java.util.ArrayList;
import java.util.List;

import base.core.logging.Logger;
import unique.packagename.contacts.vcard.AvatarCustomField;

/**
 * X-PHOTO is written as two lines: TYPE=<type name>, then the avatar value.
 */
public class AvatarFieldScribe extends f1 {
    public AvatarFieldScribe() {
        super(AvatarCustomField.class, "X-PHOTO");
    }

    @Override
    public c.c_2 a(VCardVersion version) {
        return null;
    }

    @Override
    public g1 a(String text, c.c_2 dataType, VCardVersion version, l_2 parameters, List warnings) {
        f1.e_2 scribe = f1.d(text);
        String line = scribe.b();
        if (line == null)
            throw new c.e.e_2("Property value is blank.");

        // A missing or unknown TYPE falls back to ATT_ID. An unknown name is only logged.
        AvatarCustomField.AvatarType type = AvatarCustomField.AvatarType.ATT_ID;
        if (line.startsWith("TYPE")) {
            // The line must split into exactly two parts. For example, TYPE=A=B gives three parts
            // and keeps ATT_ID.
            String typeStr[] = line.split("=");
            if (typeStr.length == 2)
                try {
                    type = AvatarCustomField.AvatarType.valueOf(typeStr[1]);
                } catch (IllegalArgumentException iex) {
                    String logMsg = "AvatarCustomFieldScribe wrong type:" + line;
                    Logger.ErrorLogger.error(logMsg);
                }
        }

        // The first line is consumed even when it does not start with TYPE, so the value is always
        // taken from the second line and must not be empty.
        line = scribe.b();
        if (TextUtils.isEmpty(line))
            throw new c.e.e_2("Property value is blank.");

        return AvatarCustomField.create(type, line);
    }

    @Override
    public String b(g1 g1, VCardVersion version) {
        AvatarCustomField field = (AvatarCustomField) g1;
        AvatarCustomField.AvatarType type = field.type;

        List<String> lines = new ArrayList<>();
        lines.add("TYPE=" + type.name());
        lines.add(field.value);

        return f1.a(lines.toArray());
    }

}
