/*
 * Collects content provider operations for the contacts provider and runs them in one applyBatch
 * call. Cache keys gathered with addCacheKeys are cleared from the image cache only after a batch
 * succeeds.
 */
package contacts.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import unique.packagename.util.imageloader.AppImageLoader;

public final class BatchOperation {
  public final ArrayList<ContentProviderOperation> operations;
  public final ArrayList<String> cacheKeys;
  public final ContentResolver resolver;
  public Context context;

  public BatchOperation(Context context, ContentResolver resolver) {
    this.context = context;
    this.resolver = resolver;
    operations = new ArrayList<ContentProviderOperation>();
    cacheKeys = new ArrayList<String>();
  }

  public void execute() {

    // An empty list returns early, so no provider call is made.
    if(operations.size() == 0) {
      return;
    }

    try {
      String message = "pre execute with operations count:" + operations.size();
      resolver.applyBatch(ContactsContract.AUTHORITY, operations);
      // The list is cleared after a successful apply, so the same object can collect the next
      // batch.
      operations.clear();

      if(!cacheKeys.isEmpty()){
        for(String key : cacheKeys){
          AppImageLoader.getInstance().deleteCachedPhoto(key);
        }
        cacheKeys.clear();
      }
    }
    catch (Exception e) {
      Log.e("BatchOperation", " storing contact data failed", e);
      operations.clear();
    }
  }

  public int size() {
    return operations.size();
  }

  /**
   * A non-empty key is added as given; a contactId above -1 also adds the contact URI, its
   * "/photo" form and the raw contact URI, so three entries are added for one contact.
   */
  public void addCacheKeys(String key, long contactId, long rawContactId) {
    if (!TextUtils.isEmpty(key)) {
      cacheKeys.add(key);
    }
    if(contactId>-1) {
      String contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId).toString();
      String rawContactUri = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId).toString();

      cacheKeys.add(contactUri);
      cacheKeys.add(contactUri+"/photo");
      cacheKeys.add(rawContactUri);
    }
  }
}
