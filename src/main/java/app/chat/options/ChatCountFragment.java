/*
 * Runs three count queries against the group-chat events URI for the current chat number and shows
 * each result in its own text view. onCreateLoader picks the selection by loader id, and
 * onLoadFinished sends the single count column back by the same id: 1 fills mediaLinksDocsNumber,
 * 2 fills starredMessagesNumber and 3 fills recentLocationCount.
 */
package app.chat.options;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.netlive.pbx.R;

import unique.packagename.events.EventsContract;
import unique.packagename.widget.PolicyOptionsChatFragment;

public class ChatCountFragment extends PolicyOptionsChatFragment {
    /**
     * A single aggregate column, so each cursor carries one row and the count is read from column
     * 0.
     */
    public static final String[] COUNT_PROJECTION = new String[]{"count(events._id)"};

    @Override
    public PolicyOptionsChatFragment.ChatType getChatType() {
        return PolicyOptionsChatFragment.ChatType.GROUP_CHAT;
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // Each query binds this.number, converted to text, as its only selection argument.
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri, COUNT_PROJECTION, "number=? AND subtype in (2,3,6,7,4)", new String[]{String.valueOf(this.number)}, null);
            case 2:
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri, COUNT_PROJECTION, "number=? AND star=1 AND type in (4,4)", new String[]{String.valueOf(this.number)}, null);
            case 3:
                return new CursorLoader(getActivity(), EventsContract.GroupChat.groupChatUri, COUNT_PROJECTION, "number=? AND subtype in (1)", new String[]{String.valueOf(this.number)}, null);
            // Ids other than 1 to 3 get no loader.
            default:
                return null;
        }
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 1:
                // If the cursor has no row, the text view keeps whatever it showed before.
                if (data.moveToFirst()) {
                    int promMediaCount = data.getInt(0);
                    // A count of 0 shows the none string instead of a digit, while for example 5
                    // is shown as "5".
                    if (promMediaCount == 0) {
                        this.mediaLinksDocsNumber.setText(R.string.contact_info_none);
                        return;
                    } else {
                        this.mediaLinksDocsNumber.setText(String.valueOf(promMediaCount));
                        return;
                    }
                }
                return;
            case 2:
                if (data.moveToFirst()) {
                    int starredMessagesCount = data.getInt(0);
                    if (starredMessagesCount == 0) {
                        this.starredMessagesNumber.setText(R.string.contact_info_none);
                        return;
                    } else {
                        this.starredMessagesNumber.setText(String.valueOf(starredMessagesCount));
                        return;
                    }
                }
                return;
            case 3:
                if (data.moveToFirst()) {
                    int recentLocationCount = data.getInt(0);
                    if (recentLocationCount == 0) {
                        this.recentLocationCount.setText(R.string.contact_info_none);
                        return;
                    } else {
                        this.recentLocationCount.setText(String.valueOf(recentLocationCount));
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }
}
