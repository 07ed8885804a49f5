/*
 * Click handler for a vCard row's message action that hands the card's display name and a
 * ContactBatch parsed from its vCard to ContactVCardRow.openChat.
 */
package app.chat.rows;

import android.content.Context;
import android.view.View;

import vcard.ContactBatch;

import unique.packagename.events.data.ContactVCardEventData;

public class ContactVCardClickListener implements View.OnClickListener {
    public final ContactVCardRow contactRow;
    public final ContactVCardEventData vCardData;
    public final Context context;

    public ContactVCardClickListener(ContactVCardRow contactRow, ContactVCardEventData vCardData, Context context) {
        this.contactRow = contactRow;
        this.vCardData = vCardData;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The batch is parsed on every click from the event captured at bind time.
        contactRow.openChat(vCardData.getDisplayName2(), ContactBatch.from(vCardData.getVCard()), context);
    }
}
