package app.camera.preview;

/**
 * CameraRecorder负责从相机录制预览帧.
 */
public interface CameraRecorder {
	
	/**
	 * 开始录制帧(recording frames)
	 */
	void start();
	
	/**
	 * 设置监听器
	 * @param listener CameraRecorderListener
	 */
	void setListener(CameraRecorderListener listener);

	/**
	 * 停止recording frames
	 */
	void stop();

	/**
	 * 释放 listeners and detach/close resources attached to the instances of this interface.
	 */
	void release();

}
