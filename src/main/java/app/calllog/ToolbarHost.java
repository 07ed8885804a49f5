/*
 * Base detail screen for a single call-log event passed as the "event_data" parcelable. It shows
 * the caller's name and action panels: free call, video and message, or SMS and call when the
 * event is paid. It also lists matching call-log entries through loader 1 and offers
 * add-to-contacts actions backed by ActivityResultHandler trackers. getTitle may read the event
 * before onCreate does. onCreateView binds the views and toolbar, and onViewCreated picks the
 * buttons, builds the adapter and starts the loader, whose cursor is swapped into the adapter.
 * Subclasses override the name, presence text and button wiring.
 */
package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui.BaseFragmentActivity;
import app.ui.VippieFragment;
import app.chat.adapter.ReplyCursorAdapter;
import app.contacts.result.ActivityResultHandler;

import unique.packagename.calling.CallActivity;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.messages.MessagesFragmentActivity;

public class ToolbarHost extends VippieFragment implements LoaderManager.LoaderCallbacks {
    /**
     * The most recently started add-contact tracker; each start replaces it, and it receives every
     * activity result.
     */
    public ActivityResultHandler tracker;
    public unique.packagename.events.data.EventData event;
    public android.widget.TextView nameView;
    public unique.packagename.widget.LinearListView incomingList;
    public app.chat.adapter.ReplyCursorAdapter adapter;
    public boolean loaded = false;
    public android.widget.LinearLayout actionsRow;
    public android.widget.LinearLayout addExistingPanel;
    public android.widget.LinearLayout addNewPanel;
    public com.google.android.material.appbar.AppBarLayout appBar;
    public android.widget.LinearLayout savePanel;
    /**
     * Its savePanel is the free-message panel, a different view from the found-user savePanel
     * field above.
     */
    public ActionViews actionViews = new ActionViews();
    /**
     * True while the app bar is expanded and its big name view shows, so the toolbar title is hidden.
     */
    public boolean expanded = true;

    public String getDisplayName() {
        final String displayName;
        // A missing display name falls back to the raw number of the event.
        if (event.getDisplayName() != null) {
            displayName = event.getDisplayName();
        } else {
            displayName = event.number;
        }
        return displayName;
    }

