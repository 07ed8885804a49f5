/*
 * Lists events of type 3 and 4 grouped by name, with a total shown either as a message count or as
 * summed transferred bytes, depending on the mode argument. newInstance stores the mode, onCreate
 * reads it, onCreateView finds the total view, and onViewCreated builds the adapter for that mode
 * and then calls reloadData. reloadData restarts the grouped loader plus one aggregate loader. The
 * grouped cursor goes to the adapter and the aggregate row goes to showTotal. The mode must be
 * known before onViewCreated, because it decides both the renderer set and which second loader
 * runs.
 */
package app.datausage;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.netlive.pbx.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui.BaseActivity;
import app.ui.VippieListFragment;
import app.chat.adapter.ReplyCursorAdapter;
import app.core.chat.rows.DataUsageCallItem;
import app.chat.rows.DataUsageItem;
import app.chat.rows.EventEntryRenderer;
import app.util3.DateUtils2;

import unique.packagename.events.EventsContract;
import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.StorageUtils;

public class DataUsageFragment extends VippieListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Loader ids: GROUPED_DATA always runs, ALL_DATA only runs in MODE_COUNT and SUM_DATA only
	 * runs in MODE_SIZE.
	 */
	private static final int		GROUPED_DATA	= 0, ALL_DATA = 1, SUM_DATA = 2;
	// display modes passed as "KEY_MODE"
	private static final int		MODE_COUNT	= 0, MODE_SIZE = 1;
	public ReplyCursorAdapter adapter;

	public TextView totalView;
	/**
	 * Stays MODE_COUNT until onCreate reads "KEY_MODE".
	 */
	public int mode = 0;

	public static DataUsageFragment newInstance(int mode)
	{
		DataUsageFragment fragment = new DataUsageFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("KEY_MODE", mode);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Formats the total for the current mode: a plain number in MODE_COUNT, or a file-size string
	 * from StorageUtils in MODE_SIZE. Any other mode sets empty text.
	 */
	public void showTotal(long value)
	{
		String text = "";
		switch (mode)
		{
		case MODE_COUNT:
			text = getString(R.string.data_usage_total_messages, Long.toString(value));
			break;
		case MODE_SIZE:
			text = getString(R.string.data_usage_total_size, StorageUtils.formatFileSize(value, true));
			break;
		}
		totalView.setText(text);
	}

	public void reloadData()
	{
		((BaseActivity) getActivity()).getSupportActionBar().setSubtitle(DateUtils2.formatDateAndTime(getActivity(), new Date(System.currentTimeMillis())));
		// restartLoader, unlike initLoader, discards an existing loader and queries again, so
		// every call refreshes the data.
		getLoaderManager().restartLoader(GROUPED_DATA, null, this);

		switch (mode)
		{
		case MODE_COUNT:
			getLoaderManager().restartLoader(ALL_DATA, null, this);
			break;
		case MODE_SIZE:
			getLoaderManager().restartLoader(SUM_DATA, null, this);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires arguments to be set, as newInstance does; otherwise getArguments returns null
		// here.
		mode = getArguments().getInt("KEY_MODE");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		switch (id)
		{
		case GROUPED_DATA:
			// Newest first. The "type in (3,4)" filter matches the two keys the renderer maps
			// handle.
			return new CursorLoader(getActivity(), EventsContract.EventsColumns.eventsByNameUri, EventsContract.EventsColumns.groupedEventsProjection,
					"type in (3,4)", null, "timestamp DESC");
		case SUM_DATA:
			// Returns one row; the alias keeps the column name that onLoadFinished looks up.
			return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri, new String[] {"sum(transferredBytes) as transferredBytes"}, "type in (3,4)", null, null);
		case ALL_DATA:
			return new CursorLoader(getActivity(), EventsContract.Messages.messagesUri, new String[] {"count(*) as count"}, "type in (3,4)", null, null);
		}
		// Reached only for an id other than the three loader ids.
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so the layout root gets no parent layout params.
		View ret = inflater.inflate(R.layout.data_usage_fragment, null);
		totalView = (TextView) ret.findViewById(R.id.data_usage_count);

		TextView galleryMessageView = (TextView) ret.findViewById(R.id.gallery_message);
		return ret;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		Cursor c = data;
		switch (loader.getId())
		{
		case GROUPED_DATA:
			// changeCursor closes the cursor it replaces.
			adapter.changeCursor(c);

			break;
		case SUM_DATA:
			// An empty cursor or a missing column leaves the shown total unchanged.
			if (c.moveToFirst())
			{
				int columnIndex = c.getColumnIndex("transferredBytes");
				if (columnIndex > -1)
					showTotal(c.getLong(columnIndex));
			}
			break;
		case ALL_DATA:
			if (c.moveToFirst())
			{
				int columnIndex = c.getColumnIndex("count");
				if (columnIndex > -1)
					showTotal(c.getLong(columnIndex));
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch (loader.getId())
		{
		case GROUPED_DATA:
			// Releases the cursor before the loader closes it.
			adapter.changeCursor(null);
			break;
		case SUM_DATA:
			break;
		case ALL_DATA:
			break;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Any mode other than MODE_COUNT gets the renderers built with argument 1.
		switch (mode)
		{
		case MODE_COUNT:
			adapter = new ReplyCursorAdapter(getContext(), new EntryTypesDefault(), null);
			break;
		default:
			adapter = new ReplyCursorAdapter(getContext(), new EntryTypesAlt(), null);
			break;
		}

		// The adapter must exist before reloadData, because onLoadFinished uses it.
		setListAdapter(adapter);
		reloadData();
	}

	/**
	 * Maps event type to renderer. LinkedHashMap keeps insertion order, so typeOrder is [3, 4] and
	 * getViewType gives 0 for type 3, 1 for type 4, and -1 for any other type.
	 */
	public static class EntryTypesDefault implements IEntryTypeProvider
	{
		public static final LinkedHashMap<Integer, EventEntryRenderer> entryTypes = new LinkedHashMap<Integer, EventEntryRenderer>();
		static
		{
			entryTypes.put(3, new DataUsageItem(0));
			entryTypes.put(4, new DataUsageCallItem(0));
		}

		/**
		 * Static initializers run in text order, so the static block above has already filled
		 * entryTypes when this list copies its keys.
		 */
		public static final List<Integer> typeOrder = new ArrayList<Integer>(entryTypes.keySet());

		@Override
		public Collection<EventEntryRenderer> getEntries() {return entryTypes.values();}

		@Override
		public ViewMode getViewMode() {return ViewMode.COMMON;}

		@Override
		public int getViewTypeCount() {return entryTypes.size();}

		@Override
		public EventEntryRenderer getEntry(Integer type, Integer subType)
		{
			// subType is ignored; an unmapped type returns null.
			return entryTypes.get(type);
		}

		@Override
		public int getViewType(Integer type, Integer subType, Cursor cur)
		{
			return typeOrder.indexOf(type);
		}
	}

	/**
	 * Identical to EntryTypesDefault except that its renderers are built with argument 1; used for
	 * every mode other than MODE_COUNT.
	 */
	public static class EntryTypesAlt implements IEntryTypeProvider
	{
		public static final LinkedHashMap<Integer, EventEntryRenderer> entryTypes = new LinkedHashMap<Integer, EventEntryRenderer>();
		static
		{
			entryTypes.put(3, new DataUsageItem(1));
			entryTypes.put(4, new DataUsageCallItem(1));
		}

		public static final List<Integer> typeOrder = new ArrayList<Integer>(entryTypes.keySet());

		@Override
		public Collection<EventEntryRenderer> getEntries() {return entryTypes.values();}

		@Override
		public ViewMode getViewMode() {return ViewMode.COMMON;}

		@Override
		public int getViewTypeCount() {return entryTypes.size();}

		@Override
		public EventEntryRenderer getEntry(Integer type, Integer subType)
		{
			return entryTypes.get(type);
		}

		@Override
		public int getViewType(Integer type, Integer subType, Cursor cur)
		{
			return typeOrder.indexOf(type);
		}
	}

	@Override
	public String getTitle(Context context)
	{
		return null;
	}
}
