/*
 * Renders a call-history row. The date label is relative, the name shows with the number unless
 * the name already contains it, an icon shows the call direction and a marker shows paid calls.
 * Tapping the avatar opens the contact badge and tapping the details goes to CallLogClickListener.
 * openEntry starts a call to the entry's SIP uri with the row's contact.
 */
package app.chat.rows;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.util3.DateUtils2;
import unique.packagename.calling.CallActivity;
import unique.packagename.contacts.dialog.ContactBadgeFragmentActivity;
import unique.packagename.events.data.CallEventData;
import unique.packagename.events.entry.IEntryTypeProvider;

public class CallLogItem extends EventEntryRenderer {

    @Override
    public EntryViewHolder createHolder(Destroyable c) {
        return new CallLogViewHolder(c);
    }

    /**
     * Today shows the time alone and yesterday is prefixed. Within a week the weekday name is
     * used, e.g. an entry three midnights back gives "EEEE" plus the time, and older entries use
     * "d MMMM".
     */
    @Override
    public void bindDate(EntryViewHolder holder) {
        Context context = holder.dateView.getContext();
        Date date = new Date(holder.event.timestamp);
        String time = DateUtils2.formatTime(context, date);
        if (DateUtils2.isToday(date)) {
            // Default string is properly formatted timestamp
        } else if (DateUtils2.isDaysAgo(date, 1)) {
            time = DateUtils2.join(context.getString(R.string.yesterday), time);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("EEEE");
            Calendar calendar = Calendar.getInstance();
            // Both calendars are cut to midnight, so the day count ignores time of day: 23:00 six
            // days ago and 01:00 six days ago both fall in the weekday branch.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long start = calendar.getTime().getTime();

            calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long end = calendar.getTime().getTime();

            // A double keeps the ratio fractional; exactly 7 days gives 1.0 and falls to the "d
            // MMMM" format.
            double diff = start - end;
            boolean format1 = diff / DateUtils2.MILLIS_PER_WEEK < 1.0;
            if (format1) {
                time = DateUtils2.join(format.format(date), time);
            }
            else {
                SimpleDateFormat format2 = new SimpleDateFormat("d MMMM");
                time = DateUtils2.join(format2.format(date), time);
            }
        }
        holder.dateView.setText(time);
        super.bindDate(holder);
    }

    /**
     * When the title contains the recipient, e.g. the title is the number itself, the number line
     * is blanked. An empty subtitle also blanks it, since every string contains "".
     */
    @Override
    public void bindFromTo(EntryViewHolder holder) {
        String title = getDisplayName(holder);
        String subtitle = getRecipient(holder);
        if (title.contains(subtitle)) {
            holder.nameView.setText(title);
            ((CallLogViewHolder)holder).numberText.setText("");
        }
        else {
            holder.nameView.setText(title);
            ((CallLogViewHolder)holder).numberText.setText(subtitle);
        }
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor, IEntryTypeProvider.ViewMode viewMode, Destroyable cache) {
        View view = inflateRow(inflater, cursor, R.layout.callslog_list_row, viewMode, cache);

        CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

        holder.detailsContainer = view.findViewById(R.id.callslog_list_details_container);
        holder.statusIcon = (ImageView) view.findViewById(R.id.calllog_row_status);
        holder.externalIcon = (ImageView) view.findViewById(R.id.callslog_list_row_external);
        holder.numberText = (TextView) view.findViewById(R.id.contact_number);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable c) {
        super.bindView(view, context, cursor, smileyMatch, c);

        final CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
        holder.detailsContainer.setOnClickListener(new CallLogClickListener(this, holder, context));
        // Direction codes 0 to 3 map to outgoing, incoming, missed and failed icons. Any other
        // value gets resource 0, which clears the background.
        int callType = holder.event.direction;
        int headerTextRes;
        switch (callType) {
            case 0:
                headerTextRes = R.drawable.callslog_outgoing;
                break;

            case 1:
                headerTextRes = R.drawable.callslog_incoming;
                break;

            case 2:
                headerTextRes = R.drawable.callslog_incoming_missed;
                break;

            case 3:
                headerTextRes = R.drawable.callslog_outgoing_failed;
                break;

            default:
                // Don't show direction icon
                headerTextRes = 0;
                break;
        }

        holder.statusIcon.setBackgroundResource(headerTextRes);
        holder.externalIcon.setVisibility(holder.event.paid ? View.VISIBLE : View.GONE);
        // A new listener is set on each bind. It reads holder.event at click time, so it follows
        // whatever event the recycled holder shows.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ContactBadgeFragmentActivity.createIntent(context, holder.event.toSipFormattedUri(), holder.contact);
                context.startActivity(intent);
            }
        });
        holder.statusIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    /**
     * smileyMatch is not used; the boolean passed to startCallActivity is always false here.
     */
    @Override
    public void openEntry(View view, Activity activity, Object smileyMatch) {
        CallLogViewHolder holder = (CallLogViewHolder) view.getTag();
        CallActivity.startCallActivity(activity, holder.event.toSipFormattedUri(), holder.contact, false);
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its renderer.
     */
    public class CallLogViewHolder extends EntryViewHolder
    {
        public View detailsContainer;

        public ImageView statusIcon;
        public ImageView externalIcon;
        public TextView numberText;

        public CallLogViewHolder(Destroyable c) {
            super(c);
        }
    }
}
