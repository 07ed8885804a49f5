/*
 * Dialpad backspace key: a click calls deleteOne and a long press calls deleteAll, both inherited
 * from DialpadButton, and the long press reports true.
 */
package unique.packagename.dialer.widget.buttons;

import android.content.Context;
import android.util.AttributeSet;

import lib.app.dialer.widget.buttons.DialpadButton;

public class BackspaceButton extends DialpadButton {
    public BackspaceButton(Context context) {
        super(context);
    }

    public BackspaceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackspaceButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setActive(boolean active) {
        // Writes the inherited active field directly instead of calling the superclass setActive.
        super.active = active;
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public boolean onLongPress() {
        deleteAll();
        return true;
    }

    @Override
    public void onClick() {
        deleteOne();
    }
}
