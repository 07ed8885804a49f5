// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC native library, not served): a plain
// SurfaceView that keeps its settings; the first frame it gets is reported to its events.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public RendererCommon.RendererEvents events;
    public RendererCommon.ScalingType scalingType;
    public boolean mirror;
    public boolean hardwareScaler;
    private boolean firstFrame = true;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        firstFrame = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setEnableHardwareScaler(boolean enabled) {
        this.hardwareScaler = enabled;
    }

    public void release() {
        events = null;
    }

    /**
     * Draws nothing and reports the resolution only with the first frame after init; the library
     * renders every frame and reports each change of size or rotation.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents e = events;
        if (e != null && firstFrame) {
            firstFrame = false;
            e.onFirstFrameRendered();
            e.onFrameResolutionChanged(frame.width, frame.height, frame.rotation);
        }
    }
}
