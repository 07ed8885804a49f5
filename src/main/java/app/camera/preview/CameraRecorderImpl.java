/*
 * Captures camera preview frames and hands each one, with its rotation in degrees, to a
 * CameraRecorderListener. The constructor reads the display rotation, starts an OrientationTracker
 * and opens the camera through the backend, which must be a LegacyCameraBackend. start applies the
 * PreviewConfig, computes the preview and frame orientations, queues three reusable buffers and
 * begins the preview. While frames flow, OrientationTracker rewrites screenRotation and
 * frameOrientation directly. Surface callbacks attach or detach the preview display; release calls
 * stop and then frees the camera.
 */
package app.camera.preview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import common.util.log.Logger;

/**
 * 基于{@link Camera}的录制实现，同时跟随预览surface的生命周期.
 */
public class CameraRecorderImpl implements CameraRecorder, SurfaceHolder.Callback {

	/**
	 * True only between a start that succeeded and the next stop; it makes repeated start or stop
	 * calls return early and gates frame delivery.
	 */
	public boolean recording;

	public final Object lock = new Object();

	public Camera camera;

	public SurfaceView surfaceView;

	public PreviewConfig config;

	public CameraRecorderListener listener;

	public Context context;

	public CameraBackend backend;

	public int bufferSize;

	public int baseRotation = 0;
	public int previewOrientation = 0;
	public int frameOrientation = 0;
	/**
	 * Written by OrientationTracker as 0, 90 or 270 degrees and read by start to compute
	 * frameOrientation.
	 */
	public int screenRotation = 0;

	public OrientationEventListener orientationTracker;

	/**
	 * The view's context must be an Activity; setup failures are logged, leaving camera null.
	 */
	public CameraRecorderImpl(SurfaceView view, CameraBackend backend,
			PreviewConfig config) {
		super();
		this.surfaceView = view;
		this.context = view.getContext();
		this.config = config;
		this.backend = backend;
		this.surfaceView.getHolder().addCallback(this);
		try {
			Logger.ErrorLogger.verbose("VippieCamera: open()");

			{
				// 方向依据当前的默认显示(default display)
				Logger.ErrorLogger
						.verbose("VippieCamera: detectDefaultScreenRotation()");
				switch (((Activity) context).getWindowManager()
						.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_270:
					baseRotation = 270;
					break;
				case Surface.ROTATION_180:
					baseRotation = 180;
					break;
				case Surface.ROTATION_90:
					baseRotation = 90;
					break;
				case Surface.ROTATION_0:
				default:
					baseRotation = 0;
					break;
				}
			}

			// Initial guess until start recomputes it, for example baseRotation 90 gives 270, and
			// 0 gives 0 because of the modulo.
			frameOrientation = (360 - baseRotation) % 360;

			orientationTracker = new OrientationTracker(this, context,
					SensorManager.SENSOR_DELAY_NORMAL);
			if (orientationTracker.canDetectOrientation())
				orientationTracker.enable();

			// Any exception above, including a failed cast, is logged and leaves camera null,
			// which the surface callbacks check for.
			this.camera = ((LegacyCameraBackend) backend).openCamera(config);
		} catch (Exception e) {
			Logger.ErrorLogger.error(e);
		}
	}

	@Override
	public void setListener(CameraRecorderListener listener) {
		synchronized (lock) {
			Logger.ErrorLogger.verbose("VippieCamera: setVippieCameraListener(): "
					+ listener);
			this.listener = listener;
		}
	}

	@Override
	public void start() {
		synchronized (lock) {
			Logger.ErrorLogger.verbose("VippieCamera: startRecording(), started: "
					+ recording);
			if (recording)
				return;

			try {
				((LegacyCameraBackend) backend).applyParameters(camera, config);
				final int rotationVendor = ((Activity) context)
						.getWindowManager().getDefaultDisplay().getRotation();
				// The preview uses the current display rotation constant, while the frame
				// orientation uses the tracked screenRotation in degrees.
				previewOrientation = ((LegacyCameraBackend) backend)
						.computeDisplayOrientation(config.cameraId, rotationVendor);
				frameOrientation = ((LegacyCameraBackend) backend)
						.computeFrameOrientation(config.cameraId, screenRotation);
				camera.setDisplayOrientation(previewOrientation);

				// NV21, set by applyParameters, uses 12 bits per pixel, so 640x480 needs 460800
				// bytes per frame.
				bufferSize = (config.width * config.height * 12) / 8;
				// Three buffers let the camera fill one while others are still with the listener.
				camera.addCallbackBuffer(new byte[bufferSize]);
				camera.addCallbackBuffer(new byte[bufferSize]);
				camera.addCallbackBuffer(new byte[bufferSize]);

				camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

					@Override
					public void onPreviewFrame(byte[] imageData, Camera camera) {
						// Frames that arrive before recording becomes true are dropped, but their
						// buffer is still re-queued.
						if (recording) {
							try {
								listener.onCapturedFrame(CameraRecorderImpl.this,
										imageData, config.width, config.height,
										frameOrientation);
							} catch (Exception e) {
								Logger.ErrorLogger.error(e);
							}
						}
						// Returning the buffer is required: with only three buffers, the camera
						// stops delivering frames once all of them are held.
						CameraRecorderImpl.this.camera.addCallbackBuffer(imageData);
					}
				});

				camera.setPreviewDisplay(this.surfaceView.getHolder());
				camera.startPreview();
				// Set only after startPreview succeeds, so a failed start can be retried; listener
				// must already be set before start.
				recording = true;
				listener.onCameraRecordingStarted(this);
			} catch (Exception e) {
				Logger.ErrorLogger.error(e);
			}
		}
	}

	@Override
	public void release() {
		Logger.ErrorLogger.verbose("VippieCamera: release()");
		// The preview is stopped before the camera is released below, and removing the surface
		// callback keeps later surface events off this object.
		stop();
		if (orientationTracker != null) {
			orientationTracker.disable();
			orientationTracker = null;
		}
		this.surfaceView.getHolder().removeCallback(this);
		this.surfaceView = null;
		if (this.camera != null) {
			camera.release();
			this.camera = null;
		}
		listener = null;
	}

	@Override
	public synchronized void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
		Logger.ErrorLogger.verbose("VippieCamera: surfaceChanged ignored: " + format
				+ ": " + width + "x" + height);
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		Logger.ErrorLogger.verbose("VippieCamera: surfaceCreated");
		if (camera == null)
			return;
		try {
			// set preview before starting device
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		Logger.ErrorLogger.verbose("VippieCamera: surfaceDestroyed");
		if (camera == null)
			return;
		try {
			// Detaches the preview from a surface that is going away.
			camera.setPreviewDisplay(null);
		} catch (Exception e) {
		}
	}

	@Override
	public void stop() {
		synchronized (lock) {
			try {
				Logger.ErrorLogger.verbose("VippieCamera: stopRecording(), started: "
						+ recording);
				if (!recording)
					return;

				// Clearing the callbacks ends frame delivery before recording is cleared and the
				// listener is told.
				camera.stopPreview();
				camera.setErrorCallback(null);
				camera.setPreviewCallback(null);
				camera.setPreviewCallbackWithBuffer(null);
				recording = false;
				listener.onCameraRecordingStopped(this);
			} catch (Exception ignoreException) {
			}
		}
	}

}
