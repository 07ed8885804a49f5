// Stand-in for com.isseiaoki.simplecropview.CropImageView (simplecropview 1.1.x, not served on Maven
// Central): an ImageView showing a bitmap under a movable, resizable crop frame. It really loads,
// rotates and crops the bitmap and saves the result to a Uri. Only the members the app calls.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.Callback;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;

public class CropImageView extends ImageView {

    /**
     * The library's CropMode enum has more modes than these three, such as FIT_IMAGE, RATIO_4_3,
     * RATIO_16_9 and CIRCLE. This stub handles only FREE, SQUARE and CUSTOM.
     */
    public enum CropMode { FREE, SQUARE, CUSTOM }

    /**
     * Only two of the library's rotations are here. The library also has rotations such as
     * ROTATE_180D and ROTATE_270D.
     */
    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int value;

        RotateDegrees(int value) {
            this.value = value;
        }
    }

    private static final int MAX_LOAD_SIDE = 2048;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap source;
    /** Crop frame in bitmap coordinates. */
    private RectF frame;
    private CropMode cropMode = CropMode.SQUARE;
    private float customRatioX = 1;
    private float customRatioY = 1;
    private boolean cropEnabled = true;
    private int outputWidth;
    private int outputHeight;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private int touchMode; // 0 none, 1 move, 2 resize
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        overlayPaint.setColor(0xAA000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        resetFrame();
    }

    /** Frames by ratioX:ratioY (mode CUSTOM). */
    public void setCustomRatio(int ratioX, int ratioY) {
        customRatioX = ratioX;
        customRatioY = ratioY;
        setCropMode(CropMode.CUSTOM);
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
        invalidate();
    }

    public void setOutputWidth(int width) {
        outputWidth = width;
        outputHeight = 0;
    }

    public void setOutputHeight(int height) {
        outputHeight = height;
        outputWidth = 0;
    }

    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        outputMaxWidth = maxWidth;
        outputMaxHeight = maxHeight;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        source = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        resetFrame();
    }

    public LoadRequest load(Uri sourceUri) {
        return new LoadRequest(this, sourceUri);
    }

    public CropRequest crop(Uri sourceUri) {
        return new CropRequest(this, sourceUri);
    }

    public SaveRequest save(Bitmap image) {
        return new SaveRequest(this, image);
    }

    /** Rotates the loaded bitmap at once; the duration is not animated. */
    public void rotateImage(RotateDegrees degrees, int durationMillis) {
        if (source == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees.value);
        setImageBitmap(Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true));
    }

    /** The part of the bitmap inside the frame, scaled to the output size when one is set. */
    public Bitmap getCroppedBitmap() {
        if (source == null) {
            return null;
        }
        if (frame == null) {
            resetFrame();
        }
        int left = Math.max(0, Math.round(frame.left));
        int top = Math.max(0, Math.round(frame.top));
        int w = Math.max(1, Math.min(source.getWidth() - left, Math.round(frame.width())));
        int h = Math.max(1, Math.min(source.getHeight() - top, Math.round(frame.height())));
        Bitmap cropped = Bitmap.createBitmap(source, left, top, w, h);
        float scale = 1f;
        if (outputWidth > 0) {
            scale = outputWidth / (float) w;
        } else if (outputHeight > 0) {
            scale = outputHeight / (float) h;
        } else if (outputMaxWidth > 0 && outputMaxHeight > 0 && (w > outputMaxWidth || h > outputMaxHeight)) {
            scale = Math.min(outputMaxWidth / (float) w, outputMaxHeight / (float) h);
        }
        if (scale != 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
        }
        return cropped;
    }

    void loadAsync(final Uri uri, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = decode(uri);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setImageBitmap(bitmap);
                            if (callback != null) callback.onSuccess();
                        }
                    });
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        }).start();
    }

    void cropAsync(final Uri uri, final CropCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (source == null && uri != null) {
                        final Bitmap bitmap = decode(uri);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setImageBitmap(bitmap);
                            }
                        });
                        source = bitmap;
                        frame = null;
                    }
                    if (source == null) {
                        throw new IllegalStateException("No image to crop");
                    }
                    final Bitmap cropped = getCroppedBitmap();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onSuccess(cropped);
                        }
                    });
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        }).start();
    }

    void saveAsync(final Uri uri, final Bitmap image, final SaveCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
                    Bitmap.CompressFormat format = path.endsWith(".jpg") || path.endsWith(".jpeg")
                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
                    OutputStream out = getContext().getContentResolver().openOutputStream(uri);
                    try {
                        if (!image.compress(format, 100, out)) {
                            throw new java.io.IOException("Could not write the image to " + uri);
                        }
                    } finally {
                        out.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.onSuccess(uri);
                        }
                    });
                } catch (Throwable t) {
                    postError(callback, t);
                }
            }
        }).start();
    }

    private void postError(final Callback callback, final Throwable t) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onError(t);
            }
        });
    }

    private Bitmap decode(Uri uri) throws java.io.IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > MAX_LOAD_SIDE) {
            opts.inSampleSize *= 2;
        }
        in = getContext().getContentResolver().openInputStream(uri);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
            if (bitmap == null) {
                throw new java.io.IOException("Cannot decode " + uri);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }

    private void resetFrame() {
        if (source == null) {
            frame = null;
        } else {
            float w = source.getWidth();
            float h = source.getHeight();
            if (cropMode == CropMode.SQUARE) {
                float side = Math.min(w, h);
                frame = new RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
            } else if (cropMode == CropMode.CUSTOM) {
                float fw = Math.min(w, h * customRatioX / customRatioY);
                float fh = fw * customRatioY / customRatioX;
                frame = new RectF((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
            } else {
                frame = new RectF(0, 0, w, h);
            }
        }
        invalidate();
    }

    private Matrix viewMatrix() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    /**
     * Only a dimmed overlay outside the frame and a plain frame outline are drawn. The library
     * also draws corner handles and guide lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!cropEnabled || frame == null) {
            return;
        }
        RectF image = new RectF(0, 0, source.getWidth(), source.getHeight());
        RectF shown = new RectF(frame);
        Matrix m = viewMatrix();
        m.mapRect(image);
        m.mapRect(shown);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        outside.addRect(shown, Path.Direction.CW);
        canvas.drawPath(outside, overlayPaint);
        canvas.drawRect(shown, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!cropEnabled || frame == null) {
            return super.onTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        viewMatrix().invert(inverse);
        float[] p = { event.getX(), event.getY() };
        inverse.mapPoints(p);
        float slop = 48 * getResources().getDisplayMetrics().density / Math.max(0.01f, viewMatrix().mapRadius(1f));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only the bottom-right corner resizes the frame, within slop of it; a touch
                // anywhere else inside the frame moves it. The library lets the user drag a handle
                // at any of the four corners.
                if (Math.abs(p[0] - frame.right) < slop && Math.abs(p[1] - frame.bottom) < slop) {
                    touchMode = 2;
                } else {
                    touchMode = frame.contains(p[0], p[1]) ? 1 : 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = p[0] - lastX;
                float dy = p[1] - lastY;
                if (touchMode == 1) {
                    dx = Math.max(-frame.left, Math.min(source.getWidth() - frame.right, dx));
                    dy = Math.max(-frame.top, Math.min(source.getHeight() - frame.bottom, dy));
                    frame.offset(dx, dy);
                } else if (touchMode == 2) {
                    float right = Math.max(frame.left + slop, Math.min(source.getWidth(), frame.right + dx));
                    float bottom = Math.max(frame.top + slop, Math.min(source.getHeight(), frame.bottom + dy));
                    if (cropMode == CropMode.SQUARE) {
                        float side = Math.min(right - frame.left, bottom - frame.top);
                        right = frame.left + side;
                        bottom = frame.top + side;
                    } else if (cropMode == CropMode.CUSTOM) {
                        float fw = Math.min(right - frame.left, (bottom - frame.top) * customRatioX / customRatioY);
                        right = frame.left + fw;
                        bottom = frame.top + fw * customRatioY / customRatioX;
                    }
                    frame.right = right;
                    frame.bottom = bottom;
                }
                invalidate();
                break;
            default:
                touchMode = 0;
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }
}
