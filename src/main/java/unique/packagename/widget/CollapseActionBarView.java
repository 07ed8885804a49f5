/*
 * Collapsing-header content with title, subtitle, contact status and presence icon, inflated from
 * its own layout by every constructor, so the fields are set once construction ends.
 * CollapsingToolbarHeaderBehavior moves it and changes its title size while the app bar scrolls.
 * The status and icon setters also make those views visible, and nothing here hides them again.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

public class CollapseActionBarView extends LinearLayout {
    public TextView subtitleView;
    public TextView titleView;
    public TextView contactStatusView;
    public ImageView presenceIcon;

    /**
     * Inflates the child views like the other constructors.
     */
    public CollapseActionBarView(Context context) {
        super(context);
        initViews();
    }

    public CollapseActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CollapseActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CollapseActionBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    public void initViews() {
        inflate(getContext(), R.layout.collapsing_action_bar_view, this);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        titleView = (TextView) findViewById(R.id.name);
        contactStatusView = (TextView) findViewById(R.id.contact_status);
        presenceIcon = (ImageView) findViewById(R.id.presence_icon);
    }

    public TextView getSubTittleView() {
        return subtitleView;
    }
    public TextView getTittleView() {
        return titleView;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
    }

    /**
     * Pixels, as computed by CollapsingToolbarHeaderBehavior from dimension resources.
     */
    public void setTextSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setContactStatus(String status) {
        contactStatusView.setText(status);
        contactStatusView.setVisibility(View.VISIBLE);
    }

    public void setPresenceIcon(int resId) {
        // Sets the drawable as the view's background, not its image content, then shows the view.
        presenceIcon.setBackgroundResource(resId);
        presenceIcon.setVisibility(View.VISIBLE);
    }

}
