/*
 * Renders voicemail entries in the call log row layout. Each row shows the voicemail title with
 * the message length and hides the controls this row does not use. Tapping a row starts a call to
 * a voicemail address built from the event's data2, and dates use a day.month.year format.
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
import com.jalvatra.sip.SipUri;

import java.text.SimpleDateFormat;

import app.messages.entry.lifecycle.Destroyable;
import app.chat.ui.SmileyMatch;
import unique.packagename.calling.CallActivity;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.VoicemailEventData;
import unique.packagename.events.entry.IEntryTypeProvider;

/**
 * Row implementation that manages the voicemail rows.
 */
public class VoicemailRow extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable hostAdapter) {
        return new ViewHolder(hostAdapter);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode mode, Destroyable host) {
        final View v = inflateRow(inflater, cursor, R.layout.callslog_list_row, mode, host);

        final ViewHolder vh = (ViewHolder)v.getTag();
        vh.nameView = (TextView) v.findViewById(R.id.name);
        vh.statusIcon = (ImageView) v.findViewById(R.id.calllog_row_status);
        vh.dateView = (TextView) v.findViewById(R.id.date);
        vh.numberView = (TextView) v.findViewById(R.id.contact_number);

        // The details button is made invisible and keeps its space in the layout, while the
        // external button is removed from the layout.
        v.findViewById(R.id.callslog_list_button_details).setVisibility(View.INVISIBLE);
        v.findViewById(R.id.callslog_list_row_external).setVisibility(View.GONE);

        v.setTag(vh);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch sm, Destroyable host) {
        super.bindView(view, context, cursor, sm, host);
        final ViewHolder vh = (ViewHolder) view.getTag();
        // data1 holds the length in seconds. For example, 3725 is written as the title followed by
        // " (01:02:05)", and each part is padded to two digits only when it is below 10.
        int duration = ((VoicemailEventData)vh.event).getIntData("data1");
        int hour = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        String hoursStr = (hour < 10) ? "0" + hour : "" + hour;
        String minutesStr = (minutes < 10) ? "0" + minutes : "" + minutes;
        String secondsStr = (seconds < 10) ? "0" + seconds : "" + seconds;
        vh.numberView.setText(context.getString(R.string.voicemail_notification_title) +
                String.format(" ("+"%s:%s:%s"+")", hoursStr, minutesStr, secondsStr));
        vh.statusIcon.setVisibility(View.GONE);
    }

    @Override
    public SimpleDateFormat createDateFormat() {
        // Day and month take two digits and the year four, separated by dots, and the default
        // locale is used.
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    @Override
    public void openEntry(View view, Activity a, Object arg) {
        final EntryViewHolder vh = (ViewHolder) view.getTag();
        final EventData event = (VoicemailEventData) vh.event;

        // The user part is 950msg followed by the integer in data2, and the voicemail display name
        // from resources is the third SipUri argument.
        SipUri sipUri = new SipUri("950msg" + event.getIntData("data2"), null,
                a.getString(R.string.call_voicemail_displayname), null);
        // The call starts with the formatted URI and the holder's contact.
        CallActivity.startCallActivity(a, sipUri.toFormattedUri(), vh.contact, false);
    }

    /**
     * Adds the number label and the status icon to the shared holder fields.
     */
    public static class ViewHolder extends EntryViewHolder {
        public TextView numberView;
        public ImageView statusIcon;

        public ViewHolder(Destroyable renderer) {
            super(renderer);
        }
    }
}
