/*
 * Handles a row's remove button by posting a RemoveDialogTask for its number to the activity's
 * handler, reaching the activity through the adapter's callback.
 */
package app.did.ui;

import android.view.View;

public class RemoveButtonListener implements View.OnClickListener{
	public final NumberAdapter numberAdapter;
	public final PhoneNumber number;
	
	public RemoveButtonListener(NumberAdapter numberAdapter, PhoneNumber number){
		this.numberAdapter = numberAdapter;
		this.number = number;
	}
	
	@Override
	public void onClick(View v)
	{
		NumberAdapterCallback callback = numberAdapter.callback;
		PhoneNumber number = this.number;
		// The cast only works when the adapter was built with RemoveNumberCallback, as
		// NumbersLoadedTask does; any other callback type throws here.
		DidActivityListener.NumbersLoadedTask.RemoveNumberCallback removeCallback = (DidActivityListener.NumbersLoadedTask.RemoveNumberCallback) callback;
		removeCallback.outerRunnable.outerListener.activity.handler.post(new RemoveDialogTask(removeCallback, number));
	}
	
}
