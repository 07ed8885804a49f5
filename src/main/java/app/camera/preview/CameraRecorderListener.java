package app.camera.preview;

/**
 * 用于从{@link CameraRecorder}中接收事件.
 */
public interface CameraRecorderListener {

	/**
     * 在{@link CameraRecorder}的一帧被recorded后被调用.
	 * @param recorder the originator
	 * @param imageData 给定的图片数据格式为YUV
	 * @param width 给定的<code>imageData</code>宽度*像素(pixels)*
	 * @param height 给定的<code>imageData</code>高度*像素(pixels)*
     * @param orientation 帧的方向角度
	 */
	void onCapturedFrame (CameraRecorder recorder, byte[] imageData, int width, int height, int orientation);
	
	/**
	 * 在{@link CameraRecorder}成功开始recording后被调用.
	 * @param recorder the originator
	 */
	void onCameraRecordingStarted(CameraRecorder recorder);
	
	/**
	 * 在{@link CameraRecorder}停止recording后被调用.
	 * @param recorder the originator
	 */
	void onCameraRecordingStopped(CameraRecorder recorder);
}
