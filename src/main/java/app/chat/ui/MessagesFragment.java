/*
 * Runs the chat screen for a single conversation on top of BaseMessagesFragment. It finds the peer
 * SipUri and contact from the fragment arguments or the host activity's intent, reads the
 * conversation's events from the messages content provider through loaders, and saves outgoing
 * text, file, location and audio events. Most behaviour branches on the URI's external flag: when
 * it is set, attachments and typing notices are off, a cost view is shown, and SMS rates are
 * requested in onResume and shown by onRateReceived. onCreateView settles contact before calling
 * super, while loadArguments may rewrite sipUri from the contact's visible phones and keeps the
 * unmodified URI in currentUri as the conversation key. Search loaders 3 and 4 find a matching
 * timestamp, then restart loader 2 to jump the list to it.
 */
package app.chat.ui;

import android.view.inputmethod.InputMethodManager;

import android.app.Activity;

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
import app.contacts.result.ActivityResultHandler;
import app.balance.ServiceRegistry;
import app.map.places.LocationReceiver;
import app.policy.db.SqlPolicyStore;
import app.rate.RateService;
import app.threads.ThreadsContract;
import app.events.groupchat.EventFactoryRegistry;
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
import java.util.Arrays;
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

public class MessagesFragment extends BaseMessagesFragment implements RateService.RateListener {

    /**
     * Assigned only by bindViews, so onRateReceived checks it for null before writing the price.
     */
    public TextView smsCostView;
    /**
     * Holds the RateService store taken from ServiceRegistry in onResume. It is registered as a
     * listener there and unregistered in onPause, so no rate callbacks arrive while the fragment
     * is paused.
     */
    public RateService typingManager;
    /**
     * Set in onCreateView, either from the contacts DAO lookup or from the EXTRA_CONTACT parcel.
     * It may stay null, and most methods here check for that.
     */
    public Contact contact;
    /**
     * When non-null, it receives every activity result after the superclass has handled it.
     */
    public ActivityResultHandler resultHandler;
    /**
     * The URI exactly as loaded. loadArguments may replace sipUri afterwards, but this field is
     * not changed, so the conversation key stays stable.
     */
    public SipUri currentUri;
    /**
     * Starts at 3 and is overwritten by isSyncAllowed with the type of the matching thread row.
     * getConversationType returns it.
     */
    public int threadType = 3;

    /**
     * Opens the same phone-choice dialog as a video call, with the video flag set to true. Nothing
     * happens when there is no contact.
     */
    @Override
    public void startVoiceCall() {

        showCallDialog(getContext(), contact, true);
    }

