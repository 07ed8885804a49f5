/*
 * Animates a three-frame sending icon by posting delayed Handler messages with what 1 to itself.
 * Each message runs advanceFrame, which moves frameState to the next value, schedules the
 * following message, decodes that frame's bitmap and invalidates, and onDraw then paints the
 * bitmap at the top-left corner. Frames cycle 1, 2, 3 and back until stopAnimation removes the
 * pending message, which happens when the view is hidden or detached.
 */
package unique.packagename.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.netlive.pbx.R;

public class SendingIndicator extends ImageView {
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the view, and every frame change runs on that thread.
     */
    public Handler frameHandler;
    public int updateDelay = 1000; // delay in milliseconds before switching to the next frame
    /**
     * Frames 2 and 3 each stay for updateDelay and frame 1 for idleDelay: with updateDelay 300 the
     * cycle holds 300, 300, then 1000 ms.
     */
    public int idleDelay = 1000;
    public Context context;
    public int frameState;
    public Bitmap currentFrame;

    public SendingIndicator(Context context) {
        super(context);
        frameState = 1;
        frameHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    advanceFrame();
                }
            }
        };
        this.context = context;
        loadFrameBitmap();
    }

    public SendingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        frameState = 1;
        frameHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    advanceFrame();
                }
            }
        };
        this.context = context;
        loadFrameBitmap();
    }

    public SendingIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        frameState = 1;
        frameHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    advanceFrame();
                }
            }
        };
        this.context = context;
        loadFrameBitmap();
    }

    public void setUpdateDelay(int delay) {
        updateDelay = delay;
    }

    @Override
    public void setVisibility(int visibility) {
        // Only hiding stops the chain; making the view visible again does not restart it, so
        // callers must call beginAnimation again.
        if (visibility != View.VISIBLE) {
            stopAnimation();
        }
        super.setVisibility(visibility);
    }

    public void beginAnimation() {
        // The pending-message check stops a second call from starting a parallel chain;
        // advanceFrame moves on at once, so the first frame shown is the one after the current
        // frameState.
        if (!frameHandler.hasMessages(1)) {
            loadFrameBitmap();
            advanceFrame();
        }
    }

    public void stopAnimation() {
        if (frameHandler != null) {
            frameHandler.removeMessages(1);
        }
    }

    public final void scheduleFrame(int delay) {
        if (frameHandler != null) {
            Message msg = frameHandler.obtainMessage(1);
            frameHandler.sendMessageDelayed(msg, delay);
        }
    }

    public final void advanceFrame() {
        switch (frameState) {
        case 1:
            frameState = 2;
            scheduleFrame(updateDelay);
            break;
        case 2:
            frameState = 3;
            scheduleFrame(updateDelay);
            break;
        case 3:
            frameState = 1;
            scheduleFrame(idleDelay);
            break;
        }

        loadFrameBitmap();
        invalidate();
    }

    public void loadFrameBitmap() {
        switch (frameState) {
        // Any state outside 1 to 3 falls through to the first frame.
        default:
        case 1:
            currentFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sending1);
            break;
        case 2:
            currentFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sending2);
            break;
        case 3:
            currentFrame = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_sending3);
            break;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            // Drawn before super.onDraw, so an image set on the ImageView paints over the frame;
            // the layout editor preview skips the bitmap.
            canvas.drawBitmap(currentFrame, 0, 0, null);
        }
        super.onDraw(canvas);
    }
}
