/*
 * Drives a chat conversation screen: message rows are loaded through LoaderManager into a
 * SectionedReplyAdapter, and a composer sends text, links, voice notes, photos, videos, files,
 * vCards and locations as EventData saved to the event store. Attachment flows leave through
 * startActivityForResult and come back in onActivityResult, which either sends directly or hands
 * the URIs on to MultiAttachmentsActivity; any pending reply event rides along and is cleared once
 * the event is saved. A modal multi-choice action mode builds its menu from per-event capability
 * bits ANDed across the selection. Sync state is shared through account user data, a
 * SharedPreferences file and a broadcast receiver, and scrolling can start a per-conversation
 * history sync on a background thread. Subclasses supply the conversation identity, event type and
 * plain-text sending through the abstract methods.
 */
package app.chat.ui;

import pub.devrel.easypermissions.EasyPermissions;
import androidx.loader.app.LoaderManager;
import app.util.AppUtils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.image.crop.CropImageActivity2;
import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.sip.SipFormattedUri;
import com.jalvatra.sip.SipUri;

import app.ui.SimpleActivity;
import app.ui.VippieListFragment;
import app.attachment.ui.FileWriterTask;
import app.attachment.ui.VoiceRecorder;
import app.map.places.LocationReceiver;
import app.core.contacts.auth.AccountHelper;
import app.chat.adapter.SectionedReplyAdapter;
import app.events.groupchat.EventFactoryRegistry;
import app.chat.reply.ReplayEntry;
import app.chat.reply.ReplyMarker;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.ProgressTracker;
import app.messages.entry.lifecycle.Destroyable;
import app.messages.entry.lifecycle.ManagedState;
import app.events.sync2.EventsSyncService;
import app.events.sync2.ThreadsEventsSyncAdapter;
import app.sip.SipAudioManager;
import l.a.g0.listeners.SelectionListener;
import app.messages.picker.MessageActionPickerFragment;
import app.chat.util.SearchFieldFocuser;
import app.util.StringBuilders;
import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;