    /**
     * Default wiring with no contact, used when the event is not paid; the calls always target the
     * event's SIP URI.
     */
    public void setupCallButtons() {
        actionViews.savePanel.setOnClickListener(view -> startActivity(
                MessagesFragmentActivity.createIntent(getActivity(), event.toSipFormattedUri(), null)));
        actionViews.savePanel.setVisibility(View.VISIBLE);

        actionViews.callPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), false));
        actionViews.callPanel.setVisibility(View.VISIBLE);

        actionViews.videoPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), true));
        actionViews.videoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Paid-event wiring: in-app message and voice call only, no video.
     */
    public void setupSmsButtons() {
        actionViews.intSmsPanel.setOnClickListener(view -> startActivity(
                MessagesFragmentActivity.createIntent(getActivity(), event.toSipFormattedUri(), null)));
        actionViews.intSmsPanel.setVisibility(View.VISIBLE);

        actionViews.intCallPanel.setOnClickListener(view ->
                CallActivity.startCallActivity(getActivity(), event.toSipFormattedUri(), false));
        actionViews.intCallPanel.setVisibility(View.VISIBLE);
    }

    public class ActionViews {
        public LinearLayout savePanel;
        public LinearLayout callPanel;
        public LinearLayout videoPanel;

        public LinearLayout intSmsPanel;
        public LinearLayout intCallPanel;
    }

    public final void startIncomingTracker() {
        ActivityResultHandler.Builder builder = new ActivityResultHandler.IncomingTrackerBuilder();
        builder.handler.setEvent(event);
        builder.handler.attachIncoming(this);
        // Stored so onActivityResult can forward the result to this handler.
        tracker = builder.handler;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (tracker != null) {
            tracker.handleActivityResult(this, requestCode, resultCode, data);
        }
        // Any RESULT_OK finishes the host activity, whatever the request code, and only after the
        // tracker has handled it.
        if (resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onCreateView, which reads the event through getDisplayName.
        event = getArguments().getParcelable("event_data");
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            // Selects call rows with the same number and date as the event, newest first; the date
            // is bound as the decimal string of event.timestampDate, and other loader ids get
            // null.
            case 1:
                return new CursorLoader(
                        getActivity(),
                        unique.packagename.events.EventsContract.Calls.callsUri,
                        unique.packagename.events.EventsContract.EventsColumns.eventsProjection,
                        "number=? AND date= ?",
                        new String[]{
                                event.number, Long.toString(event.timestampDate)
                        },
                        "timestamp DESC"
                );
            default:
                break;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.callslog_info, container, false);
        actionsRow = view.findViewById(R.id.actions_row);
        incomingList = view.findViewById(R.id.contact_callog_incoming);
        savePanel = view.findViewById(R.id.panel_found_user_save);
        addNewPanel = view.findViewById(R.id.panel_found_user_add_new);
        addExistingPanel = view.findViewById(R.id.panel_found_user_add_existing);
        actionViews.savePanel = view.findViewById(R.id.freesms);
        actionViews.callPanel = view.findViewById(R.id.freecall);
        actionViews.videoPanel = view.findViewById(R.id.freevid);
        actionViews.intSmsPanel = view.findViewById(R.id.int_sms);
        actionViews.intCallPanel = view.findViewById(R.id.int_call);
        nameView = view.findViewById(R.id.callslog_info_name);
        appBar = view.findViewById(R.id.appbar);

        // Hidden by default; a subclass with presence data shows it again.
        view.findViewById(R.id.callslog_info_presence_text_section).setVisibility(View.INVISIBLE);

        nameView.setText(getDisplayName());
        savePanel.setVisibility(View.VISIBLE);
        addNewPanel.setOnClickListener(new ToolbarCloseListener(this));
        addExistingPanel.setOnClickListener(new ToolbarActionListener(this));

        // The toolbar becomes the action bar only inside a BaseFragmentActivity; the offset
        // listener gets that action bar to work with while the app bar scrolls.
        if (getActivity() instanceof BaseFragmentActivity) {
            androidx.appcompat.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
            ((BaseFragmentActivity) getActivity()).setSupportActionBar(toolbar);
            androidx.appcompat.app.ActionBar supportActionBar = ((BaseFragmentActivity) getActivity()).getSupportActionBar();
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            appBar.addOnOffsetChangedListener(new AppBarOffsetListener(this, supportActionBar));
        }
        return view;
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        switch (loader.getId()) {
            case 1:
                // The new cursor replaces the adapter's old one; onLoaderReset swaps in null so
                // the adapter lets go of a cursor the loader is about to close.
                adapter.swapCursor(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader loader) {
        switch (loader.getId()) {
            case 1:
                adapter.swapCursor(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionsRow.setVisibility(View.VISIBLE);
        // The choice calls overridable methods, so a subclass's contact-aware wiring applies here.
        if (event.paid) {
            setupSmsButtons();
        } else {
            setupCallButtons();
        }
        // Created with no cursor and filled when loader 1 finishes; it must exist before
        // initLoader, because onLoadFinished uses it.
        adapter = new ReplyCursorAdapter(getActivity(), new EntryTypeProvider(), null);
        incomingList.setAdapter(adapter);

        String message = "fetch outgoing mCallLog for: " + event.number;

        // initLoader reuses an existing loader 1 after recreation instead of querying again.
        getLoaderManager().initLoader(1, null, this);
    }

    public final void startOutgoingTracker() {
        ActivityResultHandler.Builder builder = new ActivityResultHandler.OutgoingTrackerBuilder();
        builder.handler.setEvent(event);
        builder.handler.attachOutgoing(this);
        tracker = builder.handler;
    }

    /**
     * "Add new contact": opens the system insert screen through the incoming tracker.
     */
    public static void onCloseClicked(ToolbarHost host) {
        host.startIncomingTracker();
    }

    /**
     * "Add to existing contact": opens the system insert-or-edit picker through the outgoing tracker.
     */
    public static void onActionClicked(ToolbarHost host) {
        host.startOutgoingTracker();
    }

    @Override
    public String getTitle(Context context) {
        // The host asks for the title when it adds the fragment, before onCreate has read the event.
        if (event == null) event = getArguments().getParcelable("event_data");
        return getDisplayName();
    }

    public String getTitle() {
        return getTitle(getActivity());
    }

    public String getSubtitle(Context context) {
        // Empty here; a subclass that tracks presence supplies the subtitle.
        return getPresenceText();
    }

    public String getSubtitle() {
        return getSubtitle(getActivity());
    }

    public String getPresenceText() {
        return "";
    }


    /**
     * Maps call-log entry types to row renderers; only type 1 (CallLogRow) exists, so there is one
     * view type. getViewType returns the type's position in the key list: type 1 gives 0, and an
     * unknown type gives -1, the same unknown type for which getEntry returns null.
     */
    public static class EntryTypeProvider implements IEntryTypeProvider {
        public static final LinkedHashMap<Integer, app.chat.rows.EventEntryRenderer> entryTypes = new LinkedHashMap<>();
        public static final List<Integer> entryTypeKeys;

        static {
            entryTypes.put(1, new app.chat.rows.CallLogRow());
            // Snapshot of the keys in insertion order, taken once after the map is filled, so
            // positions stay stable.
            entryTypeKeys = new ArrayList<>(entryTypes.keySet());
        }

        @Override
        public Collection<app.chat.rows.EventEntryRenderer> getEntries() {
            return entryTypes.values();
        }

        @Override
        public IEntryTypeProvider.ViewMode getViewMode() {
            return IEntryTypeProvider.ViewMode.COMMON;
        }

        @Override
        public int getViewTypeCount() {
            return entryTypes.size();
        }

        @Override
        public app.chat.rows.EventEntryRenderer getEntry(Integer entryType, Integer unread) {
            return entryTypes.get(entryType);
        }

        @Override
        public int getViewType(Integer entryType, Integer unread, Cursor cursor) {
            return entryTypeKeys.indexOf(entryType);
        }
    }
}
