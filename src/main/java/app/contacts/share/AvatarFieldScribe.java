/*
 * Reads and writes the X-PHOTO vCard property as an AvatarCustomField made of two structured
 * components, TYPE=<AvatarType name> and the image value, always in that order. Parsing takes the
 * type from the first component and the value from the second; for example the text TYPE=LOGIN;abc
 * gives type LOGIN and value abc.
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

import common.util.log.Logger;
import unique.packagename.contacts.vcard.AvatarCustomField;

public class AvatarFieldScribe extends VCardPropertyScribe {
    public AvatarFieldScribe() {
        super(AvatarCustomField.class, "X-PHOTO");
    }

    @Override
    public VCardDataType _defaultDataType(VCardVersion version) {
        return null;
    }

    @Override
    public VCardProperty _parseText(String text, VCardDataType dataType, VCardVersion version, VCardParameters parameters, List warnings) {
        StructuredIterator scribe = structured(text);
        String line = scribe.nextString();
        if (line == null)
            throw new CannotParseException("Property value is blank.");

        // ATT_ID is kept when the first component lacks TYPE, does not split into exactly two
        // parts, or names an unknown type. The first component is consumed either way, so the
        // value always comes from the second.
        AvatarCustomField.AvatarType type = AvatarCustomField.AvatarType.ATT_ID;
        if (line.startsWith("TYPE")) {
            String typeStr[] = line.split("=");
            if (typeStr.length == 2)
                try {
                    type = AvatarCustomField.AvatarType.valueOf(typeStr[1]);
                } catch (IllegalArgumentException iex) {
                    String logMsg = "AvatarCustomFieldScribe wrong type:" + line;
                    Logger.ErrorLogger.error(logMsg);
                }
        }

        line = scribe.nextString();
        // A missing or empty second component rejects the whole property.
        if (TextUtils.isEmpty(line))
            throw new CannotParseException("Property value is blank.");

        return AvatarCustomField.create(type, line);
    }

    @Override
    public String _writeText(VCardProperty property, WriteContext context) {
        AvatarCustomField field = (AvatarCustomField) property;
        AvatarCustomField.AvatarType type = field.type;

        List<String> lines = new ArrayList<>();
        // Written in the order _parseText reads them back.
        lines.add("TYPE=" + type.name());
        lines.add(field.value);

        return structured(lines.toArray());
    }

}
