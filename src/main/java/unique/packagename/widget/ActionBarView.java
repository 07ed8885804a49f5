/*
 * Custom toolbar row that inflates a layout with back button, title, subtitle, avatar and
 * typing-indicator views, keeping references in public fields that subclasses and callers use
 * directly. initViews must have run before any setter, since each setter dereferences these
 * fields.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

import unique.packagename.util.imageloader.AppImageLoader;

public class ActionBarView extends LinearLayout {
    public TextView subtitleView;
    public TextView titleView;

    public ImageView avatarView;
    public View typingCountView;
    public TextView typingTextView;

    public SendingIndicator sendingIndicator;

    /**
     * Does not call initViews, so the view fields stay null until initViews is called.
     */
    public ActionBarView(Context context) {
        super(context);
    }

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ActionBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    public void initViews() {
        inflate(getContext(), R.layout.action_bar_view, this);
        // The back press is forwarded only when the view's context is itself an Activity; in any
        // other context the click does nothing.
        this.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        subtitleView = (TextView) findViewById(R.id.subtitle);
        titleView = (TextView) findViewById(R.id.name);
        avatarView = (ImageView) findViewById(R.id.title_avatar);
	    typingCountView = findViewById(R.id.typing_cnt);
        typingTextView = (TextView) findViewById(R.id.typing_text);
	    sendingIndicator = (SendingIndicator) findViewById(R.id.typing);
    }

    public TextView getSubTittleView() {
        return subtitleView;
    }
    public TextView getTittleView() {
        return titleView;
    }

    public void setTextSize(float size) {
        // The size is taken in raw pixels, not sp.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void loadAvatar(String url, boolean show) {
        AppImageLoader.getInstance().displayPhoto(url, avatarView, "", show);
    }

    public void setTitle(String tittle) {
        titleView.setText(tittle);
    }

    public void setSubtitle(String subtittle) {
        subtitleView.setText(subtittle);
    }

    public void hideBackButton() {
        // Hides the back icon view only; the click listener that initViews set on back_btn stays
        // in place.
        this.findViewById(R.id.back_ic).setVisibility(View.GONE);
    }


}