    @Override
    public void onAttachButtonClicked () {

        // Attachments are offered only when the external flag on the URI is clear. Otherwise a toast is
        // shown, with the app name formatted into it.
        if (!getSipUri().external) {
            prepareAttachmentMenu();
            toggleAttachmentMenu();
        } else {

            String appName = getString(R.string.app_name);
            String recipientNotVippie = String.format(getString(R.string.message_not_vippie), appName);
            Toast.makeText(getActivity(), recipientNotVippie, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the soft keyboard so the attachment picker is not covered by it.
     */
    public final void prepareAttachmentMenu() {
        // getActivity is null once the fragment is detached. In that case there is no focused view
        // and nothing is hidden.
        View focused = getActivity() != null ? getActivity().getCurrentFocus() : null;
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    @Override
    public void bindViews(final View rootView) {
        // bottomPanel comes from the superclass and is only touched after super.bindViews has run.
        super.bindViews(rootView);

        // smsCostView is assigned only on this path and stays null when external is clear.
        if(getSipUri().external) {
            bottomPanel.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.vippie_dark_gray));
            smsCostView = (TextView) rootView.findViewById(R.id.sms_cost);
            smsCostView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void startCall(boolean video) {
        showCallDialog(getContext(), contact, video);
    }

    @Override
    public void setRecordingMode(final boolean typing) {

        // No typing notifications are sent when external is set.
        if(getSipUri().external)
            return;

        // The typing notice is sent off the calling thread, so a UI event such as a keystroke does
        // not block on the SIP send.
        ServiceHook visibleService = StringUtil.getContactRepository();

        // The send runs on the contact repository's executor (a ServiceExecutor).
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                // The typing flag captured by the closure decides which of the two notices is
                // sent. For example, true sends the start body.
                if (typing)
                    startTyping();
                else
                    stopTyping();
            }
        };
        ((ServiceExecutor) visibleService).submit(runner);

    }

    /**
     * Builds a small XML body with typing_state set to start and ending in CRLF. It is sent as an
     * instant message with content type info/typing+xml to the formatted peer URI.
     */
    private void startTyping() {
        String typingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<info><typing_state>start</typing_state></info>" +
                "\r\n";

        SipService.sendInstantMessage(typingXml, getSipUri().toFormattedUri(), "info/typing+xml", null);
    }

    /**
     * Mirror of startTyping. The only difference is that typing_state is stop.
     */
    private void stopTyping() {

        String typingXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<info><typing_state>stop</typing_state></info>" +
                "\r\n";

        SipService.sendInstantMessage(typingXml, getSipUri().toFormattedUri(), "info/typing+xml", null);
    }

    @Override
    public boolean isSyncAllowed() {

        //Return false if user disabled synchronization
        SharedPreferences prefs = null;
        // With no activity the preferences cannot be read, so sync is refused.
        if (getActivity() != null)
            prefs = getActivity().getSharedPreferences("PastSynchronizationPreference", Context.MODE_PRIVATE);
        else
            return false;

        // A missing EnableToSync key defaults to true, so sync counts as enabled until the user
        // turns it off.
        if (prefs.getBoolean("EnableToSync", true) == false) {

            return false;
        }

        // The thread is looked up by the conversation key, restricted to thread types 1 and 3.
        Cursor cursor = getContext().getContentResolver().query(ThreadsContract.threadsUri, ThreadsContract.threadsProjection,
                "th_number=? AND th_type in (1,3)",
                new String[]{getConversationKey()}, null);
        if (cursor != null) {
            // An empty result means no thread row exists yet, and sync is allowed.
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {

                cursor.close();
                return true;
            }

            ThreadData thread = new ThreadData(cursor, 0);
            cursor.close();

            // Reading the thread also updates the conversation type as a side effect, which
            // getConversationType then reports.
            threadType = thread.type;

            // Sync is allowed only while the thread's syncFinished flag is still false. A null
            // cursor also falls through to true.
            return !thread.syncFinished;
        }

        return true;
    }

    @Override
    public boolean isMessagingDisabled() {
        // Messaging counts as enabled when there is no contact or no default phone; a blocked
        // default phone disables it.
        if (contact != null && contact.getDefaultPhone() != null) {
            // This result also decides whether sendFileAttachment and sendLocation mark the new
            // event with state -2.
            return contact.getDefaultPhone().verified;
        }

        return false;
    }

    @Override
    public Uri getBackgroundUri() {
        // The background image comes from the policy stored under the conversation key, and the
        // policy itself resolves it to a Uri.
        SqlPolicyStore policyStore = new SqlPolicyStore();
        Policy policy = policyStore.queryPolicy(getConversationKey(), 0);
        return policy.resolveUri(policy.backgroundImage);
    }

    @Override
    public Contact getContact() {
        return contact;
    }

    @Override public IEntryTypeProvider getEntryTypeProvider() {
        // A new provider is returned on each call, but its tables are static, so every instance
        // shares one entry map.
        return new MessageEntryTypeProvider();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass handles the result first, then the optional resultHandler gets the same
        // request code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultHandler != null) {
            resultHandler.handleActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs;
        long timestamp;
        String searchText;
        // Loaders 1-4 search the conversation loader 0 shows (all the contact's numbers).
        CursorLoader conversation = id == 0 ? null : (CursorLoader) onCreateLoader(0, null);
        // Id 0 loads the conversation. Ids 1 and 2 count events up to a timestamp, id 3 searches
        // forward and id 4 searches backward. Any other id returns null.
        switch (id) {
            case 0:
                ArrayList<String> numbers = new ArrayList<>();
                if (contact != null) {
                    for (Phone phone : contact.getPhoneList()) {
                        numbers.add(phone.getUser());
                    }
                }
                else{
                    // Without a contact, the normalized number of the URI is matched.
                    numbers.add(getSipUri().normalizedNumber);
                }
                selectionArgs = numbers.toArray(new String[numbers.size()]);
                String numberSelection = "";
                if (!getSipUri().external) {
                    // The loop writes one "number=?  OR " for every number but the last, then
                    // closes with "number= ?". For three phones this gives "number=?  OR number=?
                    // OR number= ?", one placeholder per argument.
                    for (int i = 0; i < selectionArgs.length - 1; i++) {
                        numberSelection += "number=?  OR ";
                    }
                    numberSelection += "number= ?";
                }
                else {
                    // When external is set, only the user part of the URI is matched, with one placeholder.
                    numbers.clear();
                    numbers.add(getSipUri().getUser());
                    selectionArgs = numbers.toArray(new String[numbers.size()]);
                    numberSelection = "number=?";
                }

                // Rows are ordered by timestamp ascending, oldest first, which the position
                // arithmetic in onLoadFinished depends on.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        EventsContract.EventsColumns.eventsProjection, numberSelection, selectionArgs, "timestamp");
            case 1:
                // args must be non-null here. A missing timestamp key gives -1.
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);

                // Counts the conversation's events at or before the timestamp, plus the distinct
                // dates among them. onLoadFinished turns the two counts into a list position.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        countProjection, "timestamp<= ? AND (" + conversation.getSelection() + ")", withConversation(conversation, String.valueOf(timestamp)), "timestamp");
            case 2:
                timestamp = args.getLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", -1);

                // Same count query as loader 1. Only the way onLoadFinished moves the list
                // differs.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        countProjection, "timestamp<= ? AND (" + conversation.getSelection() + ")", withConversation(conversation, String.valueOf(timestamp)), "timestamp");
            case 3:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                searchText = args.getString("EXTRA_SEARCH_TEXT");

                // Looks for matches after the timestamp. Each subtype is matched on the column
                // that holds its text, for example data1 for subtype 0 and data2 for subtype 5,
                // with %text% so any substring matches.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        timestampProjection, "timestamp> ?"
                        +         " AND ((data1 like ? AND subtype==0 ) "
                        +         "OR (data5 like ? AND subtype==6 ) "
                        +         "OR (data1 like ? AND subtype==7 ) "
                        +         "OR (data5 like ? AND subtype==2 ) "
                        +         "OR (data5 like ? AND subtype==3 ) "
                        +         "OR (data2 like ? AND subtype==5 )) AND (" + conversation.getSelection() + ")",
                        withConversation(conversation, String.valueOf(timestamp), '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%',
                                '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%'), "timestamp");
            case 4:
                timestamp = args.getLong("EXTRA_SEARCH_TIMESTAMP", -1);
                searchText = args.getString("EXTRA_SEARCH_TEXT");

                // The same search as loader 3, but looking before the timestamp. Since rows stay
                // ascending, onLoadFinished takes the last row for this loader to get the match
                // nearest the timestamp.
                return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri,
                        timestampProjection, "timestamp< ?"
                        +         " AND ((data1 like ? AND subtype==0 ) "
                        +         "OR (data5 like ? AND subtype==6 ) "
                        +         "OR (data1 like ? AND subtype==7 ) "
                        +         "OR (data5 like ? AND subtype==2 ) "
                        +         "OR (data5 like ? AND subtype==3 ) "
                        +         "OR (data2 like ? AND subtype==5 )) AND (" + conversation.getSelection() + ")",
                        withConversation(conversation, String.valueOf(timestamp), '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%',
                                '%' + searchText + '%', '%' + searchText + '%', '%' + searchText + '%'), "timestamp");
        }

