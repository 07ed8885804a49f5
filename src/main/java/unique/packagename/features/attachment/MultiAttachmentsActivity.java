/*
 * Lets the user review a batch of media attachments for one chat, add more from the camera, the
 * video recorder or a picker, crop, rotate, delete and caption them, then send each one as a saved
 * event. One attachments list is shared by the thumbnail grid adapter and the pager adapter, and
 * every change to it is pushed to both. onCreate fills the list from the launch intent or from
 * saved state; onActivityResult appends items for request codes 4, 2 and 5. cameraUri and videoUri
 * must be set before their capture activities return, and they are kept in saved state along with
 * the list. sendAttachments writes a thumbnail per item and saves its event on a background thread
 * while the activity finishes at once.
 */
package unique.packagename.features.attachment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import androidx.fragment.app.FragmentActivity;
import app.ui.BaseActivity;
import app.attachment.ui.AttachmentThumbAdapter;
import app.attachment.ui.CaptionWatcher;
import app.attachment.ui.CropCancelListener;
import app.attachment.ui.CropConfirmListener;
import app.attachment.ui.DeleteAttachmentsListener;
import app.attachment.ui.MultiAttachmentPagerAdapter;
import app.attachment.ui.PageChangeListener;
import app.attachment.ui.PagerNavigatorImpl;
import app.attachment.ui.SendClickListener;
import l.a.g0.groupchat.GroupChatThreadLoader;
import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Screen state is held in public fields so the listener classes constructed with this activity can
 * reach it.
 */
public class MultiAttachmentsActivity extends BaseActivity {
    /**
     * The same list object is handed to both adapters in onCreate, after any restore has replaced
     * it. The send thread iterates it after finish has been called.
     */
    public ArrayList<MultiAttachmentModel> attachments = new ArrayList<>();
    public AttachmentThumbAdapter gridAdapter;
    /**
     * Set by captureImage before the camera starts with request code 2, and read back when that
     * result arrives. It is saved and restored so it survives recreation while the camera is in
     * front.
     */
    public Uri cameraUri;
    /**
     * Set by chooseVideoCapture from createOutputUri(2), so it is null when storage is unmounted
     * or the folder cannot be created.
     */
    public Uri videoUri;
    public MultiAttachmentPagerAdapter pagerAdapter;
    public TextView captionView;
    /**
     * Taken from the "type" extra, default 0. Values 3 and 4 pick how the subtitle is found, and
     * every sent event gets this value as its type.
     */
    public int attachmentType;
    public SipUri sipUri;
    /**
     * Copied into each sent event as replayEvent, and may be null when the extra is absent.
     */
    public EventData replayMessage;
    public ViewPager viewPager;
    public RelativeLayout cropBar;
    /**
     * May be null. In that case sendAttachments skips the display name, extension and number, and
     * leaves the state unchanged.
     */
    public Contact contact;


