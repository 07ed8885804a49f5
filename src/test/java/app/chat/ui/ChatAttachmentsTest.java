/*
 * Opens a one-to-one chat with a freshly synced contact and sends attachments through it as a user
 * would: by holding the record button, or by choosing a cell in the attach menu's picker. After a
 * pick, the test answers the started activity with the result the device would give. Sent items
 * are found among the fragment's queued events by subtype, and each test checks the event's peer,
 * dirty flag and payload. Setup clears FileProvider's root cache and installs a contacts provider
 * that serves vCards, so uris and contact exports resolve against this test's own files and data
 * rows.
 */
package app.chat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unique.packagename.TestSupport.await;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvatra.contacts.Phone;
import com.netlive.pbx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import app.messages.picker.MessageActionPickerFragment;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.TestContactsProvider;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.messages.MessagesFragmentActivity;

/**
 * Attachments sent from the 1:1 chat (4.4–4.8): the record button, and the attach menu's picker
 * whose choice starts the source; the test answers that source as the device would. (4.6, the
 * location, is MapActivityTest.chatSendsPickedLocation.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatAttachmentsTest {

    /**
     * The synced user the chat is opened with; sent events must carry this login as their number.
     */
    Store.Account peer;
    /**
     * The shared-photo tests rebuild it with a share extra, replacing the one from setup.
     */
    MessagesFragmentActivity chat;

    @Before
    public void openChat() throws Exception {
        // FileProvider keeps its roots in a static cache, which would name the last test's folders
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Registered under the platform contacts authority, so contact exports resolve to the
        // vCard built at the end of this class.
        Robolectric.setupContentProvider(VCardContactsProvider.class, ContactsContract.AUTHORITY);
        TestSupport.signIn();
        peer = TestSupport.newUser("Ann");
        TestSupport.syncContacts(); // Ann is a synced contact with her login and extension
        // Microphone, storage and camera are granted, so no source is refused for lack of a
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA");
        chat = Robolectric.buildActivity(MessagesFragmentActivity.class, MessagesFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), new Phone(peer.login, "", 2, "", false), null)).setup().get();
        // Runs work the chat posted while opening, before a test acts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attach menu, then the picker's cell of the given position; returns what the chat started. */
    Intent pick(int position) {
        shadowOf(chat).clickMenuItem(R.id.action_messages_attachment);
        shadowOf(Looper.getMainLooper()).idle();
        MessageActionPickerFragment picker = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageActionPickerFragment) picker = (MessageActionPickerFragment) f;
        }
        // Measuring and laying out the grid at 1080 × 600 makes it bind view holders for its
        // cells; findViewHolderForAdapterPosition returns null for a position with no bound
        // holder.
        RecyclerView grid = picker.getView().findViewById(R.id.list);
        grid.measure(0, 0);
        grid.layout(0, 0, 1080, 600);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Positions used below: 1 starts the camera, 4 the contacts list, 5 a document chooser.
        return shadowOf(chat).getNextStartedActivityForResult().intent;
    }

    /**
     * Delivers RESULT_OK with the given data as the result of the started intent, then idles so
     * the chat finishes handling it.
     */
    void answer(Intent started, Intent result) {
        shadowOf(chat).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first queued event of the subtype, or null while none is queued, which lets
     * await poll on it.
     */
    static EventData queued(int subType) {
        for (EventData e : MessagesFragmentTest.events()) {
            if (e.subType == subType) return e;
        }
        return null;
    }

    /**
     * A single-pointer event at x, with y fixed at 10; recycled after dispatch, since obtained
     * events come from a pool.
     */
    static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void heldRecordButtonSendsWavVoiceNote() throws Exception {
        // the microphone delivers its samples (bytes of 7) at about the rate they would come in
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // 88200 bytes per second is 44100 samples of two bytes, the rate the header
                    // below declares; a read of 4096 bytes sleeps 4096 × 1000 / 88200 = 46 ms, and
                    // a tiny read sleeps at least 1 ms.
                    Thread.sleep(Math.max(1, size * 1000L / 88200));
                } catch (InterruptedException e) {
                    // An interrupted sleep makes the read return 0 bytes instead of filling the
                    // buffer.
                    return 0;
                }
                java.util.Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        BaseMessagesFragment fragment = MessagesFragmentTest.fragment(chat);
        View record = chat.findViewById(R.id.btn_message_rec_voice);
        touch(record, MotionEvent.ACTION_DOWN, 600);
        // State 1 right after the press means recording has begun; the output file is read now
        // because the next press replaces it.
        assertEquals(1, fragment.audioRecorder.state);
        File wav = fragment.audioRecorder.outputFile;
        // Held for at least a second of recorded audio; the release comes at x 590, only 10 px
        // left of the press.
        await(() -> fragment.audioRecorder.getDurationSeconds() >= 1);
        touch(record, MotionEvent.ACTION_UP, 590);

        EventData note = queued(4);
        assertTrue(note.isDirty());
        assertEquals(peer.login, note.number);
        assertEquals(wav.getName(), note.getData("data2") + note.getData("data3"));
        // The 44-byte header: RIFF and WAVE at offsets 0 and 8, format at 20, channels at 22,
        // sample rate at 24, bits per sample at 34 and data length at 40.
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("RIFFWAVE", new String(header, 0, 4) + new String(header, 8, 4));
            assertEquals(1, h.getShort(20)); // PCM
            assertEquals(1, h.getShort(22)); // mono
            assertEquals(44100, h.getInt(24));
            assertEquals(16, h.getShort(34));
            // The data length must equal the file size minus the 44 header bytes, so it matches
            // the samples actually written.
            assertEquals(in.length() - 44, h.getInt(40));
            assertEquals(7, in.read()); // the recorded PCM follows
        }

        // the next note records to a file of its own; released 500 px or more to the left, it is dropped
        touch(record, MotionEvent.ACTION_DOWN, 600);
        assertFalse(wav.equals(fragment.audioRecorder.outputFile));
        await(() -> fragment.audioRecorder.getDurationSeconds() >= 1);
        // 550 px left of the press at 600, so this note is dropped and the count stays at the
        // first note's 1.
        touch(record, MotionEvent.ACTION_UP, 50);
        assertEquals(1, MessagesFragmentTest.events().size());
        // with the microphone busy a press records nothing, and its release does not send the cancelled note
        ((android.media.AudioManager) chat.getSystemService(android.content.Context.AUDIO_SERVICE))
                .setMode(android.media.AudioManager.MODE_IN_CALL);
        // The audio mode was set to in-call just above; the same press and release that sent the
        // first note must now send nothing.
        touch(record, MotionEvent.ACTION_DOWN, 600);
        touch(record, MotionEvent.ACTION_UP, 590);
        assertEquals(1, MessagesFragmentTest.events().size());
    }

    @Test
    public void cameraPhotoIsReviewedAndSentAsImage() throws Exception {
        // Cell 1 starts an image capture, and the test fills the output uri itself.
        Intent camera = pick(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // Writes a 640 × 480 blue JPEG at quality 90 to the uri the chat asked for, through the
        // content resolver, as a camera app would.
        try (OutputStream out = chat.getContentResolver().openOutputStream(output)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty: the photo is found at the output uri, not in the result.
        answer(camera, new Intent());

        // A photo goes to a review screen first; the image event is queued only after send is
        // pressed there.
        Intent review = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MultiAttachmentsActivity.class.getName(), review.getComponent().getClassName());
        MultiAttachmentsActivity multi = Robolectric.buildActivity(MultiAttachmentsActivity.class, review)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        multi.findViewById(R.id.send).performClick();
        // Polled, because the image event shows up in the queue only some time after send returns.
        await(() -> queued(2) != null);
        assertEquals(peer.login, queued(2).number);
        assertTrue(queued(2).isDirty());
    }

    /** 11.6 / 5.7: a photo shared into the chat is cropped, then queued as an image. */
    @Test
    public void sharedPhotoIsCroppedAndSentAsImage() throws Exception {
        // Only this uri is handed to the chat; the file is not written, and the crop below is
        // answered without reading it.
        Uri photo = Uri.fromFile(new File(chat.getCacheDir(), "shared.jpg"));
        // A share extra on the launch intent makes the chat start the crop activity while it
        // opens.
        chat = Robolectric.buildActivity(MessagesFragmentActivity.class, MessagesFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), new Phone(peer.login, "", 2, "", false), null)
                .putExtra(Intent.EXTRA_STREAM, photo)).setup().get();
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers the crop with its own destination uri, as a cropper that wrote there would.
        answer(crop, new Intent().setData(Uri.parse(crop.getStringExtra("destinationImageUri"))));

        EventData photoEvent = MessagesFragmentTest.events().get(0);
        assertEquals(2, photoEvent.subType); // an image, not a voice note
        assertEquals(peer.login, photoEvent.number);
    }

    /** A photo shared by another app as a content uri (no file path) is cropped from that uri. */
    @Test
    public void sharedContentPhotoIsCroppedFromItsUri() throws Exception {
        File file = new File(android.os.Environment.getExternalStorageDirectory(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // A content uri through the app's file provider, so the chat gets no file path from it.
        Uri photo = FileProvider.getUriForFile(chat, "com.netlive.pbx.provider", file);
        chat = Robolectric.buildActivity(MessagesFragmentActivity.class, MessagesFragmentActivity.createIntent(
                RuntimeEnvironment.getApplication(), new Phone(peer.login, "", 2, "", false), null)
                .putExtra(Intent.EXTRA_STREAM, photo)).setup().get();
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The crop request names the shared uri as its source, unchanged.
        assertEquals(photo.toString(), crop.getStringExtra("sourceImageUri"));
    }

    @Test
    public void pickedContactIsSentAsVCardWithTheTickedFields() throws Exception {
        // The helper returns the raw contact id, and the e-mail row below is tied to it.
        long carl = TestSupport.addPhoneBookContact("Carl", "+55 21 5555-0000");
        ContentValues mail = new ContentValues();
        mail.put("raw_contact_id", carl);
        mail.put("mimetype", "vnd.android.cursor.item/email_v2");
        mail.put("data1", "carl@example.com");
        chat.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, mail);

        Intent contacts = pick(4);
        assertEquals(ContactsFragmentActivity.class.getName(), contacts.getComponent().getClassName());
        // The lookup key is the id as text, because the vCard provider uses the uri's last segment
        // as the contact_id.
        answer(contacts, new Intent().putExtra("contact_id", carl).putExtra("contact_lookup_key", String.valueOf(carl)));
        Intent share = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(CreateVcardFromContactActivity.class.getName(), share.getComponent().getClassName());

        CreateVcardFromContactActivity activity = Robolectric.buildActivity(CreateVcardFromContactActivity.class, share)
                .setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        app.contacts.share.ContactShareFragment fragment = (app.contacts.share.ContactShareFragment)
                activity.getSupportFragmentManager().getFragments().get(0);
        // Two tickable fields; unticking index 1 leaves only the phone to send.
        assertEquals(2, fragment.getListView().getCount());
        fragment.getListView().setItemChecked(1, false); // the e-mail
        shadowOf(activity).clickMenuItem(R.id.send);

        // Send finishes the share screen and queues the card without any idling.
        assertTrue(activity.isFinishing());
        EventData card = queued(5);
        assertTrue(card.isDirty());
        String vcard = card.getData("data1");
        // Each assertion passes the card as its message, so a failure prints the whole text.
        assertTrue(vcard, vcard.contains("FN:Carl"));
        assertTrue(vcard, vcard.contains("+55 21 5555-0000"));
        assertFalse(vcard, vcard.contains("carl@example.com"));
    }

    @Test
    public void contactWithoutANameIsSentAsVCard() throws Exception {
        long dan = TestSupport.addPhoneBookContact("Dan", "+55 21 5555-0001");
        // Removing the name data row means the provider writes no FN line for Dan.
        chat.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, "raw_contact_id=? AND mimetype=?",
                new String[] {String.valueOf(dan), "vnd.android.cursor.item/name"});

        answer(pick(4), new Intent().putExtra("contact_id", dan).putExtra("contact_lookup_key", String.valueOf(dan)));
        CreateVcardFromContactActivity activity = Robolectric.buildActivity(CreateVcardFromContactActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.send);

        assertTrue(activity.isFinishing());
        String vcard = queued(5).getData("data1");
        assertTrue(vcard, vcard.contains("+55 21 5555-0001"));
    }

    @Test
    public void pickedDocumentIsQueuedAndAnUnreadableOneRefused() throws Exception {
        File doc = new File(android.os.Environment.getExternalStorageDirectory(), "report.pdf");
        try (FileOutputStream out = new FileOutputStream(doc)) {
            out.write(new byte[1234]);
        }
        // Cell 5 starts a chooser, and the GET_CONTENT request is inside it as EXTRA_INTENT.
        Intent chooser = pick(5);
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // Answered with a file provider uri for the 1234-byte file, whose name and size reach the
        // event.
        answer(chooser, new Intent().setData(FileProvider.getUriForFile(chat, "com.netlive.pbx.provider", doc)));

        EventData file = queued(6);
        assertTrue(file.isDirty());
        assertEquals(peer.login, file.number);
        assertEquals("report.pdf", file.getData("data5"));
        assertEquals(1234, file.size);

        // An authority with no provider behind it cannot be opened, so the chat shows the failure
        // toast and queues nothing more.
        answer(pick(5), new Intent().setData(Uri.parse("content://nobody.example/doc/1")));
        assertEquals(chat.getString(R.string.share_document_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, MessagesFragmentTest.events().size());
    }

    /** The contacts provider with the vCard view (contacts/as_vcard/<lookup key>) the real one has. */
    public static class VCardContactsProvider extends TestContactsProvider {
        /**
         * Serves contacts/as_vcard/<key> by querying the data rows whose contact_id equals the
         * uri's last segment; the mode argument is ignored.
         */
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            try (Cursor c = query(ContactsContract.Data.CONTENT_URI, new String[] {"mimetype", "data1"},
                    "contact_id=?", new String[] {uri.getLastPathSegment()}, null)) {
                // Each row adds one property by its mimetype suffix: FN for the name, TEL for a
                // phone, EMAIL for an e-mail; other rows are skipped, so a contact without a name
                // row gets no FN line.
                while (c.moveToNext()) {
                    String type = c.getString(0);
                    if (type.endsWith("/name")) card.append("FN:").append(c.getString(1)).append("\r\n");
                    if (type.endsWith("/phone_v2")) card.append("TEL;TYPE=CELL:").append(c.getString(1)).append("\r\n");
                    if (type.endsWith("/email_v2")) card.append("EMAIL;TYPE=HOME:").append(c.getString(1)).append("\r\n");
                }
            }
            card.append("END:VCARD\r\n");
            try {
                // Each call writes a new temporary file; the card goes out as UTF-8, handed back
                // read-only with an unknown length.
                File file = File.createTempFile("contact", ".vcf");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(card.toString().getBytes("UTF-8"));
                }
                return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                        AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (java.io.IOException e) {
                // openAssetFile here declares no IOException, so a write failure is rethrown as
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    }
}
