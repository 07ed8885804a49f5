/*
 * Shows a message's delivery state by swapping among five drawables that every constructor loads
 * from resources; updateStatusImage picks one from status, errorMessage and the read flag.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.netlive.pbx.R;

public class SendingProgressImageView extends ImageView {

    public AnimationDrawable animationDrawable;

    public Drawable sentDrawable;
    public Drawable deliveredDrawable;
    public Drawable readDrawable;
    public Drawable undeliveredDrawable;

    public SendingProgressImageView(Context context) {
        super(context);
        loadDrawables();
    }

    public SendingProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadDrawables();
    }

    public SendingProgressImageView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadDrawables();
    }

    public final void loadDrawables() {
        // The cast requires anim_sending_progress to be an animation-list drawable.
        animationDrawable = (AnimationDrawable) getContext().getResources().getDrawable(R.drawable.anim_sending_progress);

        sentDrawable = getContext().getResources().getDrawable(R.drawable.sent);
        deliveredDrawable = getContext().getResources().getDrawable(R.drawable.delivered);
        readDrawable = getContext().getResources().getDrawable(R.drawable.read);
        undeliveredDrawable = getContext().getResources().getDrawable(R.drawable.undelivered);
    }

    public void updateStatusImage(int status, String errorMessage, boolean read) {
        boolean readCapable = read;
        // A non-empty errorMessage shows the undelivered image whatever the status. With no error,
        // statuses -2 and 0 show and start the animation, 1 the sent image, 2 the delivered image,
        // and 3 the read image only when read is true, so (3, null, false) shows delivered. Any
        // other status leaves the current image in place.
        if (TextUtils.isEmpty(errorMessage)) {
            switch (status) {
                case -2:
                case 0:
                    setImageDrawable(animationDrawable);
                    animationDrawable.start();
                    break;

                case 1:
                    setImageDrawable(sentDrawable);
                    break;

                case 2:
                    setImageDrawable(deliveredDrawable);
                    break;

                case 3:
                    if (readCapable) {
                        setImageDrawable(readDrawable);
                    } else {
                        setImageDrawable(deliveredDrawable);
                    }
                    break;
            }
        } else {
            setImageDrawable(undeliveredDrawable);
        }

    }
}
