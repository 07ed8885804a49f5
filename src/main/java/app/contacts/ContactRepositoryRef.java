/*
 * Defines synchronous contact lookups by provider id, lookup key, SIP URI, event, number, or phone
 * plus name, some taking a loadFull flag. It also defines one asynchronous event lookup,
 * loadContactAsync, which returns nothing and hands its contact to a ContactCallback.
 */
package app.contacts;

import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;

import unique.packagename.events.data.EventData;

/**
 * The app-wide contact lookup service (StringUtil.provider), implemented by ContactsDao.
 */
public interface ContactRepositoryRef {

    Contact getContactById(Long id);

    Contact getContactByLookupKey(String key);

    Contact getContactForUri(SipFormattedUri uri);

    Contact getContactForEvent(EventData event, boolean loadFull);

    Contact getContactByNumber(String number, boolean loadFull);

    Contact getContactByNameOrNumber(String phone, String name, boolean loadFull);

    void loadContactAsync(EventData event, boolean linkedOnly, ContactCallback callback);
}
