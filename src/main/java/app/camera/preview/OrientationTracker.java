/*
 * Turns sensor orientation degrees into a screen rotation of 0, 90 or 270 and writes it, with a
 * recomputed frame orientation, straight into the owning recorder.
 */
package app.camera.preview;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {
	/** 
	 * 将设备方向角度映射为屏幕旋转角度(0, 90, 270)，变化时更新帧方向.
	 * 其它区间保持原来的值.
	 */
	public final CameraRecorderImpl owner;

	public OrientationTracker(CameraRecorderImpl owner, Context context, int rate) {
		super(context, rate);
		this.owner = owner;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		int screenRotationNew = owner.screenRotation;
		// Negative values mean the orientation is unknown; the previous rotation is kept.
		if (orientation < 0)
			return;

		// 使用案例映射(support mapping case)
		if (orientation <= 345 && orientation >= 15) {
			if (orientation > 75 && orientation < 105) {
				screenRotationNew = 90;
			} else if (orientation > 255 && orientation < 285) {
				screenRotationNew = 270;
			}
		} else
			screenRotationNew = 0;
		// For example 90 maps to 90, 350 to 0, and 200 keeps the old value; nothing is recomputed
		// unless the result changes.
		if (screenRotationNew != owner.screenRotation) {
			owner.screenRotation = screenRotationNew;
			owner.frameOrientation = ((LegacyCameraBackend) owner.backend).computeFrameOrientation(owner.config.cameraId,
					owner.screenRotation);
		}
	}

}
