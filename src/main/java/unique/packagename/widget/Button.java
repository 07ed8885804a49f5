/*
 * Button that vibrates and plays a sound on release, with hooks (vibration length, sound pool) for
 * subclasses, and centers the left or right drawable of an icon-only button. One Vibrator is
 * shared by all instances through a static field, and counting attaches and detaches decides when
 * it is dropped. Detaching also removes the touch, click and long-click listeners.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Vibrator;
import android.util.AttributeSet;

import common.util.log.Logger;

public class Button extends android.widget.Button {

    /**
     * Shared by every instance; cleared once the last attached Button is detached.
     */
    public static Vibrator vibrator;
    /**
     * Number of instances currently attached to a window; kept from going below zero.
     */
    private static int attachedCount;
    /**
     * Sound id in the pool from getSoundPool; -1 means none, and playSound skips any negative
     * value.
     */
    public int soundIndex = -1;
    public boolean pressed;

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static void setVibrator(Vibrator v) {
        vibrator = v;
    }

    public int getVibrationTime() {
        // Milliseconds passed to Vibrator.vibrate.
        return 30;
    }

    public boolean isHapticEnabled() {
        return false;
    }

    public SoundPool getSoundPool() {
        return null;
    }

    public void onPressCancelled() {
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isPressedState() {
        return pressed;
    }

    public void setPressedState(boolean value) {
        pressed = value;
    }

    /**
     * Clears the pressed flag, then vibrates, then plays the sound.
     */
    public void release() {
        pressed = false;
        vibrate();

        playSound();
    }

    public void playSound() {
        SoundPool sp = getSoundPool();
        // Here getSoundPool returns null, so a sound plays only in a subclass that overrides it
        // and has set a non-negative index. SoundPool.play returns 0 on failure, which the log
        // line records.
        if (sp != null && soundIndex >= 0) {
            int played = sp.play(soundIndex, 1.0f, 1.0f, 1, 0, 1.0f);
            Logger.ErrorLogger.info("Button: sound played 0->failed, was: " + played);
        } else {
            Logger.ErrorLogger.info("Button error playing button sound " + sp + soundIndex);
        }
    }

    public void vibrate() {
        Vibrator v = getVibrator();
        if (v != null) {
            v.vibrate(getVibrationTime());
        }
    }

    public Vibrator getVibrator() {
        return vibrator;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedCount++;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnTouchListener(null);
        setOnClickListener(null);
        setOnLongClickListener(null);
        if (attachedCount > 0) {
            attachedCount--;
        }
        // Drops the shared Vibrator once the last attached instance leaves, so setVibrator must be
        // called again before later vibrations.
        if (attachedCount == 0) {
            vibrator = null;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);

        final Drawable[] compoundDrawables = getCompoundDrawables();

        // Only for a button with no text: the padding on the drawable's side becomes half the free
        // width, centering the icon. With width 120 and a 48-pixel icon, left padding is (120 -
        // 48) / 2 = 36. The left drawable wins when both are set.
        if (compoundDrawables[0] != null && length() <= 0) {
            setPadding((w - compoundDrawables[0].getIntrinsicWidth()) / 2, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        } else if (compoundDrawables[2] != null && length() <= 0) {
            setPadding(getPaddingLeft(), getPaddingTop(), (w - compoundDrawables[2].getIntrinsicWidth()) / 2, getPaddingBottom());
        }
    }

    public void setSoundIndex(int index) {
        soundIndex = index;
    }
}
