/*
 * Builds list rows for preference headers from one layout, turning a header whose title contains
 * "separator" into a divider row instead of a normal entry.
 */
package app.preferences.ui;

import android.content.Context;
import android.preference.PreferenceActivity.Header;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.List;

public class HeaderAdapter  extends ArrayAdapter<Header> {
	public static class ViewHolder {
		public TextView titleView;
		public TextView summaryView;
		public LinearLayout componentsView;
		public LinearLayout dividerView;
	}
	
	public LayoutInflater inflater;
	public int layoutResId;

	public HeaderAdapter(Context context, List<Header> objects, int layoutResId, boolean mIsMultiSelect) {
		// Resource id 0 is passed because getView inflates the rows itself from layoutResId.
		super(context, 0, objects);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutResId = layoutResId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		Header header = getItem(position);
		CharSequence htitle = header.getTitle(getContext().getResources());
		// New rows cache their child views in a ViewHolder tag and recycled rows reuse it, so the
		// layout must contain title, summary, components and divider views.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);
			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
			holder.componentsView = (LinearLayout) convertView.findViewById(R.id.components);
			holder.dividerView = (LinearLayout) convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Visibility is reset on every call because a recycled row may have been a divider or had
		// a hidden summary before.
		holder.componentsView.setVisibility(View.VISIBLE);
		holder.dividerView.setVisibility(View.GONE);

		holder.titleView.setText(header.getTitle(getContext().getResources()));
		CharSequence summary = header.getSummary(getContext().getResources());
		if (!TextUtils.isEmpty(summary)) {
			holder.summaryView.setVisibility(View.VISIBLE);
			holder.summaryView.setText(summary);
		} else {
			holder.summaryView.setVisibility(View.GONE);
		}
		
		// The check is on the title text, so a header titled "separator_1" hides the components
		// and shows the divider, while its title and summary are still set.
		if (htitle.toString().contains("separator")) {
			holder.componentsView.setVisibility(View.GONE);
			holder.dividerView.setVisibility(View.VISIBLE);
		}

		
		return convertView;
	}

}
