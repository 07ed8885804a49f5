/*
 * Writes one ContactBatch into the contacts provider as a new raw contact under the given account
 * name and type. saveBatch builds a list of inserts, the raw contact first and its data rows after
 * it, and applies them with a single applyBatch call. Each data row finds its raw contact through
 * a back reference to the first insert's result.
 */
package vcard.saving;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

import vcard.ContactBatch;
import vcard.ops.ContactOperation;

/**
 * Saves a ContactBatch as a new contact of the given account in one provider batch.
 */
public class ContactSaver {

    public final Context context;
    public final String accountName;
    public final String accountType;

    public ContactSaver(Context context, String accountName, String accountType) {
        this.context = context;
        this.accountName = accountName;
        this.accountType = accountType;
    }

    /** Inserts the raw contact, its name and every row of the batch. */
    public ContentProviderResult[] saveBatch(ContactBatch batch) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // This insert must stay at index 0, because every data row below reads its raw contact id
        // from the result of operation 0.
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName)
                .withValue(RawContacts.ACCOUNT_TYPE, accountType)
                .build());
        // A null or empty display name adds no name row, so the contact is saved without a
        // structured name.
        if (!TextUtils.isEmpty(batch.displayName)) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, batch.displayName)
                    .build());
        }
        // toValues supplies the mimetype and data columns but no raw contact id, so the back
        // reference fills that column in.
        for (ContactOperation operation : batch.getOperations()) {
            operations.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    .withValues(operation.toValues())
                    .build());
        }
        // Returns one result per operation in list order, with the new raw contact's URI in the
        // first. Provider failures surface as the declared exceptions.
        return context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
    }
}
