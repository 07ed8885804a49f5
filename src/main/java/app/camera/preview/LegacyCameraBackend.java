package app.camera.preview;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import common.util.log.Logger;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

public class LegacyCameraBackend implements CameraBackend {
	
	public LegacyCameraBackend() {
		super();
		// Field initializers run before this body, so isTablet already holds the setting.
		String msg = "VippieCameraApiL9: isTablet: " + isTablet;
		Logger.ErrorLogger.debug(msg);
	}
	
	@SuppressWarnings("all")
	public boolean hasMultipleCameras() {
		return Camera.getNumberOfCameras() > 1;
	}
	@SuppressWarnings("all")
	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}
	
	@SuppressWarnings({ "deprecation" })
	public Camera openCamera(PreviewConfig config) {
		// config.cameraId is not used to choose; camera 0 unless a front camera is wanted and
		// found.
		int cameraId = 0;

		if (config.frontFacing) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
		}
		if (cameraId != config.cameraId)
			config.cameraId = cameraId;
		return Camera.open(cameraId);
	}

    /**
     * 计算预览的显示方向(用于{@link Camera#setDisplayOrientation(int)}).
     * @param cameraId selected camera
     * @param rotationVendor value usually as {@link Surface#ROTATION_90}, {@link Surface#ROTATION_0}, {@link Surface#ROTATION_180}, {@link Surface#ROTATION_270}
     * @return display orientation in degrees
     */
    @SuppressWarnings("deprecation")
    public int computeDisplayOrientation(int cameraId, int rotationVendor) {
	    android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
	    android.hardware.Camera.getCameraInfo(cameraId, info);
	    int degrees = 0;
	    switch (rotationVendor) {
	        case Surface.ROTATION_0: degrees = 0; break;
	        case Surface.ROTATION_90: degrees = 90; break;
	        case Surface.ROTATION_180: degrees = 180; break;
	        case Surface.ROTATION_270: degrees = 270; break;
	    }

	    int result;
	    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	    	degrees = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).
	    			isVideoPreviewHorizontalFlipFix()? (degrees+180)%360 : degrees;
	        // Example: sensor 270, display 0 gives (360 - 270) % 360 = 90.
	        result = (360 - (degrees + info.orientation) % 360) % 360;  // compensate the mirror
	    } else {  // back-facing
	        // Example: sensor 90, display 270 gives (90 - 270 + 360) % 360 = 180.
	        result = (info.orientation - degrees + 360) % 360;
	    }
	    return result;
    }

    /**
	 * 计算录制帧的方向. 与{@link #computeDisplayOrientation(int, int)}不同，
	 * 这里给定的是屏幕旋转角度(degrees).
	 * @param cameraId selected camera
	 * @param rotationVendor screen rotation in degrees (0, 90, 180, 270)
	 * @return frame orientation in degrees
	 */
	public int computeFrameOrientation(int cameraId, int rotationVendor) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotationVendor = info.orientation - rotationVendor;
			// Math.abs folds negative results; e.g. sensor 90, screen 270 gives 180.
			rotationVendor = Math.abs((isTablet ? rotationVendor - 180 : rotationVendor) % 360);
			// Java % keeps the sign, so with this setting the result can be -90 or -180.
			if (((SettingsManagerImpl)VippieApplication.getSettingsProvider()).
	    			isVideoPreviewHorizontalFlipFix())
				rotationVendor = (rotationVendor - 180) % 360;
		} else {  // back-facing
			rotationVendor = (info.orientation + rotationVendor + 360) % 360;
		}
		return rotationVendor;
	}
	/**
	 * 来自设置的平板帧方向修正开关.
	 */
	public boolean isTablet = ((SettingsManagerImpl)VippieApplication.getSettingsProvider()).
			isVideoTabletFix();

	/**
	 * 应用参数到给定的连接
	 * @param camera connected
	 * @param config applying parameters
	 */
	public void applyParameters(Camera camera, PreviewConfig config) {
		Camera.Parameters parameters = camera.getParameters();
		// NV21 matches the 12-bit-per-pixel buffers sized in CameraRecorderImpl.
		parameters.setPreviewFormat(ImageFormat.NV21);
		parameters.setPreviewSize(config.width, config.height);
		parameters.setPreviewFrameRate(config.frameRate);
		camera.setParameters(parameters);
	}
	
	/**
	 * <code><b>listSupportedConfigs()</b></code> returns valid configurations
	 * list of current cameras setup.
	 * Note, returned configurations list is modifiable, ie it is responsibility
	 * to perform post-filtering, post sorting, etc.
	 * @return new configs list
	 * 
	 * @see PreviewConfig
	 */
	@SuppressWarnings({ "deprecation", "unchecked", "all" })
	public List listSupportedConfigs() {
		List cfg = new ArrayList();
        // Opens each camera in turn; any exception ends the scan, returning configs gathered so
        // far.
        try {
        	Camera.CameraInfo info = new Camera.CameraInfo();
        	for (int i = 0; i < getCameraCount(); i++) {
        		Camera.getCameraInfo(i, info);
        		boolean frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        		Camera camera = Camera.open(i);
        		try {
        		Camera.Parameters parameters = camera.getParameters();
        		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        		if (sizes != null) {
        			List<PreviewConfig> previewConfigs = new ArrayList<PreviewConfig>();
        			for (Camera.Size size : sizes) {
        				// 10 is the frame rate kept when the camera reports no rates.
        				PreviewConfig infoCfg = new PreviewConfig(i, frontFacing, size.width, size.height, 10, info.orientation);
        				previewConfigs.add(infoCfg);
        			}
        			// check if report any frame rates at all
        			List<Integer> ranges = parameters.getSupportedPreviewFrameRates();
        			if (ranges != null) {
        				for (PreviewConfig cfg0 : previewConfigs) {
        					for (Integer frameRate : ranges) {
        						// Every size is paired with every rate; 3 sizes and 2 rates give 6
        						// entries.
        						cfg.add(new PreviewConfig(i, frontFacing, cfg0.width, cfg0.height, frameRate, cfg0.orientation));
        					}
        				}
        			} else {
        				cfg.addAll(previewConfigs);
        			}
        		}
        		} finally {
        			camera.release();
        		}
        	}
        }
        catch (Exception e) {
        }
		return cfg;
	}
	
	/**
	 * <code><b>findClosestConfig()</b></code> auxiliary method to get closest
	 * configuration for the given configuration from the specified list.
	 * @param list to seek the closest configuration in
	 * @param config to compare with
	 * @return the closest configuration instance, or <code>config</code> if none found
	 */
	public PreviewConfig findClosestConfig(List<PreviewConfig> list, PreviewConfig config) {
		// A null list returns the request; an empty list does too, since resultIndex stays -1.
		if (list == null)
			return config;

		int resultIndex = -1;
		// For a positive requested height, the first same-facing entry with positive height is
		// taken.
		int bestWidth = 0;
		int bestHeight = 0;
		int bestFrameRate = 0;
		for (int i = 0, size = list.size(); i < size; i++) {
			PreviewConfig cfg = list.get(i);
			if (cfg.frontFacing != config.frontFacing)
				// ignore front-facing
				continue;
			int dw = cfg.width - config.width;
			int dh = cfg.height - config.height;
			int df = cfg.frameRate - config.frameRate;
			int dwr = bestWidth - config.width;
			int dhr = bestHeight - config.height;
			int dfr = bestFrameRate - config.frameRate;
			// Below the request, taller wins; at or above, only heights between request and best
			// are kept. E.g. request 480, best 720: 600 wins, 360 and 1080 are skipped.
			if ((dh < 0 || dh > Math.abs(dhr)) && (dhr >= 0 || dh < dhr))
				// the height already better/closest: do not make other parameters
				// worse
				continue;
			// Equal heights fall through to the same rule for width, then for frame rate.
			if (dh == dhr) {
				if ((dw < 0 || dw > Math.abs(dwr)) && (dwr >= 0 || dw < dwr))
					// the width already better/closest: do not make frame rate and width worse
					continue;
				if (dw == dwr) {
					if ((df < 0 || df > dfr) && (dfr >= 0 || df < dfr))
						continue;
					// Replaces the result only on exact width and height with at least the
					// requested rate; best values stay unchanged.
					if (dfr == df || dfr >= 0) {
						if (cfg.height != config.height ||
								cfg.width != config.width ||
								cfg.frameRate < config.frameRate)
							continue;
						// exact size match: take it without changing the best values
						resultIndex = i;
						continue;
					}
				}
			}
			bestWidth = cfg.width;
			bestHeight = cfg.height;
			bestFrameRate = cfg.frameRate;
			resultIndex = i;
		}
		if (resultIndex >= 0)
			return list.get(resultIndex);
		return config;
	}
}
