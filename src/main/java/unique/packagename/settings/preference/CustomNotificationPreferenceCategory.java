/*
 * A preference category whose title text is tinted with the vippie_violet color when bound; the
 * other members only pass through to PreferenceCategory.
 */
package unique.packagename.settings.preference;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netlive.pbx.R;

/**
 * Customized categories for notification settings.
 */
public class CustomNotificationPreferenceCategory extends PreferenceCategory {
	public CustomNotificationPreferenceCategory(Context context) {
		super(context);
	}

	public CustomNotificationPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomNotificationPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		return super.getView(convertView, parent);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// android.R.id.title is the title view of the standard preference layout, and the cast
		// assumes it is a TextView.
		TextView titleView=(TextView)view.findViewById(android.R.id.title);
		// Both branches set the same color resource, so the title color does not depend on
		// shouldDisableDependents().
		if(!this.shouldDisableDependents()){
			titleView.setTextColor(view.getResources().getColor(R.color.vippie_violet));
		}else{
			titleView.setTextColor(view.getResources().getColor(R.color.vippie_violet));
		}

	}
}
