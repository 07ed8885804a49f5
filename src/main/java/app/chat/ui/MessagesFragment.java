package app.chat.ui;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.contacts.ContactRepositoryRef;
import app.contacts.ContactsDao;
import app.contacts.StringUtil;
import app.chat.contacts.result.ActivityResultHandler;
import app.balance.ServiceRegistry;
import app.map.places.LocationReceiver;
import app.policy.db.SqlPolicyStore;
import app.rate.RateService;
import app.threads.ThreadsContract;
import app.chat.events.factory.EventFactoryRegistry;
import app.chat.rows.EventEntryRenderer;
import app.preferences.SettingsProvider;
import app.sipservice.ServiceExecutor;
import app.sipservice.ServiceHook;
import app.sipservice.SipService;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;
import com.jalvatra.contacts.Phone;
import com.jalvatra.sip.SipUri;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

import unique.packagename.VippieApplication;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.ContactInfoActivity;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.events.data.LocationEventData;
import unique.packagename.events.data.MessageEventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;
import unique.packagename.service.cloud.MyFirebaseMessagingService;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;

/**
 * Conversation screen for one SIP URI. It runs five loaders by id: 0 for the message list, 1 and 2
 * for positioning counts, and 3 and 4 for forward and backward text search.
 */
public class MessagesFragment extends BaseMessagesFragment implements RateService.RateListener {

    public TextView smsCostView;
    public RateService typingManager;
    public Contact contact;
    public ActivityResultHandler resultHandler;
    public SipUri currentUri;
    /**
     * Starts as 3 and is overwritten by isSyncAllowed from the matching thread row.
     * getConversationType returns this field.
     */
    public int threadType = 3;

    @Override
    public void startVoiceCall() {

        showCallDialog(getContext(), contact, true);
    }

    @Override
    public void onAttachButtonClicked () {

        // Attachments are offered only when the i flag on the URI is clear. Otherwise a toast is
        // shown, with the app name formatted into it.
        if (!getSipUri().i) {
            prepareAttachmentMenu();
            toggleAttachmentMenu();
        } else {

            String appName = getString(org.webrtc.R.string.app_name);
            String recipientNotVippie = String.format(getString(R.string.message_not_vippie), appName);
            Toast.makeText(getActivity(), recipientNotVippie, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void bindViews(final View rootView) {
        super.bindViews(rootView);

        // smsCostView is assigned only on this path and stays null when i is clear.
        if(getSipUri().i) {
            bottomPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vippie_dark_gray));
            smsCostView = (TextView) rootView.findViewById(R.id.sms_cost);
            smsCostView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startCallWithVideo(boolean video) {
        showCallDialog(getContext(), contact, video);
    }

    @Override
    public void setRecordingMode(final boolean typing) {

        // No typing notifications are sent when i is set.
        if(getSipUri().i)
            return;

        ServiceHook visibleService = StringUtil.getVisibleService();

        // The send runs on the visible service's executor. getVisibleService must return a
        // ServiceExecutor, or the cast below throws ClassCastException.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (typing)
                    startTyping();
                else
                    stopTyping();
            }
        };
        ((ServiceExecutor) visibleService).execute(runner);

    }

    private void startTyping() {
        // The start and stop bodies differ only in typing_state. Both end in CRLF and go out as
        // "info/typing+xml".
        String typingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<info><typing_state>start</typing_state></info>" +
                "\r\n";

        SipService.sendInstantMessage(typingXml, getSipUri().a(), "info/typing+xml", null);
    }

    private void stopTyping() {

        String typingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<info><typing_state>stop</typing_state></info>" +
                "\r\n";

        SipService.sendInstantMessage(typingXml, getSipUri().a(), "info/typing+xml", null);
    }

    @Override
    public boolean isSyncAllowed() {

        //Return false if user disabled synchronization
        SharedPreferences prefs = null;
        // With no activity attached, sync is reported as not allowed.
        if (getActivity() != null)
            prefs = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        else
            return false;

        // The default is true, so a missing key counts as sync enabled.
        if (prefs.getBoolean("EnableToSync", true) == false) {

            return false;
        }

        // Only threads of type 1 or 3 under this conversation key are considered.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection,
                "th_number=? AND th_type in (1,3)",
                new String[]{getConversationKey()}, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // No thread row yet means sync is allowed.
            if (cursor.getCount() == 0) {

                return true;
            }

            ThreadData thread = new ThreadData(cursor, 0);
            cursor.close();

            // Side effect: the first matching row's type replaces threadType.
            threadType = thread.type;

            // Sync stays allowed until the thread records syncFinished.
            return !thread.syncFinished;
        }

        return true;
    }

