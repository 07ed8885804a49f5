/*
 * Turns a cursor of chat events into list rows by handing each row to a renderer, which the
 * entry-type provider picks from the integers in cursor columns 6 and 7. The constructor collects
 * each renderer's lifecycle object into binders. Rows are inflated with the shared defaultBinder
 * but bound and opened with their renderer's own object. releaseBinders destroys all of these
 * objects together.
 */
package app.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

import java.util.HashMap;
import java.util.Map;

import app.chat.rows.EventEntryRenderer;
import app.chat.ui.SmileyMatch;
import app.messages.entry.lifecycle.Destroyable;
import app.messages.entry.lifecycle.StateHolder;

import unique.packagename.events.entry.IEntryTypeProvider;

public class ReplyCursorAdapter extends CursorAdapter {

    /**
     * Keyed by renderer. Renderers whose getDestroyable returned null get no entry, so binders.get
     * yields null for them.
     */
    public Map<EventEntryRenderer, Destroyable> binders = new HashMap<>();

    public Destroyable defaultBinder = new StateHolder();
    public IEntryTypeProvider entryTypes;
    public LayoutInflater inflater;
    public final SmileyMatch dataSource;

    public ReplyCursorAdapter(Context context, IEntryTypeProvider entryTypes, SmileyMatch dataSource) {
        // Starts with no cursor and flags 0, so no content observer is registered and rows appear
        // only once a cursor is swapped or changed in.
        super(context, null, 0);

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
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        EventEntryRenderer entryType = entryTypes.getEntry(cursor.getInt(6), cursor.getInt(7));
        return entryType.newView(inflater, parent, cursor, entryTypes.getViewMode(), defaultBinder);
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the adapter's cursor to position and returns that same cursor, so the
        // reads below come from that row.
        Cursor cursor = (Cursor) getItem(position);
        // The value must stay below getViewTypeCount for the list's view recycling to work.
        return entryTypes.getViewType(cursor.getInt(6), cursor.getInt(7), cursor);
    }

    @Override
    public int getViewTypeCount() {
        return entryTypes.getViewTypeCount();
    }

    public void bindActivityView(int position, View view, Activity activity) {
        Cursor cursor = (Cursor) getItem(position);
        EventEntryRenderer entry = entryTypes.getEntry(cursor.getInt(6), cursor.getInt(7));
        entry.openEntry(view, activity, binders.get(entry));
    }

    public void releaseBinders() {
        for (Destroyable destroyable : binders.values()) {
            destroyable.destroy();

        }

        defaultBinder.destroy();
    }
}
