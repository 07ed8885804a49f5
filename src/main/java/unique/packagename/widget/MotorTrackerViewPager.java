/*
 * ViewPager whose swiping can be turned off with setPagingEnabled.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MotorTrackerViewPager extends ViewPager {

	/**
	 * When false, both touch methods return false without calling the pager, so swipes never
	 * change the page and touches stay with the children.
	 */
	public boolean pagingEnabled = true;

	public MotorTrackerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled ? super.onInterceptTouchEvent(event) : false;

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return pagingEnabled ? super.onTouchEvent(event) : false;
	}

	public void setPagingEnabled(boolean pagingEnabled) {
		this.pagingEnabled = pagingEnabled;
	}
}
