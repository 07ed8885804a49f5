/*
 * Compound title bar that inflates the title_bar layout into itself, keeps the label TextView for
 * getLabel and setLabel, and makes the back button finish the hosting activity. The two
 * constructors that take attributes read the label text from the first TitleBar styleable
 * attribute; the one-argument constructor keeps the layout's own label.
 */
package unique.packagename.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

public class TitleBar extends RelativeLayout {

    public TextView labelView;

    public TitleBar(final Context context) {
        super(context);
        initView(context);
    }

    public TitleBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        initView(context);
        // setLabel writes to labelView, so it must come after initView; the styled attributes are
        // recycled once read.
        setLabel(a.getString(0));
        a.recycle();
    }

    public TitleBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
        setLabel(a.getString(0));
        a.recycle();
    }

    public final void initView(final Context context) {
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.title_bar, this);
        final ImageView backButton = findViewById(R.id.title_back_btn);
        labelView = findViewById(R.id.title_label);
        // The context is cast to Activity on click, so the bar must be inflated with an Activity
        // context.
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((Activity) context).finish();
            }
        });
    }

    public String getLabel() {
        return labelView.getText().toString();
    }

    public void setLabel(final String label) {
        labelView.setText(label);
    }
}
