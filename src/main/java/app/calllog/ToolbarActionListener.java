/*
 * Forwards a click on the toolbar action view to the host's static onActionClicked hook.
 */
package app.calllog;

import android.view.View;

public class ToolbarActionListener implements View.OnClickListener {
	public final ToolbarHost host;

	public ToolbarActionListener(ToolbarHost host) {
		this.host = host;
	}

	@Override
	public void onClick(View v) {
		ToolbarHost.onActionClicked(host);
	}
}
