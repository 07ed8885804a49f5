/*
 * Renders chat event rows from a Cursor into inflated views. inflateRow picks a layout by view
 * mode and by cursor column 12, fills an EntryViewHolder and stores it as the view's tag. bindView
 * later reads that tag, builds the EventData through the factory for columns 6 and 7, and then
 * binds the avatar, date, send status, star and reply preview. Contact data arrives
 * asynchronously: bindAvatar calls loadContact, and ContactLoadCallback writes the contact into
 * the holder and calls bindEntry, which rebinds the name, group-chat subtitle and avatar.
 * Subclasses override createHolder and newView to add their own views.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.chat.reply.ReplayEntry;
import app.chat.reply.ReplyMarker;
import app.chat.ui.SmileyMatch;
import app.contacts.ContactRepositoryRef;
import app.contacts.StringUtil;
import app.events.groupchat.EventFactoryRegistry;
import app.messages.entry.lifecycle.Destroyable;
import app.messages.entry.lifecycle.StateHolder;
import app.threads.UnknownNumbersCache;
import app.util3.DateUtils2;

import app.util.StringBuilders;

import com.netlive.pbx.R;
import com.jalvatra.contacts.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import unique.packagename.events.data.EventData;
import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.SendingProgressImageView;

public class EventEntryRenderer {
    private static final String TAG = "EventEntry";
    public JumpListener host;
    /**
     * Set from StringUtil.provider in the constructor; loadContact sends every contact request
     * through it.
     */
    public ContactRepositoryRef repositoryRef;
    /**
     * Created lazily by bindDate through createDateFormat and then shared by every row this
     * instance renders, so an override of createDateFormat takes effect only while this is still
     * null.
     */
    public SimpleDateFormat dateFormat = null;
    /**
     * Maps a reply's subtype to the ReplayEntry that draws its preview; bindView uses it to pick
     * and reuse the reply view.
     */
    public EntryTypeRegistry entryTypeRegistry;

    public EventEntryRenderer() {
        repositoryRef = StringUtil.provider;
        entryTypeRegistry = new EntryTypeRegistry();
    }

    /**
     * In the base class no view is built; subclasses such as FileEntryRenderer override this to
     * call inflateRow with their own layout and fill their holder fields.
     */
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, Destroyable owner) {
        return null;
    }

    public Destroyable getDestroyable() {
        return null;
    }

    /**
     * inflateRow calls this for every mode, so a subclass that returns a holder subtype gets it
     * tagged on the row, and its newView and bindView can cast the tag back.
     */
    public EntryViewHolder createHolder(Destroyable owner) {
        return new EntryViewHolder(owner);
    }

    /**
     * In a group chat the sender in gcFrom identifies the other person, otherwise the event's
     * number does. The result is the last fallback of getDisplayName and the key of the subtitle
     * cache.
     */
    public String getRecipient(EntryViewHolder holder) {
        return holder.event.isGroupChat() ? holder.event.gcFrom : holder.event.number;
    }

    /**
     * The callback is bound to this holder and the event it shows now, so a result that arrives
     * after the holder was rebound is ignored.
     */
    public final void loadContact(EntryViewHolder holder) {
        repositoryRef.loadContactAsync(holder.event, false, new ContactLoadCallback(holder));
    }

    /**
     * Runs from ContactLoadCallback once the lookup finishes; holder.contact may still be null
     * here. The name line is rebound first, then the subtitle of incoming group-chat rows, then
     * the avatar.
     */
    public void bindEntry(EntryViewHolder holder) {
        bindFromTo(holder);
        // The subtitle is written only when the row has an owner and a subtitle view and shows an
        // incoming group-chat message.
        if (holder.owner != null && holder.subtitleView != null && holder.event.isGroupChat() && holder.event.isIncoming()) {
            if (holder.contact == null) {
                Destroyable owner = holder.owner;
                if (owner instanceof StateHolder) {
                    StateHolder stateHolder = (StateHolder) owner;
                    String name = holder.event.getDisplayName();
                    String number = getRecipient(holder);
                    Context context = holder.nameView.getContext();
                    String subtitle;
                    // subtitles are cached per number in the owner
                    if (stateHolder.values.containsKey(number)) {
                        subtitle = stateHolder.values.get(number);
                    } else {
                        // On a cache miss the stored nickname of the number is read and a lookup of
                        // the name is started; its result reaches the owner's listener. A missing
                        // entry yields "", which is cached as well, so the row shows "~ " and
                        // preferences are not read again for that number.
                        UnknownNumbersCache store = new UnknownNumbersCache(context, stateHolder.listener);
                        subtitle = store.lookupName(name, number);
                        stateHolder.values.put(number, subtitle);
                    }
                    // A cached "Bob" shows as "~ Bob"; an owner that is not a StateHolder leaves
                    // the subtitle untouched.
                    holder.subtitleView.setText("~ " + subtitle);
                }
            } else {
                // Once a contact is known its name already appears on the name line, so the
                // subtitle is cleared.
                holder.subtitleView.setText("");
            }
        }
        // In IN_THREAD and STARRED an outgoing row shows the user's own avatar from avatarId, set
        // in inflateRow. Incoming rows, and all rows in other modes, use the contact's avatar.
        IEntryTypeProvider.ViewMode viewMode = holder.viewMode;
        if (viewMode != null) {
            switch (viewMode) {
                case IN_THREAD:
                case STARRED: {
                    if (holder.event.isIncoming()) {
                        bindContactAvatar(holder);
                    } else {
                        String uri = holder.avatarId;
                        holder.imageLoader.displayPhoto(uri, holder.avatarView, getDisplayName(holder), holder.viewMode.photoInitialFontSizeDimen);
                    }
                    break;
                }
                default: {
                    bindContactAvatar(holder);
                    break;
                }
            }
        }
    }

    /**
     * Called by bindView before any contact is known. It either starts the contact lookup, whose
     * callback later draws name and avatar, or draws the user's own avatar at once. In STARRED
     * only types 3 and 4 are handled, so rows of other types get neither a lookup nor an avatar
     * here.
     */
    public void bindAvatar(EntryViewHolder holder) {
        IEntryTypeProvider.ViewMode viewMode = holder.viewMode;
        if (viewMode != null) {
            switch (viewMode) {
                case STARRED: {
                    if (holder.event.getType() == 3) {
                        loadContact(holder);
                    } else if (holder.event.getType() == 4) {
                        if (holder.event.isIncoming()) {
                            loadContact(holder);
                        } else {
                            String uri = holder.avatarId;
                            holder.imageLoader.displayPhoto(uri, holder.avatarView, getDisplayName(holder), holder.viewMode.photoInitialFontSizeDimen);
                            // This branch starts no contact lookup, so no callback will rebind the
                            // from/to line; it is bound here directly.
                            bindFromTo(holder);
                        }
                    }
                    break;
                }
                case IN_THREAD: {
                    if (holder.event.isIncoming()) {
                        loadContact(holder);
                    } else {
                        // Outgoing IN_THREAD rows inflated by inflateRow always look up the avatar
                        // view, but it may be absent from the layout, hence the null check.
                        if (holder.avatarView != null) {
                            String uri = holder.avatarId;
                            holder.imageLoader.displayPhoto(uri, holder.avatarView, getDisplayName(holder), holder.viewMode.photoInitialFontSizeDimen);
                        }
                    }
                    break;
                }
                default: {
                    loadContact(holder);
                    break;
                }
            }
        }
    }

    /**
     * IN_THREAD shows only the time. STARRED shows the time in dateView and a day label in
     * dayView: today, yesterday, or the dd.MM.yyyy date. Other modes show the time for today's
     * events and the date for anything older.
     */
    public void bindDate(EntryViewHolder holder) {
        EventData event = holder.event;
        if (holder.dateView != null) {
            String dateText = "";
            switch (holder.viewMode) {
                case IN_THREAD: {
                    Date date = new Date(event.timestamp);
                    dateText = DateFormat.getTimeFormat(holder.dateView.getContext()).format(date);
                    break;
                }
                case STARRED: {
                    Date date = new Date(event.timestamp);
                    dateText = DateFormat.getTimeFormat(holder.dateView.getContext()).format(date);
                    String dateString;
                    if (DateUtils2.isTodayMillis(event.timestamp)) {
                        dateString = holder.dateView.getContext().getString(R.string.date_today);
                    } else if (DateUtils2.isDaysAgo(new Date(event.timestamp), 1)) {
                        dateString = holder.dateView.getContext().getString(R.string.date_yesterday);
                    } else {
                        if (dateFormat == null) {
                            dateFormat = createDateFormat();
                        }
                        dateString = dateFormat.format(event.timestamp);
                    }
                    if (holder.dayView != null) {
                        holder.dayView.setText(dateString);
                    }
                }
                // This break ends the STARRED case; without it control would fall into default and
                // overwrite the time with a date.
                break;
                default: {
                    if (DateUtils.isToday(event.timestamp)) {
                        Date date = new Date(event.timestamp);
                        dateText = DateFormat.getTimeFormat(holder.dateView.getContext()).format(date);
                    } else {
                        if (dateFormat == null) {
                            dateFormat = createDateFormat();
                        }
                        dateText = dateFormat.format(event.timestamp);
                    }
                    break;
                }
            }
            holder.dateView.setText(dateText);
        }
    }

    /**
     * In STARRED the line is a sentence built from string resources. A type 4 event with a thread
     * names the sender and thread when incoming, or only the thread when outgoing; a type 4 event
     * without a thread leaves the text unchanged. Other modes show the display name with the
     * search match highlighted.
     */
    public void bindFromTo(EntryViewHolder holder) {
        if (holder.nameView != null) {
            switch (holder.viewMode) {
                case STARRED: {
                    EventData event = holder.event;
                    if (event.getType() == 4) {
                        ThreadData thread = event.thread;
                        if (thread != null) {
                            String threadName = thread.name;
                            if (event.isIncoming()) {
                                String name = holder.nameView.getContext().getString(R.string.starred_he_to_gc,
                                        getDisplayName(holder), threadName);
                                holder.nameView.setText(name);
                            } else {
                                Context context = holder.nameView.getContext();
                                holder.nameView.setText(context.getString(R.string.starred_you_to_he, threadName));
                            }
                        }
                    } else if (holder.event.isIncoming()) {
                        Context context = holder.nameView.getContext();
                        holder.nameView.setText(context.getString(R.string.starred_he_to_you, getDisplayName(holder)));
                    } else {
                        Context context = holder.nameView.getContext();
                        holder.nameView.setText(context.getString(R.string.starred_you_to_he, getDisplayName(holder)));
                    }
                    break;
                }
                default: {
                    highlightText(holder.nameView, getDisplayName(holder), holder.highlight);
                    break;
                }
            }
        }
    }

    /**
     * The contact's getStatusMessage() value is passed as the photo source; when there is no
     * contact or no value, null is passed. The display name and the mode's font-size dimension are
     * always passed, and viewMode must be non-null here.
     */
    public final void bindContactAvatar(EntryViewHolder holder) {
        if (holder.avatarView != null) {
            if (holder.contact != null && holder.contact.getStatusMessage() != null) {
                holder.imageLoader.displayPhoto(holder.contact.getStatusMessage(), holder.avatarView,
                        getDisplayName(holder), holder.viewMode.photoInitialFontSizeDimen);
            } else {
                holder.imageLoader.displayPhoto(null, holder.avatarView, getDisplayName(holder),
                        holder.viewMode.photoInitialFontSizeDimen);
            }
        }
    }

    /**
     * Uses the default locale. bindDate caches the result, so this runs at most once while
     * dateFormat stays set.
     */
    public SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * IN_THREAD and STARRED inflate an incoming or outgoing frame and put the type-specific
     * layoutId inside its component FrameLayout; other modes inflate layoutId directly. The holder
     * is tagged on the root, where bindView and the subclass newView read it back. Optional views
     * are stored only when the layout has them.
     */
    public View inflateRow(LayoutInflater inflater, Cursor cursor, int layoutId, IEntryTypeProvider.ViewMode mode,
                              Destroyable owner) {
        View convertView;
        switch (mode) {
            case IN_THREAD: {
                EntryViewHolder holder = createHolder(owner);
                // column 12 == 1 selects the incoming layout
                if (cursor.getInt(12) == 1) {
                    convertView = inflater.inflate(R.layout.messages_incoming, null);
                } else {
                    convertView = inflater.inflate(R.layout.messages_outgoing, null);
                }
                holder.component = (FrameLayout) convertView.findViewById(R.id.component);
                inflater.inflate(layoutId, holder.component);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
                holder.imageLoader = AppImageLoader.getInstance();
                convertView.setTag(holder);
                View date = convertView.findViewById(R.id.date);
                if (date != null) {
                    holder.dateView = (TextView) date;
                }
                View star = convertView.findViewById(R.id.star);
                if (star != null) {
                    holder.starView = (ImageView) star;
                }
                View state = convertView.findViewById(R.id.state);
                if (state != null) {
                    holder.stateView = (SendingProgressImageView) state;
                }
                // The name view is shown only for incoming rows whose column 6, the type also used
                // for the factory lookup in bindView, equals 4. Otherwise nameView stays null and
                // bindFromTo does nothing for the row.
                if (cursor.getInt(12) == 1 && 4 == cursor.getInt(6)) {
                    View name = convertView.findViewById(R.id.name);
                    if (name != null) {
                        holder.nameView = (TextView) name;
                        holder.nameView.setVisibility(View.VISIBLE);
                    }
                }
                // The user's own avatar URI is read once at inflate time and reused on every later
                // bind of this row.
                holder.avatarId = AvatarManager.getInstance().getAvatarUri();
                holder.viewMode = IEntryTypeProvider.ViewMode.IN_THREAD;
                break;
            }
            case STARRED: {
                EntryViewHolder holder = createHolder(owner);
                if (cursor.getInt(12) == 1) {
                    convertView = inflater.inflate(R.layout.message_starred_row_incoming, null);
                } else {
                    convertView = inflater.inflate(R.layout.message_starred_row_outgoing, null);
                }
                holder.component = (FrameLayout) convertView.findViewById(R.id.component);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.avatar_image);
                holder.imageLoader = AppImageLoader.getInstance();
                convertView.setTag(holder);
                // The component container is looked up again here; it is the same view already
                // stored in holder.component.
                inflater.inflate(layoutId, (FrameLayout) convertView.findViewById(R.id.component));
                View date = convertView.findViewById(R.id.date);
                if (date != null) {
                    holder.dateView = (TextView) date;
                }
                View state = convertView.findViewById(R.id.state);
                if (state != null) {
                    holder.stateView = (SendingProgressImageView) state;
                }
                View star = convertView.findViewById(R.id.star);
                if (star != null) {
                    holder.starView = (ImageView) star;
                }
                View nameView = convertView.findViewById(R.id.from_to);
                if (nameView != null) {
                    holder.nameView = (TextView) nameView;
                    holder.nameView.setVisibility(View.VISIBLE);
                }
                holder.avatarId = AvatarManager.getInstance().getAvatarUri();
                holder.viewMode = IEntryTypeProvider.ViewMode.STARRED;
                break;
            }
            // Every mode other than IN_THREAD and STARRED is stored as COMMON, which turns on the
            // thread-name branch of getDisplayName.
            default: {
                convertView = inflater.inflate(layoutId, null);
                EntryViewHolder holder = createHolder(owner);
                View name = convertView.findViewById(R.id.name);
                if (name != null) {
                    holder.nameView = (TextView) name;
                }
                View date = convertView.findViewById(R.id.date);
                if (date != null) {
                    holder.dateView = (TextView) date;
                }
                View state = convertView.findViewById(R.id.state);
                if (state != null) {
                    holder.stateView = (SendingProgressImageView) state;
                }
                View image = convertView.findViewById(R.id.avatar_image);
                if (image != null) {
                    holder.avatarView = (ImageView) image;
                }
                holder.imageLoader = AppImageLoader.getInstance();
                convertView.setTag(holder);
                holder.component = (FrameLayout) convertView.findViewById(R.id.component);
                holder.viewMode = IEntryTypeProvider.ViewMode.COMMON;
                break;
            }
        }
        return convertView;
    }

    /**
     * The steps run in a fixed order. The event is built first, because every later step reads
     * holder.event; an unknown type and subtype pair falls back to a plain EventData and is
     * logged. The contact is then cleared, and after that the avatar, date, status, star and reply
     * preview are bound.
     */
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch query, Destroyable owner) {
        EntryViewHolder holder = (EntryViewHolder) view.getTag();
        IEventFactory factory = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7));
        holder.highlight = query;
        if (factory == null) {
            Log.w(TAG, StringBuilders.create("Cannot bind a factory to type:")
                    .append(cursor.getInt(6)).append(" and subtype:").append(cursor.getInt(7)).toString());
            holder.event = new EventData(cursor);
        } else {
            holder.event = factory.fromCursor(cursor);
        }
        // Holders are reused across rows, so a contact left over from an earlier row would
        // otherwise feed its name and photo into this one until the new lookup returns.
        holder.contact = null;
        FrameLayout contentLayout = holder.component;
        bindAvatar(holder);
        bindDate(holder);
        TextView dateView = holder.dateView;
        if (dateView != null) {
            // The date colour is set again on every bind, so a reused row always starts from the
            // same colour.
            dateView.setTextColor(dateView.getResources().getColor(R.color.text_noneditable_messages));
        }
        updateStatus(holder.stateView, holder.event);
        ImageView star = holder.starView;
        EventData event = holder.event;
        if (star != null) {
            if (event.isStarred()) {
                star.setVisibility(View.VISIBLE);
                if (event.isIncoming()) {
                } else {
                }
            } else {
                star.setVisibility(View.GONE);
            }
        }
        if (holder.replyContainer != null) {
            // A row whose event has no reply, or whose reply cannot be read, hides the container,
            // so a reused row does not keep an earlier row's preview.
            if (holder.event.replayEvent == null) {
                holder.replyContainer.setVisibility(View.GONE);
            } else {
                EventData replay = holder.event.getReplay();
                if (replay != null) {
                    // The reply is cloned through its own factory, so the preview and its click
                    // listener work on a separate event object.
                    EventData recreatedEvent = EventFactoryRegistry.getFactory(replay.getType(), replay.subType).cloneEvent(replay);
                    // The reply view is built once per holder and then reused. Subtype 8, or a
                    // change of entry type, forces a rebuild, and the old child is removed first so
                    // the container holds a single view.
                    ReplayEntry newEntry = entryTypeRegistry.getViewForEventType(recreatedEvent.subType);
                    boolean rebuildView = recreatedEvent.subType == 8 || newEntry != holder.replayEntry;
                    holder.replayEntry = newEntry;
                    if (holder.replyView == null) {
                        holder.replyView = holder.replayEntry.createView(LayoutInflater.from(holder.replyContainer.getContext()), holder.replyContainer);
                    } else if (rebuildView) {
                        holder.replyContainer.removeAllViewsInLayout();
                        holder.replyView = holder.replayEntry.createView(LayoutInflater.from(holder.replyContainer.getContext()), holder.replyContainer);
                    }
                    // A new listener is attached on each bind so that tapping the preview refers
                    // to the reply bound now, not to one from an earlier row.
                    holder.replyView.setOnClickListener(new EventClickListener(this, recreatedEvent));
                    holder.replyContainer.setVisibility(View.VISIBLE);
                    holder.replayEntry.bind(holder.replyView, recreatedEvent);
                } else {
                    holder.replyContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Holds the holder together with the event it showed when the lookup started; the holder may
     * be rebound to another row before the contact arrives.
     */
    public class ContactLoadCallback implements app.contacts.ContactCallback {
        public final EntryViewHolder holder;
        private final EventData event;

        public ContactLoadCallback(EntryViewHolder holder) {
            this.holder = holder;
            this.event = holder.event;
        }

        @Override
        public void onContactReady(Contact contact) {
            // The check compares references. After bindView has put a new event into the holder,
            // the old result belongs to another row and is dropped.
            if (holder.event != event) {
                return;
            }
            holder.contact = contact;
            bindEntry(holder);
        }
    }

    /**
     * Incoming rows hide the indicator. Outgoing rows show state and error; the third argument is
     * always true for type 4 and otherwise is the inverse of paid.
     */
    public void updateStatus(SendingProgressImageView stateView, EventData event) {
        if (stateView != null) {
            if (event.isIncoming()) {
                stateView.setVisibility(View.GONE);
            } else {
                stateView.setVisibility(View.VISIBLE);
                if (event.getType() == 4) {
                    stateView.updateStatusImage(event.state, event.errorMessage, true);
                } else {
                    stateView.updateStatusImage(event.state, event.errorMessage, !event.paid);
                }
            }
        }
    }

    /**
     * Tries the contact name first, then, in COMMON mode only, a non-empty thread name, then the
     * event's own name, then getRecipient. For example, a group-chat contact with an empty name
     * yields gcFrom. Without an event the result is "".
     */
    public String getDisplayName(EntryViewHolder holder) {
        Contact contact = holder.contact;
        String displayName;
        if (contact != null) {
            displayName = TextUtils.isEmpty(contact.name) ? getRecipient(holder) : holder.contact.name;
        } else if (holder.event != null) {
            if (IEntryTypeProvider.ViewMode.COMMON.equals(holder.viewMode)) {
                ThreadData thread = holder.event.thread;
                if (thread != null && !TextUtils.isEmpty(thread.name)) {
                    return holder.event.thread.name;
                }
            }
            String eventName = holder.event.getDisplayName();
            displayName = TextUtils.isEmpty(eventName) ? getRecipient(holder) : eventName;
        } else {
            displayName = "";
        }
        return displayName;
    }

    /**
     * Finds the first case-insensitive match, lowercasing both strings in the default locale, and
     * styles that range. match.start names a text appearance and match.end a colour resource; both
     * spans cover the same range. For example, "Alice Smith" with "smith" spans 6 to 11. A null or
     * empty query, or no match, sets the text unstyled.
     */
    public void highlightText(TextView view, CharSequence text, SmileyMatch match) {
        if (match == null || text == null) {
            view.setText(text);
        } else {
            String stringText = text.toString();
            int index = -1;
            if (!TextUtils.isEmpty(match.text)) {
                index = stringText.toLowerCase(Locale.getDefault()).indexOf(match.text.toLowerCase(Locale.getDefault()));
            }
            if (index == -1) {
                view.setText(text);
            } else {
                int end = index + match.text.length();
                SpannableString spannableString = new SpannableString(text);
                if (match.start != null) {
                    spannableString.setSpan(new TextAppearanceSpan(view.getContext(), match.start),
                            index, end, 0);
                }
                if (match.end != null) {
                    spannableString.setSpan(new BackgroundColorSpan(view.getContext().getResources().getColor(match.end)),
                            index, end, 0);
                }
                view.setText(spannableString);
            }
        }
    }

    /**
     * Does nothing in the base class; FileEntryRenderer overrides it to open or request the file.
     */
    public void openEntry(View view, Activity host, Object data) {
    }

    /**
     * Per-row state kept as the row view's tag. Views are assigned once in inflateRow and newView,
     * while event, contact and highlight are replaced on every bindView.
     */
    public static class EntryViewHolder {
        public ImageView avatarView;
        public FrameLayout component;
        public TextView dateView;
        public TextView dayView;
        public SendingProgressImageView stateView;
        public String avatarId;
        public TextView nameView;
        public ImageView starView;
        public TextView subtitleView;
        public IEntryTypeProvider.ViewMode viewMode;
        public Destroyable owner;
        public Contact contact;
        public AppImageLoader imageLoader;
        public EventData event;
        public SmileyMatch highlight;
        public FrameLayout replyContainer;
        public View replyView;
        public ReplayEntry replayEntry;

        public EntryViewHolder(Destroyable owner) {
            this.owner = owner;
        }
    }

    /** Told when a quoted message is tapped, to jump to the original. */
    public interface JumpListener {
        void jumpTo(EventData data);
    }

    /**
     * Filled once, statically, from factoriesForType3 in its iteration order, mapping each key to
     * that factory's repository. getViewForEventType is called with a subtype and returns null for
     * keys that are not present.
     */
    public static class EntryTypeRegistry implements ReplyMarker {
        public static final LinkedHashMap<Integer, ReplayEntry> entries = new LinkedHashMap<Integer, ReplayEntry>();

        static {
            for (Map.Entry entry : EventFactoryRegistry.factoriesForType3.entrySet()) {
                ((LinkedHashMap) entries).put(entry.getKey(), ((IEventFactory) entry.getValue()).getRepository());
            }
        }

        @Override
        public ReplayEntry getViewForEventType(Integer type2) {
            return entries.get(type2);
        }
    }
}