        return null;
    }

    /** The given values, then loader 0's, for "<the given clauses> AND (loader 0's selection)". */
    private static String[] withConversation(CursorLoader conversation, String... values) {
        // The values are copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and would reject addAll. For example, ("1700", "%hi%") plus loader 0's ("100",
        // "200") gives ["1700", "%hi%", "100", "200"].
        ArrayList<String> all = new ArrayList<>(Arrays.asList(values));
        all.addAll(Arrays.asList(conversation.getSelectionArgs()));
        return all.toArray(new String[0]);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The edit item is removed when there is no contact, because openContactInfo reads the
        // contact's id and cannot run without one.
        inflater.inflate(R.menu.messages, menu);
        if (contact == null) {

            menu.removeItem(menu.findItem(R.id.action_messages_edit).getItemId());
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Intent intent = getActivity().getIntent();

        SipUri uri;
        // The URI is read first as a parcel and, failing that, from a JSON string. Fragment
        // arguments are used when present, otherwise the activity's intent.
        if (getArguments() != null) {
            uri = getArguments().getParcelable("EXTRA_URI");
            if(uri == null)
                uri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(getArguments().getString("EXTRA_URI_STRING"), SipUri.class);
        } else {
            uri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if(uri == null)
                uri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(getActivity().getIntent().getStringExtra("EXTRA_URI_STRING"), SipUri.class);

        }

        // When external is set, lookup goes through getContactByNumber. Otherwise the lookup is done here
        // and cached.
        if (uri.external) {
            contact = ((ContactsDao) StringUtil.provider).getContactByNumber(uri.getNumber(), true);
        } else {
            ContactRepositoryRef repository = StringUtil.provider;
            String number = uri.getNumber();
            ContactsDao contactsDao = (ContactsDao) repository;
            // The DAO's cache is refreshed, if it has expired, before the direct query, so the
            // entries written below land in a current cache.
            contactsDao.refreshIfExpired();
            Contact found;
            if (TextUtils.isEmpty(number)) {
                found = null;
            } else {
                // look the contact up and cache it by number, key and id
                found = contactsDao.queryContactByPhone(number, true);
                // The number is cached even when the lookup finds nothing, so a miss is stored as
                // a null entry.
                contactsDao.cache.contactsByPhone.put(number, found);
                if (found != null) {
                    // A found contact is also stored under its sortKey and its id, so later
                    // lookups by either key hit the same object.
                    contactsDao.cache.contactsByLookupKey.put(found.sortKey, found);
                    contactsDao.cache.contactsById.put(found.id, found);
                }
            }
            contact = found;
        }

        // When no lookup matched, the contact passed along as EXTRA_CONTACT is used instead, if
        // there is one.
        if (contact == null)
        {
            if (getArguments() != null) {
                contact = getArguments().getParcelable("EXTRA_CONTACT");
            } else {
                contact = intent.getParcelableExtra("EXTRA_CONTACT");
            }
        }

        // contact is settled before the superclass builds the view, so anything the base view code
        // reads through getContact already sees it.
        final View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Incoming share, attachment and text intents are applied in that order, only once the
        // view exists.
        handleShareIntent(getActivity().getIntent());
        handleAttachmentIntent(getActivity().getIntent());
        handleTextIntent(getActivity().getIntent());

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action runs first, then the item is always passed on to the superclass, whose
        // return value is the result.
        switch (item.getItemId()) {
            case R.id.action_messages_attachment:
                onAttachButtonClicked();
                break;
            case R.id.action_messages_audio_call:
                startCall(false);
                break;
            case R.id.action_messages_video_call:
                startCall(true);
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
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with addListener in onResume. The null check covers the case where onResume
        // returned early and no store was fetched.
        if (typingManager != null) typingManager.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rates are requested only when external is set, matching the SMS cost view shown in bindViews.
        if(!getSipUri().external)
            return;

        SettingsProvider settingsManager = VippieApplication.getSettingsProvider();
        // With no store registered, typingManager stays null and no rates are requested.
        typingManager = ((ServiceRegistry) ServiceRegistry.getInstance()).store;
        if (null != typingManager) {
            typingManager.addListener(this);
            SettingsManagerImpl settings = (SettingsManagerImpl) settingsManager;
            // The destination is "int" followed by the normalized number; for "123" it is "int123".
            typingManager.requestRates(getActivity(), settings.getUserName(), settings.getPassword(), "int"+getSipUri().normalizedNumber);
        }
    }

    /**
     * Shows the SMS price of this PSTN number (the reply to the request made in onResume).
     */
    @Override
    public void onRateReceived(RateService.RateInfo info) {
        // A reply is ignored when there is no cost view, when the fragment is not added, or when
        // its number differs from the "int"-prefixed normalized number this screen asked for.
        if (smsCostView == null || !isAdded() || !("int" + getSipUri().normalizedNumber).equals(info.number)) {
            return;
        }
        smsCostView.setText(getString(R.string.sms_cost_format, info.smsRate));
    }

    @Override
    public int getConversationType() {
        // Returns 3 until isSyncAllowed has read a thread row.
        return threadType;
    }

    @Override
    public String getConversationKey() {
        // Phone URIs are keyed by the normalized number and other URIs by the user part. currentUri is used here, not the
        // possibly rewritten sipUri.
        return currentUri instanceof Phone ? currentUri.normalizedNumber : currentUri.getUser();
    }

    @Override
    public void loadArguments() {
        if (getArguments() != null) {
            // Same source order as in onCreateView: the parcel first, then the JSON string, taken
            // from the arguments or else from the intent.
            sipUri = getArguments().getParcelable("EXTRA_URI");
            if(sipUri == null)
                sipUri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(getArguments().getString("EXTRA_URI_STRING"), SipUri.class);
        } else {
            sipUri = getActivity().getIntent().getParcelableExtra("EXTRA_URI");
            if(sipUri == null)
                sipUri = (SipUri) MyFirebaseMessagingService.PushUtils.fromJson(getActivity().getIntent().getStringExtra("EXTRA_URI_STRING"), SipUri.class);
        }

        currentUri = sipUri;

        // The rewrite happens only if contact is already non-null when this runs and the URI is
        // not external. Otherwise sipUri stays as loaded.
        if (contact != null && !currentUri.external) {

            // When getDefaultPhone() matches, two or more entries in getVisiblePhoneList() build the URI from entries 1 and 0. A
            // single entry pairs entry 0 with the original user part. Otherwise, the URI is rewritten
            // only with two or more entries.
            if (contact.getDefaultPhone() != null && contact.getDefaultPhone().toFullUri().equals(sipUri.toFullUri())) {
                if (contact.getVisiblePhoneList().size() > 1) {
                    Phone phone = contact.getVisiblePhoneList().get(1);
                    Phone phone0 = contact.getVisiblePhoneList().get(0);
                    // The user part of the second visible phone becomes the first constructor
                    // argument, and that of the first phone the third.
                    sipUri = new SipUri(phone.getUser(), "", phone0.getUser(), "");
                } else {
                    Phone phone0 = contact.getVisiblePhoneList().get(0);
                    sipUri = new SipUri(phone0.getUser(), "", sipUri.getUser(), "");
                }
            } else if (contact.getVisiblePhoneList().size() > 1) {
                Phone phone = contact.getVisiblePhoneList().get(1);
                Phone phone0 = contact.getVisiblePhoneList().get(0);
                sipUri = new SipUri(phone.getUser(), "", phone0.getUser(), "");
            }
        }
    }

    @Override
    public void sendTextMessage(String content) {

        if(getSipUri().external)
            getSipUri().external = true;

        // The message is addressed to the possibly rewritten sipUri in formatted form and tied to
        // the current contact.
        EventData data = MessageEventData.create(getSipUri().toFormattedUri(), content, contact);
        // By default the extension is the normalized number. It is replaced below only for a
        // contact with more than one visible phone.
        data.extension = getSipUri().normalizedNumber;
        // The pending reply is attached here and cleared after saving, so it goes with exactly one
        // outgoing message.
        data.replayEvent = replyEvent;
        if (contact != null && contact.getDefaultPhone() != null) {
            if (contact.getDefaultPhone().verified) {
                // A verified default phone marks the message with state -2, stored as the string
                // "-2" in extraData.
                data.extraData.put("state", Integer.toString(-2));
            }
        }

        // Entry 1 of the visible phones is the extension; a contact with one phone has none.
        if(contact != null && !getSipUri().external && contact.getVisiblePhoneList().size() > 1) {
            data.extension = contact.getVisiblePhoneList().get(1).getUser();
            data.setDisplayName(contact.name);
            // The event's number is set to sipUri's displayName, while its display name becomes
            // the contact's name.
            data.setNumber(getSipUri().displayName);
        }

        Log.e("TESTY", "log testowy uri jest rowne " + getSipUri() + " a contact to " + contact);

        // The event is persisted as a new row. The loader on the messages URI then shows it in the
        // list.
        data.saveAsNew(getActivity());
        clearReplyEvent();
    }

    public void openContactInfo(Contact c) {

        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        // Only the contact id is passed, so c must be non-null. The menu drops this action when
        // contact is null.
        intent.putExtra("EXTRA_CONTACT_ID", c.id);
        startActivity(intent);
    }

    @Override
    public void sendFileAttachment(StorageUtils.FileInfo fileInfo) {
        //create file event
        EventData data = FileEventData.createOutgoing(getSipUri().toFormattedUri(), fileInfo);
        // The event type is 3, from getEventType.
        data.type = getEventType();
        data.replayEvent = replyEvent;
        if (isMessagingDisabled()) {
            // Uses the same condition as sendTextMessage's state marking, but here it is set on
            // the state field instead of in extraData.
            data.state = -2;
        }

        if(contact != null && contact.getVisiblePhoneList().size() > 1) {
            data.extension = contact.getVisiblePhoneList().get(1).getUser();
            data.setDisplayName(contact.name);
            data.setNumber(getSipUri().displayName);
        }

        // After saving, the list scrolls to the bottom with a delay so the new row is visible.
        data.saveAsNew(getContext());
        scrollToBottomDelayed();
        clearReplyEvent();
    }

    @Override
    public EventData createAudioEvent(String filePath, int duration) {
        EventData data = super.createAudioEvent(filePath, duration);

        if(contact != null && contact.getVisiblePhoneList().size() > 1) {
            data.setExtension(contact.getVisiblePhoneList().get(1).getUser());
            data.setDisplayName(contact.name);
            data.setNumber(getSipUri().displayName);
        }

        if (data != null) {
            if (contact != null) {
                // The thread is built from the contact when there is one. Otherwise it uses the
                // event's own display name.
                data.thread = ThreadData.fromContact(data, contact);
            } else {
                data.thread = new ThreadData(data, data.getDisplayName());
            }
        }
        return data;
    }


    /**
     * Does nothing for a null contact. Rows and the click index both come from the visible phone
     * list, so they share order and length.
     */
    public final void showCallDialog(Context context, final Contact contact, final boolean videocall){

        if (contact != null) {
            List<String> list = new ArrayList<>();

            final List<Phone> phones = contact.getVisiblePhoneList();
            for (Phone phone : phones) {
                // Each row reads as the phone's label, a space, then the user part, for example a
                // label followed by a number.
                list.add(phone.getLabel(context) + " " + phone.getUser());
            }

            String[] itemsArray = list.toArray(new String[list.size()]);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // context must be an Activity, since it is cast for CallActivity. which
                    // indexes the same list the rows came from.
                    CallActivity.startCallActivity((Activity) context, phones.get(which).toFormattedUri(), contact, videocall);
                    dialog.dismiss();
                }
            };

            VippieApplication.showChoiceDialog(context, contact.name, itemsArray, clickListener);
        }
    }

    @Override
    public void sendLocation(JSONArray locations) {
        try {
            // If encoding throws, nothing is saved and the reply stays pending, but the list still
            // scrolls to the bottom.
            String body = LocationReceiver.encodeLocationArray(locations);
            EventData data = LocationEventData.create(getSipUri().toFormattedUri(), body);
            data.type = getEventType();
            data.replayEvent = replyEvent;
            if (isMessagingDisabled()) {
                data.state = -2;
            }

            // Uses the same extension, name and number override as the file and audio events.
            if(contact != null && contact.getVisiblePhoneList().size() > 1) {
                data.extension = contact.getVisiblePhoneList().get(1).getUser();
                data.setDisplayName(contact.name);
                data.setNumber(getSipUri().displayName);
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
                // Conversation rows go to the superclass first. Afterwards, incoming unread
                // messages of this conversation are marked as read.
                super.onLoadFinished(loader, cursor);

                ArrayList<String> numbers = new ArrayList<>();
                if (contact != null) {
                    for (Phone phone : contact.getPhoneList()) {
                        numbers.add(phone.getUser());
                    }
                }
                else{
                    numbers.add(getSipUri().normalizedNumber);
                }
                String[] selectionArgs = numbers.toArray(new String[numbers.size()]);
                String numberSelection = "";
                if (!getSipUri().external) {
                    numberSelection += "( ";
                    for (int i = 0; i < selectionArgs.length; i++) {
                        numberSelection += "number=?  OR ";
                    }
                    numberSelection += "number= ?";
                }
                else {
                    numbers.clear();
                    numbers.add(getSipUri().getUser());
                    selectionArgs = numbers.toArray(new String[numbers.size()]);
                    numberSelection = "(number=?";
                }
                // Limits the match to incoming rows (direction 1) that are still flagged new.
                numberSelection += ") AND direction=1 AND new=1";

                Cursor cursor1 = getActivity().getContentResolver().query(EventsContract.Messages.messagesUri, EventsContract.EventsColumns.eventsProjection, numberSelection, selectionArgs, null);
                // The rows are queried first only to test that some exist, so the update below
                // runs only when there is something to mark.
                if (cursor1 != null && cursor1.moveToFirst()) {
                    String text = "markMessageAsRead count:" + cursor1.getCount();
                    common.util.log.Logger.ErrorLogger.debug(text);
                    cursor1.close();
                    ContentValues values = new ContentValues();
                    SettingsProvider settingsManager = VippieApplication.getSettingsProvider();
                    // Both branches clear new and set dirty. Only when read receipts are enabled
                    // is state also set to 1.
                    if (((SettingsManagerImpl) settingsManager).isReadReceiptsEnabled()) {
                        values.put("new", 0);
                        values.put("state", 1);
                        values.put("dirty", 1);
                    } else {
                        values.put("new", 0);
                        values.put("dirty", 1);
                    }
                    getActivity().getContentResolver().update(EventsContract.Messages.messagesUri, values, numberSelection, selectionArgs);
                } else if (cursor1 != null) {
                    cursor1.close();
                }
                break;
            case 1:
                if (cursor.moveToFirst()) {
                    ListView listView = getListView();
                    int numberAll = cursor.getInt(0);
                    // The count of events plus the count of distinct dates, minus one, gives the
                    // list position. For example, 10 events over 3 dates gives position 12.
                    listView.smoothScrollToPosition(cursor.getInt(1) + numberAll - 1);
                }

                // Stopping the loader keeps later data changes from delivering the count again and
                // moving the list once more.
                loader.stopLoading();
                break;
            case 2:
                if (cursor.moveToFirst()) {
                    ListView listView = getListView();
                    int numberAll = cursor.getInt(0);
                    // Same position arithmetic as loader 1, but the list jumps straight there
                    // instead of scrolling smoothly.
                    listView.setSelection(cursor.getInt(1) + numberAll - 1);
                }

                loader.stopLoading();
                break;
            case 3:
                if (cursor.moveToFirst()) {
                    // Rows are ascending and all lie after the start time, so the first row is the
                    // nearest later match. Loader 2 is then restarted to jump to it.
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle args = new Bundle();
                    args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().restartLoader(2, args, this);
                } else {

                    Toast.makeText(getContext(), getText(R.string.messages_search_highlight_error), Toast.LENGTH_LONG).show();
                }

                loader.stopLoading();
                break;
            case 4:
                // Here all rows lie before the start time, so the last row is the nearest earlier
                // match.
                if (cursor.moveToLast()) {
                    lastSearchTimestamp = cursor.getLong(0);
                    Bundle args = new Bundle();
                    args.putLong("EXTRA_JUMP_TO_POSITION_BY_TIMESTAMP", lastSearchTimestamp);
                    getLoaderManager().restartLoader(2, args, this);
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
        return 3;
    }

    /**
     * Columns 0 and 1, the event count and the distinct date count, are read by loaders 1 and 2.
     */
    public static final String[] countProjection = { "count(events._id)", "count(DISTINCT date)" };
    /**
     * Only column 0, the timestamp, is read by loaders 3 and 4.
     */
    public static final String[] timestampProjection = { "timestamp" };

    /**
     * Maps each subtype registered in factoriesForType3 to its renderer, in the registry's
     * iteration order. entryIds fixes each subtype's index in that order.
     */
    public static class MessageEntryTypeProvider implements IEntryTypeProvider {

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
            // Each renderer gets two view types, selected by the value of cursor column 12 in
            // getViewType.
            return entries.size() * 2;
        }

        @Override public EventEntryRenderer getEntry(Integer eventType, Integer eventSubtype) {
            // Only the subtype is used for the lookup. eventType is ignored.
            return entries.get(eventSubtype);
        }

        @Override public int getViewType(Integer eventType, Integer eventSubtype, Cursor c) {
            // The view type is the subtype's index times two, plus column 12. For example, index 2
            // with a column value of 1 gives 5, so column 12 must be 0 or 1 to stay below
            // getViewTypeCount.
            return (entryIds.indexOf(eventSubtype) * 2) + c.getInt(12);
        }
    }
}
