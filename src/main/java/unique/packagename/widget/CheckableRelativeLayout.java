/*
 * RelativeLayout that acts as a single Checkable and forwards check changes to every Checkable
 * found beneath it. Descendants are collected once, after inflation, so onFinishInflate must have
 * run before setChecked or toggle reach them; children added later are not included.
 * enabledToCheck locks the state: when false, setChecked and toggle both do nothing.
 */
package unique.packagename.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    public boolean checked;
    public boolean enabledToCheck;
    /**
     * Filled by onFinishInflate in depth-first order; a Checkable that is also a ViewGroup is
     * added and then searched further.
     */
    public List<Checkable> checkableChildren;

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initState();
    }

    @SuppressWarnings("UnusedDeclaration")
    public CheckableRelativeLayout(Context context, int defStyle) {
        super(context);
        initState();
    }

    public final void initState() {
        enabledToCheck = true;
        checked = false;
        checkableChildren = new ArrayList<>(5);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {
            collectCheckables(getChildAt(i));
        }
    }

    public final void collectCheckables(View view) {
        if (view instanceof Checkable) {
            checkableChildren.add((Checkable) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            final int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; ++i) {
                collectCheckables(viewGroup.getChildAt(i));
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (enabledToCheck) {
            this.checked = checked;

            for (Checkable checkable : checkableChildren) {
                // Every collected child gets the same value, bringing all of them in line with the
                // layout.
                checkable.setChecked(checked);
            }
        }
    }

    public void setEnabledToCheck(boolean value) {
        enabledToCheck = value;
    }

    @Override
    public void toggle() {
        if (enabledToCheck) {
            checked = !checked;

            for (Checkable checkable : checkableChildren) {
                // Each child flips its own state instead of taking the layout's new value, so a
                // child that was out of step with the layout stays out of step.
                checkable.toggle();
            }
        }
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
    }

    public interface CheckedChangeListener {
    }
}
