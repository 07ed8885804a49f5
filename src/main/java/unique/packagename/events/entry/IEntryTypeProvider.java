/*
 * Contract for components that pick row renderers for event rows by section and subtype, report
 * the renderer set and view-type count, and expose a view mode. Each ViewMode carries a dimension
 * resource id for the initials font size: big in common and thread views, small for starred.
 */
package unique.packagename.events.entry;

import android.database.Cursor;

import com.netlive.pbx.R;

import java.util.Collection;

import app.chat.rows.EventEntryRenderer;

public interface IEntryTypeProvider {
    enum ViewMode {
        COMMON(R.dimen.initial_font_size_big),
        IN_THREAD(R.dimen.initial_font_size_big),
        STARRED(R.dimen.initial_font_size_small);

        public int photoInitialFontSizeDimen;

        ViewMode(int initialFontSize) {
            photoInitialFontSizeDimen = initialFontSize;
        }
    }

    ViewMode getViewMode();
    Collection<EventEntryRenderer> getEntries();
    EventEntryRenderer getEntry(Integer section, Integer subType);
    /**
     * Maps a row's section, subtype and cursor to a view type.
     */
    int getViewType(Integer section, Integer subType, Cursor cursor);
    int getViewTypeCount();
}
