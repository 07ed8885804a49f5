/*
 * Click handler for a vCard row's save action. It parses the card into a ContactBatch and asks
 * ContactVCardRow to show the account picker.
 */
package app.chat.rows;

import android.content.Context;
import android.view.View;

import vcard.ContactBatch;

import unique.packagename.events.data.ContactVCardEventData;

public class ContactVCardSaveListener implements View.OnClickListener {
    public final ContactVCardRow contactRow;
    public final Context context;
    public final ContactVCardEventData vCardData;

    public ContactVCardSaveListener(ContactVCardRow contactRow, Context context, ContactVCardEventData vCardData) {
        this.contactRow = contactRow;
        this.context = context;
        this.vCardData = vCardData;
    }

    @Override
    public void onClick(View v) {
        // The event is passed along as well, because saveToAccount reads its attachment path.
        contactRow.showAccountPicker(context, ContactBatch.from(vCardData.getVCard()), vCardData);
    }
}
