/*
 * Renders rows the same way as the plain reply adapter, but on a section base class that also
 * yields separator rows, which it reports as view type 0. formatSection turns a date value into
 * header text with a full month name, a two-digit day and a four-digit year. Every event row's
 * renderer type is shifted up by one so it never collides with the separator type. Before
 * inflating, newView points the chosen renderer at jumpListener, so that field should be set
 * before any rows are created.
 */
package app.chat.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.netlive.pbx.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import app.chat.rows.EventEntryRenderer;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.messages.entry.lifecycle.StateHolder;
import app.util3.BaseSectionAdapter;

import unique.packagename.events.entry.IEntryTypeProvider;

public class SectionedReplyAdapter extends BaseSectionAdapter {
    public Map<EventEntryRenderer, Destroyable> binders = new HashMap<>();
    public Destroyable defaultBinder = new StateHolder();
    public IEntryTypeProvider entryTypes;


    public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
    public LayoutInflater inflater;
    public final SmileyMatch dataSource;

    public EventEntryRenderer.JumpListener jumpListener;



    public SectionedReplyAdapter(Context context, IEntryTypeProvider entryTypes, SmileyMatch dataSource) {

        // Passes no cursor and the layout used for separator rows; the last argument is handed to
        // the base class unchanged.
        super(context, null, R.layout.header_section_row, 9);

        this.entryTypes = entryTypes;
        this.dataSource = dataSource;

        for (EventEntryRenderer entryType : this.entryTypes.getEntries()) {
            Destroyable baseBinder = entryType.getDestroyable();
            if (baseBinder != null) {
                binders.put(entryType, baseBinder);
            }
        }
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        EventEntryRenderer entry = entryTypes.getEntry(cursor.getInt(6), cursor.getInt(7));
        entry.bindView(view, context, cursor, dataSource, binders.get(entry));
    }

    @Override
    public int getItemViewType(int position) {

        boolean isSeparator = super.getItemViewType(position) == 0;
        if (isSeparator) {
            return 0;
        }

        Cursor cursor = (Cursor) getItem(position);
        // A renderer type of 2 becomes 3 here, keeping 0 free for separators; getViewTypeCount
        // adds the matching extra type.
        return entryTypes.getViewType(cursor.getInt(6), cursor.getInt(7), cursor) + 1;
    }

    @Override
    public int getViewTypeCount() {
        return entryTypes.getViewTypeCount() + 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        EventEntryRenderer entryType = entryTypes.getEntry(cursor.getInt(6), cursor.getInt(7));
        // Renderer instances are shared, so every renderer created here receives the current
        // jumpListener as its host before inflating.
        entryType.host = jumpListener;

        return entryType.newView(inflater, parent, cursor, entryTypes.getViewMode(), defaultBinder);
    }

    @Override
    public String formatSection(Context context, long date) {
        // DateFormat.format(Object) treats any Number as epoch milliseconds, so the long is
        // formatted as a date.
        return dateFormat.format(date);
    }


}
