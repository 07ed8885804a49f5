/*
 * Lists call and voicemail history through a cursor loader whose id picks the filter: 0 for all, 3
 * for the missed filter, 4 for voicemails. The filter listeners restart the loader and update the
 * buttons. Each finished load goes into the adapter and, while the fragment is visible, clears the
 * new flag on calls and voicemails. SelectionModeCallback swaps the bottom bar for a delete bar
 * during multi-selection and showNormalBar restores it. Deleting only flags rows in the provider,
 * and a receiver live between onResume and onPause feeds the missed count to the badge.
 */
package app.calllog;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.netlive.pbx.R;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui.BadgeFragment;
import app.chat.adapter.ReplyCursorAdapter;
import app.chat.rows.CallLogItem;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.VoicemailRow;
import app.notification.NotificationService;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.tabs.TabsFragmentActivity;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * Shows the call and voicemail history with filters and multi-selection for deleting entries.
 */
public class CallLogFragment extends BadgeFragment implements LoaderManager.LoaderCallbacks {

	public ImageButton filterInOutButton;
	public ImageButton filterMissedButton;
	public ImageButton filterVoicemailButton;
	public ReplyCursorAdapter adapter;
	public CheckBox selectAllBox;
	public TextView selectedCountText;
	public View selectionSession;
	public TextView deleteButton;
	public View bottomBar;
	public FloatingActionButton recentsFab;
	/**
	 * Shared with DialButtonListener, which plays it on the pressed button.
	 */
	public AlphaAnimation pressAnimation = new AlphaAnimation(1f, 1.2f);
	/**
	 * Registered on the contacts URI in onCreateView and unregistered in onDestroyView; any change
	 * there makes the list redraw its rows.
	 */
	public CallLogObserver contentObserver = new CallLogObserver(new Handler());
	public String number;
	/**
	 * Read from the EXTRA_SHOW_TAB argument in onCreateView, which runs before onActivityCreated
	 * uses it as the first loader id. Example: 3 starts the missed query and selects the missed
	 * button; with no argument it stays 0, all calls.
	 */
	public int initialTab;
	/**
	 * Registered in onResume and unregistered in onPause, so the badge only updates while the
	 * fragment is resumed.
	 */
	public BroadcastReceiver missedCountReceiver = new MissedCountReceiver();

	/**
	 * Starts hidden so loads that finish before the fragment is shown do not mark calls as seen;
	 * isAdded is still false here, so the override below skips its query.
	 */
	public CallLogFragment() {
		setUserVisibleHint(false);
	}

	public static void selectFilter(CallLogFragment fragment, int filter) {
		fragment.setFilterSelection(filter);
	}

	public static void showMissedCount(CallLogFragment fragment, int count) {
		fragment.setBadgeCount(count);
	}

	/**
	 * Unchecks each row, then empties the checked-position map so no false entries are left
	 * behind.
	 */
	public static void clearSelection(CallLogFragment fragment) {
		int count = fragment.getListView().getCount();
		for (int i = 0; i < count; i++) {
			fragment.getListView().setItemChecked(i, false);
		}
		fragment.getListView().getCheckedItemPositions().clear();
	}

	public static void exitSelectionMode(CallLogFragment fragment) {
		fragment.showNormalBar();
	}

	/**
	 * Selects exactly one of the three filter buttons; an unknown id leaves all three as they
	 * were.
	 */
	public final void setFilterSelection(int filter) {
		switch (filter) {
		case R.id.call_log_filter_in_out:
			filterInOutButton.setSelected(true);
			filterMissedButton.setSelected(false);
			filterVoicemailButton.setSelected(false);
			break;
		case R.id.call_log_filter_missed:
			filterInOutButton.setSelected(false);
			filterMissedButton.setSelected(true);
			filterVoicemailButton.setSelected(false);
			break;
		case R.id.call_log_filter_voicemail:
			filterInOutButton.setSelected(false);
			filterMissedButton.setSelected(false);
			filterVoicemailButton.setSelected(true);
			break;
		}
	}

	/**
	 * Maps event type 1 to the call renderer and 2 to the voicemail renderer. The view type is the
	 * type's insertion position, so type 1 gives view type 0 and type 2 gives 1. An unknown type
	 * gives -1 and a null renderer. The maps are static, shared by every instance.
	 */
	public static class CallEntryTypeProvider implements IEntryTypeProvider {

		public static final LinkedHashMap<Integer, EventEntryRenderer> entryTypes = new LinkedHashMap<Integer, EventEntryRenderer>();

		public static final List<Integer> entryTypeOrder;

		static {
			entryTypes.put(1, new CallLogItem());
			entryTypes.put(2, new VoicemailRow());
			entryTypeOrder = new ArrayList<Integer>(entryTypes.keySet());
		}

		@Override
		public ViewMode getViewMode() {
			return ViewMode.COMMON;
		}

