/*
 * Renders call log entries in a list. newView inflates the row and caches the duration and icon
 * views in a ViewHolder. bindView rebuilds the event from the cursor, picks a direction icon, and
 * writes the duration as hours, minutes and seconds next to the formatted time. openEntry is
 * empty, so this renderer opens nothing when the row is tapped.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.Date;

import app.events.groupchat.EventFactoryRegistry;
import app.messages.entry.lifecycle.Destroyable;
import app.chat.ui.SmileyMatch;
import app.util3.DateUtils2;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.IEntryTypeProvider;

public class CallLogRow extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable hostAdapter) {
        return new ViewHolder(hostAdapter);
    }


    /**
     * Adds the call-log-specific views to the shared EntryViewHolder fields such as event and
     * dateView.
     */
    public static class ViewHolder extends EntryViewHolder {
        public TextView durationView;
        public ImageView iconView;


        public ViewHolder(Destroyable renderer) {
            super(renderer);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable host) {
        final View v = inflateRow(inflater, cursor, R.layout.contact_info_callslog_list_row, mode, host);

        final ViewHolder vh = (ViewHolder)v.getTag();
        vh.durationView = (TextView) v.findViewById(R.id.calllog_row_duration);
        vh.iconView = (ImageView) v.findViewById(R.id.calllog_icon);
        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View v, Context context, Cursor cursor, SmileyMatch host, Destroyable menu) {
        final ViewHolder vh = (ViewHolder)v.getTag();
        // The event is built directly from this cursor row: columns 6 and 7 choose which factory
        // in EventFactoryRegistry reads it.
        vh.event = EventFactoryRegistry.getFactory(cursor.getInt(6), cursor.getInt(7)).fromCursor(cursor);
        if (vh.iconView != null) {
            final int direction = vh.event.direction;
            // A direction outside the four cases keeps 0, and that value is passed to
            // setImageResource as is.
            int resource = 0;
            // direction codes: 0 outgoing, 1 incoming, 2 missed, 3 failed
            switch (direction) {
                case 1:
                    resource = R.drawable.callslog_incoming;
                    break;
                case 2:
                    resource = R.drawable.callslog_incoming_missed;
                    break;
                case 0:
                    resource = R.drawable.callslog_outgoing;
                    break;
                case 3:
                    resource = R.drawable.callslog_outgoing_failed;
                    break;
            }
            vh.iconView.setImageResource(resource);
        }
        // data1 holds the length in seconds. For example, 3725 gives hour 1, minutes 125 / 60 = 2
        // and seconds 5, so the text is 01:02:05. Each part is padded to two digits only when it
        // is below 10, so 360000 seconds shows as 100:00:00.
        int duration = ((CallEventData)vh.event).getIntData("data1");
        int hour = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        String hoursStr = (hour < 10) ? "0" + hour : "" + hour;
        String minutesStr = (minutes < 10) ? "0" + minutes : "" + minutes;
        String secondsStr = (seconds < 10) ? "0" + seconds : "" + seconds;
        vh.durationView.setText(String.format("%s:%s:%s", hoursStr, minutesStr, secondsStr));
        vh.dateView.setText(DateUtils2.formatTime(vh.dateView.getContext(), new Date(vh.event.timestamp)));

    }

    @Override
    public void openEntry(View view, Activity activity, Object arg) {
    }

}
