/*
 * Opens a full-screen popup for choosing the profile's sex and marks the radio image for the
 * stored value. It attaches SexFemaleClickListener and SexMaleClickListener, which write the
 * choice through the activity's editor. The popup is kept in activity.popup so those listeners can
 * dismiss it.
 */
package app.profile;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.netlive.pbx.R;

import unique.packagename.features.profile.DetailsActivity;

public class SexPopupOpener implements View.OnClickListener
{

	public final DetailsActivity activity;

	public SexPopupOpener(DetailsActivity detailsActivity)
	{
		this.activity = detailsActivity;
	}

	@Override
	public void onClick(View v)
	{
		DetailsActivity.notifyRefresh(activity);
		// init the PopupWindow, set layout, width and height
		final LayoutInflater layoutInflater = (LayoutInflater) activity.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = layoutInflater.inflate(R.layout.sex_choose, null);
		activity.popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		activity.popup.setTouchable(true);
		activity.popup.setOutsideTouchable(true);
		activity.popup.setFocusable(true);

		// On older Android versions, PopupWindow dismisses on outside touches and the back key
		// only when it has a background, so an empty drawable is set.
		Drawable d = new BitmapDrawable();
		activity.popup.setBackgroundDrawable(d);

		ImageView mRadio = (ImageView) layout
				.findViewById(R.id.profile_sex_m_radio);
		ImageView fRadio = (ImageView) layout.findViewById(R.id.profile_sex_w_radio);

		String sex = ((PreferencesProfile) activity.userProfile).getSex();
		
		// A value other than "f" or "m" leaves both radios unchecked.
		if (sex.equals("f"))
			fRadio.setImageResource(R.drawable.radiobutton_normal_checked);
		else if (sex.equals("m"))
			mRadio.setImageResource(R.drawable.radiobutton_normal_checked);

		final LinearLayout fLayout = (LinearLayout) layout
				.findViewById(R.id.profile_sex_w);
		final LinearLayout mLayout = (LinearLayout) layout
				.findViewById(R.id.profile_sex_m);

		fLayout.setOnClickListener(new SexFemaleClickListener(activity));
		mLayout.setOnClickListener(new SexMaleClickListener(activity));

		activity.popup.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

}
