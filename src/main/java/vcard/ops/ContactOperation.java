package vcard.ops;

import android.content.ContentValues;
import android.provider.ContactsContract.Data;

/**
 * One data row of a contact to be saved: its mimetype, its value (a number, an address) and the
 * row's type and label columns.
 */
public class ContactOperation {

    public final String mimeType;
    public final String value;
    public final int type;
    public final String label;

    public ContactOperation(String mimeType, String value, int type, String label) {
        this.mimeType = mimeType;
        this.value = value;
        this.type = type;
        this.label = label;
    }

    /** The row's columns, without the raw contact id. */
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        values.put(Data.DATA1, value);
        values.put(Data.DATA2, type);
        if (label != null) {
            values.put(Data.DATA3, label);
        }
        return values;
    }
}
