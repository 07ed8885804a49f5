/*
 * Lets the user pick which phone numbers and email addresses of a device contact to share, then
 * builds a new vCard from them. onCreateView fetches the contact's vCard from the contacts
 * provider with the contact_lookup_key argument and passes the first card to bindContact.
 * bindContact shows avatar and name and fills the list with telephones, then emails, and
 * onActivityCreated then checks every row. The send menu item chooses how the avatar is referenced
 * and calls sendContact, which hands the serialised vCard to a ShareResultListener host or returns
 * it as the contact_vcard result extra.
 */
package app.contacts.share;

import app.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.io.chain.ChainingTextWriter;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.VippieListFragment;
import app.contacts.ContactsDao;
import app.contacts.ContactsPresenter;
import app.contacts.StringUtil;
import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.contacts.vcard.AvatarCustomField;
import unique.packagename.events.data.EventData;
import unique.packagename.features.avatarshape.AvatarShape;
import unique.packagename.util.StorageUtils;

public class ContactShareFragment extends VippieListFragment {

    /**
     * Holds the shared rows in display order; sendContact maps checked list positions back to
     * properties through it.
     */
    public ShareItemAdapter adapter;
    public VCard contactData;
    /**
     * Provider contact found from the contact_id argument; when it is null, sendContact adds no
     * X-ID and the send action never uses a LOGIN avatar.
     */
    public Contact contact;

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.send_contact);
    }

    public class ShareItemAdapter extends ArrayAdapter<VCardProperty> {

        public final LayoutInflater inflater;

        public ShareItemAdapter(Context context, List<VCardProperty> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VCardProperty item = getItem(position);
            View view = convertView;

            if (view == null)
                view = inflater.inflate(R.layout.contact_details_share_row, null);

            ImageView image = view.findViewById(R.id.image);
            TextView name = view.findViewById(R.id.name);
            TextView type = view.findViewById(R.id.type);

            // Only Telephone and Email items get an icon and texts. Any other item shows a blank
            // row.
            if (item instanceof Telephone) {
                image.setImageResource(R.drawable.ic_call_log_io_selected);
                Telephone phone = (Telephone) item;
                name.setText(phone.getText());
                // Only the first declared type is shown as the row's label.
                if (phone.getTypes().size() > 0)
                    type.setText(phone.getTypes().iterator().next().getValue());
            } else if (item instanceof Email) {
                image.setImageResource(R.drawable.platform_pc);
                Email email = (Email) item;
                name.setText(email.getValue());
                if (email.getTypes().size() > 0)
                    type.setText(email.getTypes().iterator().next().getValue());
            } else {
                image.setImageResource(0);
                name.setText("");
                type.setText("");
            }

            return view;
        }
    }

    /**
     * Avatar bitmap found by bindContact; a non-null value makes the send action attach an avatar
     * reference.
     */
    public Bitmap photo;

    public final void bindContact(View view, VCard cd) {
        ImageView photoView = (ImageView) view.findViewById(R.id.avatar_image);
        AvatarShape avatarShape = AppUtils.createAvatarShape();

        // A missing contact_id gives -1, for which loadPhoto returns null at once, so the vCard's
        // own photo is used instead.
        long contactId = getArguments().getLong("contact_id", -1);
        contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
        photo = ContactsPresenter.getInstance().loadPhoto(contact, null);
        // The provider photo comes first. With a null callback, a photo not yet cached comes back
        // as photoCache's placeholder and no update follows.
        if (photo != null) {
            avatarShape.applyBitmap(photoView, photo);
        } else {
            List<Photo> photos = cd.getPhotos();
            if (photos.size() > 0) {
                // Only the first Photo entry is decoded.
                byte[] bmp = photos.get(0).getData();
                photo = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
                avatarShape.applyBitmap(photoView, photo);
            } else {
                photoView.setImageResource(R.drawable.ic_profile_id);
            }
        }

        // The order is all Telephone items, then all Email items. These positions are the ones sendContact
        // reads back as checked positions.
        List<VCardProperty> items = new ArrayList<>();

        List<Telephone> phones = cd.getTelephoneNumbers();
        TextView nameView = (TextView) view.findViewById(R.id.name);
        if (cd.getFormattedName() != null)
            nameView.setText(cd.getFormattedName().getValue());

        if (phones != null && phones.size() > 0) {
            items.addAll(phones);

            // The name falls back to the first Telephone's text, then the first Email's value,
            // when the vCard gives none or gives an empty one.
            if (TextUtils.isEmpty(nameView.getText()))
                nameView.setText(phones.get(0).getText());
        }
        // Emails are appended after all phones, so with two phones and one email the email sits at
        // position 2.
        List<Email> mails = cd.getProperties(Email.class);
        if (mails != null && mails.size() > 0) {
            items.addAll(mails);

            if (TextUtils.isEmpty(nameView.getText()))
                nameView.setText(mails.get(0).getValue());
        }

        // Kept for sendContact, which copies its formatted name into the new vCard.
        contactData = cd;
        // The adapter is set during onCreateView, which is why onActivityCreated finds rows to
        // check.
        adapter = new ShareItemAdapter(getActivity(), items);
        setListAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.share_contact, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each row toggles independently; the checked state, not the adapter, decides what
        // sendContact includes.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ListView lv = getListView();
        // No adapter exists when the vCard could not be read, so the count falls back to zero and
        // nothing is checked.
        int count = getListAdapter() != null ? getListAdapter().getCount() : 0;
        for (int i = 0; i < count; i++) {
            lv.setItemChecked(i, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        if (itemId == R.id.send) {

            // A placeholder bitmap returned by loadPhoto is non-null and so also counts as a photo
            // here.
            if (photo != null) {
                SipUri defPhone = contact != null ? contact.getDefaultPhone() : null;
                if (defPhone != null) {
                    // LOGIN references the avatar by the user part of the default SIP URI instead
                    // of by a saved file.
                    sendContact(AvatarCustomField.AvatarType.LOGIN, defPhone.getUser());
                } else {
                    // No default phone, so the photo is saved as an attachment and sent by its file name
                    String fileName = EventData.currentTimeKey();
                    String dirPath = StorageUtils.getHiddenFilePath("attachments/");
                    String fullPath = dirPath + "/" + fileName + ".jpg";
                    StorageUtils.saveBitmapToFile(photo, fullPath);

                    // Only the bare file name, without directory or .jpg, goes into the TEMP_ID
                    // reference.
                    sendContact(AvatarCustomField.AvatarType.TEMP_ID, fileName);
                }
            } else {
                // Without a photo, no X-PHOTO property is added.
                sendContact(null, null);
            }

        }

        // Every item, send included, still goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * type and imgId are either both null, which skips X-PHOTO, or a type with its reference.
     */
    public final void sendContact(final AvatarCustomField.AvatarType type, final String imgId) {
        VCard newVCard = new VCard();
        // contactData.getFormattedName() is copied when present, whatever is checked.
        if (contactData.getFormattedName() != null)
            newVCard.addProperty(contactData.getFormattedName());

        // The array can also hold unchecked positions mapped to false, hence the valueAt test;
        // keyAt gives the list position, which matches the adapter index.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();

        for (int i = 0; i < checked.size(); ++i) {
            if (checked.valueAt(i)) {
                ShareItemAdapter listAdapt = adapter;
                VCardProperty item = listAdapt.getItem(checked.keyAt(i));
                newVCard.addProperty(item);
            }
        }

        // The chain keeps a reference to newVCard and serialises only in go(), so properties added
        // below still reach the output.
        ChainingTextWriter builder = Ezvcard.write(newVCard);

        // Custom property classes need their scribe registered before go() so the writer knows how
        // to serialise them.
        builder.register(new ContactIdScribe());

        SipUri sipUri = contact != null ? contact.getDefaultPhone() : null;
        // X-ID is added only for a contact with a default phone, carrying the contact id and that
        // SIP URI's user part.
        if (sipUri != null) {
            long contactId = contact.id;
            ContactIdField field = ContactIdField.create(contactId, sipUri.getUser());
            newVCard.addProperty(field);
        }

        if (type != null) {
            builder.register(new AvatarFieldScribe());
            AvatarCustomField field = AvatarCustomField.create(type, imgId);
            newVCard.addProperty(field);
        }

        // A host implementing ShareResultListener gets the text and stays open; otherwise the
        // activity returns it as contact_vcard with RESULT_OK and finishes.
        if (getActivity() instanceof ShareResultListener) {
            ((ShareResultListener) getActivity()).onVCardReady(builder.go());
        } else {
            Intent intent = new Intent();
            intent.putExtra("contact_vcard", builder.go());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_details_share, container, false);
        setHasOptionsMenu(true);
        // The lookup key selects the contact whose vCard is exported; contact_id, read later in
        // bindContact, is a separate argument.
        String lookupKey = getArguments().getString("contact_lookup_key");

        // Without a key only a toast is shown, and the returned view stays unbound.
        if (TextUtils.isEmpty(lookupKey)) {
            Toast.makeText(getActivity(), "Missing contact lookup key", Toast.LENGTH_LONG).show();
        } else {

            String vcard = null;
            // Appending the lookup key to CONTENT_VCARD_URI makes the provider export that contact
            // as vCard text.
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
            try {
                AssetFileDescriptor fd = getActivity().getContentResolver().openAssetFileDescriptor(lookupUri, "r");
                if (fd != null) {
                    FileInputStream fis = fd.createInputStream();
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // The export is copied in 1024-byte chunks until read returns -1, so
                        // vCards of any length are read in full.
                        byte[] buf = new byte[1024];
                        int n;
                        while ((n = fis.read(buf)) != -1) {
                            bos.write(buf, 0, n);
                        }

                        byte[] bArray = bos.toByteArray();
                        // Bytes are decoded with the platform default charset.
                        vcard = new String(bArray);
                    } finally {
                        fis.close();
                    }
                }
            } catch (FileNotFoundException e) {
                Logger.ErrorLogger.error("Vcard for the contact " + lookupKey + " not found", e);
            } catch (IOException e) {
                Logger.ErrorLogger.error("Problem creating stream from the assetFileDescriptor.", e);
            }

            // Any read failure leaves vcard null or empty, so nothing is bound and the list has no
            // adapter.
            if (!TextUtils.isEmpty(vcard)) {
                VCardReader parser = new VCardReader(vcard);
                try {
                    // Only the first card in the export is read.
                    VCard cd = parser.readNext();
                    bindContact(rootView, cd);
                    parser.close();
                } catch (IOException ex) {
                    Logger.ErrorLogger.error(ex);
                }

            }
        }

        return rootView;
    }

    /**
     * Lets a host activity receive the finished vCard directly instead of through setResult and
     * finish.
     */
    public interface ShareResultListener {
        void onVCardReady(String vCard);
    }
}
