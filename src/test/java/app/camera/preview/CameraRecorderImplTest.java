/*
 * Drives the camera recorder against Robolectric's shadow camera. Two cameras are registered, and
 * the recorder is built over a SurfaceView with the legacy backend. A listener turns each callback
 * into a string, so the order of start, frames and stop can be checked in one list. The shadow
 * then stands in for the hardware by invoking the preview callback with a buffer the test made.
 */
package app.camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraRecorderImplTest {

    /**
     * Builds the per-camera description ShadowCamera hands back for an id; only facing and sensor
     * orientation are set, the rest keep their defaults.
     */
    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** The front camera's NV21 preview frames reach the listener with the frame orientation, until stop. */
    @Test
    public void deliversFramesWithOrientationWhileRecording() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView view = new SurfaceView(activity);
        PreviewConfig config = new PreviewConfig(0, true, 640, 480, 15, 0);
        CameraRecorderImpl recorder = new CameraRecorderImpl(view, new LegacyCameraBackend(), config);
        // The config was built naming camera 0, the back one, yet after construction it names 1,
        // the front camera registered above.
        assertEquals(1, config.cameraId);

        List<String> events = new ArrayList<>();
        List<byte[]> frames = new ArrayList<>();
        recorder.setListener(new CameraRecorderListener() {
            @Override public void onCapturedFrame(CameraRecorder r, byte[] data, int width, int height, int orientation) {
                frames.add(data);
                events.add("frame " + width + "x" + height + " @" + orientation);
            }
            @Override public void onCameraRecordingStarted(CameraRecorder r) { events.add("started"); }
            @Override public void onCameraRecordingStopped(CameraRecorder r) { events.add("stopped"); }
        });
        recorder.start();
        ShadowCamera camera = shadowOf(recorder.camera);
        assertTrue(camera.isPreviewing());
        // front camera, sensor at 270, screen at 0: the preview is shown at 90 (mirror compensated)
        assertEquals(90, camera.getDisplayOrientation());
        // Three callback buffers are queued before any frame arrives, each sized for one NV21
        // frame: 640 × 480 × 3 / 2 = 460800 bytes, twelve bits per pixel.
        assertEquals(3, camera.getAddedCallbackBuffers().size());
        assertEquals(640 * 480 * 3 / 2, camera.getAddedCallbackBuffers().get(0).length);

        byte[] frame = new byte[640 * 480 * 3 / 2];
        camera.invokePreviewCallback(frame);
        // Same instance, not a copy: the listener receives the camera's own buffer.
        assertSame(frame, frames.get(0));
        // the buffer goes back into the queue
        assertEquals(4, camera.getAddedCallbackBuffers().size());

        recorder.stop();
        // The second stop adds no second "stopped" event, as the event list below shows.
        recorder.stop();
        assertFalse(camera.isPreviewing());
        // The frame reports 270, the sensor orientation, while the display was set to 90.
        assertEquals(List.of("started", "frame 640x480 @270", "stopped"), events);
        recorder.release();
        assertTrue(camera.isReleased());
    }
}
