/*
 * Runnable that, when run, makes the messages adapter of the listener's fragment rebind every row
 * from its current data.
 */
package app.chat.ui;

public class AdapterRefreshTask implements Runnable {

    public final BaseMessagesFragment.ScrollSyncListener updater;

    public AdapterRefreshTask(BaseMessagesFragment.ScrollSyncListener updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.fragment.messagesAdapter.notifyDataSetChanged();
    }
}