		@Override
		public EventEntryRenderer getEntry(Integer type, Integer id) {
			return entryTypes.get(type);
		}

		@Override
		public int getViewType(Integer type, Integer id, Cursor cursor) {
			return entryTypeOrder.indexOf(type);
		}

		@Override
		public int getViewTypeCount() {
			return entryTypes.size();
		}

		@Override
		public Collection<EventEntryRenderer> getEntries() {
			return entryTypes.values();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		adapter = new ReplyCursorAdapter(getActivity(), new CallEntryTypeProvider(), null);

		setListAdapter(adapter);
		// initialTab doubles as the loader id, so it has to be one of the ids onCreateLoader
		// handles.
		getLoaderManager().initLoader(initialTab, null, this);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (menuInfo != null && getUserVisibleHint()) {

		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		try {
			AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e("CallsLogCursorFragment", "", e);
		}
	}

	/**
	 * Builds the query for a filter id, each sorted newest first. 0 takes event types 1 and 2, 3
	 * takes those types restricted to direction 2, and 4 reads the voicemails table. Any other id
	 * returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case 0:
			return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsByDateUri,
					EventsContract.EventsColumns.groupedEventsProjection, "type in (?,?)",
					new String[] { Integer.toString(1),
							Integer.toString(2) }, "timestamp DESC");
		case 3:
			return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsByDateUri,
					EventsContract.EventsColumns.groupedEventsProjection, "type in (?,?) AND direction=?",
					new String[] { Integer.toString(1),
							Integer.toString(2),
							Integer.toString(2) },
					"timestamp DESC");
		case 4:
			return new CursorLoader(getActivity(), EventsContract.Voicemails.voicemailsUri, EventsContract.EventsColumns.eventsProjection, null, null,
					"timestamp DESC");
		default:
			return null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.callslog, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.callslog, container, false);

		this.bottomBar = v.findViewById(R.id.callslog_bottom_bar);
		filterInOutButton = (ImageButton) v.findViewById(R.id.call_log_filter_in_out);
		filterMissedButton = (ImageButton) v.findViewById(R.id.call_log_filter_missed);
		filterVoicemailButton = (ImageButton) v.findViewById(R.id.call_log_filter_voicemail);
		selectAllBox = (CheckBox) v.findViewById(R.id.calllogs_select_all);
		selectedCountText = (TextView) v.findViewById(R.id.calllogs_number_of_selected);
		selectionSession = v.findViewById(R.id.calllogs_selection_session);
		deleteButton = (TextView) v.findViewById(R.id.calllogs_button_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteSelectedCalls(CallLogFragment.this);
			}
		});

		recentsFab = (FloatingActionButton) v.findViewById(R.id.dialpad_button_recents);
		recentsFab.setOnClickListener(new DialButtonListener(this));

		if (getArguments() != null) {
			initialTab = getArguments().getInt("EXTRA_SHOW_TAB", 0);
		}

		// Descendants are watched too, so a change to any single contact also fires the observer.
		getActivity().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

		return v;
	}

	@Override
	public void onDestroyView() {
		// Unregistered while getActivity still returns the activity, before the base class tears
		// the view down.
		getActivity().getContentResolver().unregisterContentObserver(contentObserver);

		super.onDestroyView();
	}

	/**
	 * A closed cursor is ignored and the adapter keeps its previous one. New flags are cleared
	 * only while the fragment is visible.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor cursor = (Cursor) data;
		if (!cursor.isClosed()) {
			adapter.swapCursor(cursor);
			if (getUserVisibleHint()) {
				markMissedCallsSeen();
			}
		}

	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Dropping the cursor keeps the adapter off a cursor the loader is about to close.
		adapter.swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.callslog_delete_all:
			// Each pass flags one row through deleteCall. The adapter keeps the same cursor during
			// this loop, so getCount stays fixed.
			for (int i = 0; i < adapter.getCount(); i += 1) {
				Cursor cursor = (Cursor) adapter.getItem(i);
				deleteCall(cursor);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(missedCountReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(missedCountReceiver, new IntentFilter("com.netlive.pbx.notification.missCall_and_voicemails"));
		NotificationService.start(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		registerForContextMenu(getListView());
		getListView().setOnScrollListener(new PauseOnScrollListener(AppImageLoader.getInstance(), true, true));
		// Modal multiple choice starts an action mode on long press, and SelectionModeCallback
		// handles it and each check change.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		getListView().setMultiChoiceModeListener(new SelectionModeCallback(this));

		number = getActivity().getIntent().getStringExtra("EXTRA_NUMBER");

		// tab 3 opens with the missed calls filter, any other with all calls
		int selection = initialTab != 3 ? R.id.call_log_filter_in_out : R.id.call_log_filter_missed;

		setFilterSelection(selection);
		filterInOutButton.setOnClickListener(new AllCallsFilterListener(this));
		filterMissedButton.setOnClickListener(new MissedFilterListener(this));
		filterVoicemailButton.setOnClickListener(new VoicemailFilterListener(this));
		selectAllBox.setOnCheckedChangeListener(new SelectAllCheckListener(this));

		showNormalBar();

	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// isAdded guards the call the constructor makes before any activity exists for
		// markMissedCallsSeen to query through.
		if (isAdded() && visible) {
			markMissedCallsSeen();
		}
	}

	public final void showNormalBar() {
		selectionSession.setVisibility(View.GONE);
		deleteButton.setVisibility(View.GONE);
		recentsFab.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);

		// The host activity must be a TabsFragmentActivity, or this cast throws.
		TabsFragmentActivity activity = (TabsFragmentActivity) getActivity();
		activity.setTabsVisible(true);

	}

	public static void deleteSelectedCalls(CallLogFragment fragment) {
		// deleteCall clears the list's checked positions, so iterate over a copy
		SparseBooleanArray selectionMap = fragment.getListView().getCheckedItemPositions().clone();
		for (int i = 0; i < selectionMap.size(); i++) {
			// The copy can hold positions that were unchecked again with a false value, so only
			// true entries are deleted. Example: rows 0 and 2 checked and row 1 checked then
			// unchecked gives {0:true, 1:false, 2:true}, and rows 0 and 2 are flagged.
			if (selectionMap.get(selectionMap.keyAt(i))) {
				int positionOfFirstItem = selectionMap.keyAt(i);
				Cursor callCursor = (Cursor) fragment.adapter.getItem(positionOfFirstItem);
				fragment.deleteCall(callCursor);
			}
		}
	}

	/**
	 * With the modal choice mode, checking a row also starts the selection action mode; the redraw
	 * then shows every row checked.
	 */
	public static void selectAll(CallLogFragment fragment) {
		int count = fragment.getListView().getCount();
		for (int i = 0; i < count; i++) {
			fragment.getListView().setItemChecked(i, true);
		}
		fragment.adapter.notifyDataSetChanged();
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.calls_log_title);
	}

