/*
 * Lays out every item of an Adapter as a direct child of a LinearLayout. setAdapter registers
 * AdapterObserver, which rebuilds all children on each data change and offers the old children
 * back as convert views.
 */
package unique.packagename.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * List view that is putting all childs inside LinearLayout
 * 
 */

public class LinearListView extends LinearLayout {

	public Adapter adapter;
	public AdapterObserver observer = new AdapterObserver(this);


	public LinearListView(Context context) {
		super(context);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Unregisters from the old adapter first so it stops rebuilding this view; a null adapter just
	 * clears the children. The direct onChanged call fills the layout at once.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter == null) {
			removeAllViews();
			return;
		}
		adapter.registerDataSetObserver(observer);
		observer.onChanged();

	}

	public class AdapterObserver extends DataSetObserver {

		public LinearListView listView;

		public AdapterObserver(LinearListView listView) {
			this.listView = listView;
		}

		@Override
		public void onChanged() {
			// Old children are gathered before removeAllViews so they can be reused by position;
			// with 3 old children and a count of 5, items 0–2 get a reused view and items 3 and 4
			// get null.
			List<View> views = new ArrayList<View>(listView.getChildCount());
			for (int i = 0; i < listView.getChildCount(); i++) {
				View v = listView.getChildAt(i);
				views.add(v);
			}

			Iterator<View> viewsIterator = views.iterator();
			listView.removeAllViews();
			for (int i = 0; i < listView.adapter.getCount(); i++) {
				View v = null;
				if (viewsIterator.hasNext()) {
					v = viewsIterator.next();
				}
				listView.addView(listView.adapter.getView(i, v, listView));
			}
			super.onChanged();
		}

		@Override
		public void onInvalidated() {
			listView.removeAllViews();
			super.onInvalidated();
		}
	}
}
