package app.camera.preview;

import android.view.SurfaceView;

/**
 * CameraPreviewHolder类负责传送preview surface给监听器(singleton).
 */
public class CameraPreviewHolder {
	
    /**
     * PreviewListener提供了两种方法来处理preview(surface).
     * {@link PreviewListener#onCameraPreviewProvided(SurfaceView)}
     * {@link PreviewListener#onCameraPreviewDisabled()}
     */
    public interface PreviewListener {
    	
        /**
         * 当有可用的preview surface时被调用.
         * @param surface 预览的surface
         */
        void onCameraPreviewProvided(SurfaceView surface);

        /**
         * 当没有可用的preview surface时被调用.
         */
        void onCameraPreviewDisabled();
    }
    
	/**
	 * Null means no preview is available; setListener then reports it as disabled.
	 */
	public SurfaceView previewSurface = null;
	/**
	 * Only one listener is held; setting a new one replaces the previous one.
	 */
	public PreviewListener listener = null;
	/**
	 * Created lazily by the synchronized getInstance, so concurrent first calls share one
	 * instance.
	 */
	public static CameraPreviewHolder instance;

    /**
	 * 返回 {@link CameraPreviewHolder} singleton的实例
	 * @return CameraPreviewHolder instance
	 */
	public synchronized static CameraPreviewHolder getInstance() {
		if (instance == null)
			instance = new CameraPreviewHolder();
		return instance;
	}
	
    
    /**
     * <code>setListener</code> 设置监听器，并立刻回调当前的preview状态.
     * @param listener 可以为null; 有preview surface时调用 {@link PreviewListener#onCameraPreviewProvided(SurfaceView)}，
     * 否则调用onCameraPreviewDisabled().
     */
    public void setListener(PreviewListener listener) {
        this.listener = listener;
        // A null listener only clears the previous one and triggers no callback.
        if (this.listener != null) {
            if (previewSurface != null) {
                        this.listener.onCameraPreviewProvided(previewSurface);
            } else {
                this.listener.onCameraPreviewDisabled();
            }
        }
    }
}