    @Override
    public boolean isMessagingDisabled() {
        // Messaging counts as enabled when there is no contact or contact.d() is null.
        if (contact != null && contact.d() != null) {
            return contact.d().r;
        }

        return false;
    }

    @Override
    public Uri getBackgroundUri() {
        // The background comes from the policy stored under the conversation key with argument 0.
        SqlPolicyStore policyStore = new SqlPolicyStore();
        Policy policy = policyStore.queryPolicy(getConversationKey(), 0);
        return policy.getUri(policy.value);
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override public IEntryTypeProvider getEntryTypeProvider() {
        return new MessageEntryTypeProvider();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultHandler != null) {
            resultHandler.handleResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs;
        long timestamp;
        String searchText;
        switch (id) {
            case 0:
                ArrayList<String> numbers = new ArrayList<>();
                if (contact != null) {
                    for (Phone phone : contact.a()) {
                        numbers.add(phone.g());
                    }
                }
                else{
                    // Without a contact, the single value e of the URI is matched.
                    numbers.add(getSipUri().e);
                }
                selectionArgs = numbers.toArray(new String[numbers.size()]);
                String numberSelection = "";
                if (!getSipUri().i) {
                    // Builds n-1 "number=?  OR " parts plus a final "number= ?", giving one
                    // placeholder per number. For 3 numbers: "number=?  OR number=?  OR number=
                    // ?".
                    for (int i = 0; i < selectionArgs.length - 1; i++) {
                        numberSelection += "number=?  OR ";
                    }
                    numberSelection += "number= ?";
                }
                else {
                    // When i is set, only g() of the URI is matched, with one placeholder.
                    numbers.clear();
                    numbers.add(getSipUri().g());
                    selectionArgs = numbers.toArray(new String[numbers.size()]);
                    numberSelection = "number=?";
                }

                // Rows are ordered by timestamp, ascending.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        EventsContract.EventsColumns.eventsProjection, numberSelection, selectionArgs, "timestamp");
            case 1:
                // A missing extra makes the timestamp -1.
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);

                // Loaders 1 and 2 run the same count query up to the timestamp. They differ only
                // in onLoadFinished: 1 scrolls smoothly and 2 jumps.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        countProjection, "timestamp<= ? AND number=?", new String[]{String.valueOf(timestamp), getSipUri().f()}, "timestamp");
            case 2:
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);

                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        countProjection, "timestamp<= ? AND number=?", new String[]{String.valueOf(timestamp), getSipUri().f()}, "timestamp");
            case 3:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                searchText = args.getString("EXTRA_SEARCH_TEXT");

