/*
 * Joins several list adapters into one expandable list, one group per section. addSection stores
 * the header, a fixed view type and the adapter under the section's type key. It also registers a
 * shared observer, so a change in any section adapter refreshes the whole list. Child calls find
 * the section by group position and forward to its adapter, so section types must run 0, 1, 2 and
 * so on without gaps for positions and keys to match.
 */
package app.search2;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.netlive.pbx.R;

/**
 * Expandable results adapter
 */
public class SearchResultsAdapter extends BaseExpandableListAdapter {

	/**
	 * One observer shared by all section adapters.
	 */
	public SearchResultsAdapter.ResultsObserver observer = new ResultsObserver();
	public SparseArray<BaseAdapter> adapters = new SparseArray<BaseAdapter>();
	/**
	 * A value of -1 means the section adapter's own view type is used.
	 */
	public SparseIntArray viewTypes = new SparseIntArray();
	public SparseArray<SearchSection> groupHeaders = new SparseArray<SearchSection>();

	/**
	 * Adding a section with a type already present replaces the stored header, view type and
	 * adapter.
	 */
	public void addSection(SearchSection section, BaseAdapter adapter, int viewType){
		groupHeaders.put(section.type, section);
		viewTypes.put(section.type, viewType);
		adapters.put(section.type, adapter);
		adapter.registerDataSetObserver(observer);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return adapters.get(groupHeaders.get(groupPosition).type).getItem(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return adapters.get(groupHeaders.get(groupPosition).type).getItemId(childPosition);
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// a fixed section view type wins over the adapter's own one
		if (viewTypes.get(groupHeaders.get(groupPosition).type) != -1) {
			return viewTypes.get(groupHeaders.get(groupPosition).type);
		}
		// Example: the contact section stores 5 and returns it above, while event sections store
		// -1 and reach this line.
		return adapters.get(groupHeaders.get(groupPosition).type).getItemViewType(childPosition);
	}

	@Override
	public int getChildTypeCount() {
		int childTypes = 0;
		// adapters.get(i) looks up by key i, so it reaches every adapter only when the keys run
		// from 0 to size - 1; the result is the sum of the sections' type counts.
		for ( int i=0; i < adapters.size(); i++ ) {
			childTypes += adapters.get(i).getViewTypeCount();
		}
		return childTypes;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return adapters.get(groupHeaders.get(groupPosition).type).getView(childPosition, convertView, parent);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Uses the group position directly as the key.
		return adapters.get(groupPosition).getCount();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupHeaders.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return adapters.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View headerView;
		// An empty section gets a zero-height header, so it takes no visible space. Every header
		// bind also expands its group, so all sections stay open.
		if(adapters.get(groupHeaders.get(groupPosition).type).getCount() != 0){
			headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_header_row, null);
			((TextView)headerView.findViewById(R.id.text_header)).setText(groupHeaders.get(groupPosition).titleRes);
		} else {
			headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.zero_height_view, null);
		}
        ((ExpandableListView) parent).expandGroup(groupPosition);
		return headerView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are group positions, which are not stable across data changes.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public class ResultsObserver extends DataSetObserver {

		@Override
		public void onChanged() {
			SearchResultsAdapter.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			SearchResultsAdapter.this.notifyDataSetInvalidated();
		}

	}
	
	public void setCursor(int sectionId, Cursor cursor){
		// A missing section or an adapter that is not a cursor adapter ignores the cursor.
		BaseAdapter adapter = adapters.get(sectionId);
		if(adapter instanceof androidx.cursoradapter.widget.CursorAdapter){
			((androidx.cursoradapter.widget.CursorAdapter)adapter).changeCursor(cursor);
		}
	}
	
}
