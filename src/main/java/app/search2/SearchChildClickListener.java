/*
 * Routes taps on search result rows to the SearchFragment according to the section type of the
 * tapped group.
 */
package app.search2;

import android.view.View;
import android.widget.ExpandableListView;

import app.chat.rows.EventEntryRenderer;

/**
 * Handles result list click events
 */
public class SearchChildClickListener implements ExpandableListView.OnChildClickListener {

	public final SearchFragment fragment;

	public SearchChildClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// The group position is used as the section key, which matches because the section types
		// run from 0 to 3.
		int type = fragment.resultsAdapter.groupHeaders.get(groupPosition).type;
		switch(type){
			// Message sections take the event and contact from the row's EntryViewHolder tag.
			case 0:
			case 2:
			case 3:
				EventEntryRenderer.EntryViewHolder tag = (EventEntryRenderer.EntryViewHolder) v.getTag();
				fragment.openEventMessages(tag.event, tag.contact);
				break;
			// The contact section passes the row id as the contact id.
			case 1:
				fragment.openContactMessages(id);
				break;
		}
		// Returns false, reporting the click as not handled.
		return false;
	}

}
