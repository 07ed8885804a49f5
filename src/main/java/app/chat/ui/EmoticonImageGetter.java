/*
 * Supplies drawables for image tags while HTML text is turned into spans. Each image source string
 * is looked up as emoticon text in Emoticons. The found drawable is sized to the message icon
 * dimensions that the constructor reads once.
 */
package app.chat.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import common.util.log.Logger;

import com.netlive.pbx.R;

public class EmoticonImageGetter implements Html.ImageGetter {

    public Context context;
    public int iconWidth;
    public int iconHeight;

    public EmoticonImageGetter(Context c) {
        this.context = c;
        this.iconWidth = this.context.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_width);
        this.iconHeight = this.context.getResources().getDimensionPixelSize(R.dimen.emot_icons_message_icon_height);
    }

    @Override
    public Drawable getDrawable(String str) {
        try {
            int resourceId = Emoticons.getIconResource(str);
            Drawable dr = this.context.getResources().getDrawable(resourceId);
            // Html needs bounds set on the returned drawable; a drawable with no bounds has empty
            // ones and would draw with zero size.
            dr.setBounds(0, 0, this.iconWidth, this.iconHeight);
            return dr;
        } catch (Exception e) {
            String temp = "EmotIconsImageGetter error: " + e;
            Logger.ErrorLogger.warn(temp);
            return null;
        }
    }
}
