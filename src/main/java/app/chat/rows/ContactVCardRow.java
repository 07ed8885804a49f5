/*
 * Renders a chat message that carries a shared contact card and lets the user message or save that
 * contact. bindView fills the name and avatar, starting an asynchronous ContactsDao lookup when
 * the card has a display name, and wires the two action buttons to ContactVCardClickListener and
 * ContactVCardSaveListener. Those listeners call back into openChat, which starts a new message to
 * the card's first non-empty operation value, or into showAccountPicker, which lists com.google
 * accounts plus a local phone account and passes the choice to saveToAccount.
 * ContactLookupCallback keeps a late lookup from touching a recycled row.
 */
package app.chat.rows;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import vcard.ContactBatch;
import vcard.options.SaveOptions;
import vcard.ops.ContactOperation;
import vcard.ops.PhotoOperation;
import vcard.saving.ContactSaver;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import app.messages.entry.lifecycle.Destroyable;
import app.chat.ui.SmileyMatch;
import app.contacts.ContactCallback;
import app.contacts.ContactsDao;
import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.ContactVCardEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.widget.SendingProgressImageView;

public class ContactVCardRow extends EventEntryRenderer {

    /**
     * This is read from the application context during class initialization, so
     * VippieApplication.appContext must be set before this class is first used. It serves as both
     * the name and the type of the extra account offered in the picker.
     */
    public static final String accountPhone = VippieApplication.appContext.getString(R.string.account_phone);
    /**
     * Each bind that starts a lookup replaces this field, so it holds only the latest callback.
     */
    public ContactLookupCallback pendingLookup;

    @Override
    public EntryViewHolder createHolder(Destroyable hostAdapter) {
        return new ViewHolder(hostAdapter);
    }

    /**
     * Delivers a looked-up contact to one row and remembers which event that row showed when the
     * lookup began.
     */
    public class ContactLookupCallback implements ContactCallback {
        public final ViewHolder holder;

        private final Object boundEvent;

        public ContactLookupCallback(ViewHolder holder) {
            this.holder = holder;
            this.boundEvent = holder.event;
        }

        @Override
        public void onContactReady(Contact contact) {
            // If the view was rebound to another event while the lookup ran, the contact belongs
            // to an older message and is dropped, so no avatar lands on the wrong row.
            if (holder.event != boundEvent) {
                return;
            }
            holder.resolvedContact = contact;
            loadAvatar(holder);
        }
    }

    public static class ViewHolder extends EntryViewHolder {
        public TextView nameView;
        public ImageView avatarView;
        public TextView dateLabel;
        public SendingProgressImageView stateView;
        /**
         * This is set only by a finished lookup, and loadAvatar reads its status message and name.
         */
        public Contact resolvedContact;

        public TextView leftAction;
        public TextView rightAction;


        public ViewHolder(Destroyable renderer) {
            super(renderer);
        }
    }

