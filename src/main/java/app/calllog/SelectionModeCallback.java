/*
 * Drives the list's modal multi-selection. Creating the action mode shows the selection count and
 * delete button and hides the dial button, bottom bar and tabs. Ending it restores them through
 * showNormalBar, and each check change rewrites the count and redraws rows.
 */
package app.calllog;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.netlive.pbx.R;

import unique.packagename.tabs.TabsFragmentActivity;

public class SelectionModeCallback implements AbsListView.MultiChoiceModeListener {

	public final CallLogFragment fragment;

	public SelectionModeCallback(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return false;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		fragment.selectionSession.setVisibility(View.VISIBLE);
		fragment.deleteButton.setVisibility(View.VISIBLE);
		fragment.recentsFab.setVisibility(View.GONE);
		fragment.bottomBar.setVisibility(View.GONE);
		TabsFragmentActivity activity = (TabsFragmentActivity) fragment.getActivity();
		activity.setTabsVisible(false);
		// Returning true is what lets the action mode start.
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		CallLogFragment.exitSelectionMode(fragment);
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
		// The count comes from checked item ids, so it relies on the adapter reporting stable ids.
		long[] checkedItemIds = fragment.getListView().getCheckedItemIds();
		int length = checkedItemIds.length;
		fragment.selectedCountText.setText(fragment.getString(R.string.calllogs_number_of_selected, length + ""));
		fragment.adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		mode.setTitle(fragment.getActivity().getString(R.string.calllogs_select_calls));
		// false tells the framework the menu was not changed; only the title is set.
		return false;
	}

}
