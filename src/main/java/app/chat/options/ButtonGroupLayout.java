/*
 * Base for a LinearLayout that inflates a layout chosen by the subclass into itself and gives each
 * button id the subclass lists one shared touch listener and one shared long-click listener.
 * inflateLayout runs from both constructors: it removes the old views, detaches listeners, empties
 * the id-to-button cache, inflates and then binds. findButton fills the cache that clearListeners
 * later walks to detach listeners, including when the view leaves the window. Touch actions are
 * routed to overridable down, up, cancel and long-press hooks.
 */
package app.chat.options;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import unique.packagename.widget.Button;

public abstract class ButtonGroupLayout extends LinearLayout {
    /**
     * Filled by findButton; clearListeners reaches only buttons stored here, and inflateLayout
     * empties it because the old views are gone.
     */
    public SparseArray<Button> buttonCache = new SparseArray<>();
    public OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            Button b = (Button) view;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    onButtonDown(b);
                    break;
                case MotionEvent.ACTION_UP:
                    onButtonUp(b);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    onButtonCancel(b);
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs and long-press detection can fire.
            return false;
        }
    };
    public OnLongClickListener longClickListener = new OnLongClickListener() {
        public boolean onLongClick(View view) {
            return ButtonGroupLayout.this.onButtonLongPress((Button) view);
        }
    };

    public abstract int[] getButtonsIds();

    public abstract int getLayoutId();

    public ButtonGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs inside the superclass constructor, so subclass overrides of getLayoutId and
        // getButtonsIds execute before the subclass's own field initializers and must not rely on
        // them.
        inflateLayout();
    }

    public ButtonGroupLayout(Context context) {
        super(context);
        inflateLayout();
    }

    public void inflateLayout() {
        int layoutId = getLayoutId();
        // A layout id of 0 leaves the current views, cache and listeners as they are.
        if (layoutId != 0) {
            removeAllViewsInLayout();
            clearListeners();
            this.buttonCache.clear();
            LayoutInflater.from(getContext()).inflate(layoutId, this);
            bindListeners();
        }
    }

    public void bindListeners() {
        clearListeners();
        int[] buttons = getButtonsIds();
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                // Every listed id must exist in the inflated layout, because the result is used
                // without a null check.
                Button button = findButton(buttons[i]);
                button.setOnTouchListener(this.touchListener);
                button.setOnLongClickListener(this.longClickListener);
            }
        }
    }

    /** Returns the button with the given id, caching the lookup. */
    public Button findButton(int buttonId) {
        Button button = this.buttonCache.get(buttonId);
        if (button != null) {
            return button;
        }
        button = (Button) findViewById(buttonId);
        // A null result is stored too, but get returns null for it, so the next call searches the
        // views again.
        this.buttonCache.put(buttonId, button);
        return button;
    }

    public void onButtonDown(Button button) {
        button.release();
    }

    public boolean onButtonLongPress(Button button) {
        return button.isHapticEnabled();
    }

    public void onButtonCancel(Button button) {
        button.setPressedState(true);
    }

    public void onButtonUp(Button button) {
        if (!button.isPressedState()) {
            button.onPressCancelled();
        }
    }

    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearListeners();
    }

    public final void clearListeners() {
        for (int i = 0; i < this.buttonCache.size(); i++) {
            Button button = this.buttonCache.valueAt(i);
            button.setOnTouchListener(null);
            button.setOnLongClickListener(null);
        }
    }

    public void setButtonsEnabled(boolean enabled) {
        int[] buttons = getButtonsIds();
        for (int i = 0; i < buttons.length; i++) {
            ((Button) findViewById(buttons[i])).setPressedState(enabled);
        }
    }
}
