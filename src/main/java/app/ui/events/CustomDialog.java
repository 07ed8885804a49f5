/*
 * Builds a themed dialog around a fixed container layout that supplies a title, a close icon, a
 * content area and an OK/Cancel action row. Callers inflate their own content into the content
 * area and set the title. The close icon and the Cancel button both dismiss through canDismiss.
 * The OK button gets no listener here, so callers attach their own.
 */
package app.ui.events;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netlive.pbx.R;

public class CustomDialog extends Dialog {
    public LinearLayout actionContainer;

    public Activity ownerActivity;
    public ImageView closeButton;
    public TextView okButton;
    public TextView cancelButton;
    public TextView titleView;
    public LinearLayout contentContainer;

    /**
     * Inflates the container layout, makes it the content view and sizes the window to full width
     * and content height. Each view field is looked up from that one layout, so all of them are
     * set before the constructor returns.
     */
    public CustomDialog(Activity ownerActivity) {
        super(ownerActivity, R.style.PasswordDialogTheme);
        this.ownerActivity = ownerActivity;
        View customTitleView = getLayoutInflater().inflate(R.layout.custom_dialog_container, null);
        super.setContentView(customTitleView);
        super.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        contentContainer = (LinearLayout) customTitleView.findViewById(R.id.dialog_container);
        closeButton = (ImageView) customTitleView.findViewById(R.id.message_notification_close_btn);
        closeButton.setOnClickListener(dismissClickListener());
        titleView = (TextView) customTitleView.findViewById(R.id.dialog_title);
        actionContainer = (LinearLayout)customTitleView.findViewById(R.id.custom_dialog_action_container);
        okButton = (TextView) customTitleView.findViewById(R.id.custom_dialog_ok);
        cancelButton = (TextView)customTitleView.findViewById(R.id.custom_dialog_cancel);
        cancelButton.setOnClickListener(dismissClickListener());
        TextView actionButton = (TextView) customTitleView.findViewById(R.id.custom_dialog_action_btn);
    }

    /**
     * Returns the dialog so calls can be chained. The resource-id overload below behaves the same
     * way.
     */
    public Dialog setDialogTitle(String title) {
        if(titleView != null) {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * With attachToRoot set to true, the inflater adds the layout to contentContainer and returns
     * contentContainer itself, not the inflated root.
     */
    public View inflateContent(int resource) {
        return getLayoutInflater().inflate(resource, contentContainer, true);
    }

    public Dialog setDialogTitle(int title) {
        if(titleView != null) {
            titleView.setText(title);
        }
        return this;
    }

    /**
     * Each call creates a new listener. Every such listener dismisses this dialog only when
     * canDismiss allows it.
     */
    public final View.OnClickListener dismissClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canDismiss(CustomDialog.this)) {
                    dismiss();
                }
            }
        };
    }

    /**
     * Skips dismissal when the dialog is not showing or when its owner activity is finishing.
     */
    public static boolean canDismiss(CustomDialog dialog) {
        return dialog.isShowing() && !dialog.ownerActivity.isFinishing();
    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden action row takes up no space.
     */
    public void setActionsVisible(boolean visible) {
        if(visible) {
            actionContainer.setVisibility(LinearLayout.VISIBLE);
        } else {
            actionContainer.setVisibility(LinearLayout.GONE);
        }
    }
}
