/*
 * Adapter that always reports zero items, so a list using it shows no rows and does not ask it for
 * views or items.
 */
package app.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class EmptyListAdapter extends BaseAdapter {
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public int getCount() {
        return 0;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
