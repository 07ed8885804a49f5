/*
 * Reloads loader 3, the fragment's direction-restricted query over calls and voicemails, then
 * marks only the missed filter button as selected.
 */
package app.calllog;

import android.view.View;

import com.netlive.pbx.R;

public class MissedFilterListener implements View.OnClickListener {
	public final CallLogFragment fragment;

	public MissedFilterListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getLoaderManager().restartLoader(3 /* missed calls loader */, null, fragment);

		CallLogFragment.selectFilter(fragment, R.id.call_log_filter_missed);
	}

}
