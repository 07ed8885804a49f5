/*
 * Full-screen pager for the image and video attachments (subtypes 2 and 3) that share one number,
 * opened with an EventData passed under "extra_data". Once storage permissions are granted, a
 * loader whose id is the event's type queries the matching events. onCursorLoaded then builds the
 * CursorPagerAdapter and jumps to the passed event, and each page change refreshes the counter,
 * toolbar and options menu. Menu actions forward, share, save, delete, star or use the shown
 * attachment. The assign action chains a contact picker and a crop activity, keeping state in
 * fields between the two results. Progress events from EventBus refresh the pager only between
 * onStart and onStop.
 */
package unique.packagename.features.attachment;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import app.util.AppUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import app.ui.BaseActivity;
import app.contacts.ContactCallback;
import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.events.groupchat.EventFactoryRegistry;
import app.attachment.ui.CursorPagerAdapter;
import app.policy.db.SqlPolicyStore;

import com.image.crop.CropImageActivity2;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.attachement.Progress;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.contacts.ContactsFragmentActivity;
import unique.packagename.contacts.model.ContactsFilter;
import unique.packagename.contacts.view.ContactPickMode;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.profile.MyProfileActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class AttachmentViewerActivity extends BaseActivity implements
    LoaderManager.LoaderCallbacks, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

  /**
   * Request codes for the two-step assign flow: the contact picker result launches the crop
   * activity, whose result comes back under the second code.
   */
  private static final int CONTACT_PICKER_REQUEST_CODE = 4;
  private static final int CROP_PICKER_REQUEST_CODE = 5;
  /**
   * Loader ids equal the event type passed to initLoader, so type 3 loads from the events thread
   * URI and type 4 from the group chat thread URI; any other type gets no loader.
   */
  private static final int LOADER_EVENTS = 3;
  private static final int LOADER_GROUP_EVENTS = 4;
  /**
   * Ids of the star toggle items, added at runtime in onCreateOptionsMenu and handled in
   * onOptionsItemSelected.
   */
  private static final int MENU_MARK_STAR = 2;
  private static final int MENU_MARK_UNSTAR = 3;

  public ViewPager viewPager;
  public CursorPagerAdapter pagerAdapter;
  public Toolbar toolbar;

  /**
   * Current EventData displayed
   */
  public EventData currentEvent;
  public TextView statusText;
  /**
   * Crop target, set when the crop activity is launched and read when its result arrives, where it
   * becomes the contact's background image.
   */
  public Uri outputUri;
  public ContactRepositoryRef contactSource;
  /**
   * Contact chosen in the picker; when the crop result is handled the lookup key is preferred over
   * the id, and an id of -1 means none was returned.
   */
  public String contactLookupKey;
  public Long contactId;

  /**
   * Stores the event under the key read back by onCreate, onCreateLoader, onPermissionsGranted and
   * onCursorLoaded; the extra must be present, since its type selects the loader.
   */
  public static void putEventExtra(Intent intent, ImageAttachmentEventData event) {
    intent.putExtra("extra_data", event);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.attachment_image_viewer);
    statusText = (TextView) findViewById(R.id.viewer_status_text);
    viewPager = (ViewPager) findViewById(R.id.viewpager);
    contactSource = StringUtil.provider;
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    androidx.appcompat.app.ActionBar bar = getSupportActionBar();
    if (bar != null) {
      bar.setDisplayHomeAsUpEnabled(true);
      bar.setHomeButtonEnabled(true);
    }

    final EventData data = getIntent().getParcelableExtra("extra_data");

    // The next and previous buttons are optional in the layout; each moves one page and rebuilds
    // the menu for the newly shown item.
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
          invalidateOptionsMenu();
        }
      });
    }

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
          invalidateOptionsMenu();
        }
      });
    }

    // A page change updates the counter and currentEvent, the star and options menu, and the
    // toolbar title for the new page.
    this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        handlePageSelected(AttachmentViewerActivity.this);
        invalidateOptionsMenu();
        updateToolbar();
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    String[] attachmentPermission =
        {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    // The cursor is loaded only with storage access. Otherwise the request (code 8) ends in
    // onPermissionsGranted, which starts the same loader, or in onPermissionsDenied, which closes
    // the viewer.
    if (AppUtils.hasPermissions(this, attachmentPermission)) {
      getSupportLoaderManager().initLoader(data.getType(), null, this);
    } else {
      AppUtils.requestPermissionsWithRationale(this, "We require Storage Permission.", 8,
          attachmentPermission);
    }
  }

  /**
   * Returns null; the toolbar title is set per page by updateToolbar.
   */
  @Override public String getActionBarTitle() {
    return null;
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    final EventData data = getIntent().getParcelableExtra("extra_data");
    // Both queries keep only subtypes 2 and 3, the image and video events that getAttachmentPath
    // handles, for the event's number, newest first; the type argument equals the loader id.
    switch (id) {
      case LOADER_EVENTS:
        return new CursorLoader(this, EventsContract.EventsColumns.eventsThreadUri,
            EventsContract.EventsColumns.eventsWithThreadsProjection,
            "type=? AND number=? AND subtype in (2,3)",
            new String[] {
                String.valueOf(3), data.number
            },
            "timestamp DESC"
        );
      case LOADER_GROUP_EVENTS:
        return new CursorLoader(this, EventsContract.GroupChat.groupChatThreadUri,
            EventsContract.EventsColumns.eventsWithThreadsProjection,
            "type=? AND number=? AND subtype in (2,3)",
            new String[] {
                String.valueOf(4), data.number
            },
            "timestamp DESC"
        );
      default:
        return null;
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    onCursorLoaded((Cursor) data);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // The adapter stays attached; only its cursor is dropped. An empty first load made none.
    if (pagerAdapter != null) {
      pagerAdapter.cursor = null;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.image_viewer_menu, menu);

    // Use current EventData type to override image and video options
    if (pagerAdapter != null) {
      EventData data = pagerAdapter.getEventData(viewPager.getCurrentItem());
      boolean isStarredItem = false;
      // With no event at the current position, the inflated menu is shown without any star item.
      if (data == null) {
        return super.onCreateOptionsMenu(menu);
      }

      isStarredItem = data.isStarred();
      // Exactly one star item is added, and its id tells onOptionsItemSelected whether a tap stars
      // or unstars; both share the same label.
      if (isStarredItem) {
        menu.add(Menu.NONE, MENU_MARK_UNSTAR, 0, R.string.viewer_menu_starred);
        menu.findItem(MENU_MARK_UNSTAR)
            .setIcon(R.drawable.ic_starred_message)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      } else {
        menu.add(Menu.NONE, MENU_MARK_STAR, 0, R.string.viewer_menu_starred);
        menu.findItem(MENU_MARK_STAR)
            .setIcon(R.drawable.ic_starred_message_off)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      // image_options_group is visible only for subtype 2, so it is hidden while a video is shown.
      menu.setGroupVisible(R.id.image_options_group, 2 == data.subType);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.viewer_menu_forward:
        ArrayList<EventData> forwardEvent = new ArrayList<>();
        // Forwarding passes a one-element list holding the current event.
        forwardEvent.add(pagerAdapter.getEventData(viewPager.getCurrentItem()));
        startActivity(ForwardMessagesActivity.createIntent(asContext(), forwardEvent));
        break;
      case R.id.viewer_menu_share:
        share();
        break;
      case R.id.viewer_menu_set_as_avatar:
        EventData avatar = pagerAdapter.getEventData(viewPager.getCurrentItem());
        Intent intent = MyProfileActivity.createIntent(this, "file://".concat(getAttachmentPath(avatar)));
        startActivity(intent);
        break;
      case R.id.viewer_menu_assign:
        Intent startI = ContactsFragmentActivity.createIntentForMode(asContext(),
            ContactPickMode.PICK_CONTACT, ContactsFilter.BUDDY);
        startActivityForResult(startI, CONTACT_PICKER_REQUEST_CODE);
        break;
      case R.id.viewer_menu_delete:
        EventData attachmentEvent = pagerAdapter.getEventData(viewPager.getCurrentItem());
        // Delete marks the event with deletedFlag 1 and saves it, then removes the file at the
        // attachment path and at the attachment name. Each cached photo is evicted only when its
        // file was actually deleted.
        attachmentEvent.deletedFlag = 1;
        attachmentEvent.saveFinal(asContext());
        if (StorageUtils.deleteFile(getAttachmentPath(attachmentEvent))) {
          AppImageLoader.getInstance().deleteCachedPhoto(getAttachmentPath(attachmentEvent));
        }

        if (StorageUtils.deleteFile(getAttachmentName(attachmentEvent))) {
          AppImageLoader.getInstance().deleteCachedPhoto(getAttachmentName(attachmentEvent));
        }
        break;
      case MENU_MARK_STAR:
        EventData star = pagerAdapter.getEventData(viewPager.getCurrentItem());
        if (star != null) {
          star.setStarred(true);
          star.saveFinal(asContext());
        }
        break;
      case MENU_MARK_UNSTAR:
        EventData unStar = pagerAdapter.getEventData(viewPager.getCurrentItem());
        if (unStar != null) {
          unStar.setStarred(false);
          unStar.saveFinal(asContext());
        }
        break;
      case R.id.viewer_menu_save:
        boolean success = false;
        EventData eventData = pagerAdapter.getEventData(viewPager.getCurrentItem());
        // Save skips events that carry flag 1. Otherwise it copies the file into the public
        // attachments folder under its own name; an existing copy counts as success, so saving
        // again does not copy again.
        if (!eventData.hasFlag(1)) {
          String path = getAttachmentPath(eventData);
          if (!TextUtils.isEmpty(path)) {
            File src = new File(path);
            File dest = new File(StorageUtils.resolvePath("attachments/", StorageUtils.StorageType.PUBLIC) + src.getName());

            if (src.exists()) {
              if (!dest.exists()) {
                try {
                  StorageUtils.copyFile(src, dest);
                  success = true;
                } catch (IOException e) {
                  Log.e("StorageUtils", "copyFileIfNotExists failed", e);
                }
              } else {
                success = true;
              }
            }

            if (success) {
              Toast.makeText(this, getString(R.string.viewer_save_confirmation), Toast.LENGTH_LONG).show();
              // A clone from the factory for this type and subtype is handed to the media scan;
              // with no factory registered, only the toast is shown.
              IEventFactory factory = EventFactoryRegistry.getFactory(eventData.getType(), eventData.subType);
              if (factory != null) {
                EventData clone = factory.cloneEvent(eventData);
                StorageUtils.scanAttachment(asContext(), clone);
              }
            }
          }
        }
        break;
      default:
        // Up navigation closes the viewer; any other unknown id does nothing.
        if (item.getItemId() == android.R.id.home) {
          finish();
          break;
        }
    }

    // Every selection ends by rebuilding the menu, so the star icon follows the state just saved.
    invalidateOptionsMenu();
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
    super.onActivityResult(requestCode, resultCode, dataIntent);

    // Results other than RESULT_OK, such as a cancelled picker or crop, are ignored and the assign
    // flow stops there.
    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case CONTACT_PICKER_REQUEST_CODE:
          // The contact identity is kept in fields because it is only used later, when the crop
          // result arrives.
          contactId = dataIntent.getLongExtra("contact_id", -1L);
          contactLookupKey = dataIntent.getStringExtra("contact_lookup_key");

          EventData attachmentEvent = pagerAdapter.getEventData(viewPager.getCurrentItem());
          System.gc();                // try to re-collect some memory
          Intent intent = new Intent(asContext(), CropImageActivity2.class);
          intent.setDataAndType(Uri.parse("file://" + getAttachmentPath(attachmentEvent)), "image/jpeg");

          Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
          Point p = new Point();
          display.getSize(p);
          int width = p.x;
          int height = p.y;
          // In landscape, width and height are swapped so the crop always targets portrait size,
          // with height as the longer side.
          if (height < width) {
            int realHeight = height;
            height = width;
            width = realHeight;
          }

          Resources resources = getResources();
          float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
          float barsHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
          String logSubstract = "getHeightToSubtracting: \n"
              .concat("toolbarHeight: ")
              .concat(String.valueOf(toolbarHeight))
              .concat("\n")
              .concat("bottomBarHeight: ")
              .concat(String.valueOf(barsHeight));

          // The crop output is the screen size minus the toolbar and bar heights, and the aspect
          // uses the same numbers. For example, a 1080x2340 screen with a 168 px toolbar and 200
          // px bars gives outputX 1080 and outputY 1972.
          barsHeight += toolbarHeight;
          int outputX = width;
          int outputY = (int) (height - barsHeight);
          String logCropProperties = "setCropIntentProperties: \n"
              .concat("outputX: ")
              .concat(String.valueOf(outputX))
              .concat("\n")
              .concat("outputY: ")
              .concat(String.valueOf(outputY));

          intent.putExtra("outputX", outputX);
          intent.putExtra("outputY", outputY);
          intent.putExtra("aspectX", outputX);
          intent.putExtra("aspectY", outputY);
          intent.putExtra("scale", true);
          // The cropped image is written to a new file in the hidden attachments folder, named by
          // the current time key and remembered in outputUri.
          outputUri = Uri.fromFile(
              new File(StorageUtils.getHiddenFilePath("attachments/"),
                  EventData.currentTimeKey() + ".jpg"));

          intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
          startActivityForResult(intent, CROP_PICKER_REQUEST_CODE);
          break;
        case CROP_PICKER_REQUEST_CODE:
          Contact contact = null;
          // The lookup key wins when present; otherwise the stored id is used if not negative.
          // With neither, no contact is found and nothing happens.
          if (!TextUtils.isEmpty(contactLookupKey)) {
            contact = ((ContactsDao) StringUtil.provider).getContactByLookupKey(contactLookupKey);
          } else if (contactId >= 0) {
            contact = ((ContactsDao) StringUtil.provider).getContactById(contactId);
          }
          // Only a contact with a visible phone is updated. The policy for its first labeled phone
          // gets the cropped image as background and is saved, then the contact's info screen
          // opens.
          if (contact != null && contact.hasVisiblePhone()) {
            Policy.FetchValues fetchValues = findFirstPhone(contact);
            SqlPolicyStore ds = new SqlPolicyStore();
            Policy policy = ds.fetchPolicy(fetchValues);
            policy.setBackgroundImage(outputUri.toString(), true);
            policy.save();
            startActivity(ContactInfoActivity.createIntent(asContext(), contact));
          }
          break;
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // EasyPermissions turns this result into a call to onPermissionsGranted or onPermissionsDenied
    // below.
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {

    EventData data = getIntent().getParcelableExtra("extra_data");
    // Starts the same loader onCreate starts when permissions already exist, again keyed by the
    // event type.
    getSupportLoaderManager().initLoader(data.getType(), null, this);
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {

    // A permanent denial offers the app settings screen; in every case the viewer closes, because
    // the loader is never started.
    if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
      new AppSettingsDialog.Builder(this).build().show();
    }
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registration is paired with onStop, so progress events reach this activity only while it is
    // started.
    org.greenrobot.eventbus.EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
  }

  @Subscribe(threadMode = ThreadMode.MAIN) public void onProgressChanged(Progress progress) {
    // The adapter is refreshed only for progress on the event currently shown (none before the
    // first load), and only when the adapter accepts it.
    if (currentEvent != null && currentEvent.eventId == progress.eventId && pagerAdapter.acceptProgress(progress)) {
      pagerAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Brings the counter, menu and toolbar in line with the current page; called after each
   * non-empty cursor load.
   */
  public void refresh() {
    updatePositionText();
    invalidateOptionsMenu();
    updateToolbar();
  }

  public void onCursorLoaded(Cursor cursor) {

    // An empty result closes the viewer, so refresh, whose counter divides by the row count, runs
    // only on non-empty cursors.
    if (cursor.getCount() == 0) {
      viewPager.setAdapter(null);
      finish();
    } else if (pagerAdapter == null) {
      // The first non-empty load creates the adapter and opens the page of the passed event.
      pagerAdapter = new CursorPagerAdapter(this, cursor);
      viewPager.setAdapter(pagerAdapter);
      cursor.moveToFirst();
      int position = 0;
      EventData data = getIntent().getParcelableExtra("extra_data");
      long event_id = -1;
      if (data != null) {
        event_id = data.eventId;
        // Column 0 is compared with the passed event id to find its row. If nothing matches or no
        // event was passed, the pager starts at position 0, the newest item.
        while (!cursor.isAfterLast()) {
          if (cursor.getLong(0) == event_id) {
            position = cursor.getPosition();
            break;
          }
          cursor.moveToNext();
        }
      }

      viewPager.setCurrentItem(position);
      refresh();
    } else {
      // Later loads hand the new cursor to the existing adapter, unless the delivered cursor is
      // already closed.
      if (!cursor.isClosed()) {
        pagerAdapter.cursor = cursor;
        pagerAdapter.notifyDataSetChanged();
        refresh();
      }
    }
  }

  public final void updatePositionText() {
    // The current item is taken modulo the row count and made 1-based, so item 2 of 5 rows shows
    // position 3 with total 5. currentEvent is also set here, and onProgressChanged relies on it.
    final int viewPos = viewPager.getCurrentItem() % pagerAdapter.cursor.getCount();
    int position = viewPos + 1;
    currentEvent = pagerAdapter.getEventData(viewPager.getCurrentItem());

    statusText.setText(getString(R.string.image_viewer_position, String.valueOf(position),
        String.valueOf(pagerAdapter.cursor.getCount())));
  }

  /**
   * Static hook used by the page-change listener; it refreshes only the counter and currentEvent.
   */
  public static void handlePageSelected(AttachmentViewerActivity activity) {
    activity.updatePositionText();
  }

  public Policy.FetchValues findFirstPhone(Contact contact) {
    // Returns fetch values built from the first phone with a non-empty label, with 0 as second
    // value, or null when no phone has a label.
    for (Phone phone : contact.phones) {
      if (!TextUtils.isEmpty(phone.label)) {
        return new Policy.FetchValues(phone.label, 0);
      }
    }
    return null;
  }

  public final void updateToolbar() {
    // Type 3 events take their title from setToolbarTitle. Other events with direction 1 load the
    // contact asynchronously and the listener sets its name when ready, while the rest show the
    // "you" string. The subtitle is the event timestamp as formatted by Date.toString.
    EventData data = pagerAdapter.getEventData(viewPager.getCurrentItem());
    if (data != null) {
      if (data.getType() == 3) {
        setToolbarTitle(toolbar, data);
      } else {
        ToolbarTitleListener titleListener = null;
        if (1 == data.direction) {
          titleListener = new ToolbarTitleListener(this.toolbar);
          ((ContactsDao) this.contactSource).loadContactAsync(data, false, titleListener);
        } else {
          this.toolbar.setTitle(R.string.image_viewer_you);
        }
      }
      this.toolbar.setSubtitle(String.valueOf(new Date(data.timestamp)));
    }
  }

  /**
   * Sets the toolbar title from the event's thread for incoming events.
   *
   * @param toolbar The activity toolbar
   * @param data current event
   */
  public void setToolbarTitle(Toolbar toolbar, EventData data) {
    if (1 == data.direction) {
      toolbar.setTitle(data.thread.number);
    } else {
      toolbar.setTitle(R.string.image_viewer_you);
    }
  }

  /**
   * Returns the file path for image (subtype 2) or video (subtype 3) events and an empty string
   * for any other subtype; getAttachmentName follows the same rule for file names.
   */
  public final String getAttachmentPath(EventData data) {
    String attachmentPath = "";
    if (2 == data.subType) {
      attachmentPath = new ImageAttachmentEventData(data).getFilePath();
    } else if (3 == data.subType) {
      attachmentPath = new VideoAttachmentEventData(data).getFilePath();
    }

    return attachmentPath;
  }

  public final String getAttachmentName(EventData data) {
    String attachmentPath = "";
    if (2 == data.subType) {
      attachmentPath = new ImageAttachmentEventData(data).getFileName();
    } else if (3 == data.subType) {
      attachmentPath = new VideoAttachmentEventData(data).getFileName();
    }

    return attachmentPath;
  }

  private void share() {
    String type = "";
    File requestFile = null;
    EventData eventData = pagerAdapter.getEventData(viewPager.getCurrentItem());
    Intent sendIntent = new Intent(Intent.ACTION_SEND);

    if (eventData.subType == 2) {
      requestFile = new File(getAttachmentPath(eventData));
      type = "image/*";
    }

    if (eventData.subType == 3) {
      requestFile = new File(getAttachmentPath(eventData));
      type = "video/mp4";
    }

    Uri fileUri = FileProvider.getUriForFile(asContext(), "com.netlive.pbx.provider", requestFile);
    String logMessage = "AttachmentViewerActivity shareAttachment() type: ".concat(type);
    sendIntent.setType(type);
    sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
    if (fileUri != null) {
      startActivity(Intent.createChooser(sendIntent, getString(R.string.messages_share_app_chooser_title)));
    } else {
      Toast.makeText(asContext(), getString(R.string.share_document_failed), Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Callback for loadContactAsync that writes the loaded contact's name into the toolbar; a null
   * contact leaves the previous title in place.
   */
  public static class ToolbarTitleListener implements ContactCallback {

    public Toolbar toolbar;

    public ToolbarTitleListener(Toolbar toolbar) {
      this.toolbar = toolbar;
    }

    @Override
    public void onContactReady(Contact contact) {
      if (contact != null) {
        this.toolbar.setTitle(contact.name);
      }
    }
  }
}