    /**
     * Inflates the vCard row and fills its view holder.
     */
    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable host) {
        final View v = inflateRow(inflater, cursor, R.layout.messages_contact_vcard, mode, host);

        final ViewHolder vh = (ViewHolder) v.getTag();
        vh.nameView = (TextView) v.findViewById(R.id.name_contact_vCard);
        vh.avatarView = (ImageView) v.findViewById(R.id.contact_avatar_image);
        vh.dateLabel = (TextView)v.findViewById(R.id.date);
        vh.stateView = (SendingProgressImageView)v.findViewById(R.id.state);
        vh.leftAction = (TextView)v.findViewById(R.id.action_left);
        vh.rightAction = (TextView)v.findViewById(R.id.action_right);
        vh.replyContainer = (FrameLayout) v.findViewById(R.id.tiny_component);
        return v;
    }


    @Override
    public void bindView(View v, Context context, Cursor cursor, SmileyMatch host, Destroyable menu) {
        super.bindView(v, context, cursor, host, menu);

        final ViewHolder vh = (ViewHolder) v.getTag();
        final ContactVCardEventData vCardData = (ContactVCardEventData) vh.event;


        highlightText(vh.nameView, vCardData.getData("data2"), host);

        // Without a display name, the avatar comes from the card's stored attachment and data2 is
        // passed as the name. With a display name, the avatar waits for the contact lookup.
        if (TextUtils.isEmpty(vCardData.getDisplayName2())) {
            vh.imageLoader.displayPhoto(vCardData.getAttachmentPath(), vh.avatarView, vCardData.getData("data2"), 0);
        } else {
            String displayName = vCardData.getDisplayName2();

            pendingLookup = new ContactLookupCallback(vh);
            if (!TextUtils.isEmpty(displayName)) {
                // The base renderer's repositoryRef must be a ContactsDao here. It is refreshed if
                // expired, and then the lookup task runs with the display name as its only
                // argument.
                ContactsDao contactsDao = (ContactsDao) this.repositoryRef;
                contactsDao.refreshIfExpired();
                contactsDao.new StringContactLoadTask(false, pendingLookup, false).execute(new String[]{displayName});
            }
        }

        boolean isIncoming = vCardData.isIncoming();

        // The message action needs a display name, so it is hidden when there is none, while the
        // save action below is always shown.
        if (!TextUtils.isEmpty(vCardData.getDisplayName2())) {
            vh.leftAction.setVisibility(View.VISIBLE);
            vh.leftAction.setText(R.string.push_notyfication_sms);
            vh.leftAction.setOnClickListener(new ContactVCardClickListener(this, vCardData, context));
        } else {
            vh.leftAction.setVisibility(View.GONE);
        }

        vh.rightAction.setText(R.string.save_contact);
        vh.rightAction.setOnClickListener(new ContactVCardSaveListener(this, context, vCardData));
    }

    /**
     * The contact's status message is passed as the photo source. resolvedContact must already be
     * set, and ContactLookupCallback sets it before calling this.
     */
    public final void loadAvatar(ViewHolder vh) {
        vh.imageLoader.displayPhoto(vh.resolvedContact.getStatusMessage(), vh.avatarView, vh.resolvedContact.name, 0);
    }

    public final void openChat(String displayName1, ContactBatch batch, Context context) {
        // The first operation with a non-empty value becomes the number. If no operation has one,
        // phone stays null and the SipUri is built without it.
        String phone = null;
        for (ContactOperation operation : batch.getOperations()) {
            if (!TextUtils.isEmpty(operation.value)) {
                phone = operation.value;
                break;
            }
        }
        SipUri sipUri = new SipUri(displayName1, null, phone, null);
        Intent newMessageIntent = MessagesFragmentActivity.createIntent(context, sipUri, null);
        context.startActivity(newMessageIntent);
    }

    public final void showAccountPicker(final Context context, final ContactBatch batch, final ContactVCardEventData event) {
        AlertDialog.Builder accountDialog = new AlertDialog.Builder(context);
        accountDialog.setIcon(R.drawable.icon);
        accountDialog.setTitle(R.string.contact_add_choose_account);
        // The copy gets one extra slot for the local phone account. With two com.google accounts,
        // the list holds three entries and the phone account is at index 2.
        Account[] accountsByType = AccountManager.get(context).getAccountsByType("com.google");
        Account[] accountList = Arrays.copyOf(accountsByType, accountsByType.length + 1);
        accountList[accountList.length - 1] = new Account(accountPhone, accountPhone);
        // Layout id 0 does not matter here, because AccountAdapter.getView inflates its own row.
        final AccountAdapter adapter = new AccountAdapter(context, 0, accountList);
        accountDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped position, so it indexes the same array given to the adapter.
                saveToAccount(adapter.getItem(which), batch, event, context);
            }

        });
        accountDialog.show();
    }

    public final void saveToAccount(Account account, ContactBatch batch, final ContactVCardEventData event, Context context) {
        ContactSaver contactSaver = new ContactSaver(context, account.name, account.type);
        try {
            File file = new File(event.getAttachmentPath());
            // A photo operation is added to the batch only when the attachment file exists, so a
            // card with no stored image is saved without a photo.
            if (file.exists()) {
                PhotoOperation imageOperation = new PhotoOperation(file, SaveOptions.DEFAULT);
                batch.writer.add(imageOperation.getClass(), imageOperation);
            }
            contactSaver.saveBatch(batch);
            // The success toast appears only after saveBatch returns. Failures are logged and a
            // short error message is shown to the user.
            Toast.makeText(context, R.string.save_contact_success, Toast.LENGTH_SHORT).show();
        } catch (RemoteException | OperationApplicationException | IOException e) {
            Logger.ErrorLogger.error(e);
            Toast.makeText(context, R.string.save_contact_failed, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Shows each account by name only, and reuses the recycled row view when the list supplies
     * one.
     */
    public class AccountAdapter extends ArrayAdapter<Account> {
        public LayoutInflater inflater;

        public AccountAdapter(Context context, int layout, Account[] array) {
            super(context, layout, array);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Account item = getItem(position);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_dialog_account_choice, null);
            }
            TextView v = (TextView) convertView.findViewById(R.id.choice_account_name);

            v.setText(item.name);

            return convertView;
        }
    }
}
