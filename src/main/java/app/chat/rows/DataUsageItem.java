/*
 * Renders a data-usage row whose single value depends on displayMode. Mode 0 shows the integer
 * from the cursor's "count" column, if that column exists. Any other mode formats the long in
 * column 25 as a file size.
 */
package app.chat.rows;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

import unique.packagename.events.entry.IEntryTypeProvider;
import unique.packagename.util.StorageUtils;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;

public class DataUsageItem extends EventEntryRenderer {

    /**
     * Fixed at construction; 0 selects the count display.
     */
    public int displayMode = 0;

    public DataUsageItem(int displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    public EntryViewHolder createHolder(Destroyable c) {
        return new DataUsageViewHolder(c);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent, Cursor cursor,
                           IEntryTypeProvider.ViewMode viewMode, Destroyable cache) {
        View view = inflateRow(inflater, cursor, R.layout.data_usage_list_row, viewMode, cache);
        DataUsageViewHolder holder = (DataUsageViewHolder) view.getTag();

        holder.usageText = (TextView) view.findViewById(R.id.data_usage_value);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor, SmileyMatch smileyMatch, Destroyable c) {
        super.bindView(view, context, cursor, smileyMatch, c);

        DataUsageViewHolder holder = (DataUsageViewHolder) view.getTag();
        if (displayMode == 0) {
            // getColumnIndex returns -1 when the column is absent, and then the text is left as
            // the recycled view last showed it.
            int columnIndex = cursor.getColumnIndex("count");
            if (columnIndex > -1) {
                int count = cursor.getInt(columnIndex);
                holder.usageText.setText(String.valueOf(count));
            }
        }
        else {
            // Column 25 is read by position, so the query's column order must put the size there.
            long size = cursor.getLong(25);
            holder.usageText.setText(StorageUtils.formatFileSize(size, true));
        }

    }

    public static class DataUsageViewHolder extends EntryViewHolder
    {
        public TextView usageText;

        public DataUsageViewHolder(Destroyable c) {
            super(c);
        }
    }
}
