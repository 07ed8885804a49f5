/*
 * Reloads loader 0, the fragment's query for all calls and voicemails, then marks only the
 * all-calls filter button as selected.
 */
package app.calllog;

import android.view.View;

import com.netlive.pbx.R;

public class AllCallsFilterListener implements View.OnClickListener {
	public final CallLogFragment fragment;

	public AllCallsFilterListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getLoaderManager().restartLoader(0 /* callslog Loader */, null, fragment);
		CallLogFragment.selectFilter(fragment, R.id.call_log_filter_in_out);
	}

}
