/*
 * Reloads loader 4, the fragment's query on the voicemails table, then marks only the voicemail
 * filter button as selected.
 */
package app.calllog;

import android.view.View;

import com.netlive.pbx.R;

public class VoicemailFilterListener implements View.OnClickListener {
	public final CallLogFragment fragment;

	public VoicemailFilterListener(CallLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getLoaderManager().restartLoader(4/* voicemail loader */, null, fragment);
		CallLogFragment.selectFilter(fragment, R.id.call_log_filter_voicemail);
	}

}
