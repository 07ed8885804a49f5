package app.calllog;

import android.view.View;

public  class ToolbarCloseListener implements View.OnClickListener {
	public final ToolbarHost host;

	public ToolbarCloseListener(ToolbarHost host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		// The host's close hook opens the insert screen; its OK result finishes the activity.
		ToolbarHost.onCloseClicked(host);

	}
}