    /**
     * Decodes the media file through the image loader with no target size or options, and writes
     * the result as a JPEG at quality 90 to thumbUri. It runs on the send thread. A null decode is
     * logged and nothing is written.
     */
    public final void saveVideoThumbnail(MultiAttachmentModel model) {
        // create thumbnail of this frame.
        Bitmap myb = AppImageLoader.getInstance().loadImageSync(model.fileUri.getPath(), (ImageSize) null, (DisplayImageOptions) null);
        if (myb == null) {
            Log.e("MultiAttachmentActivity", "error when creating thumbnail for video");
            return;
        }
        File f = new File(model.thumbUri.getPath());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            myb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            Log.e("MultiAttachmentActivity", "error when creating thumbnail for video", e);
        }
    }

    // return the URI where we will stream the video.
    public Uri createOutputUri(int mediaType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File mediaStorageDir = new File(StorageUtils.getHiddenFilePath("attachments/"));
            // The hidden attachments folder is created only when it is missing, and a failed
            // creation ends with null.
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }
            // The name is built from the current time to the second, in the form
            // VID_yyyyMMdd_HHmmss.mp4.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File mediaFile;

            if (mediaType == 2) {
                mediaFile = new File(mediaStorageDir, "VID_" + timeStamp + ".mp4");

                // FileProvider turns the file path into a content URI under this authority, which
                // the recorder app receives as its output target.
                return FileProvider.getUriForFile(this, "com.netlive.pbx.provider", mediaFile);
            }
        }
        return null;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 4) {
                if (data != null) {
                    ArrayList<Uri> temp = data.getParcelableArrayListExtra("multi_uris");
                    if (temp != null) {
                        for (Uri uri : temp) {
                            MultiAttachmentModel newItem = new MultiAttachmentModel(asContext(), uri);
                            attachments.add(newItem);
                        }
                    }
                }
            } else if (requestCode == 2) {
                MultiAttachmentModel newItem = new MultiAttachmentModel(asContext(), cameraUri);
                attachments.add(newItem);
            } else if (requestCode == 5) {
                MultiAttachmentModel newItem = new MultiAttachmentModel(asContext(), videoUri);
                attachments.add(newItem);
            }

            // Both adapters are handed the current list before being notified, so each shows the
            // newly appended items.
            gridAdapter.attachments = attachments;
            gridAdapter.notifyDataSetChanged();
            pagerAdapter.attachments = attachments;
            pagerAdapter.notifyDataSetChanged();
            // Uses size, one past the last index, which ViewPager clamps to the last page, so the
            // newest item is shown.
            viewPager.setCurrentItem(attachments.size());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("MultiAttachmentActivity", "onCreate");
        setContentView(R.layout.multi_image_capture);
        contact = getIntent().getParcelableExtra("contact");

        captionView = findViewById(R.id.caption);

        replayMessage = getIntent().getParcelableExtra("replay_message");
        attachmentType = getIntent().getIntExtra("type", 0);
        sipUri = getIntent().getParcelableExtra("EXTRA_SIP_URI");
        String uriToReturn = "";
        // On first launch the URIs come from the intent extra and null entries are skipped. On
        // recreation the saved list and capture URIs are restored instead.
        if (savedInstanceState == null) {
            ArrayList<Uri> uriListAttachments = getIntent().getParcelableArrayListExtra("EXTRA_LIST_ATTACHMENT_URIS");
            for (Uri fUri : uriListAttachments) {
                if (fUri != null) {
                    MultiAttachmentModel newItem = new MultiAttachmentModel(asContext(), fUri);
                    attachments.add(newItem);
                }
            }
        } else {
            attachments = savedInstanceState.getParcelableArrayList("SAVE_INSTANCE_LIST_ATTACHMENT_URIS");
            cameraUri = savedInstanceState.getParcelable("SAVE_INSTANCE_ATTACHMENT_URI");
            videoUri = savedInstanceState.getParcelable("SAVE_INSTANCE_VIDEO_ATTACHMENT_URI");
        }
        // Type 3 shows the contact name or number of sipUri, and type 4 shows the group thread's
        // name. Any other type leaves an empty subtitle.
        if (3 == attachmentType) {
            uriToReturn = resolveCaption();
        } else if (4 == attachmentType) {
            uriToReturn = GroupChatThreadLoader.getInstance().loadThread(asContext(), sipUri.getUser()).name;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(uriToReturn);
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            // The same item-size call with 4 is made in SpacingDecoration, and 4 is also the grid
            // span, so thumbnail width and padding agree.
            float itemWidth = MyFirebaseMessagingService.PushUtils.calculateItemSize(this, 4);
            gridAdapter = new AttachmentThumbAdapter(attachments, itemWidth, new PagerNavigatorImpl(this));
            RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(gridAdapter);
            recyclerView.addItemDecoration(new SpacingDecoration(this));
        }

        Button buttonSend = findViewById(R.id.send);
        Button buttonCancel = findViewById(R.id.cancel);

        if (buttonSend != null) {
            buttonSend.setOnClickListener(new SendClickListener(this));
        }

        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(new DeleteAttachmentsListener(this));
        }
        captionView.addTextChangedListener(new CaptionWatcher(this));
        // viewPager is assigned only here. onCreateOptionsMenu and onOptionsItemSelected read its
        // current item.
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new MultiAttachmentPagerAdapter(this.asContext(), attachments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new PageChangeListener(this));

        cropBar = findViewById(R.id.crop_bar);
        Button cropCancel = findViewById(R.id.crop_cancel);
        Button cropSave = findViewById(R.id.save);

        if (cropCancel != null) {
            cropCancel.setOnClickListener(new CropCancelListener(this));
        }

        if (cropSave != null) {
            cropSave.setOnClickListener(new CropConfirmListener(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_capture, menu);
        // Media type 3 is handled as video here and in sendAttachments, so crop and rotate are
        // hidden for it, as they are once the last item was removed.
        if (attachments.isEmpty() || attachments.get(viewPager.getCurrentItem()).mediaType == 3) {
            menu.findItem(R.id.image_crop).setVisible(false);
            menu.findItem(R.id.image_rotate).setVisible(false);
        }
        menu.findItem(R.id.image_delete).setVisible(!attachments.isEmpty());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.image_crop:
                // The page view is found by the tag "PagerAdapterItem" plus its position. If no
                // view carries that tag, crop does nothing.
                View view = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
                if (view != null) {
                    CropImageView crop = view.findViewById(R.id.image);
                    // Turns on the crop frame of that page's CropImageView and shows the bar whose
                    // buttons carry the crop save and cancel listeners.
                    crop.setCropEnabled(true);
                    cropBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.image_rotate:
                try {
                    ExifInterface exifInterface;
                    // Rotation rewrites only the EXIF orientation tag of the current file. No
                    // pixels change, and the page is reloaded afterwards.
                    exifInterface = new ExifInterface(attachments.get(viewPager.getCurrentItem()).fileUri.getPath());


                    int code = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // Orientation cycles undefined or normal to 90, 90 to 180, 180 to 270, and 270
                    // back to normal. For example, tag 6 (rotate 90) becomes 3 (rotate 180). Flip
                    // and transpose values stay as they are, yet the attributes are still saved
                    // and the page reloaded.
                    switch (code) {
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                            break;
                        default:
                            break;
                    }
                    // Writes the tag back into the file. An IOException here or when opening the
                    // file is logged, and the page is not reloaded.
                    exifInterface.saveAttributes();
                    View v = viewPager.findViewWithTag("PagerAdapterItem" + viewPager.getCurrentItem());
                    if (v != null) {
                        pagerAdapter.loadImage(v, viewPager.getCurrentItem());
                    }
                } catch (IOException e) {
                    Log.e("MultiAttachmentActivity", "error with rotate image", e);
                }
                break;
            case R.id.image_delete:
                // The current index is read anew before the removal, so each read points at the
                // same item. The file is deleted first, and for type 3 its thumbnail file as well.
                File file = new File(attachments.get(viewPager.getCurrentItem()).fileUri.getPath());
                file.delete();
                if (attachments.get(viewPager.getCurrentItem()).mediaType == 3) {
                    File videoFile = new File(attachments.get(viewPager.getCurrentItem()).thumbUri.getPath());
                    videoFile.delete();
                }
                // After removal both adapters get the shorter list, and the menu is rebuilt so
                // crop, rotate and delete match what is now shown.
                attachments.remove(viewPager.getCurrentItem());
                gridAdapter.setAttachments(attachments);
                pagerAdapter.setAttachments(attachments);
                invalidateOptionsMenu();
                break;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("SAVE_INSTANCE_LIST_ATTACHMENT_URIS", attachments);
        outState.putParcelable("SAVE_INSTANCE_ATTACHMENT_URI", cameraUri);
        outState.putParcelable("SAVE_INSTANCE_VIDEO_ATTACHMENT_URI", videoUri);
        super.onSaveInstanceState(outState);
    }


    @Override
    public String getActionBarTitle() {
        return getResources().getString(R.string.vippie_share);
    }

    /**
     * Prefers the stored contact's name for sipUri, then normalizedNumber, then the URI's user
     * part. For example, with no contact and an empty normalizedNumber, the user part is returned.
     */
    public String resolveCaption() {
        ContactRepositoryRef contactRepository = StringUtil.provider;
        Contact contact = ((ContactsDao) contactRepository).getContactForUri(sipUri.toFormattedUri());
        if (contact != null) {
            return contact.name;
        }
        if (TextUtils.isEmpty(sipUri.normalizedNumber)) {
            return sipUri.getUser();
        } else {
            return sipUri.normalizedNumber;
        }
    }


    /**
     * send images and exit activity
     */
    public final void sendAttachments() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (MultiAttachmentModel model : attachments) {
                    EventData eventData;
                    String iCaption;
                    // Type 3 items get a thumbnail decoded from the video. All others get a scaled
                    // image thumbnail. In both cases the caption is stored under "data5".
                    if (model.mediaType == 3) {
                        saveVideoThumbnail(model);
                        eventData = VideoAttachmentEventData.create(sipUri.toFormattedUri(), model.fileUri.getPath());
                        iCaption = model.caption;
                        eventData.extraData.put("data5", iCaption);
                    } else {
                        saveImageThumbnail(model);
                        eventData = ImageAttachmentEventData.create(sipUri.toFormattedUri(), model.fileUri.getPath());
                        iCaption = model.caption;
                        eventData.extraData.put("data5", iCaption);
                    }
                    // Display name, extension and number are copied only when a contact was passed
                    // in. With login and extension the chat's URI holds the extension as user and the
                    // login as display name, and the number is the login, as for the chat's other events.
                    if (contact != null) {
                        eventData.setDisplayName(contact.name);
                        eventData.extension = sipUri.normalizedNumber;
                        eventData.setNumber(contact.getVisiblePhoneList().size() > 1 ? sipUri.displayName : sipUri.normalizedNumber);
                    }

                    eventData.type = attachmentType;
                    eventData.replayEvent = replayMessage;
                    // State -2 is set only when the contact's default phone is present and
                    // verified. Otherwise the state keeps whatever create set.
                    if (contact != null && contact.getDefaultPhone() != null && contact.getDefaultPhone().verified) {
                        eventData.state = -2;
                    }

                    // Each event is saved separately, in list order.
                    eventData.saveAsNew(asContext());
                }
            }
        }).start();

        setResult(RESULT_OK);
        finish();
    }


    /**
     * Show AlertDialog with user choices.
     */
    public final void showSourceDialog() {
        // The three items are shown as image, video and gallery, and indices 0, 1 and 2 are mapped
        // to the matching static helpers.
        new AlertDialog.Builder(this).setTitle(getString(R.string.image_source_dialog)).setItems(new CharSequence[]{getString(R.string.image_attachment), getString(R.string.video_attachment), getString(R.string.gallery_attachment)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        chooseImageCapture(MultiAttachmentsActivity.this);
                        break;
                    case 1:
                        chooseVideoCapture(MultiAttachmentsActivity.this);
                        break;
                    case 2:
                        chooseGalleryPick(MultiAttachmentsActivity.this);
                        break;
                }
            }
        }).show();
    }

    /**
     * Open camera for capturing a picture
     */
    public final void captureImage() {
        // The photo always goes to one fixed name, tmp_sms_img.jpg, under the external storage
        // root. Its URI is kept in cameraUri for the code 2 result.
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photo = new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg");
        cameraUri = FileProvider.getUriForFile(this, "com.netlive.pbx.provider", photo);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        try {
            startActivityForResult(captureIntent, 2);
        } catch (ActivityNotFoundException e) {
            Log.e("MultiAttachmentActivity", " error with start camera intent", e);
        }
    }

    /**
     * Open Gallery for selecting photo from gallery
     */
    public final void pickFromGallery() {
        try {
            Intent intent = new Intent(MultiAttachmentsActivity.this, MediaPickerActivity.class);

            if (pagerAdapter != null) {
                Bundle bundle = new Bundle();
                // The picker limit is 9 minus the pages already present. For example, 3
                // attachments allow 6 more. No limit is passed if pagerAdapter is still null.
                bundle.putInt("max_items", 9 - pagerAdapter.getCount());
                intent.putExtras(bundle);
            }

            // Request code 4 leads onActivityResult to read the "multi_uris" list.
            startActivityForResult(intent, 4);

        } catch (ActivityNotFoundException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * Open camera for capture video
     */
    public static void chooseVideoCapture(MultiAttachmentsActivity activity) {
        // videoUri may be null here, and the intent then carries a null output.
        // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 10. Request code 5 picks the
        // videoUri branch on return.
        activity.videoUri = activity.createOutputUri(2);

        Intent cameraRecorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        cameraRecorderIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        cameraRecorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, activity.videoUri);
        try {
            activity.startActivityForResult(cameraRecorderIntent, 5);
        } catch (ActivityNotFoundException e) {
            Log.e("MultiAttachmentActivity", " error with start video intent", e);
        }
    }

    /**
     * These static helpers only forward to instance methods. The source dialog uses this one,
     * chooseGalleryPick and chooseVideoCapture.
     */
    public static void chooseImageCapture(MultiAttachmentsActivity activity) {
        activity.captureImage();
    }

    public static void chooseGalleryPick(MultiAttachmentsActivity activity) {
        activity.pickFromGallery();
    }

    /**
     * Forwards to sendAttachments, which also finishes the activity.
     */
    public static void sendAll(MultiAttachmentsActivity activity) {
        activity.sendAttachments();
    }

    public static void openSourceDialog(MultiAttachmentsActivity activity) {
        activity.showSourceDialog();
    }

    /**
     * Keys must match those read in onCreate. uriList is iterated on first launch, and sipUrl is
     * read when sending and for types 3 and 4.
     */
    public static Intent createIntent(FragmentActivity activity, ArrayList<Uri> uriList, SipUri sipUrl, int type, EventData replayMessage, Contact contact) {
        Intent intent = new Intent(activity, MultiAttachmentsActivity.class);
        intent.putParcelableArrayListExtra("EXTRA_LIST_ATTACHMENT_URIS", uriList);
        intent.putExtra("EXTRA_SIP_URI", sipUrl);
        intent.putExtra("type", type);
        intent.putExtra("replay_message", replayMessage);
        intent.putExtra("contact", contact);
        return intent;
    }

    /**
     * Synchronized on the activity. Writes the bitmap as a JPEG at quality 100 over the file at
     * the URI's path. Errors are logged, not thrown, and the stream is closed in finally.
     */
    public final synchronized void saveBitmap(Uri uri, Bitmap bitmap) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(uri.getPath());
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        } catch (Exception e) {
            Log.e("MultiAttachmentActivity", "problem with saving bitmap", e);
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Log.e("MultiAttachmentActivity", "problem with saving bitmap", e);
                }
            }
        }
    }

    /**
     * The target size is 30 percent of the display in each direction. For example, a 1080 by 1920
     * display gives 324 by 576. The image is loaded with exactlyOptions and written as a JPEG at
     * quality 50 to thumbUri.
     */
    public final void saveImageThumbnail(MultiAttachmentModel model) {
// create thumbnail of the image.
        File f = new File(model.thumbUri.getPath());
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float thumbnailSize = 0.3f;
        ImageSize targetThumbnailSize = new ImageSize((int) (size.x * thumbnailSize), (int) (size.y * thumbnailSize));

        Bitmap myb = AppImageLoader.getInstance().loadImageSync(model.fileUri.getPath(), targetThumbnailSize, AppImageLoader.exactlyOptions);


        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // A null decode makes this call throw. The catch below logs it, and no image data is
            // written.
            myb.compress(Bitmap.CompressFormat.JPEG, 50, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("MultiAttachmentActivity", "error when creating thumbnail for image", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e("MultiAttachmentActivity", "error when creating thumbnail for image", e);
                }
            }
        }
    }

    public interface AttachmentListener {
    }

    /**
     * Gives every grid item the same horizontal margin, and a vertical offset that centres the
     * thumbnail within the recycler's height.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        public int margin;
        public int verticalOffset;

        public SpacingDecoration(Context context) {
            final Resources resources = context.getResources();
            margin = resources.getDimensionPixelSize(R.dimen.recycler_margin);
            DisplayMetrics displayMetrics = asContext().getResources().getDisplayMetrics();
            // The recycler height is divided by density before the thumbnail width is subtracted,
            // and the difference is multiplied back by density below.
            final float recyclerHeight = context.getResources().getDimension(R.dimen.recycler_height) / displayMetrics.density;
            float thumbnailWidth = MyFirebaseMessagingService.PushUtils.calculateItemSize(MultiAttachmentsActivity.this, 4);
            float offset = (recyclerHeight - thumbnailWidth) / 2;
            // Converts the offset with the display density. Example: height 100, width 80 and density 2
            // give offset 10 and verticalOffset round(2 x 10) = 20.
            verticalOffset = Math.round(displayMetrics.density * offset);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets margin on the left and right and verticalOffset on the top and
            // bottom, so neighbouring thumbnails sit two margins apart.
            outRect.set(margin, verticalOffset, margin, verticalOffset);
        }
    }


}