                // Matches after the timestamp. Each subtype is searched in its own column. All six
                // LIKE arguments are the same text wrapped in %.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        timestampProjection, "timestamp> ? AND number=?"
                        +         " AND ((data1 like ? AND subtype==0 ) "
                        +         "OR (data5 like ? AND subtype==6 ) "
                        +         "OR (data1 like ? AND subtype==7 ) "
                        +         "OR (data5 like ? AND subtype==2 ) "
                        +         "OR (data5 like ? AND subtype==3 ) "
                        +         "OR (data2 like ? AND subtype==5 ))",
                        new String[]{String.valueOf(timestamp), getSipUri().f(), '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%',
                                '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%'}, "timestamp");
            case 4:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                searchText = args.getString("EXTRA_SEARCH_TEXT");

                // Matches before the timestamp. onLoadFinished reads the last row, which is the
                // nearest older match.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        timestampProjection, "timestamp< ? AND number=?"
                        +         " AND ((data1 like ? AND subtype==0 ) "
                        +         "OR (data5 like ? AND subtype==6 ) "
                        +         "OR (data1 like ? AND subtype==7 ) "
                        +         "OR (data5 like ? AND subtype==2 ) "
                        +         "OR (data5 like ? AND subtype==3 ) "
                        +         "OR (data2 like ? AND subtype==5 ))",
                        new String[]{String.valueOf(timestamp), getSipUri().f(), '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%',
                                '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%'}, "timestamp");
        }

        // Unknown loader ids get no loader.
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.messages, menu);
        // The edit item is removed when there is no contact, because openContactInfo dereferences
        // it.
        if (contact == null) {

            menu.removeItem(menu.findItem(R.id.action_messages_edit).getItemId());
        }
        // The superclass is called after inflation, so it sees these items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();

        SipUri uri;
        // Fragment arguments take precedence over the activity intent. In each, the parcelable is
        // tried first, then the JSON string.
        if (getArguments() != null) {
            uri = getArguments().getParcelable("EXTRA_URI");
            if(uri == null)
                uri = MyFirebaseMessagingService.PushUtils.fromJson2(getArguments().getString("EXTRA_URI_STRING"), SipUri.class);
        } else {
            uri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if(uri == null)
                uri = MyFirebaseMessagingService.PushUtils.fromJson2(getActivity().getIntent().getStringExtra("EXTRA_URI_STRING"), SipUri.class);

        }

        // When i is set, lookup goes through getContactByNumber. Otherwise the lookup is done here
        // and cached.
        if (uri.i) {
            contact = ((ContactsDao) StringUtil.contactRepository).getContactByNumber(uri.e(), true);
        } else {
            ContactRepositoryRef repository = StringUtil.contactRepository;
            String number = uri.e();
            ContactsDao contactsDao = (ContactsDao) repository;
            contactsDao.ensureLoaded();
            Contact found;
            if (TextUtils.isEmpty(number)) {
                found = null;
            } else {
                // look the contact up and cache it by number, key and id
                found = contactsDao.lookupContact(number, true);
                // The number is cached even when the lookup returns null. Key and id entries are
                // added only for a found contact.
                contactsDao.cache.byNumber.put(number, found);
                if (found != null) {
                    contactsDao.cache.byKey.put(found.e, found);
                    contactsDao.cache.byId.put(found.d, found);
                }
            }
            contact = found;
        }

        // If lookup fails, the contact falls back to the one passed as EXTRA_CONTACT.
        if (contact == null)
        {
            if (getArguments() != null) {
                contact = getArguments().getParcelable("EXTRA_CONTACT");
            } else {
                contact = intent.getParcelableExtra("EXTRA_CONTACT");
            }
        }

        // The contact is resolved before the superclass builds the view, so anything it triggers
        // already sees it.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Share, attachment and text intents are handled only after the view exists.
        handleShareIntent(getActivity().getIntent());
        handleAttachmentIntent(getActivity().getIntent());
        handleTextIntent(getActivity().getIntent());

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_messages_attachment:
                onAttachButtonClicked();
                break;
            case R.id.action_messages_audio_call:
                startCallWithVideo(false);
                break;
            case R.id.action_messages_video_call:
                startCallWithVideo(true);
                break;
            case R.id.action_messages_search:
                hideAttachmentMenu();
                ((AppCompatActivity) getActivity()).startSupportActionMode(searchCallback);
                break;
            case R.id.action_messages_edit:
                openContactInfo(contact);
                break;
            case R.id.action_messages_delete:
                markMessagesSynced();
                break;
        }
        // The superclass runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume, so no rate callbacks arrive while paused.
        if (typingManager != null) typingManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rates are requested only when i is set, matching the SMS cost view shown in bindViews.
        if(!getSipUri().i)
            return;

        SettingsProvider settingsManager = VippieApplication.getSettingsManager();
        typingManager = ((ServiceRegistry) ServiceRegistry.getInstance()).store;
        if (null != typingManager) {
            typingManager.addListener(this);
            SettingsManagerImpl settings = (SettingsManagerImpl) settingsManager;
            // The destination is "int" followed by e; for e "123" it is "int123".
            typingManager.requestRates(getActivity(), settings.getUserName(), settings.getPassword(), "int"+getSipUri().e);
        }
    }

    @Override
    public int getConversationType() {
        return threadType;
    }

    @Override
    public String getConversationKey() {
        // Phone URIs are keyed by e and other URIs by g(). currentUri is used here, not the
        // possibly rewritten sipUri.
        return currentUri instanceof Phone ? currentUri.e : currentUri.g();
    }

    @Override
    public void loadArguments() {
        if (getArguments() != null) {
            sipUri = getArguments().getParcelable("EXTRA_URI");
            if(sipUri == null)
                sipUri = MyFirebaseMessagingService.PushUtils.fromJson2(getArguments().getString("EXTRA_URI_STRING"), SipUri.class);
        } else {
            sipUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if(sipUri == null)
                sipUri = MyFirebaseMessagingService.PushUtils.fromJson2(getActivity().getIntent().getStringExtra("EXTRA_URI_STRING"), SipUri.class);
        }

        // currentUri keeps the URI as passed in. Only sipUri may be replaced below.
        currentUri = sipUri;

        if (contact != null && !currentUri.i) {

            // When c() matches, two or more entries in b() build the URI from entries 1 and 0. A
            // single entry pairs entry 0 with the original g(). Otherwise, the URI is rewritten
            // only with two or more entries.
            if (contact.d().c().equals(sipUri.c())) {
                if (contact.b().size() > 1) {
                    Phone phone = (Phone) contact.b().get(1);
                    Phone phone0 = (Phone) contact.b().get(0);
                    sipUri = new SipUri(phone.g(), "", phone0.g(), "");
                } else {
                    Phone phone0 = (Phone) contact.b().get(0);
                    sipUri = new SipUri(phone0.g(), "", sipUri.g(), "");
                }
            } else if (contact.b().size() > 1) {
                Phone phone = (Phone) contact.b().get(1);
                Phone phone0 = (Phone) contact.b().get(0);
                sipUri = new SipUri(phone.g(), "", phone0.g(), "");
            }
        }
    }

    @Override
    public void sendTextMessage(String content) {

        if(getSipUri().i)
            getSipUri().i = true;

        EventData data = MessageEventData.create(getSipUri().a(), content, contact);
        data.extension = getSipUri().e;
        data.replayEvent = replyEvent;
        // Same flag as isMessagingDisabled; a disabled conversation stores the message with state
        // -2.
        if (contact != null && contact.d() != null) {
            if (contact.d().r) {
                data.extraData.put("state", Integer.toString(-2));
            }
        }

        // get(1) needs at least two entries in contact.b().
        if(contact != null && !getSipUri().i) {
            data.extension = ((Phone) contact.b().get(1)).g();
            data.setDisplayName(contact.c);
            data.setNumber(getSipUri().c);
        }

        Log.e("TESTY", "log testowy uri jest rowne " + getSipUri() + " a contact to " + contact);

        // The reply target is cleared only after saving, so the next message does not carry it.
        data.saveAsNew(getActivity());
        clearReplyEvent();
    }

    public void openContactInfo(Contact c) {

        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        // Only the contact id is passed; ContactInfoActivity loads the rest.
        intent.putExtra("EXTRA_CONTACT_ID", c.d);
        startActivity(intent);
    }

    @Override
    public void notifySelected(StorageUtils.FileInfo fileInfo) {
        //create file event
        EventData data = FileEventData.create(getSipUri().a(), fileInfo);
        data.type = getEventType();
        data.replayEvent = replyEvent;
        if (isMessagingDisabled()) {
            data.state = -2;
        }

        // Unlike sendTextMessage, this override applies whenever a contact exists, whatever i is.
        if(contact != null) {
            data.extension = ((Phone) contact.b().get(1)).g();
            data.setDisplayName(contact.c);
            data.setNumber(getSipUri().c);
        }

        data.saveAsNew(getContext());
        scrollToBottomDelayed();
        clearReplyEvent();
    }

    @Override
    public EventData createAudioEvent(String filePath, int duration) {
        EventData data = super.createAudioEvent(filePath, duration);

        if(contact != null) {
            data.setExtension(((Phone) contact.b().get(1)).g());
            data.setDisplayName(contact.c);
            data.setNumber(getSipUri().c);
        }

        if (data != null) {
            if (contact != null) {
                // The thread is built from the contact when there is one, otherwise from the
                // event's display name.
                data.thread = ThreadData.fromContact(data, contact);
            } else {
                data.thread = new ThreadData(data, data.getDisplayName());
            }
        }
        return data;
    }


    /**
     * Does nothing for a null contact. Rows are listed from b_5, but the click index is looked up
     * in g(), so both lists must share order and length.
     */
    public final void showCallDialog(Context context, final Contact contact, final boolean videocall){

        if (contact != null) {
            List<String> list = new ArrayList<>();

            for (Phone phone : contact.b_5) {
                list.add(phone.a(context) + ' ' + phone.g());
            }

            String[] itemsArray = list.toArray(new String[list.size()]);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    CallActivity.startCall(context, ((Phone) contact.g().get(which)).a(), contact, videocall);
                    dialog.dismiss();
                }
            };

            VippieApplication.showChoiceDialog(context, contact.c, itemsArray, clickListener);
        }
    }

    @Override
    public void sendLocation(JSONArray locations) {
        try {
            // On an encoding failure nothing is saved, but the list still scrolls to the bottom.
            String body = LocationReceiver.encodeLocationArray(locations);
            EventData data = LocationEventData.create(getSipUri().a(), body);
            data.type = getEventType();
            data.replayEvent = replyEvent;
            if (isMessagingDisabled()) {
                data.state = -2;
            }

            if(contact != null) {
                data.extension = ((Phone) contact.b().get(1)).g();
                data.setDisplayName(contact.c);
                data.setNumber(getSipUri().c);
            }

            data.saveAsNew(getActivity());
            clearReplyEvent();
        } catch (UnsupportedEncodingException e) {
            Log.e(MessagesFragment.class.getSimpleName(), "cannot encode JSON location to base64");
        }

        scrollToBottomDelayed();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        switch (loader.getId()) {
            case 0:
                // After the list loads, matching rows with direction 1 and new 1 are updated in
                // place.
                super.onLoadFinished(loader, cursor);

                ArrayList<String> numbers = new ArrayList<>();
                if (contact != null) {
                    for (Phone phone : contact.a()) {
                        numbers.add(phone.g());
                    }
                }
                else{
                    numbers.add(getSipUri().e);
                }
                String[] selectionArgs = numbers.toArray(new String[numbers.size()]);
                String numberSelection = "";
                if (!getSipUri().i) {
                    numberSelection += "( ";
                    for (int i = 0; i < selectionArgs.length; i++) {
                        numberSelection += "number=?  OR ";
                    }
                    numberSelection += "number= ?";
                }
                else {
                    numbers.clear();
                    numbers.add(getSipUri().g());
                    selectionArgs = numbers.toArray(new String[numbers.size()]);
                    numberSelection = "(number=?";
                }
                // Limits the update to rows with direction 1 and new 1.
                numberSelection += ") AND direction=1 AND new=1";

                Cursor cursor1 = getActivity().getContentResolver().query(EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection, numberSelection, selectionArgs, null);
                // The update runs only when at least one such row exists.
                if (cursor1 != null && cursor1.moveToFirst()) {
                    String text = "markMessageAsRead count:" + cursor1.getCount();
                    b.h.g.c_2.a.a(text);
                    cursor1.close();
                    ContentValues values = new ContentValues();
                    SettingsProvider settingsManager = VippieApplication.getSettingsManager();
                    // Both paths clear new and set dirty. State 1 is written only when read
                    // receipts are enabled.
                    if (((SettingsManagerImpl) settingsManager).isReadReceiptsEnabled()) {
                        values.put("new", 0);
                        values.put("state", 1);
                        values.put("dirty", 1);
                    } else {
                        values.put("new", 0);
                        values.put("dirty", 1);
                    }
                    getActivity().getContentResolver().update(EventsContract.Messages.messagesUri, values, numberSelection, selectionArgs);
                }
                break;
            case 1:
                if (cursor.moveToFirst()) {
                    ListView listView = getListView();
                    // Target index = event count + distinct date count - 1. For 10 events over 3
                    // dates, that is 12.
                    int numberAll = cursor.getInt(0);
                    listView.smoothScrollToPosition(cursor.getInt(1) + numberAll - 1);
                }

                // Stops the one-shot loader so content changes do not repeat the scroll.
                loader.stopLoading();
                break;
            case 2:
                if (cursor.moveToFirst()) {
                    ListView listView = getListView();
                    int numberAll = cursor.getInt(0);
                    listView.setSelection(cursor.getInt(1) + numberAll - 1);
                }

                loader.stopLoading();
                break;
            case 3:
                if (cursor.moveToFirst()) {
                    // Rows are ascending, so the first row is the nearest newer match. It feeds
                    // loader 2, which jumps there.
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle args = new Bundle();
                    args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().b(2, args, this);
                } else {

                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }

                loader.stopLoading();
                break;
            case 4:
                // The last row is the nearest older match.
                if (cursor.moveToLast()) {
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle args = new Bundle();
                    args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().b(2, args, this);
                } else {

                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }

                loader.stopLoading();
                break;
            default:
                break;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.messages;
    }


    @Override
    public int getEventType() {
        // Matches factoriesForType3, which MessageEntryTypeProvider reads.
        return 3;
    }

    /**
     * Read by index in onLoadFinished: 0 is the event count, 1 the distinct date count.
     */
    public static final String[] countProjection = { "count(events._id)", "count(DISTINCT date)" };
    public static final String[] timestampProjection = { "timestamp" };

    public static class MessageEntryTypeProvider implements IEntryTypeProvider {

        /**
         * A LinkedHashMap keeps registry order, so indices in entryIds stay stable.
         */
        public static final LinkedHashMap<Integer, EventEntryRenderer> entries;
        public static final List<Integer> entryIds;

        static {
            entries = new LinkedHashMap<>();
            for (Map.Entry<Integer, IEventFactory> entry : EventFactoryRegistry.factoriesForType3.entrySet()) {
                entries.put(entry.getKey(), entry.getValue().getEntry());
            }

            entryIds = new ArrayList<>(entries.keySet());
        }

        @Override public Collection<EventEntryRenderer> getEntries() {
            return entries.values();
        }

        @Override public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.IN_THREAD;
        }

        @Override public int getViewTypeCount() {
            // Two view types per entry, matching getViewType.
            return entries.size() * 2;
        }

        @Override public EventEntryRenderer getEntry(Integer eventType, Integer eventSubtype) {
            // eventType is ignored; renderers are keyed by subtype only.
            return entries.get(eventSubtype);
        }

        @Override public int getViewType(Integer eventType, Integer eventSubtype, Cursor c) {
            // Type = subtype index * 2 + column 12. Column 12 must be 0 or 1 to stay under
            // getViewTypeCount. Index 2 with 1 gives 5.
            return (entryIds.indexOf(eventSubtype) * 2) + c.getInt(12);
        }
    }
}
