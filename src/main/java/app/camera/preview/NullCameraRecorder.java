/*
 * Every CameraRecorder method has an empty body, so start produces no frames and no listener is
 * ever called.
 */
package app.camera.preview;

/**
 * NullCameraRecorder实现<code>stop()</code>和<code>setListener(CameraRecorderListener)</code>
 * 等方法，不会做任何事.
 */
public class NullCameraRecorder implements CameraRecorder {
	
	public NullCameraRecorder() {
		super();
	}

	@Override
	public void start() {
	}

	@Override
	public void setListener(CameraRecorderListener listener) {
	}

	@Override
	public void stop() {
	}

	@Override
	public void release() {
	}
}