	/**
	 * Marks the call or voicemail at the cursor's position as deleted and dirty for sync.
	 */
	public final void deleteCall(Cursor cursor) {
		// A soft delete: the row stays in the provider with its deleted, sync and dirty flags set.
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		values.put("sync", 1);
		values.put("dirty", 1);
		Uri uri = null;
		String where = null;
		// Column 6 holds the event type. Type 1 is matched in the calls table by number and column
		// 9; type 2 in the voicemails table by number and column 8. Example: number 123 with
		// column 9 at 42 gives number='123' AND date=42. A null number becomes the text null
		// before escaping, and any other type leaves where null, so nothing is updated.
		switch (cursor.getInt(6)) {
		case 1:
			uri = EventsContract.Calls.callsUri;
			where = "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(3))) + " AND "
					+ "date" + "=" + cursor.getLong(9);
			break;
		case 2:
			uri = EventsContract.Voicemails.voicemailsUri;
			where = "number=" + DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(3))) + " AND "
					+ "timestamp" + "=" + cursor.getLong(8);
			break;

		}
		if (where != null) {
			getActivity().getContentResolver().update(uri, values, where, null);
		}
		// Runs even when no row matched, so the list's selection is always dropped.
		getListView().getCheckedItemPositions().clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public int getTabIndex() {
		return 2;
	}

	/**
	 * Its Handler is created along with the fragment, so onChange runs on that thread's looper.
	 */
	public class CallLogObserver extends ContentObserver {
		public CallLogObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Queries rows flagged new only to see whether any exist. If one does, it clears new on calls,
	 * then reuses the same values with dirty=1 added for voicemails, so only the voicemail update
	 * is marked for sync.
	 */
	public final void markMissedCallsSeen() {
		Cursor c = getActivity().getContentResolver().query(EventsContract.Calls.callsWithVoicemailsUri,
				new String[] { "events._id" }, "new=1", null, null);
		if (c != null) {
			if (c.moveToFirst()) {
				StringBuilder builder = new StringBuilder();
				builder.append("markMissCallsAsSeen count:");
				builder.append(c.getCount());
				builder.toString();
				ContentValues values = new ContentValues();
				values.put("new", 0);
				getActivity().getContentResolver().update(EventsContract.Calls.callsUri, values, "new=1", null);

				values.put("dirty", 1);
				getActivity().getContentResolver()
						.update(EventsContract.Voicemails.voicemailsUri, values, "new=1", null);
			}
			c.close();
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		adapter.bindActivityView(position, v, getActivity());
	}

	public class MissedCountReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Reads the count extra, 0 when absent, and shows it on the badge from the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showMissedCount(CallLogFragment.this, intent.getIntExtra("count", 0));
				}
			});
		}
	}
}
