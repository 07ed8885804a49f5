/*
 * Action bar for a conversation screen that shows the other party's avatar and name and switches
 * the subtitle between presence text and an animated typing indicator. The typing views come from
 * the fields set by ActionBarView.initViews.
 */
package unique.packagename.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.jalvatra.contacts.Contact;

import app.ui.BaseActivity;

import unique.packagename.util.imageloader.AppImageLoader;

public class ConversationActionBarView extends ActionBarView {

    //regions init
    public ConversationActionBarView(Context context) {
        super(context);
    }

    public ConversationActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ConversationActionBarView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
    //endregion



    public void setContact(Contact contact, String title) {
        if(contact != null) {
            // With a contact, its status message and name go to the image loader and the title
            // shows the contact's name; the title argument is not used on this path.
            AppImageLoader.getInstance().displayPhoto(contact.getStatusMessage(), avatarView, contact.name, 0);
            titleView.setText(contact.name);

        } else {
            AppImageLoader.getInstance().displayPhoto(null, avatarView, title, true);
            // Without a contact, the title argument only labels the placeholder avatar; the
            // visible title comes from the hosting BaseActivity and is left unchanged in any other
            // context.
            if(getContext() instanceof BaseActivity) {
                titleView.setText(((BaseActivity) getContext()).getActionBarTitle());
            }
        }
    }




    /**
     * showTypingIndicator and showPresenceText mirror each other: one shows the typing count and
     * starts the animation while hiding the subtitle, the other does the reverse.
     */
    public void showTypingIndicator() {
	    typingCountView.setVisibility(View.VISIBLE);
        subtitleView.setVisibility(View.GONE);
	    sendingIndicator.beginAnimation();
    }

    public void showPresenceText() {
        typingCountView.setVisibility(View.GONE);
        subtitleView.setVisibility(View.VISIBLE);
	    sendingIndicator.stopAnimation();
    }

    public void setPresenceText(String presenceText) {
        subtitleView.setText(presenceText);
	    // Presence text is shown only when it is non-empty and the typing view is not on screen,
	    // so an update while typing does not cover the indicator. isShown is also false when an
	    // ancestor is hidden.
	    boolean show = !TextUtils.isEmpty(presenceText) && typingCountView.isShown() == false;
        subtitleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
