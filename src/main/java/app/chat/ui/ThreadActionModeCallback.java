/*
 * Drives the multi-select action bar over the list of message threads shown by a
 * MessageThreadsFragment. Each check or uncheck invalidates the mode, and onPrepareActionMode
 * rebuilds the menu from the events currently checked: archive or unarchive by the fragment's
 * archived flag, mute or unmute only when all selected threads agree, mark-as-read only when all
 * are new, then email and delete. A click passes the menu item and the checked events to
 * fragment.handleBatchAction and then closes the mode.
 */
package app.chat.ui;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.netlive.pbx.R;

import java.util.List;

import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;

public class ThreadActionModeCallback implements AbsListView.MultiChoiceModeListener {

    public final MessageThreadsFragment fragment;
    public ThreadActionModeCallback(MessageThreadsFragment fragment){
        this.fragment = fragment;

    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        // Invalidating makes the framework call onPrepareActionMode again, so the title and menu
        // follow the current selection.
        actionMode.invalidate();
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        return true;

    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // The menu is rebuilt from scratch on every prepare, so items from an earlier selection
        // never linger or duplicate.
        menu.clear();
        final List<EventData> selectedEvents = MessageThreadsFragment.getCheckedEvents(fragment);
        final int eventCount = selectedEvents.size();

        // With nothing checked the method returns false and adds no items.
        if (eventCount > 0){
            actionMode.setTitle(String.valueOf(eventCount));

            if (fragment.isArchived) {
                menu.add(Menu.NONE, 6, Menu.NONE, R.string.unarchive_chat);
                menu.findItem(6).setIcon(R.drawable.ic_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(Menu.NONE, 5, Menu.NONE, R.string.archive_chat);
                menu.findItem(5).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            // Built from the first checked thread; it decides between mute and unmute, which is
            // only shown when every thread shares the same mute state.
            Policy commonPolicy = fragment.buildPolicy(selectedEvents.get(0));
            // Bits shared by all selected threads: 1 muted, 2 not muted, 4 new
            int flags = 7;
            // Each thread gives 1, 2, 5 or 6, so a muted new thread (5) and a muted read one (1) still
            // share bit 1 (7 & 5 & 1 = 1).
            for (EventData event : selectedEvents){
                Policy policy = fragment.buildPolicy(event);
                // Each thread sets exactly one of bits 1 and 2, so after the loop those bits
                // survive only if all threads agree; one muted (1) and one unmuted (2) thread give
                // 7 & 1 & 2 = 0.
                flags &= ((policy.isMuted() ? 1 : 2) +
                        (event.isNew() ? 4 : 0));
            }
            if (fragment.hasFlag(flags, 3)){
                if (commonPolicy.isMuted()){
                    menu.add(Menu.NONE, 1, Menu.NONE, R.string.contact_info_custom_unmute);
                    menu.findItem(1).setIcon(R.drawable.ic_mute_off).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                } else {
                    menu.add(Menu.NONE, 2, Menu.NONE, R.string.contact_info_custom_mute);
                    menu.findItem(2).setIcon(R.drawable.ic_mute).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
            }
            // Mark-as-read depends on the new bit shared by all selected threads.
            if ((flags & 4) != 0){
                // One new thread (6) and one read thread (2) give 7 & 6 & 2 = 2, which clears bit
                // 4, so this item is not added.
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.mark_as_read);
            }

            menu.add(Menu.NONE, 7, Menu.NONE, R.string.send_chat_by_emai);
            // Email is kept in the overflow menu, while the other items are shown as icons.
            menu.findItem(7).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            menu.add(Menu.NONE, 4, Menu.NONE, R.string.delete_chat);
            menu.findItem(4).setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // The checked events are read again at click time, so the action applies to the selection
        // as it is then.
        fragment.handleBatchAction(menuItem, MessageThreadsFragment.getCheckedEvents(fragment));
        // Every action ends selection mode, whichever item was tapped.
        actionMode.finish();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
    }
}