import pub.devrel.easypermissions.AppSettingsDialog;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.Progress;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.vcard.CreateVcardFromContactActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.LinkEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.attachment.MultiAttachmentsActivity;
import unique.packagename.features.gallery.MediaPickerActivity;
import unique.packagename.features.geolocation.MapActivity;
import unique.packagename.messages.forward.ForwardMessagesActivity;
import unique.packagename.messages.info.EventDetailsActivity;
import unique.packagename.messages.picker.MessageActionPickerItem;
import unique.packagename.messages.picker.MessageActionPickerTypes;
import unique.packagename.messages.widget.HorizontalEmotIconsPicker;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.sip.SipManager;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.DefocusableEditText;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public abstract class BaseMessagesFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        SelectionListener, VoiceRecorder.RecorderListener, EasyPermissions.PermissionCallbacks {

    private static final String TAG = "BaseMessagesFragment";
    // Params
    private static final String PARAM_URI = "EXTRA_URI";
    /**
     * JSON form of the conversation SipUri; loadArguments parses it only when the Parcelable under
     * PARAM_URI is absent.
     */
    private static final String PARAM_URI_STRING = "EXTRA_URI_STRING";
    /**
     * Timestamp key used both as an activity extra, read once in onActivityCreated, and as the
     * loader bundle key for LOAD_CONTENTS_POS_BY_TIMESTAMP jumps.
     */
    private static final String EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP = "EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP";
    // ----------------------------
    private static final String KEY_MESSAGE_TEXT = "saved_msg";
    //
    private static final int LOAD_CONTENTS_RESET = 0;
    /**
     * Loader ids passed to initLoader/restartLoader: LOAD_CONTENTS_RESET for the first load, this
     * one with a timestamp bundle for jumps, and the two search ids with a term and an anchor
     * timestamp.
     */
    private static final int LOAD_CONTENTS_POS_BY_TIMESTAMP = 1;
    private static final int LOAD_CONTENTS_SEARCH_NEXT = 3;
    private static final int LOAD_CONTENTS_SEARCH_PREV = 4;
    //
    private static final int PICK_AUDIO_ACTIVITY_RESULT_CODE = 0;
    /**
     * Request codes matched in onActivityResult; they are separate from the permission request
     * codes below, so PICK_LOCATON and VIDEO_PERMISSION both being 8 does not clash.
     */
    private static final int TAKE_PHOTO_ACTIVITY_RESULT_CODE = 2;
    private static final int PICK_MEDIA_ACTIVITY_RESULT_CODE = 3;
    private static final int TAKE_MEDIA_ACTIVITY_RESULT_CODE = 5;
    private static final int CROP_IMAGE_ACTIVITY_RESULT_CODE = 6;
    private static final int PICK_LOCATON_ACTIVITY_RESULT_CODE = 8;
    private static final int MULTI_ATTACHMENTS_ACTIVITY_RESULT_CODE = 9;
    private static final int VCARD_ACTIVITY_RESULT_CODE = 10;
    private static final int PICK_CONTACT_LOOKUP_RESULT_CODE = 31;
    private static final int PICK_FILE_ACTIVITY_RESULT_CODE = 32;
    //
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 7;
    /**
     * Permission request codes handed to EasyPermissions; onPermissionsGranted resumes the camera
     * and video flows by these values.
     */
    private static final int VIDEO_PERMISSION_REQUEST_CODE = 8;
    private static final int RECORD_AUDIO_PERMISSION_REQUEST_CODE = 9;
    // Context menu item ids, each one a single bit
    private static final int MENU_CALL = 1;
    private static final int MENU_RESEND = 2;
    private static final int MENU_DELETE = 4;
    private static final int MENU_COPY = 8;
    private static final int MENU_FAV = 16;
    private static final int MENU_UNFAV = 32;
    private static final int MENU_SHARE = 64;
    private static final int MENU_INFO = 128;
    private static final int MENU_FORWARD = 256;
    private static final int MENU_REPLY = 512;
    /**
     * All ten menu bits together (1 + 2 + ... + 512 = 1023); addMenuItemsFor starts from this and
     * ANDs away whatever any selected event does not support.
     */
    private static final int MASK_SUPPORTS_ALL = 1023;
    // Items that act on the whole selection at once instead of on every selected event
    private static final int MASK_SELECTION_ACTIONS = 0x3c8;

    // Static so the captured image Uri survives while the camera or crop activity is running.
    public static Uri cameraImageUri;

    /**
     * Created in bindViews and set as the list adapter; its binders map and entryTypes registry
     * are read directly by onProgressChanged, onListItemClick and onDestroyView.
     */
    public SectionedReplyAdapter messagesAdapter;

    /**
     * True while the emoticon composer is open; the picoCandyButton branch of onClick uses it to
     * choose between opening the picker and returning to the keyboard.
     */
    public boolean menuOpen;
    public LinearLayout composeProgressContainer;
    public TextView recordTimeText;
    public ProgressBar recordProgressBar;
    public HorizontalEmotIconsPicker emotIconsPicker;
    public ImageButton sendButton;
    public ImageButton recordVoiceButton;
    public ImageButton attachButton;
    public ImageButton picoCandyButton;

    /**
     * Keeps sendButton enabled only while its watched fields pass validation; messageInput is the
     * one field registered in bindViews.
     */
    public RequiredFieldsValidator inputController;
    /**
     * Holds the search term the adapter highlights; SearchCallback writes it on each edit and sets
     * it back to null when the search mode ends.
     */
    public SmileyMatch searchState;
    public SipUri sipUri;
    /**
     * Output Uri for the last video capture, read back when TAKE_MEDIA_ACTIVITY_RESULT_CODE
     * returns.
     */
    public Uri cameraVideoUri;
    /**
     * Anchor timestamp for search steps; -1 means searchPrevious and searchNext take the anchor
     * from the visible rows instead.
     */
    public long lastSearchTimestamp = -1L;
    /**
     * Replaced by initRecorder after every finished press-and-hold recording, so each voice note
     * gets its own output path.
     */
    public VoiceRecorder audioRecorder = null;
    /**
     * Event being replied to; every send path attaches it as replayEvent to the new event and
     * clearReplyEvent resets it.
     */
    public EventData replyEvent;
    /**
     * Runs the once-a-second record timer and the delayed sync re-enable; initRecorder replaces it
     * with a new instance.
     */
    public Handler handler = new Handler();
    /**
     * Cached result of isSyncAllowed, refreshed by the preference listener and switched off by
     * ScrollSyncListener when it starts a sync.
     */
    public boolean syncEnabled;
    /**
     * Timestamp to jump to after the first load finishes; -1 means no jump is pending.
     */
    public long jumpToTimestamp = -1L;
    public View messagesLayout;
    public View bottomPanel;
    public EditText messageInput;
    /**
     * Last known focus state of messageInput, so the focus listener acts only on real transitions
     * and not on repeated callbacks.
     */
    public boolean inputFocused;
    /**
     * Source of reply-preview renderers by event subtype; attachmentView is the preview currently
     * inflated inside replyContainer.
     */
    public ViewFactoryCache attachmentViewFactory;
    public View attachmentView;
    public FrameLayout replyContainer;
    public MessageActionPickerFragment attachmentMenuFragment;
    public RelativeLayout syncInfoBar;
    public RelativeLayout httpInfoBar;
    public TextView httpInfoText;

    /**
     * Kept in fields because SharedPreferences holds registered listeners only weakly, and
     * onDestroy must unregister this same instance.
     */
    public SharedPreferences syncPreferences;
    public SharedPreferences.OnSharedPreferenceChangeListener syncPreferenceListener;

    /**
     * messageInput already exists here because onCreateView bound it, so restored text can be put
     * straight into it. The list is configured before the initial LOAD_CONTENTS_RESET load starts
     * with no arguments, and the pending jump timestamp and sync flag are read afterwards.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Saved text only comes back after a recreation; empty text is not written, leaving any
        // text set earlier untouched.
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString(KEY_MESSAGE_TEXT);

            if (!TextUtils.isEmpty(text)) {
                messageInput.setText(text);
            }
        }

        setupListView();

        super.onActivityCreated(savedInstanceState);
        // call into onCreateLoader
        getLoaderManager().initLoader(LOAD_CONTENTS_RESET, null, this);

        // -1 means no jump; onLoadFinished turns a non-negative value into a single
        // LOAD_CONTENTS_POS_BY_TIMESTAMP load.
        jumpToTimestamp = getActivity().getIntent().getLongExtra(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, -1L);

        syncEnabled = isSyncAllowed();
    }

    /**
     * Routes each returned picker or capture result to its send path. Cancelled or failed results
     * skip everything, including the super call, which only runs inside the RESULT_OK branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<Uri> uris = new ArrayList<>();

            switch (requestCode) {
                // Sends the returned audio file; passing 4 makes createAudioEvent build an audio
                // event, since only 2 selects an image.
                case PICK_AUDIO_ACTIVITY_RESULT_CODE:
                    String path = data.getStringExtra("path");
                    String message = "Message activity result code: " + requestCode + " data: " + path;
                    sendAttachmentFromPath(path, 4);
                    break;
                case PICK_MEDIA_ACTIVITY_RESULT_CODE:
                    // The media picker returns several Uris at once; all of them go to
                    // MultiAttachmentsActivity together with the conversation, event type, reply
                    // event and contact.
                    if (data != null) {
                        ArrayList<Uri> multiSelectUris = data.getParcelableArrayListExtra("multi_uris");
                        startActivityForResult(MultiAttachmentsActivity
                                                       .createIntent(getActivity(), multiSelectUris, getSipUri(), getEventType(), replyEvent,
                                                          getContact()),
                                               MULTI_ATTACHMENTS_ACTIVITY_RESULT_CODE);
                    }
                    break;
                // The capture app wrote the video to cameraVideoUri, so that single Uri is
                // forwarded to MultiAttachmentsActivity.
                case TAKE_MEDIA_ACTIVITY_RESULT_CODE:
                    uris.add(cameraVideoUri);
                    startActivityForResult(MultiAttachmentsActivity
                                                   .createIntent(getActivity(), uris, getSipUri(), getEventType(), replyEvent, getContact()),
                                           MULTI_ATTACHMENTS_ACTIVITY_RESULT_CODE);
                    break;
                case TAKE_PHOTO_ACTIVITY_RESULT_CODE:
                    String pickedMessage = "picked image uri: " + cameraImageUri;
                    // the static Uri may have been lost, rebuild it from the fixed temp file
                    if (cameraImageUri == null) {
                        cameraImageUri = FileProvider.getUriForFile(getActivity(), "com.netlive.pbx.provider", new File(Environment.getExternalStorageDirectory(),"tmp_sms_img.jpg"));
                    }
                    uris.add(cameraImageUri);
                    startActivityForResult(MultiAttachmentsActivity
                                                   .createIntent(getActivity(), uris, getSipUri(), getEventType(), replyEvent, getContact()),
                                           MULTI_ATTACHMENTS_ACTIVITY_RESULT_CODE);
                    break;
                case MULTI_ATTACHMENTS_ACTIVITY_RESULT_CODE:
                    // attachments were sent by MultiAttachmentsActivity, clear the reply
                    clearReplyEvent();
                    break;
                // The vCard activity received replyEvent in its intent, so the reply is cleared
                // here as well.
                case VCARD_ACTIVITY_RESULT_CODE:
                    clearReplyEvent();
                    break;
                case PICK_CONTACT_LOOKUP_RESULT_CODE:
                    // handle contact selected in app contact list
                    startActivityForResult(CreateVcardFromContactActivity
                                                   .createIntent(getActivity(), data.getLongExtra("contact_id", -1L),
                                                                 data.getStringExtra("contact_lookup_key"), getSipUri(),
                                                                 getEventType(), replyEvent, getContact()), VCARD_ACTIVITY_RESULT_CODE);
                    break;
                // Rebuilds the chosen place as a JSON array from the map's markers, zoom and place
                // name, url and address, then sends it as a location event.
                case PICK_LOCATON_ACTIVITY_RESULT_CODE:
                    Bundle extras = data.getExtras();
                    JSONArray jsonArray = LocationReceiver
                            .buildLocationJson((List) extras.get("intent_markers"), extras.getFloat("intent_zoom"),
                                               extras.getString("intent_place_name"), extras.getString("intent_place_url"),
                                               extras.getString("intent_place_address"));
                    sendLocation(jsonArray);
                    break;
                // The crop result's data Uri is the cropped file, which sendPhoto sends as an
                // image event.
                case CROP_IMAGE_ACTIVITY_RESULT_CODE:
                    sendPhoto(data.getData());
                    break;
                // Resolves the picked document's file info; null means it could not be read, so a
                // toast is shown instead of sending.
                case PICK_FILE_ACTIVITY_RESULT_CODE:
                    StorageUtils.FileInfo fileInfo = StorageUtils.getFileInfo(getActivity(), data.getData(), data.getType());
                    if (fileInfo != null) {
                    sendFileAttachment(fileInfo);
                    } else {
                        Toast.makeText(getActivity(), R.string.share_document_failed, Toast.LENGTH_LONG).show();
                    }
                default:
                    break;
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the three composer buttons. On send, text containing a web URL is saved here as a
     * LinkEventData, while other text goes to the subclass's sendTextMessage; either way the input
     * is cleared, a sent tone may play and the list scrolls to the bottom.
     */
    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            String text = getMessageText();

            if (HtmlUtils.WEB_URL_PATTERN.matcher(text).find()) {
                SipFormattedUri uri = getSipUri().toFormattedUri();
                EventData event = new LinkEventData(uri, StringBuilders.now(), 0, text);
                // confId is six characters taken from a random UUID string (indices 2 to 7),
                // giving the link event a short id.
                event.confId = UUID.randomUUID().toString().substring(2, 8);
                event.type = getEventType();
                event.replayEvent = replyEvent;

                // State -2 marks events saved while the conversation does not allow messaging;
                // sendFileAttachment and sendLocation apply the same rule.
                if (isMessagingDisabled()) {
                    event.state = -2;
                }

                event.saveAsNew(getActivity());

                clearReplyEvent();
            }
            else {
                sendTextMessage(text);
            }

            // Clearing the text fires the TextWatcher from bindViews, which swaps the send button
            // back to the record button for non-external conversations.
            messageInput.setText("");

            // The tone plays only when a SIP audio manager exists and the conversation-tones
            // setting is on. If the bundled sent_sms ringtone cannot be created, the default
            // notification sound is used instead; with no resource Uri at all nothing plays.
            SipAudioManager audioManager = ((SipManager) VippieApplication.getSipManager()).audioManager;
            if (audioManager != null && SettingsManagerImpl.getInstance().store.settings
                    .get("custom_notifications_conversation_tones").getBooleanValue()) {
                Uri toneUri = audioManager.getResourceUri(R.raw.sent_sms);
                Ringtone sentRingtone;
                if (toneUri != null) {
                    sentRingtone = RingtoneManager.getRingtone(audioManager.context, toneUri);
                    if (sentRingtone == null) {
                        sentRingtone = RingtoneManager.getRingtone(audioManager.context,
                                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                } else {
                    sentRingtone = null;
                }
                if (sentRingtone != null) {
                    sentRingtone.play();
                }
            }

            scrollToBottomDelayed();
        }
        else if (v == attachButton) {
            onAttachButtonClicked();
        }
        else if (v == picoCandyButton) {
            // First press opens the emoticon picker; a press while menuOpen is set returns to
            // keyboard input in messageInput.
            if (!menuOpen) {
                openComposer();
            } else {
                setComposerFocus(true);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Consumes item id 1 when the context menu came from a list row and this fragment is the
     * visible page; every other case goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (info != null && getUserVisibleHint() && item.getItemId() == 1) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Registers the sync preference listener before super.onCreate. Any change in the
     * PastSynchronizationPreference file, such as the EnableToSync writes from ScrollSyncListener
     * and enableSyncRunnable, re-evaluates syncEnabled.
     */
    @Override
    public void onCreate(Bundle bundle) {
        setHasOptionsMenu(true);

        SharedPreferences preferences = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        syncPreferences = preferences;
        syncPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
           @Override
           public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
              syncEnabled = isSyncAllowed();
           }
        };
        preferences.registerOnSharedPreferenceChangeListener(syncPreferenceListener);

        super.onCreate(bundle);
    }

    /**
     * Order matters: loadArguments must set sipUri before bindViews reads getSipUri().external,
     * and initRecorder must create audioRecorder before the record button can be pressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        loadArguments();
        attachmentViewFactory = new ViewFactoryCache();
        View view = inflater.inflate(getLayoutResId(), container, false);

        // Asks the window to dismiss a non-secure keyguard while this screen is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        initRecorder();

        bindViews(view);

        return view;
    }

    /**
     * Pairs with the listener registration in onCreate so the preferences file stops calling into
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        syncPreferences.unregisterOnSharedPreferenceChangeListener(syncPreferenceListener);

        super.onDestroy();
    }

    /**
     * Removes the scroll listener first, so ScrollSyncListener cannot start a sync against the
     * torn-down list, then lets every row binder and the default binder release their resources.
     */
    @Override
    public void onDestroyView() {
        getListView().setOnScrollListener(null);

        SectionedReplyAdapter adapter = messagesAdapter;
        for (Destroyable binder : adapter.binders.values()) {
            binder.destroy();
        }
        adapter.defaultBinder.destroy();

        super.onDestroyView();
    }

    /**
     * Drops the adapter's cursor when the loader resets, so rows no longer read from a cursor the
     * loader is discarding.
     */
    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader) {
        messagesAdapter.changeCursor(null);
    }

    /**
     * A recording in progress (state 1) is finished when the screen pauses, and the sync receiver
     * registered in onResume is unregistered here.
     */
    @Override
    public void onPause() {
        super.onPause();

        boolean isRecording = audioRecorder.state == 1;
        if (isRecording) {
            audioRecorder.finishRecording(getContext());
        }

        getActivity().unregisterReceiver(syncReceiver);
    }

    /**
     * Receives upload and download progress on the main thread while the fragment is started. The
     * progress is stored in the row binder for the event's type and subtype, and the banner text
     * is rebuilt, e.g. an upload of a photo at 40% reads "<uploading> <photo> 40%/100% to <name>".
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgressChanged(Progress p) {
        boolean refresh;
        SectionedReplyAdapter adapter = messagesAdapter;
        EventEntryRenderer entry = adapter.entryTypes.getEntry(Integer.valueOf(p.eventType), Integer.valueOf(p.eventSubType));
        Destroyable binder = adapter.binders.get(entry);

        // Only binders that keep per-event state store the progress, keyed by event id, and only
        // then is the list redrawn.
        if (binder instanceof ManagedState) {
            ProgressTracker binderState = (ProgressTracker) binder;
            binderState.progressMap.put(p.eventId, p);
            refresh = true;
        } else {
            refresh = false;
        }

        if (refresh) {
            messagesAdapter.notifyDataSetChanged();
        }

        String typeString;
        // Subtypes 2, 3, 4 and 6 get a localized label; any other subtype leaves the label empty,
        // so the text gets a double space.
        switch (p.eventSubType) {
            case 2:
                typeString = getString(R.string.att_type_photo);
                break;
            case 3:
                typeString = getString(R.string.att_type_video);
                break;
            case 4:
                typeString = getString(R.string.att_type_audio);
                break;
            case 6:
                typeString = getString(R.string.att_type_file);
                break;
            default:
                typeString = "";
        }
        String direction;
        String action;
        // active means a download, so the name follows "from"; otherwise it is an upload and the
        // name follows "to".
        if (p.active) {
            action = getString(R.string.downloading);
            direction = "from";
        } else {
            action = getString(R.string.uploading);
            direction = "to";
        }

        httpInfoText.setText(action + " " + typeString + " " + p.percent + "%/100% " + direction + " " + p.name);
        // The banner hides once percent passes 99, i.e. at 100, and is shown for every lower
        // value.
        if (p.percent > 99) {
            httpInfoBar.setVisibility(View.GONE);
        }
        else {
            httpInfoBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the result to EasyPermissions, which calls back onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Refreshes the background and the sync banner from account user data each time the screen
     * returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Show the background image
        loadBackground();

        Account account = AccountHelper.getAccount(getActivity());
        AccountManager manager = AccountManager.get(getActivity());
        boolean hasFirstTimeSyncFinished = "true".equals(manager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
        boolean hasSyncFinished = "true".equals(manager.getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED"));
        boolean hasSyncFailed = "true".equals(manager.getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FAILED"));

        // The banner stays visible until either the first-time or a regular sync flag reads
        // "true"; with both unset it shows.
        if (!hasFirstTimeSyncFinished && !hasSyncFinished) {
            syncInfoBar.setVisibility(View.VISIBLE);
        }
        else {
            syncInfoBar.setVisibility(View.GONE);
        }
        // A failed sync only prompts while the first-time sync has never finished; later failures
        // stay silent here.
        if (!hasFirstTimeSyncFinished && hasSyncFailed) {
           showSyncFailedDialog(manager, account);
        }
        // Registered only while resumed; onPause unregisters it, so the banner and dialog react
        // only to broadcasts sent in that window.
        getActivity().registerReceiver(syncReceiver, new IntentFilter("com.netlive.pbx.EVENTS_SYNC"));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration makes onProgressChanged receive Progress events; onStop unregisters, so
        // none arrive while the fragment is stopped.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    public String getMessageText() {
        return messageInput.getText().toString();
    }

    /**
     * Sends plain text for this conversation; onClick does not clear the reply on this path.
     */
    public abstract void sendTextMessage(String text);

    /**
     * Called with true when messageInput gains focus and with false when it loses it.
     */
    public abstract void setRecordingMode(boolean state);

    public void startVoiceCall() {
        CallActivity.startCallActivity(getActivity(), getSipUri().toFormattedUri(), true);
    }

    /**
     * Touching the list while messageInput has focus drops focus, the keyboard and the composer.
     * Every touch also calls hideAttachmentMenu, and returning false lets the list still scroll
     * and select normally.
     */
    public View.OnTouchListener createListTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (messageInput.hasFocus() && event.getAction() == MotionEvent.ACTION_DOWN) {
                    messageInput.clearFocus();
                    hideKeyboard();
                    setComposerFocus(false);
                    setInputFocus(false, false);
                    onAfterSend();
                }
                hideAttachmentMenu();

                return false;
            }
        };
    }

    public abstract String getConversationKey();

    public abstract int getConversationType();

    public abstract boolean isMessagingDisabled();

    /**
     * Read into syncEnabled on creation and on every sync preference change; ScrollSyncListener
     * only starts a sync while it is true.
     */
    public abstract boolean isSyncAllowed();

    @Override
    public String getTitle(Context context) {
        return "";
    }

    /**
     *
     * @return supported event types for this conversation
     */
    public abstract IEntryTypeProvider getEntryTypeProvider();

    /**
     * Layout inflated for this fragment; subclasses may return their own.
     */
    public int getLayoutResId() {
        return R.layout.messages;
    }

    /**
     * Does nothing here; an override supplies the attach action.
     */
    public void onAttachButtonClicked() {
    }

    public SipUri getSipUri() {
        return sipUri;
    }

    /**
     * Prefers fragment arguments and falls back to the activity intent; in each source the
     * Parcelable SipUri is tried first and the JSON string second.
     */
    public void loadArguments() {
        if (getArguments() != null) {
            sipUri = (SipUri) getArguments().getParcelable(PARAM_URI);

            if (sipUri == null) {
                String _uri = getArguments().getString(PARAM_URI_STRING);
                sipUri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(_uri, SipUri.class);
            }
        }
        else {
            sipUri = (SipUri) getActivity().getIntent().getParcelableExtra(PARAM_URI);

            if (sipUri == null) {
                String _uri = getActivity().getIntent().getStringExtra(PARAM_URI_STRING);
                sipUri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(_uri, SipUri.class);
            }
        }
    }

    public abstract Uri getBackgroundUri();

    public abstract int getEventType();

    /**
     * Binds the composer and list views and wires their listeners; it also builds the message
     * adapter, so setListAdapter happens here rather than in onActivityCreated.
     */
    public void bindViews(View v) {
        messagesLayout = v.findViewById(R.id.messages_layout);
        bottomPanel = (RelativeLayout) v.findViewById(R.id.messages_bottom_bar);

        messageInput = (DefocusableEditText) v.findViewById(R.id.edt_message_content);
        replyContainer = v.findViewById(R.id.replay_component);
        // The reply preview stays hidden until showReplyEvent fills it.
        replyContainer.setVisibility(View.GONE);

        sendButton = v.findViewById(R.id.btn_message_send);
        sendButton.setOnClickListener(this);

        picoCandyButton = v.findViewById(R.id.btn_messages_pico_candy);
        picoCandyButton.setOnClickListener(this);

        bottomPanel = v.findViewById(R.id.main_panel);

        // The validator watches messageInput's text and enables sendButton accordingly;
        // updateEnabledState sets the starting state for whatever text is already there.
        inputController = new RequiredFieldsValidator(sendButton);
        RequiredFieldsValidator validator = inputController;
        EditText field = messageInput;
        field.addTextChangedListener(validator.watcher);
        validator.fields.add(field);
        validator.updateEnabledState();

        // Highlighting starts with no term; R.color.yellow is the color matches are drawn in.
        searchState = new SmileyMatch(null, R.color.yellow);
        messagesAdapter = new SectionedReplyAdapter(getActivity(), getEntryTypeProvider(), searchState);
        // Tapping a quoted reply restarts the timestamp loader with the quoted event's timestamp;
        // restartLoader is used so the new bundle replaces any earlier jump.
        messagesAdapter.jumpListener = new EventEntryRenderer.JumpListener() {
            @Override
            public void jumpTo(EventData data) {
                Bundle bundle = new Bundle();
                bundle.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, data.timestamp);
                getLoaderManager().restartLoader(LOAD_CONTENTS_POS_BY_TIMESTAMP, bundle, BaseMessagesFragment.this);
            }
        };

        setListAdapter(messagesAdapter);

        // The inputFocused check filters repeated callbacks, so recording mode and onAfterSend run
        // once per gain and once per loss of focus.
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!inputFocused && hasFocus) {
                    inputFocused = true;
                    setRecordingMode(true);
                    setComposerFocus(false);
                    onAfterSend();
                }
                else if (inputFocused && !hasFocus) {
                    inputFocused = false;
                    setRecordingMode(false);
                    onAfterSend();
                }
            }
        });

        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setComposerFocus(false);
            }
        });

        // Keyboard send or done goes through performClick, so the same onClick send path runs as
        // for a tap.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    sendButton.performClick();

                    return true;
                }

                return false;
            }
        });

        recordVoiceButton = v.findViewById(R.id.btn_message_rec_voice);
        // Press-and-hold recording: pressing starts, releasing sends, and releasing after sliding
        // more than 500 px to the left discards the note.
        recordVoiceButton.setOnTouchListener(new View.OnTouchListener() {

            public float mX_press = 0.0F;
            public boolean mIsRecording = false;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mX_press = event.getX();

                        String[] recordingPermissions =
                                { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        // When the permissions are missing, nothing is recorded. The permission
                        // callback onPermissionsGranted does not handle RECORD_AUDIO_PERMISSION_REQUEST_CODE, so
                        // the user has to press again after granting.
                        if (AppUtils.hasPermissions(getActivity(), recordingPermissions)) {
                            invokeStartRecording(BaseMessagesFragment.this);
                            // set only when the recorder started (not with the microphone busy)
                            mIsRecording = audioRecorder.state == 1;
                        }
                        else {
                            AppUtils.requestPermissionsWithRationale(getActivity(), "We require Microphone and Storage Permissions.",
                                RECORD_AUDIO_PERMISSION_REQUEST_CODE, recordingPermissions);
                        }

                        return true;
                    case MotionEvent.ACTION_UP:
                        if (mIsRecording) {
                            mIsRecording = false;

                            // mMove is negative when the finger moved left; e.g. a press at x 700
                            // and release at x 150 gives -550, past -500, so nothing is sent.
                            float mMove = event.getX() - mX_press;

                            stopRecording();
                            if (mMove > -500.0F && audioRecorder.getDurationSeconds() > 0) {
                                // send only if recording time > 0 seconds
                                sendAttachmentFromPath(audioRecorder.outputFile.getAbsolutePath(), 4);
                            }
                            // a sent file stays with its event, a cancelled one is left; the next
                            // note gets a new recorder and path
                            initRecorder();
                        }

                        return true;
                    default:
                        return false;
                }
            }
        });

        // Toggle between the send button and the voice record button depending on the typed text
        if (getSipUri().external) {
            // External conversations always show the send button; the others show the record
            // button while the input is empty and the send button once it holds text.
            setSendButtonVisible(true);
        }
        else {
            setSendButtonVisible(false);
            messageInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        setSendButtonVisible(BaseMessagesFragment.this, false);
                    }
                    else {
                        setSendButtonVisible(BaseMessagesFragment.this, true);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        composeProgressContainer = v.findViewById(R.id.msg_compose_progress_container);
        recordTimeText = v.findViewById(R.id.msg_compose_rec_time);
        recordProgressBar = v.findViewById(R.id.msg_compose_rec_progress_bar);
        // Starting value only; updateRecordTimer overwrites it on every tick while recording.
        recordProgressBar.setProgress(40);
        emotIconsPicker = v.findViewById(R.id.emot_icons_picker);
        // Picked emoticons come back through notifySelected.
        emotIconsPicker.setEmotIconPickedListener(this);

        syncInfoBar = v.findViewById(R.id.info_bar);
        httpInfoBar = v.findViewById(R.id.http_info_bar);
        httpInfoText = v.findViewById(R.id.http_info_text);
    }

    public abstract Contact getContact();

    /**
     * Uses the visibility of the last created menu fragment to decide between closing it and
     * opening a new one.
     */
    public void toggleAttachmentMenu() {
        Fragment fragment = attachmentMenuFragment;
        if (fragment != null && fragment.isVisible()) {
            hideAttachmentMenu();
        } else {
            showAttachmentMenu();
        }
    }

    /**
     * Builds a fresh picker with six actions each time and wires its choices to
     * MessageActionHandler. It pops the current back-stack top, then places the picker in
     * content_extra_fragment under a back-stack entry, so the back key closes it.
     */
    public void showAttachmentMenu() {
        ArrayList<MessageActionPickerItem> list = new ArrayList<>();
        list.add(new MessageActionPickerItem(MessageActionPickerTypes.GALLERY));
        list.add(new MessageActionPickerItem(MessageActionPickerTypes.PHOTO));
        list.add(new MessageActionPickerItem(MessageActionPickerTypes.VIDEO));

        list.add(new MessageActionPickerItem(MessageActionPickerTypes.LOCATION));
        list.add(new MessageActionPickerItem(MessageActionPickerTypes.CONTACT));
        list.add(new MessageActionPickerItem(MessageActionPickerTypes.DOCUMENT));

        MessageActionPickerFragment fragment = new MessageActionPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("EXTRA_MENU_LIST", list);
        fragment.setArguments(bundle);
        attachmentMenuFragment = fragment;
        attachmentMenuFragment.listener = new MessageActionHandler(this);
        MessageActionPickerFragment menuFragment = attachmentMenuFragment;

        hideAttachmentMenu();

        androidx.fragment.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.content_extra_fragment, menuFragment, null);
        transaction.addToBackStack("BACK_STACK_EXTRA_FRAGMENT");
        transaction.commit();
    }

    /**
     * Lets the user pick a document of any MIME type through a chooser; the result arrives as
     * PICK_FILE_ACTIVITY_RESULT_CODE. With no app to handle it, only a log entry is written.
     */
    public final void openFilePicker() {
            Intent intent = new Intent();
        try {
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FILE_ACTIVITY_RESULT_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "", e);
        }
    }

    /**
     * setInputFocus(true, false) ends in setComposerFocus(false), which clears menuOpen, so
     * menuOpen must be set after that call.
     */
    public void openComposer() {
        setInputFocus(true, false);
        menuOpen = true;
        hideKeyboard();
    }

    /**
     * Always marks the emoticon composer closed; with keyboard true it also shows the keyboard and
     * moves focus out of and back into messageInput, so the focus listener sees both changes.
     */
    public void setComposerFocus(boolean keyboard) {
        menuOpen = false;
        if (keyboard) {
            showKeyboard();
            messageInput.clearFocus();
            messageInput.requestFocus();
        }
    }

    /**
     * SHOW_FORCED opens the keyboard without an explicit user focus gesture; any failure is logged
     * and the keyboard simply stays hidden.
     */
    public void showKeyboard() {
        try {
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            Log.e(TAG, "Problem showing keyboard, will not show", e);
        }
    }

    /**
     * pico true shows the emoticon picker and hides the keyboard; pico false hides the picker and,
     * with keyboard true, refocuses the input with the keyboard. Both false only hides the picker.
     */
    public final void setInputFocus(boolean pico, boolean keyboard) {
        emotIconsPicker.setVisibility(pico ? View.VISIBLE : View.GONE);
        if (pico) {
                hideKeyboard();
            setComposerFocus(false);
        } else if (keyboard) {
            showKeyboard();
            messageInput.clearFocus();
            messageInput.requestFocus();
        }
    }

    /**
     * Inserts the emoticon's text plus a space at the cursor, replacing any selected text. min and
     * max cover selections made backwards, e.g. start 9 and end 4 replace characters 4 to 8.
     */
    @Override
    public void notifySelected(Emoticons.Emoticon emot) {
        String message = "notifySelected: " + emot;

        int start = messageInput.getSelectionStart();
        int end = messageInput.getSelectionEnd();

        String text = emot.text + " ";

        messageInput.getText()
                   .replace(Math.min(start, end), Math.max(start, end), text, 0, text.length());
    }

    /**
     * Looks up the row renderer from the cursor's columns 6 and 7, the same type and subtype pair
     * getCheckedEvents uses, and lets it open the entry with its binder.
     */
    @Override
    public void onListItemClick(ListView parent, final View view, int position, long id) {
        SectionedReplyAdapter adapter = messagesAdapter;
        androidx.fragment.app.FragmentActivity activity = getActivity();
        Cursor item = (Cursor) adapter.getItem(position);
        EventEntryRenderer entry = adapter.entryTypes.getEntry(Integer.valueOf(item.getInt(6)), Integer.valueOf(item.getInt(7)));
        entry.openEntry(view, activity, adapter.binders.get(entry));
    }

    /**
     * Swaps in the loaded cursor and, if requested, jumps to a message by its timestamp.
     *
     * @param cursor
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor) {
        // swapCursor hands back the previous cursor instead of closing it, so it is closed here.
        SectionedReplyAdapter adapter = messagesAdapter;
        Cursor oldCursor = adapter.swapCursor(cursor);
        if (oldCursor != null) {
            oldCursor.close();
        }
        adapter.notifyDataSetChanged();
        // jump only once
        if (jumpToTimestamp > -1L) {
            Bundle args = new Bundle();
            args.putLong(EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP, jumpToTimestamp);
            getLoaderManager().initLoader(LOAD_CONTENTS_POS_BY_TIMESTAMP, args, this);
            jumpToTimestamp = -1L;
        }
    }

    /**
     * Empty hook, called after messageInput focus changes and from the list touch listener.
     */
    public void onAfterSend() {
    }

    /**
     * Items whose bit is in MASK_SELECTION_ACTIONS (copy, share, info, forward, reply) act once on
     * the whole selection; share, info and reply use its first event. Other ids run once per
     * checked event, and resend, delete, star and unstar each save that event right away. Always
     * returns true.
     */
    public final boolean handleMenuItem(MenuItem item, ArrayList<EventData> checked) {

        if ((item.getItemId() & MASK_SELECTION_ACTIONS) != 0) {
            switch (item.getItemId()) {
                case MENU_CALL:
                    startVoiceCall();
                    break;
                case MENU_COPY:
                    copyToClipboard(checked);
                    break;
                case MENU_SHARE:
                    shareEvent(checked.get(0));
                    break;
                case MENU_INFO:
                    EventData data = checked.get(0);
                    startActivity(EventDetailsActivity.createIntent(getActivity(), data));
                    break;
                case MENU_FORWARD:
                    forwardMessages(checked);
                    break;
                case MENU_REPLY:
                    showReplyEvent(checked.get(0));
                    break;
                default:
                    break;
            }
        }
        else {
            for (EventData event : checked) {
                switch (item.getItemId()) {
                    case MENU_CALL:
                        startVoiceCall();
                        break;
                    case MENU_RESEND:
                        event.resetAndSave(getActivity());
                        break;
                    case MENU_DELETE:
                        event.deletedFlag = 1;
                        event.saveFinal(getContext());
                        break;
                    case MENU_COPY:
                        copyToClipboard(wrapInList(event));
                        break;
                    case MENU_FAV:
                        event.setStarred(true);
                        event.saveFinal(getContext());
                        break;
                    case MENU_UNFAV:
                        event.setStarred(false);
                        event.saveFinal(getContext());
                        break;
                    case MENU_SHARE:
                        shareEvent(event);
                        break;
                    default:
                        break;
                }
            }
        }

        return true;
    }

    /**
     * With five or fewer items in the menu the new item is always shown in the action bar; with
     * more it is shown there only if room allows.
     */
    public final MenuItem setMenuItemIcon(Menu menu, int itemId, int iconId) {
        MenuItem menuItem = menu.findItem(itemId).setIcon(iconId);
        if (menu.size() <= 5) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return menuItem;
    }

    /**
     * Each add*MenuItem adds its item when given a menu and returns its bit either way, or 0 when
     * the event does not qualify; addMenuItemsFor calls them with null to probe. Resend qualifies
     * for an outgoing event in error whose type is 3 or 4, the two types markMessagesSynced maps
     * to the messages and group chat tables.
     */
    public int addResendMenuItem(Menu menu, EventData selected) {
        if (selected.hasError() && !selected.isIncoming()) {
            int type = selected.getType();
            if (type == 3 || type == 4) {
                if (menu != null) {
                    menu.add(0, MENU_RESEND, 0, R.string.menu_resend);
                    setMenuItemIcon(menu, MENU_RESEND, R.drawable.ic_action_notification_sms_failed);
                }

                return MENU_RESEND;
            }
        }

        return 0;
    }

    /**
     * Only image events are shared: the first existing file among the local path, file path, local
     * thumbnail and thumbnail path is offered through the FileProvider, and if none exists nothing
     * happens. Any other event type shows the failure toast.
     */
    public void shareEvent(EventData message) {
        File file = null;

        ImageAttachmentEventData imageEvent = null;
        if (message instanceof ImageAttachmentEventData) {
            imageEvent = (ImageAttachmentEventData) message;
        }

        if (imageEvent != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            for (String path : new String[] {
                    imageEvent.getLocalPath(),
                    imageEvent.getFilePath(),
                    imageEvent.getLocalThumbPath(),
                    imageEvent.getThumbnailPath()
            }) {
                file = new File(path);
                if (file.exists()) {
                    share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), "com.netlive.pbx.provider", file));
                    share.setType(imageEvent.getMimeType());
                    startActivity(Intent.createChooser(share, getResources().getText(R.string.messages_share_app_chooser_title)));
                    return;
                }
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.share_document_failed), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Share needs subType != 0 while copy needs subType 0, so the two never both qualify for one
     * event.
     */
    public int addShareMenuItem(Menu menu, EventData selected) {

        if (selected.subType != 0) {
            if (menu != null) {
                menu.add(0, MENU_SHARE, 0, getString(R.string.contact_info_share));
                setMenuItemIcon(menu, MENU_SHARE, R.drawable.ic_share);
            }

            return MENU_SHARE;
        }

        return 0;
    }

    /**
     * Every event qualifies for delete, so the bit survives in any selection.
     */
    public int addDeleteMenuItem(Menu menu) {
        if (menu != null) {
            menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
            setMenuItemIcon(menu, MENU_DELETE, R.drawable.ic_delete);
        }

        return MENU_DELETE;
    }

    /**
     * Offers the opposite of the current state: unstar for a starred event, star otherwise. A
     * selection mixing starred and unstarred events therefore ANDs both bits away in
     * addMenuItemsFor.
     */
    public int addStarMenuItem(Menu menu, EventData data) {
        if (data.isStarred()) {
            if (menu != null) {
                menu.add(0, MENU_UNFAV, 0, R.string.menu_unstar);
                setMenuItemIcon(menu, MENU_UNFAV, R.drawable.ic_starred_message_off);
            }

            return MENU_UNFAV;
        }
        else {
            if (menu != null) {
                menu.add(0, MENU_FAV, 0, R.string.menu_star);
                setMenuItemIcon(menu, MENU_FAV, R.drawable.ic_starred_message);
            }

            return MENU_FAV;
        }
    }

    public int addCopyMenuItem(Menu menu, EventData selected) {
        if (selected.subType == 0) {
            if (menu != null) {
                menu.add(0, MENU_COPY, 0, R.string.menu_copy_to_clipboard);
                setMenuItemIcon(menu, MENU_COPY, R.drawable.ic_copy);
            }
            return MENU_COPY;
        }

        return 0;
    }

    public int addForwardMenuItem(Menu menu) {
        if (menu != null) {
            menu.add(0, MENU_FORWARD, 0, R.string.menu_forward);
            setMenuItemIcon(menu, MENU_FORWARD, R.drawable.ic_forward);
        }

        return MENU_FORWARD;
    }

    /**
     * Adds the MENU_REPLY item, which handleMenuItem routes to showReplyEvent; addMenuItemsFor
     * only counts it when canReply holds.
     */
    public int addResendAllMenuItem(Menu menu) {
        if (menu != null) {
            menu.add(0, MENU_REPLY, 0, R.string.menu_resend);
            setMenuItemIcon(menu, MENU_REPLY, R.drawable.ic_replay);
        }

        return MENU_REPLY;
    }

    /**
     * Info qualifies for an outgoing event when exactly one row is checked; the count is rebuilt
     * from the ListView on every call.
     */
    public int addInfoMenuItem(Menu menu, EventData selected) {
        if (!selected.isIncoming() && getCheckedEvents().size() == 1) {
            if (menu != null) {
                menu.add(0, MENU_INFO, 0, R.string.messages_menu_info_label);
                setMenuItemIcon(menu, MENU_INFO, R.drawable.ic_info);
            }

            return MENU_INFO;
        }

        return 0;
    }

    /**
     * Rebuilds EventData objects from the checked rows, working on a clone of the list's check
     * state. Entries may carry the value false for rows that were unchecked again, so values are
     * tested. Rows whose type and subtype have no registered factory are dropped, so the result
     * can be shorter than the checked count.
     */
    public final ArrayList<EventData> getCheckedEvents() {
        ArrayList<EventData> selected = new ArrayList<>();
        @SuppressWarnings("deprecation") ListView listView = getListView();
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions().clone();
        for (int i = 0; i < checkedItems.size(); i++) {
            boolean isChecked = checkedItems.valueAt(i);
            if (isChecked) {
                int position = checkedItems.keyAt(i);
                Cursor _cursor = (Cursor) messagesAdapter.getItem(position);
                int eventType = _cursor.getInt(6);
                int subtype = _cursor.getInt(7);
                IEventFactory factory = EventFactoryRegistry.getFactory(eventType, subtype);
                if (factory != null) {
                    EventData event = factory.fromCursor(_cursor);
                    selected.add(event);
                }
            }
        }
        return selected;
    }

    /**
     * Joins each event's data1 value with newlines and no trailing one, e.g. "a" and "b" become
     * "a\nb".
     */
    public final void copyToClipboard(List<EventData> selected) {
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selected.size(); i++) {
            builder.append(selected.get(i).getData("data1"));
            if (i < selected.size() - 1) {
                builder.append("\n");
            }
        }
        clipboardManager.setText(builder.toString());
    }

    public void forwardMessages(ArrayList<EventData> messages) {
        Intent intent = ForwardMessagesActivity.createIntent(getActivity(), messages);
        startActivity(intent);
    }

    public List<EventData> wrapInList(EventData message) {
        List<EventData> shared = new ArrayList<>();
        shared.add(message);
        return shared;
    }

    /**
     * Builds the action-mode menu. Each event's capability bits are summed, which acts as OR
     * because each add* returns a distinct bit or 0, and ANDed into mask, leaving only actions
     * every event supports; e.g. a photo and a text message clear both share and copy. Items are
     * then added for the first event in a fixed order. checked must not be empty, which
     * onPrepareActionMode ensures.
     */
    public void addMenuItemsFor(Menu menu, List<EventData> checked) {
        boolean lastSelected = checked.size() == 1;
        boolean canReply = false;

        // Reply is offered only for a single event: incoming, or outgoing in state 1, 2 or 3.
        if (lastSelected) {
            EventData single = checked.get(0);
            if (single.isIncoming()) {
                canReply = true;
            }
            else {
                boolean sent = single.state == 1;
                boolean delivered = single.state == 2;
                boolean error = single.state == 3;
                canReply = sent || delivered || error;
            }
        }

        EventData selected = checked.get(0);

        // preview capabilities of every element, capabilities supported by all elements are
        // included in final menu
        int mask = MASK_SUPPORTS_ALL;
        for (EventData data : checked) {
            int options = 0;
            options += addCopyMenuItem(null, data);
            options += addResendMenuItem(null, data);
            options += addShareMenuItem(null, data);
            options += addStarMenuItem(null, data);
            options += addDeleteMenuItem(null);
            options += addInfoMenuItem(null, data);
            options += addForwardMenuItem(null);
            if (canReply) {
                options += addResendAllMenuItem(null);
            }
            mask &= options;
        }

        if (canReply && hasFlag(mask, MENU_REPLY)) {
            addResendAllMenuItem(menu);
        }
        if (hasFlag(mask, MENU_SHARE)) {
            addShareMenuItem(menu, selected);
        }
        // Either star bit surviving means every event has the same starred state, so the item
        // built for the first event fits them all.
        if (hasFlag(mask, MENU_UNFAV | MENU_FAV)) {
            addStarMenuItem(menu, selected);
        }
        if (hasFlag(mask, MENU_DELETE)) {
            addDeleteMenuItem(menu);
        }
        if (hasFlag(mask, MENU_INFO)) {
            addInfoMenuItem(menu, selected);
        }
        if (hasFlag(mask, MENU_FORWARD)) {
            addForwardMenuItem(menu);
        }
        if (hasFlag(mask, MENU_COPY)) {
            addCopyMenuItem(menu, selected);
        }
        if (hasFlag(mask, MENU_RESEND)) {
            addResendMenuItem(menu, selected);
        }
    }

    /**
     * Send and record buttons share one slot; exactly one of them is visible after this call.
     */
    public final void setSendButtonVisible(final boolean visible) {
        if (visible) {
            sendButton.setVisibility(View.VISIBLE);
            recordVoiceButton.setVisibility(View.GONE);
        }
        else {
            sendButton.setVisibility(View.GONE);
            recordVoiceButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a 44.1 kHz mono 16-bit PCM capture only when external storage is mounted and the
     * audio mode is normal; otherwise a toast explains why. The output file is reused if set,
     * taken from outputPath (set by initRecorder) if not, and only as a last resort created as a
     * temp file. FileWriterTask on its own thread writes the samples while startTime feeds the
     * timer.
     */
    public final void startRecording() {
        boolean sdWritable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdWritable) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            // Record only while no call or ringtone is using the audio system
            int mode = audioManager.getMode();
            if (mode == AudioManager.MODE_NORMAL) {
                composeProgressContainer.setVisibility(View.VISIBLE);
                VoiceRecorder recorder = audioRecorder;
                getActivity();
                start:
                {
                    if (recorder.outputFile == null) {
                        String outputPath = recorder.outputPath;
                        if (outputPath == null) {
                            File externalStorageDirectory = Environment.getExternalStorageDirectory();
                            // Falls back to a fixed directory when the external storage root is
                            // not writable.
                            File directory = !externalStorageDirectory.canWrite() ? new File("/sdcard/sdcard")
                                    : externalStorageDirectory;
                            try {
                                recorder.outputFile = File.createTempFile("recording", ".wav", directory);
                            } catch (IOException e) {
                                // Error 1 reaches onRecordError and shows the storage-access
                                // message; updateRecordTimer still runs after the break.
                                recorder.notifyError(1);
                                break start;
                            }
                        } else {
                            recorder.outputFile = new File(outputPath);
                        }
                    }
                    recorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recorder.bufferSize);
                    recorder.audioRecord.startRecording();
                    // State 1 is the recording state that onPause, the record button and
                    // updateRecordTimer check.
                    recorder.setState(1);
                    recorder.recordingThread = new Thread(new FileWriterTask(recorder), "AudioRecorder Thread");
                    recorder.recordingThread.start();
                    recorder.startTime = System.currentTimeMillis();
                }
                // Starts the once-a-second timer loop that also enforces the 30 second limit.
                updateRecordTimer();
            }
            else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.microphone_used_by_other_application), Toast.LENGTH_SHORT).show();
            }
        }
        else {
            composeProgressContainer.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getResources().getString(R.string.insert_sd_card), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static forwarder used by the record button's touch listener.
     */
    @SuppressWarnings("unused")
    public static void invokeStartRecording(BaseMessagesFragment f) {
        f.startRecording();
    }

    /**
     * Creates a fresh recorder whose output path is the hidden attachments folder plus the current
     * Date's string form and ".wav", together with a new handler. The fragment becomes the
     * recorder's listener for state changes and errors.
     */
    public void initRecorder() {
        handler = new Handler();
        Calendar cal = Calendar.getInstance();
        String recordPath = Uri.fromFile(new File(StorageUtils.getHiddenFilePath("attachments/") + cal.getTime() + ".wav")).getPath();
        audioRecorder = new VoiceRecorder(recordPath);
        audioRecorder.listener = this;
    }

    /**
     * Shows elapsed time and progress toward the 30 second cap and reposts itself every second
     * while the recorder is in state 1 or 2. Example: 7 s gives "0:07" and progress 7*100/30 = 23,
     * and at 30 s stopRecording is called. When not running, the stored duration is shown and no
     * repost happens.
     */
    public final void updateRecordTimer() {
        int state = audioRecorder.state;
        boolean running = state == 1 || state == 2;
        VoiceRecorder recorder = audioRecorder;
        int elapsedSeconds;
        if (running) {
            int currentState = recorder.state;
            elapsedSeconds = currentState != 1 && currentState != 2
                    ? 0 : (int) ((System.currentTimeMillis() - recorder.startTime) / 1000L);
        }
        else {
            elapsedSeconds = recorder.duration;
        }
        long elapsed = elapsedSeconds;
        int seconds = (int) elapsed % 60;

        String secondsStr = seconds < 10 ? "0" + seconds : String.valueOf(seconds);
        String timeInfo = String.format("%s:%s", Long.valueOf(elapsed / 60L), secondsStr);

        // Progress uses seconds within the minute; below the 30 second cap that equals the total
        // seconds.
        int progress = seconds * 100 / 30;
        recordProgressBar.setProgress(progress);
        recordTimeText.setText(timeInfo);

        if (running) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    invokeUpdateRecordTimer(BaseMessagesFragment.this);
                }
            }, 1000L);
        }

        if (elapsed >= 30L) {
            stopRecording();
        }
    }

    @SuppressWarnings("unused")
    public static void invokeUpdateRecordTimer(BaseMessagesFragment f) {
        f.updateRecordTimer();
    }

    /**
     * Hides the recording bar and returns finishRecording's result; callers read the duration and
     * output file from audioRecorder afterwards.
     */
    public boolean stopRecording() {
        composeProgressContainer.setVisibility(View.GONE);

        return audioRecorder.finishRecording(getContext());
    }

    /**
     * Clear reply view
     */
    public void clearReplyEvent() {
        replyEvent = null;
        replyContainer.setVisibility(View.GONE);
    }

    /**
     * Points the camera app at a fixed temp file through the app's FileProvider and waits for
     * TAKE_PHOTO_ACTIVITY_RESULT_CODE; onActivityResult rebuilds the same Uri if the static field
     * was lost. A missing camera app is only logged.
     */
    public final void capturePhoto() {
        Intent takeMedia = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        cameraImageUri = FileProvider.getUriForFile(getActivity(), "com.netlive.pbx.provider", new File(Environment.getExternalStorageDirectory(),"tmp_sms_img.jpg"));
        Log.e("TESTY", "ma zrobic zdjecie i uri to " + cameraImageUri);
        takeMedia.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);

        try {
            if (cameraImageUri != null) {
                startActivityForResult(takeMedia, TAKE_PHOTO_ACTIVITY_RESULT_CODE);
            }
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the in-app media picker; its multi_uris result is forwarded to
     * MultiAttachmentsActivity in onActivityResult.
     */
    public final void openMediaPicker() {
        Intent pickMedia = new Intent();
        try {
            pickMedia = new Intent(getContext(), MediaPickerActivity.class);
            startActivityForResult(pickMedia, PICK_MEDIA_ACTIVITY_RESULT_CODE);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends intent_markers as a boolean; the returned intent carries the same key as a marker
     * list, read in onActivityResult.
     */
    public final void openMap() {
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("intent_markers", true);
        startActivityForResult(intent, PICK_LOCATON_ACTIVITY_RESULT_CODE);
    }

    /**
     * Captures at most 10 seconds of video into cameraVideoUri, which is null when createMediaUri
     * fails; the result returns as TAKE_MEDIA_ACTIVITY_RESULT_CODE.
     */
    public final void openVideoCapture() {
        cameraVideoUri = createMediaUri(2);
        Intent takeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

        takeVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10); //set the video duration to 10 seconds
        takeVideo.putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoUri);

        startActivityForResult(takeVideo, TAKE_MEDIA_ACTIVITY_RESULT_CODE);
    }

    /**
     * Only type 2 yields a Uri: an mp4 named "VID_" plus the local yyyyMMdd_HHmmss time in the
     * external storage root, exposed through the FileProvider. The hidden attachments folder is
     * created first and a failed mkdirs returns null; any other type returns null.
     */
    public Uri createMediaUri(int type) {
        String state = Environment.getExternalStorageState();

        if (state != null) {

            String hiddenFilePath = StorageUtils.getHiddenFilePath("attachments/");
            File mediaStorageDir = new File(hiddenFilePath);

            // Create the attachments directory if it does not exist
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (type == 2) {
                File mediaFile = new File(Environment.getExternalStorageDirectory(), "VID_" + timeStamp + ".mp4");
                return FileProvider.getUriForFile(getActivity(), "com.netlive.pbx.provider", mediaFile);
            }
        }

        return null;
    }

    public final void sendAttachmentFromPath(String path, int type) {
        // The type argument goes to createAudioEvent: 2 builds an image event, any other an audio
        // event. The reply is cleared only when an event was created.
        EventData event = createAudioEvent(path, type);
        if (event != null) {
            event.type = getEventType();
            event.replayEvent = replyEvent;
            event.saveAsNew(getActivity());
            clearReplyEvent();
        }

        scrollToBottomDelayed();
    }

    /**
     * After 500 ms selects the position just past the last row to bring the newest message into
     * view; the isAdded check skips the scroll if the fragment was removed meanwhile.
     */
    public void scrollToBottomDelayed() {
        getListView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                getListView().setSelection(messagesAdapter.getCount());
            }
        }, 500L);
    }

    /**
     * Type 2 builds an image attachment event for the path, any other value an audio one; both
     * target this conversation's formatted SIP Uri.
     */
    public EventData createAudioEvent(String path, int type) {
        if (type == 2) {
            return ImageAttachmentEventData.create(getSipUri().toFormattedUri(), path);
        }
        return AudioAttachmentEventData.create(getSipUri().toFormattedUri(), path);
    }

    /**
     * Saves an outgoing file event with the current reply attached; unlike sendAttachmentFromPath
     * it marks state -2 when messaging is disabled.
     */
    public void sendFileAttachment(StorageUtils.FileInfo fileInfo) {
        EventData event = FileEventData.createOutgoing(getSipUri().toFormattedUri(), fileInfo);
        event.type = getEventType();
        event.replayEvent = replyEvent;

        if (isMessagingDisabled()) {
            event.state = -2;
        }
        event.saveAsNew(getContext());

        scrollToBottomDelayed();
        clearReplyEvent();
    }

    /**
     * A null Uri gives the default gradient. An existing file is decoded and set as the
     * background, and a decode failure also falls back to the gradient; a Uri whose file is
     * missing leaves the current background as it is.
     */
    public void loadBackground() {
        Uri path = getBackgroundUri();

        if (path == null) {
            // There is no background set for this conversation yet
            if (messagesLayout != null) {
                messagesLayout.setBackgroundResource(R.drawable.bg_gradient);
            }

            return;
        }

        // Make sure the image specified by the path exists before attempting to load it
        File f = new File(path.getPath());
        if (f.exists()) {
            Bitmap bMap;
            try {
                bMap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), path);

                BitmapDrawable bMapDrawable = new BitmapDrawable(getResources(), bMap);
                if (messagesLayout != null) {
                    messagesLayout.setBackgroundDrawable(bMapDrawable);
                }
            }
            catch (IOException e) {
                Log.e(TAG, "setupBackgBackground ", e);

                // Could not load the saved image
                if (messagesLayout != null) {
                    messagesLayout.setBackgroundResource(R.drawable.bg_gradient);
                }
            }
        }
    }

    /**
     * Wires the list for long-press multi-selection: each check change invalidates the action
     * mode, onPrepareActionMode rebuilds the menu from getCheckedEvents (returning false when
     * nothing is checked), and a clicked item runs handleMenuItem once before the mode finishes.
     */
    public void setupListView() {
        @SuppressWarnings("deprecation")
        ListView listView = getListView();
        registerForContextMenu(listView);
        listView.setOnTouchListener(createListTouchListener());
        AbsListView.OnScrollListener topListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView list, int state) {
            }

            @Override
            public void onScroll(AbsListView list, int firstVisible, int visibleCount, int totalCount) {
                if (firstVisible == 0) {
                    isListScrolledToTop(BaseMessagesFragment.this);
                }
            }
        };
        // The image loader pauses while flinging; topListener runs inside the sync listener.
        listView.setOnScrollListener(new ScrollSyncListener(AppImageLoader.getInstance(), true, true, topListener));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setSelector(R.drawable.messages_row_bg_selector);
        listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                mode.invalidate();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                menu.clear();

                List<EventData> checked = getCheckedEvents();
                if (checked.size() > 0) {
                    mode.setTitle(String.valueOf(checked.size()));
                    addMenuItemsFor(menu, checked);

                    return true;
                }
                else {
                    return false;
                }
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                ArrayList<EventData> checked = getCheckedEvents();
                handleMenuItem(item, checked);
                mode.finish();

                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    /**
     * True for an empty list or when the first visible child's top edge sits at 0, i.e. it is
     * fully shown.
     */
    public static boolean isListScrolledToTop(BaseMessagesFragment temp) {
        return temp.getListView().getChildCount() == 0 || temp.getListView().getChildAt(0).getTop() == 0;
    }

    /**
     * Pops whatever entry is on top of the back stack. popBackStack throws IllegalStateException
     * once state has been saved, so that is logged instead of crashing; nothing happens when the
     * fragment is not added.
     */
    public void hideAttachmentMenu() {
        if(!isAdded()){
            return;
        }
        androidx.fragment.app.FragmentManager _manager = getFragmentManager();
        if (_manager != null) {
            // pop the attachment menu off the back stack
            try{
               _manager.popBackStack();
            }catch(IllegalStateException e){
               Log.e(TAG,"",e);
            }
        }
    }

    /**
     * Shows a preview of the event being replied to and stores it in replyEvent. The renderer
     * comes from the static ViewFactoryCache by subtype and is shared, so its cancellable flag and
     * owner are set again on each call; the old preview is removed before the new one is inflated.
     */
    public void showReplyEvent(EventData replayEvent) {
        ReplayEntry replayView = attachmentViewFactory.getViewForEventType(replayEvent.subType);

        ReplayEntry.EntryHost handler = new ReplayEntry.EntryHost() {
            @Override
            public void cancelReply() {
                clearReplyEvent();
            }
        };

        replayView.cancellable = true;
        replayView.owner = handler;
        if (attachmentView != null) {
            replyContainer.removeAllViewsInLayout();
        }
        attachmentView = replayView.createView(LayoutInflater.from(getContext()), replyContainer);
        this.replyEvent = replayEvent;
        replayView.bind(attachmentView, replayEvent);
        replyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Only intents flagged EXTRA_ATTACHMENT act, and the work is posted to messagesLayout's
     * message queue rather than run inline.
     */
    public void handleAttachmentIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("EXTRA_ATTACHMENT", false)) {
            messagesLayout.post(new ChatFragmentCaller(this));
        }
    }

    /**
     * Prefills the composer with EXTRA_TEXT; missing or empty text leaves the input alone.
     */
    public void handleTextIntent(Intent intent) {
        if (intent != null) {
            String txt = intent.getStringExtra("EXTRA_TEXT");

            if (!TextUtils.isEmpty(txt)) {
                messageInput.setText(txt);
            }
        }
    }

    /**
     * A shared image Uri is resolved to a file path when possible, then sent through the crop
     * activity with an output file under the hidden attachments folder named by a time key. The
     * intent must be non-null. EXTRA_PLAIN_TEXT_ATTACHMENT, when present, replaces the composer
     * text whether or not an image came along.
     */
    public void handleShareIntent(Intent intent) {
        Uri originalUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (originalUri != null) {
            // The shared image goes through CropImageActivity2. Its OK result arrives as
            // CROP_IMAGE_ACTIVITY_RESULT_CODE and is sent by sendPhoto.
            String sharedPath = getFilePathFromUri(originalUri);
            cameraImageUri = TextUtils.isEmpty(sharedPath) ? null : Uri.parse(toFileUri(sharedPath));
            if (cameraImageUri == null) {
                //if path obtained from uri is empty, then use the original
                //this might happen between apps with different file providers
                cameraImageUri = originalUri;
            }
            String message = "Messages attachment path: " + cameraImageUri.getPath();
            System.gc();
            Intent cropIntent = new Intent(getActivity(), CropImageActivity2.class);
            cropIntent.putExtra("sourceImageUri", cameraImageUri.toString());
            putCropExtras(cropIntent);
          cropIntent.putExtra("destinationImageUri",
                                  Uri.fromFile(new File(StorageUtils.getHiddenFilePath("attachments/"), EventData.currentTimeKey() + ".jpg")).toString());

            startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_RESULT_CODE);
        }

        String plainText = intent.getStringExtra("EXTRA_PLAIN_TEXT_ATTACHMENT");
        if (plainText != null) {
            messageInput.setText(plainText);
        }
    }

    public String toFileUri(String path) {
        return !path.startsWith("file://") ? "file://" + path : path;
    }

    /**
     * Queries the _data column of the first row; stopManagingCursor returns the cursor to this
     * code, so it is closed here. Any failure, such as a provider without _data, yields the empty
     * string, which handleShareIntent treats as no path.
     */
    public String getFilePathFromUri(Uri uri) {
        Activity activity = getActivity();
        String filePath = "";
        Cursor cursor = null;
        try {
            cursor = activity.managedQuery(uri, new String[]{"_data"}, null, null, null);
            activity.stopManagingCursor(cursor);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            cursor.close();
        } catch (Exception e) {
            Log.e("StorageUtils", "error obtaining attachment path ", e);
            if (cursor != null) {
                cursor.close();
            }
        }
        return filePath;
    }

    public void startCall(boolean video) {
        CallActivity.startCallActivity(getActivity(), getSipUri().toFormattedUri(), video);
    }

    @Override
    public void onStateChanged(int state) {
        String message = "onStateChanged() state: " + state;
    }

    /**
     * Error 1 (storage access) and error 2 (internal) show a long toast; any other code is silent.
     */
    @Override
    public void onRecordError(int error) {
        Resources resources = getResources();
        String message;
        if (error == 1) {
            message = resources.getString(R.string.error_sdcard_access);
        } else if (error == 2) {
            message = resources.getString(R.string.error_app_internal);
        } else {
            message = null;
        }
        if (message != null) {
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the Uri's path, matching the file Uri handleShareIntent gives the crop activity as
     * destination, and sends it as an image event (type 2).
     */
    public void sendPhoto(Uri uri) {
        sendAttachmentFromPath(uri.getPath(), 2);
    }

    /**
     * Bundle keys the search steps pass to restartLoader: the search term and the anchor
     * timestamp.
     */
    private static final String KEY_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";
    private static final String KEY_SEARCH_TIMESTAMP = "EXTRA_SEARCH_TIMESTAMP";

    /**
     * Action-mode callback for searching within the conversation. Typing updates searchState,
     * resets the anchor and redraws the highlights; the prev and next buttons or menu items
     * restart the search loaders; closing the mode clears the term and hides the keyboard.
     */
    public class SearchCallback implements androidx.appcompat.view.ActionMode.Callback {

        public EditText searchField;

        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode actionmode, Menu menu) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View customView = inflater.inflate(R.layout.messages_search_cab_layout, null);
            actionmode.setCustomView(customView);

            searchField = (EditText) customView.findViewById(R.id.menu_search_item);
            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {
                    lastSearchTimestamp = -1L;
                    searchState.text = s.toString();
                    messagesAdapter.notifyDataSetChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            customView.findViewById(R.id.menu_search_prev).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleSearchAction(v.getId());
                }
            });
            customView.findViewById(R.id.menu_search_next).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    handleSearchAction(v.getId());
                }
            });

            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode actionmode, Menu menu) {
            searchField.requestFocus();
            // A second focus attempt 200 ms later through SearchFieldFocuser, after the direct
            // requestFocus above.
            new Handler().postDelayed(new SearchFieldFocuser(searchField), 200L);

            return true;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode actionmode, MenuItem item) {
            return handleSearchAction(item.getItemId());
        }

        /**
         * Returns false for ids other than prev and next, so the action mode treats those items as
         * not handled.
         */
        public boolean handleSearchAction(int id) {
            switch (id) {
                case R.id.menu_search_prev:
                    searchPrevious();

                    return true;
                case R.id.menu_search_next:
                    searchNext();

                    return true;
            }

            return false;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode actionmode) {
            searchField.clearFocus();
            SimpleActivity.hideKeyboard(getActivity());
            searchState.text = null;
            messagesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Restarts LOAD_CONTENTS_SEARCH_PREV with the term and an anchor timestamp:
     * lastSearchTimestamp when set, else column 8 of the last visible row. An empty term shows a
     * hint toast.
     */
    public void searchPrevious() {
        String term = searchState.text;

        if (TextUtils.isEmpty(term)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        if (lastSearchTimestamp > -1L) {
            bundle.putLong(KEY_SEARCH_TIMESTAMP, lastSearchTimestamp);
        }
        else {
            int pos = getListView().getLastVisiblePosition();
            Cursor cursor = (Cursor) getListAdapter().getItem(pos);
            bundle.putLong(KEY_SEARCH_TIMESTAMP, cursor.getLong(8));
        }

        bundle.putString(KEY_SEARCH_TEXT, term);

        getLoaderManager().restartLoader(LOAD_CONTENTS_SEARCH_PREV, bundle, this);
    }

    /**
     * Same as searchPrevious, but anchors on the first visible row and uses
     * LOAD_CONTENTS_SEARCH_NEXT.
     */
    public void searchNext() {
        String term = searchState.text;

        if (TextUtils.isEmpty(term)) {
            Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
        }

        Bundle bundle = new Bundle();
        if (lastSearchTimestamp > -1L) {
            bundle.putLong(KEY_SEARCH_TIMESTAMP, lastSearchTimestamp);
        }
        else {
            int pos = getListView().getFirstVisiblePosition();
            Cursor cursor = (Cursor) getListAdapter().getItem(pos);
            bundle.putLong(KEY_SEARCH_TIMESTAMP, cursor.getLong(8));
        }

        bundle.putString(KEY_SEARCH_TEXT, term);

        getLoaderManager().restartLoader(LOAD_CONTENTS_SEARCH_NEXT, bundle, this);
    }

    /**
     * Sets deleted and sync to 1 on every row whose number matches this conversation, in the
     * messages table for event type 3 or the group chat table for type 4; any other type changes
     * nothing.
     */
    public void markMessagesSynced() {
        ContentValues syncedDeletedStatus = new ContentValues();
        Integer flag = 1;
        syncedDeletedStatus.put("deleted", flag);
        syncedDeletedStatus.put("sync", flag);
        if (getEventType() == 3) {
            getActivity().getContentResolver()
                         .update(EventsContract.Messages.messagesUri, syncedDeletedStatus, "number=?",
                                 new String[] { getSipUri().getNumber() });
        }
        else if (getEventType() == 4) {
            getActivity().getContentResolver()
                         .update(EventsContract.GroupChat.groupChatUri, syncedDeletedStatus, "number=?",
                                 new String[] { getSipUri().getNumber() });
        }
    }

    /**
     * Encodes the location JSON and saves it as a location event with the reply attached. If
     * encoding fails, only a log entry is written and the reply stays; the list scrolls in both
     * cases.
     */
    public void sendLocation(JSONArray result) {
        try {
            final String encoded = LocationReceiver.encodeLocationArray(result);
            final EventData entry = LocationEventData.create(getSipUri().toFormattedUri(), encoded);
            entry.type = getEventType();
            entry.replayEvent = replyEvent;

            if (isMessagingDisabled()) {
                entry.state = -2;
            }

            entry.saveAsNew(getActivity());
            clearReplyEvent();
        }
        catch (UnsupportedEncodingException exception) {
            Log.e(TAG, "cannot encode JSON location to base64");
        }

        scrollToBottomDelayed();
    }

    /**
     * Crop output size 1280x768 and aspect ratio 16:9 handed to CropImageActivity2.
     */
    public void putCropExtras(Intent cropIntent) {
        cropIntent.putExtra("outputX", 1280);
        cropIntent.putExtra("outputY", 768);
        cropIntent.putExtra("aspectX", 16);
        cropIntent.putExtra("aspectY", 9);
    }

    /**
     * Maps event subtypes to reply-preview renderers, filled once at class load from the type-3
     * factory registry. The map is static, so every fragment shares the same renderer instances;
     * unknown subtypes give null.
     */
    public static class ViewFactoryCache implements ReplyMarker {

        public static final LinkedHashMap<Integer, ReplayEntry> entries;
        static {
            LinkedHashMap<Integer, ReplayEntry> map = new LinkedHashMap<>();
            for (Map.Entry entry : EventFactoryRegistry.factoriesForType3.entrySet()) {
                map.put((Integer) entry.getKey(), ((IEventFactory) entry.getValue()).getRepository());
            }
            entries = map;
        }

        @Override
        public ReplayEntry getViewForEventType(Integer type) {
            return entries.get(type);
        }
    }

    public androidx.appcompat.view.ActionMode.Callback searchCallback = new SearchCallback();

    /**
     * Pauses image loading while scrolling or flinging, forwards every event to the top listener,
     * and may start a one-off history sync for this conversation. A sync starts when syncEnabled
     * is set, both sync flags read "true", and the list is at its top or holds 1 to 14 rows, e.g.
     * a 10-row list syncs on any scroll.
     */
    public class ScrollSyncListener extends com.nostra13.universalimageloader.core.listener.PauseOnScrollListener {

        public final BaseMessagesFragment fragment = BaseMessagesFragment.this;

        public ScrollSyncListener(com.nostra13.universalimageloader.core.ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                  AbsListView.OnScrollListener externalListener) {
            super(imageLoader, pauseOnScroll, pauseOnFling, externalListener);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            if (syncEnabled && ((firstVisibleItem == 0 && isListScrolledToTop(BaseMessagesFragment.this))
                    || (messagesAdapter.getCount() != 0 && messagesAdapter.getCount() < 15))) {
                Account account = AccountHelper.getAccount(getActivity());
                AccountManager manager = AccountManager.get(getActivity());
                boolean hasFirstTimeSyncFinished = "true".equals(manager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
                boolean hasSyncFinished = "true".equals(manager.getUserData(account, "com.netlive.pbx.EVENTS_SYNC_FINISHED"));

                if (hasFirstTimeSyncFinished && hasSyncFinished) {

                    Activity activity = getActivity();
                    SharedPreferences syncPreferences = activity.getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);

                    // EnableToSync is cleared and syncEnabled dropped at once, so further scroll
                    // events cannot start a second sync; enableSyncRunnable writes the flag back
                    // to true after 10 s unless the sync finishes first.
                    handler.postDelayed(enableSyncRunnable, 10000L);
                    syncPreferences.edit()
                                   .putBoolean("EnableToSync", false)
                                   .apply();

                    syncEnabled = false;
                    Thread th = new Thread(() -> {
                       Context context = getContext();
                       String id = getConversationKey();
                          String authToken = String.valueOf(getConversationType());
                          boolean useSecure =  getSipUri().external;

                        // The sync adapter is a static singleton; later syncs overwrite its static
                        // conversation fields instead of creating a new instance.
                        if (ThreadsEventsSyncAdapter.instance == null) {
                            ThreadsEventsSyncAdapter.instance = new ThreadsEventsSyncAdapter(context, true, id, authToken, useSecure);
                        }
                           else {
                              ThreadsEventsSyncAdapter.authToken = authToken;
                              ThreadsEventsSyncAdapter.userId = id;
                              ThreadsEventsSyncAdapter.useSecure = useSecure;
                              ThreadsEventsSyncAdapter.appContext = context;
                        }
                        ThreadsEventsSyncAdapter.instance
                              .onPerformSync(AccountHelper.getAccount(getContext()), null, null, null, new SyncResult());
                        // getActivity is checked because the fragment may have been detached while
                        // the sync ran.
                        if (getActivity() != null) {
                              getActivity().runOnUiThread(new AdapterRefreshTask(ScrollSyncListener.this));
                        }
                        // Cancels the pending re-enable, so enableSyncRunnable does not write
                        // EnableToSync back when the sync finished within 10 s.
                        handler.removeCallbacks(enableSyncRunnable);
                    });

                    th.start();
                }
            }
        }
    }

    /**
     * Sets EnableToSync back to true, which makes the preference listener from onCreate re-read
     * syncEnabled; the write is skipped when the fragment is detached.
     */
    public Runnable enableSyncRunnable = () -> {
        if (getActivity() != null) {
            getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE)
                   .edit()
                   .putBoolean("EnableToSync", true)
                   .apply();
        }
    };

    /**
     * Non-cancellable prompt: retry starts EventsSyncService and shows the sync banner, while
     * cancel stores "false" under EVENTS_SYNC_CUSTOM. Throws if the fragment has no activity.
     */
    public final void showSyncFailedDialog(AccountManager manager, Account account) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setMessage(R.string.history_sync_fail_message);
           builder.setPositiveButton(R.string.history_sync_failed_retry, (dialog, id) -> {
           EventsSyncService.startEventsSync(getActivity());
           dialog.dismiss();
           syncInfoBar.setVisibility(View.VISIBLE);
        });
           builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
           dialog.dismiss();
           manager.setUserData(account, "com.netlive.pbx.EVENTS_SYNC_CUSTOM", "false");
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Follows sync broadcasts while resumed. FINISHED hides the banner and shows the failure
     * dialog if the first-time flag is still missing, where any non-empty value counts, unlike
     * onResume, which needs "true". STARTED_PER_THREAD shows the banner.
     */
    public BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

           if ("com.netlive.pbx.EVENTS_SYNC_FINISHED".equals(intent.getStringExtra("com.netlive.pbx.EVENTS_SYNC"))) {
              syncInfoBar.setVisibility(View.GONE);
                Account account = AccountHelper.getAccount(getActivity());
                AccountManager manager = AccountManager.get(getActivity());
              boolean hasFirstTimeSyncFinished =
                    !TextUtils.isEmpty(manager.getUserData(account, "com.netlive.pbx.EVENTS_FIRST_TIME_SYNC_FINISHED"));
              if (!hasFirstTimeSyncFinished) {
                 showSyncFailedDialog(manager, account);
              }
           }
           if ("com.netlive.pbx.EVENTS_SYNC_STARTED_PER_THREAD".equals(intent.getStringExtra("com.netlive.pbx.EVENTS_SYNC"))) {
              syncInfoBar.setVisibility(View.VISIBLE);
           }
        }
    };

    /**
     * Static forwarder used by the TextWatcher in bindViews.
     */
    public static void setSendButtonVisible(BaseMessagesFragment messagesFragment, boolean v) {
        messagesFragment.setSendButtonVisible(v);
    }

    /**
     * Raw-typed static forwarder to getCheckedEvents.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList getCheckedEvents(BaseMessagesFragment fragment) {
        return fragment.getCheckedEvents();
    }

    /**
     * Static forwarders to the attachment actions and hideAttachmentMenu, each calling straight
     * into the given fragment.
     */
    @SuppressWarnings("unused")
    public static void invokeCapturePhoto(BaseMessagesFragment f) {
        f.capturePhoto();
    }

    @SuppressWarnings("unused")
    public static void invokeOpenMap(BaseMessagesFragment f) {
        f.openMap();
    }

    @SuppressWarnings("unused")
    public static void invokeOpenMediaPicker(BaseMessagesFragment f) {
        f.openMediaPicker();
    }

    @SuppressWarnings("unused")
    public static void invokeOpenVideoCapture(BaseMessagesFragment f) {
        f.openVideoCapture();
    }

    @SuppressWarnings("unused")
    public static void invokeOpenFilePicker(BaseMessagesFragment f) {
        f.openFilePicker();
    }

    @SuppressWarnings("unused")
    public static void invokeHideMenu(BaseMessagesFragment f) {
        f.hideAttachmentMenu();
    }

    /**
     * Resumes the camera or video flow once EasyPermissions reports the grant; other request codes
     * are ignored.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode){
            case CAMERA_PERMISSION_REQUEST_CODE:
                capturePhoto();
                break;
            case VIDEO_PERMISSION_REQUEST_CODE:
                openVideoCapture();
                break;
            default:break;
        }
    }

    /**
     * A permission denied with "don't ask again" can only be granted from the app settings screen,
     * so that dialog is shown.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    /**
     * True when any bit of flag is set, e.g. mask 32 tested with MENU_UNFAV | MENU_FAV (48) is
     * true.
     */
    public final boolean hasFlag(int mask, int flag) {
        return (mask & flag) != 0;
    }
}
