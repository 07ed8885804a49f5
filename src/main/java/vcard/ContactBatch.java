/*
 * Turns a parsed vCard into a display name plus a list of contact data rows ready for saving.
 * from() reads the formatted name, falling back to given plus family name, then walks the card's
 * phones and e-mails. It maps their vCard types to Android type constants through phoneType and
 * emailType and files each row in writer under a grouping key. getOperations flattens those groups
 * in the order their keys were first added, and ContactSaver walks that list to build its inserts.
 */
package vcard;

import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Email;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import vcard.ops.ContactOperation;

/**
 * A contact read from a vCard, as the rows to save: the display name, then the phones and
 * e-mails in card order. More rows (a photo) can be added through writer.
 */
public class ContactBatch {

    public String displayName;
    public final Writer writer = new Writer();

    /** Rows grouped by their operation class, each group in the order added. */
    public static class Writer {
        /**
         * A LinkedHashMap keeps the keys in first-insertion order, so the flattened output follows
         * the order in which each group was first seen.
         */
        public final Map<Class<?>, List<ContactOperation>> operations =
                new LinkedHashMap<Class<?>, List<ContactOperation>>();

        /**
         * The group's list is created on the first row of a kind, and later rows of the same kind
         * are appended to it. A kind that was never added has no entry at all, not an empty list.
         */
        public void add(Class<?> kind, ContactOperation operation) {
            List<ContactOperation> list = operations.get(kind);
            if (list == null) {
                list = new ArrayList<ContactOperation>();
                operations.put(kind, list);
            }
            list.add(operation);
        }
    }

    /** Every row, phones first. */
    public List<ContactOperation> getOperations() {
        List<ContactOperation> result = new ArrayList<ContactOperation>();
        // Phones come first only because from() adds them under ContactOperation.class before any
        // e-mail. A card with no phones yields e-mails first, and rows added later through writer
        // under a new key land at the end.
        for (List<ContactOperation> list : writer.operations.values()) {
            result.addAll(list);
        }
        return result;
    }

    /** A null card gives an empty batch. */
    public static ContactBatch from(VCard vCard) {
        ContactBatch batch = new ContactBatch();
        if (vCard == null) {
            return batch;
        }
        if (vCard.getFormattedName() != null) {
            batch.displayName = vCard.getFormattedName().getValue();
        }
        StructuredName name = vCard.getStructuredName();
        // The structured name is used only when there is no formatted name or it is empty. Missing
        // parts become empty strings and trim drops the spare space, so given "Ann" with no family
        // name gives "Ann". With both parts missing the result is "", which ContactSaver skips as
        // no name.
        if (TextUtils.isEmpty(batch.displayName) && name != null) {
            batch.displayName = TextUtils.join(" ", new String[] {
                    name.getGiven() == null ? "" : name.getGiven(),
                    name.getFamily() == null ? "" : name.getFamily()}).trim();
        }
        for (Telephone telephone : vCard.getTelephoneNumbers()) {
            // Prefers the telephone's text and falls back to the number in its URI. A telephone
            // with neither, or with an empty number, adds no row.
            String number = telephone.getText() != null ? telephone.getText()
                    : telephone.getUri() != null ? telephone.getUri().getNumber() : null;
            if (!TextUtils.isEmpty(number)) {
                batch.writer.add(ContactOperation.class, new ContactOperation(
                        CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, phoneType(telephone.getTypes()), null));
            }
        }
        for (Email email : vCard.getEmails()) {
            if (!TextUtils.isEmpty(email.getValue())) {
                batch.writer.add(Email.class, new ContactOperation(
                        CommonDataKinds.Email.CONTENT_ITEM_TYPE, email.getValue(), emailType(email.getTypes()), null));
            }
        }
        return batch;
    }

    /**
     * Types are checked in a fixed priority: fax, cell, pager, work, then home. So WORK with CELL
     * gives TYPE_WORK_MOBILE, and WORK with HOME gives TYPE_WORK. No known type gives TYPE_OTHER,
     * and the list must not be null.
     */
    public static int phoneType(List<TelephoneType> types) {
        boolean work = types.contains(TelephoneType.WORK);
        if (types.contains(TelephoneType.FAX)) {
            return work ? CommonDataKinds.Phone.TYPE_FAX_WORK : CommonDataKinds.Phone.TYPE_FAX_HOME;
        }
        if (types.contains(TelephoneType.CELL)) {
            return work ? CommonDataKinds.Phone.TYPE_WORK_MOBILE : CommonDataKinds.Phone.TYPE_MOBILE;
        }
        if (types.contains(TelephoneType.PAGER)) {
            return CommonDataKinds.Phone.TYPE_PAGER;
        }
        if (work) {
            return CommonDataKinds.Phone.TYPE_WORK;
        }
        if (types.contains(TelephoneType.HOME)) {
            return CommonDataKinds.Phone.TYPE_HOME;
        }
        return CommonDataKinds.Phone.TYPE_OTHER;
    }

    /**
     * WORK wins over HOME when both are present, and anything else maps to TYPE_OTHER.
     */
    public static int emailType(List<EmailType> types) {
        if (types.contains(EmailType.WORK)) {
            return CommonDataKinds.Email.TYPE_WORK;
        }
        if (types.contains(EmailType.HOME)) {
            return CommonDataKinds.Email.TYPE_HOME;
        }
        return CommonDataKinds.Email.TYPE_OTHER;
    }
}
