package app.util3;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.netlive.pbx.R;

import java.util.ArrayList;

/**
 * A CursorAdapter that puts a date header row before each run of rows sharing the same value in
 * the date column (midnight millis of the event). View type 0 is the header; list positions are
 * mapped to cursor positions around the headers, so one header comes per distinct date.
 */
public abstract class BaseSectionAdapter extends CursorAdapter {
    public final int headerLayout;
    public final int dateColumn;
    /** One entry per list position: the cursor position, or -1 - date index for a header. */
    public ArrayList<Integer> positions;
    public ArrayList<Long> sectionDates;

    public BaseSectionAdapter(Context context, Cursor cursor, int headerLayout, int dateColumn) {
        super(context, cursor, 0);
        this.headerLayout = headerLayout;
        this.dateColumn = dateColumn;
        buildSections();
    }

    public final void buildSections() {
        ArrayList<Integer> newPositions = new ArrayList<>();
        ArrayList<Long> newDates = new ArrayList<>();
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed()) {
            int saved = cursor.getPosition();
            Long last = null;
            for (int i = 0; cursor.moveToPosition(i); i++) {
                long date = cursor.getLong(dateColumn);
                if (last == null || last != date) {
                    newDates.add(date);
                    newPositions.add(-newDates.size());
                    last = date;
                }
                newPositions.add(i);
            }
            cursor.moveToPosition(saved);
        }
        positions = newPositions;
        sectionDates = newDates;
    }

    @Override
    public void notifyDataSetChanged() {
        buildSections();
        super.notifyDataSetChanged();
    }

    public final boolean isSeparator(int position) {
        return positions.get(position) < 0;
    }

    @Override
    public int getCount() {
        return getCursor() == null || positions == null ? 0 : positions.size();
    }

    @Override
    public Object getItem(int position) {
        if (isSeparator(position)) {
            return null;
        }
        return super.getItem(positions.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The list asks ids of positions checked before the data shrank; CursorAdapter answers 0.
        if (position < 0 || position >= positions.size()) {
            return 0;
        }
        if (isSeparator(position)) {
            return positions.get(position);
        }
        return super.getItemId(positions.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return isSeparator(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSeparator(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSeparator(position)) {
            return super.getView(positions.get(position), convertView, parent);
        }
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(headerLayout, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.date);
        title.setText(formatSection(view.getContext(), sectionDates.get(-positions.get(position) - 1)));
        return view;
    }

    /** "today", "yesterday", or the date in the device's long form. */
    public String formatSection(Context context, long date) {
        if (DateUtils2.isTodayMillis(date)) {
            return context.getString(R.string.date_today);
        }
        if (DateUtils2.isDaysAgo(new java.util.Date(date), 1)) {
            return context.getString(R.string.date_yesterday);
        }
        return android.text.format.DateFormat.getLongDateFormat(context).format(new java.util.Date(date));
    }
}
