/*
 * Receives content shared from other apps and lets the user choose where to send it: a recent
 * thread, a group chat, or a contact. handleIntent turns an ACTION_SEND or ACTION_SEND_MULTIPLE
 * intent into a map from URI to MIME type, or keeps shared plain text. When a target is picked, a
 * ShareAttachmentsTask is started on a new thread with that map. The matching conversation screen
 * is then opened, with any text as an extra, and this activity finishes. The create*EventData
 * methods each copy one shared URI into the hidden attachments folder under a time-based name and
 * wrap it as an outgoing event.
 */
package unique.packagename.messages.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipFormattedUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.chat.ui.ContactPickerActivity;
import app.chat.ui.MessageThreadsFragment;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.contacts.list.BaseContactsFragment;
import app.contacts.list.PickVippieContactsFragment;
import app.messages.share.ShareAttachmentsTask;
import app.messages.share.ShareDocumentFailedToast;

import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.messages.GroupChatActivity;
import unique.packagename.messages.MessagesFragmentActivity;
import unique.packagename.messages.model.MsgThreadsFilter;
import unique.packagename.messages.model.MsgThreadsPickMode;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class ShareMessagesActivity extends ContactPickerActivity implements MessageThreadsFragment.EventSelectionListener, BaseContactsFragment.LookupSelectionListener {

    /**
     * Filled only by handleIntent; a MIME type value can be null when no type could be found for a
     * file.
     */
    public Map<Uri, String> uriMimeTypes = new HashMap<>();
    /**
     * Set only for ACTION_SEND without a stream, and passed on as EXTRA_PLAIN_TEXT_ATTACHMENT to
     * whichever conversation is opened.
     */
    public String plainTextAttachment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    public List<TabSpec> createTabs() {
        List<TabSpec> tabs = new ArrayList<>();
        MessageThreadsFragment frag = MessageThreadsFragment.newInstance(MsgThreadsFilter.RECENT, MsgThreadsPickMode.SINGLE, false);
        tabs.add(new TabSpec(frag, R.string.forward_tab_recent, R.drawable.ic_recents_selected));
        frag = MessageThreadsFragment.newInstance(MsgThreadsFilter.GROUP_CHAT, MsgThreadsPickMode.SINGLE, false);
        tabs.add(new TabSpec(frag, R.string.forward_tab_gc, R.drawable.tab_messages));
        PickVippieContactsFragment contactFragment = PickVippieContactsFragment.newInstance(ContactsFilter.BUDDY, ContactPickMode.PICK_CONTACT_ID, false);
        tabs.add(new TabSpec(contactFragment, R.string.forward_tab_contact, R.drawable.tab_contacts));
        return tabs;
    }

    /**
     * A single shared stream is stored with the intent's own type, while a shared stream takes
     * precedence over text; any other action leaves both fields empty.
     */
    public void handleIntent(Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                String type = intent.getType();
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                uriMimeTypes.put(fileUri, type);
            } else {
                plainTextAttachment = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        } else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            String type = intent.getType();
            boolean typeWildcard = type.startsWith("*/");
            for (Uri fileUri : files) {
                String fileType = type;
                if (typeWildcard) {
                    // The content resolver is asked first; if it knows no type, the extension of
                    // the URI string is used, so ".../report.pdf" yields "pdf" and then
                    // "application/pdf".
                    fileType = asContext().getContentResolver().getType(fileUri);
                    if (fileType == null) {
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                        if (fileExtension != null) {
                            fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                        }
                    }
                }
                uriMimeTypes.put(fileUri, fileType);
            }
        }
    }

    @Override
    public void onLookupSelected(long contactId, String number) {
        ContactsDao dataProvider = (ContactsDao) StringUtil.provider;
        Contact selectedContact = dataProvider.getContactById(contactId);

        // The first phone not marked external is used as the send address; the contact's other
        // phones are ignored.
        Phone selectedPhone = null;
        for (Phone p : selectedContact.phones) {
            if (!p.external) {
                selectedPhone = p;
                break;
            }
        }
        // When the contact has no such phone, nothing is sent and the picker stays open.
        if (selectedPhone == null) {
            return;
        }
        SipFormattedUri address = selectedPhone.toFormattedUri();
        // The literal 3 is the same type value onEventSelected treats as a one-to-one
        // conversation; the attachment upload starts before the conversation screen opens.
        new Thread(new ShareAttachmentsTask(this, uriMimeTypes, address, 3)).start();
        Intent messageIntent = MessagesFragmentActivity.createIntent(this, selectedPhone, selectedContact);
        if (plainTextAttachment != null) {
            messageIntent.putExtra("EXTRA_PLAIN_TEXT_ATTACHMENT", plainTextAttachment);
        }
        startActivity(messageIntent);
        finish();
    }

    @Override
    public void onEventSelected(EventData event) {
        Intent messageIntent = null;
        String address = event.number;
        int type = event.getType();
        // The attachment task is started with the event's own type, so a group chat target (type
        // 4) sends to the group address.
        new Thread(new ShareAttachmentsTask(this, uriMimeTypes, event.toSipFormattedUri(), type)).start();
        // Type 3 opens a one-to-one conversation for the event's SIP address, and type 4 opens the
        // group chat for the event number.
        switch (type) {
            case 3:
                messageIntent = MessagesFragmentActivity.createIntent(this, event.toSipFormattedUri(), null);
                break;
            case 4:
                messageIntent = GroupChatActivity.createIntent(this, address);
                break;
        }
        if (plainTextAttachment != null) {
            messageIntent.putExtra("EXTRA_PLAIN_TEXT_ATTACHMENT", plainTextAttachment);
        }
        // CLEAR_TOP with NEW_TASK brings the conversation to the front, clearing activities above
        // it in its task.
        messageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(messageIntent);
        finish();
    }

    /**
     * Returns null when no file info can be read for the URI, after posting a failure toast
     * through runOnUiThread so this can be called off the UI thread.
     */
    public final EventData createFileEventData(Uri uri, String type, SipFormattedUri address) {
        StorageUtils.FileInfo fileInfo = StorageUtils.getFileInfo(asContext(), uri, type);
        if (fileInfo != null) {
            return FileEventData.createOutgoing(address, fileInfo);
        } else {
            runOnUiThread(new ShareDocumentFailedToast(this));
            return null;
        }
    }

    public final EventData createImageEventData(Uri uri, SipFormattedUri address) {
        // The image is copied to attachments/<time key>.jpg in the hidden storage folder, whatever
        // the source format.
        File image = new File(new File(StorageUtils.getHiddenFilePath("attachments/"), EventData.currentTimeKey() + ".jpg").getPath());
        StringBuilder thumbnailPath = new StringBuilder(image.getPath());
        // The last "/" becomes "/thumb_", so ".../attachments/123.jpg" gives the thumbnail path
        // ".../attachments/thumb_123.jpg" beside the image.
        thumbnailPath.replace(image.getPath().lastIndexOf("/"), image.getPath().lastIndexOf("/") + 1, "/thumb_");
        File thumb = new File(thumbnailPath.toString());
        try {
            StorageUtils.copyUriToFile(asContext(), uri, image);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            // The thumbnail is decoded at 70% of the screen size; a 1080x1920 display gives
            // 756x1344.
            int width = (int) (point.x * 0.7f);
            int height = (int) (point.y * 0.7f);
            ImageSize imageSize = new ImageSize(width, height);
            Bitmap bitmap = AppImageLoader.getInstance().loadImageSync(image.getPath(), imageSize, AppImageLoader.exactlyOptions);
            FileOutputStream out = new FileOutputStream(thumb);
            try {
                // JPEG quality 50 keeps the thumbnail small; the stream is closed in finally even
                // if compress fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
            } finally {
                out.close();
            }
            String uriPath = image.getPath();
            if (!uriPath.startsWith("file://")) {
                uriPath = "file://" + uriPath;
            }

            return ImageAttachmentEventData.create(address, uriPath);
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

    public final EventData createVideoEventData(Uri uri, SipFormattedUri address) {
        File video = new File(new File(StorageUtils.getHiddenFilePath("attachments/"), EventData.currentTimeKey() + ".mp4").getPath());
        try {
            StorageUtils.copyUriToFile(asContext(), uri, video);
            //generate thumbnail
            Bitmap bitmapthumb = AppImageLoader.getInstance().loadImageSync(video.getPath(), (ImageSize) null, (com.nostra13.universalimageloader.core.DisplayImageOptions) null);
            // "mp4" is swapped for "jpg", so "123.mp4" gets the thumbnail "thumb_123.jpg" in the
            // same folder.
            String thumbnail = ("thumb_" + video.getName()).replace("mp4", "jpg");
            FileOutputStream out = new FileOutputStream(new File(video.getParent(), thumbnail));
            try {
                bitmapthumb.compress(Bitmap.CompressFormat.JPEG, 50, out);
            } finally {
                out.close();
            }
            // Any IOException from copying or writing the thumbnail is logged and turns into a
            // null event.
            return VideoAttachmentEventData.create(address, video.getPath());
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

    public final EventData createAudioEventData(Uri uri, SipFormattedUri address) {
        // The audio is copied under a .wav name whatever its real format, and no thumbnail is
        // made.
        File audio = new File(new File(StorageUtils.getHiddenFilePath("attachments/"), EventData.currentTimeKey() + ".wav").getPath());
        try {
            StorageUtils.copyUriToFile(asContext(), uri, audio);
            return AudioAttachmentEventData.create(address, audio.getPath());
        } catch (IOException e) {
            Log.e("ShareMessagesActivity", "", e);
            return null;
        }
    }

}
