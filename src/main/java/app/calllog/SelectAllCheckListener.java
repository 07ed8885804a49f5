/*
 * Checking the select-all box checks every list row, and unchecking it clears every check, so the
 * box sets the whole selection at once.
 */
package app.calllog;

import android.widget.CompoundButton;

public class SelectAllCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final CallLogFragment fragment;

	public SelectAllCheckListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			CallLogFragment.selectAll(fragment);
		} else {
			CallLogFragment.clearSelection(fragment);
		}

	}
}
