/*
 * Custom vCard property that carries an avatar reference value and the kind of reference it is;
 * create sets both, and type defaults to ATT_ID.
 */
package unique.packagename.contacts.vcard;

import ezvcard.property.VCardProperty;

public class AvatarCustomField extends VCardProperty {
    public enum AvatarType {ATT_ID, TEMP_ID, LOGIN}

    public AvatarType type = AvatarType.ATT_ID;
    public String value;

    public static AvatarCustomField create(AvatarType type, String value) {
        AvatarCustomField customField = new AvatarCustomField();
        customField.type = type;
        customField.value = value;
        return customField;
    }
}
