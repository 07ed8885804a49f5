/*
 * CoordinatorLayout behavior that makes an ActionBarView follow an AppBarLayout: each app bar move
 * recomputes the view's vertical position and left margin from the collapsed fraction. Unlike the
 * header behavior, the margin grows across the whole scroll range and the text size is left
 * untouched. Hiding on full collapse happens only below Lollipop.
 */
package unique.packagename.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.netlive.pbx.R;

public class CollapsingToolbarViewBehavior extends CoordinatorLayout.Behavior<ActionBarView> {

    public int endMarginLeft;
    public int startMarginLeft;
    public int endMarginRight;
    public int startMarginBottom;
    public Context context;
    public boolean hidden;

    public CollapsingToolbarViewBehavior(Context context, AttributeSet attrs) {
        this.context = context;
    }

    public boolean isAppBar(View view) {
        if (view instanceof AppBarLayout) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads each margin from resources while it is still 0, so loading happens on the first
     * update; a resource that really is 0 is read again every time.
     */
    public final void loadDimensions() {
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
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ActionBarView child,
                                   View dependency) {
        return isAppBar(dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ActionBarView child,
                                          View dependency) {
        return updateLayout(child, dependency);
    }

    public boolean updateLayout(ActionBarView child, View dependency) {

        loadDimensions();

        float expandedPercentageFactor = 0;
        // Collapsed fraction, 0 expanded and 1 collapsed; with scroll range 200 and y -200 it is
        // 1.
        expandedPercentageFactor = Math.abs(dependency.getY()) / ((AppBarLayout) dependency).getTotalScrollRange();

        // The bar's bottom edge minus the child height, minus half the gap between action bar and
        // child height scaled by the fraction, minus the bottom margin scaled by how far the bar
        // is still expanded.
        float distanceYToSubtract = dependency.getHeight() + dependency.getY()
                - child.getHeight()
                - ((getActionBarHeight() - child.getHeight()) * expandedPercentageFactor) / 2
                - ((1 - expandedPercentageFactor) * startMarginBottom);

        // Apply animation to left margin
        CoordinatorLayout.LayoutParams layoutParams
                = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // Linear over the full range: with start 16, end 40 and fraction 0.25 the margin is 26.
        layoutParams.leftMargin = (int) ((endMarginLeft) * (expandedPercentageFactor)) + startMarginLeft;
        layoutParams.rightMargin = endMarginRight;

        child.setLayoutParams(layoutParams);
        child.setY(distanceYToSubtract);

        // On Lollipop and later hidden stays false, since only this block changes it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (hidden && expandedPercentageFactor < 1) {
                child.setVisibility(View.VISIBLE);
                hidden = false;
            } else if (!hidden && expandedPercentageFactor == 1){
                child.setVisibility(View.GONE);
                hidden = true;
            }
        }

        return true;
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // 0 when the theme has no actionBarSize attribute, which leaves the centering term to
        // depend on the child height alone.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        return actionBarHeight;
    }
}
