/*
 * CoordinatorLayout behavior that ties a CollapseActionBarView to the AppBarLayout: each app bar
 * move recomputes the header's vertical position, left margin and title size from how far the bar
 * has scrolled, and hides the header once the bar is fully collapsed. Dimension resources are read
 * on the first update and cached in fields. hidden remembers the last visibility set, so
 * setVisibility runs only when the state crosses over.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.netlive.pbx.R;

public class CollapsingToolbarHeaderBehavior extends CoordinatorLayout.Behavior<CollapseActionBarView> {

    /**
     * Pixel dimensions; 0 means not loaded yet, so a resource whose value is 0 is read again on
     * every update.
     */
    public int endMarginLeft;
    public int startMarginLeft;
    public int endMarginRight;
    public int startMarginBottom;
    public float endTextSize;
    public float startTextSize;
    public Context context;
    public boolean hidden;

    public CollapsingToolbarHeaderBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public boolean isAppBar(View view) {
        if (view instanceof AppBarLayout) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CollapseActionBarView child, View dependency) {
        return isAppBar(dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CollapseActionBarView child, View dependency) {
        return updateLayout(child, dependency);
    }

    public boolean updateLayout(CollapseActionBarView child, View dependency) {

        if (startMarginLeft == 0) {
            startMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_left);
        }
        if (endMarginLeft == 0) {
            endMarginLeft = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_left);
        }
        if (startMarginBottom == 0) {
            startMarginBottom = context.getResources().getDimensionPixelOffset(R.dimen.header_view_start_margin_bottom);
        }
        if (endMarginRight == 0) {
            endMarginRight = context.getResources().getDimensionPixelOffset(R.dimen.header_view_end_margin_right);
        }
        // Guarded by startTextSize, which is still 0 on the first call, so endTextSize is loaded
        // on the same call as startTextSize.
        if (startTextSize == 0) {
            endTextSize = context.getResources().getDimensionPixelSize(R.dimen.header_view_end_text_size);
        }
        if (startTextSize == 0) {
            startTextSize = context.getResources().getDimensionPixelSize(R.dimen.header_view_start_text_size);
        }
        int totalScrollRange = ((AppBarLayout) dependency).getTotalScrollRange();
        // 0 when the bar is fully expanded, 1 when fully collapsed. The bar's y runs from 0 down
        // to minus the scroll range; with range 200 and y -50 the factor is 0.25.
        float expandedPercentageFactor = Math.abs(dependency.getY()) / totalScrollRange;
        TypedValue tv = new TypedValue();
        int actionBarHeight = context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)
                ? TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics()) : 0;
        // Moves the header from just above the bar's bottom edge toward the middle of the action
        // bar height. With bar height 300, y -100, range 200, child height 40, action bar 56 and
        // bottom margin 16: factor 0.5, so 300 - 100 - 40 - (16 * 0.5) / 2 - 0.5 * 16 = 148.
        float distanceYToSubtract = dependency.getHeight() + dependency.getY()
                - child.getHeight()
                - ((actionBarHeight - child.getHeight()) * expandedPercentageFactor) / 2
                - ((1 - expandedPercentageFactor) * startMarginBottom);

        // Apply animation to left margin
        CoordinatorLayout.LayoutParams layoutParams
                = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Integer division: a range of 201 gives 100.
        int halfScrollRange = totalScrollRange / 2;

        // Margin and text size change only in the second half of the scroll. With range 200 and
        // |y| 150, factor is 0.5. Going back below the half resets the margin and the text
        // size.
        if (Math.abs(dependency.getY()) >= halfScrollRange) {
            float factor = (Math.abs(dependency.getY()) - halfScrollRange)
                    / Math.abs(halfScrollRange);
            // The end margin is added on top of the start margin, so at full collapse the margin
            // is start plus end; with start 16, end 40 and factor 0.5 it is 36.
            layoutParams.leftMargin = (int) (endMarginLeft * (factor)) + startMarginLeft;
            float textSize = interpolate(startTextSize, endTextSize, factor);
            child.setTextSize(textSize);
        } else {
            layoutParams.leftMargin = startMarginLeft;
            child.setTextSize(startTextSize);
        }
        layoutParams.rightMargin = endMarginRight;

        child.setLayoutParams(layoutParams);
        child.setY(distanceYToSubtract);

        if (hidden && expandedPercentageFactor < 1) {
            child.setVisibility(View.VISIBLE);
            hidden = false;
        } else if (!hidden && expandedPercentageFactor == 1){
            child.setVisibility(View.GONE);
            hidden = true;
        }

        return true;
    }

    public float interpolate(float start, float end, float factor) {
        // Linear: factor 0 gives start, 1 gives end, 0.5 the midpoint.
        return start + factor * (end - start);
    }
}
