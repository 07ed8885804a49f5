/*
 * Receives a contact once an asynchronous lookup such as loadContactAsync finishes.
 */
package app.contacts;

import com.jalvatra.contacts.Contact;

public interface ContactCallback {
    public void onContactReady(Contact contact);
}
