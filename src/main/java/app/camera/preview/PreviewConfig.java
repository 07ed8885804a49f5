/*
 * Holds one preview setup: camera index, facing, size in pixels, frame rate and sensor
 * orientation. Its fields are public and mutable, and openCamera may overwrite cameraId.
 */
package app.camera.preview;

public class PreviewConfig {
	public int cameraId;
	public boolean frontFacing;
	public int width;
	public int height;
	public int frameRate;
	public int orientation;

	public PreviewConfig(int cameraId, boolean frontFacing, int width,
			int height, int frameRate, int orientation) {
		super();
		this.cameraId = cameraId;
		this.frontFacing = frontFacing;
		this.width = width;
		this.height = height;
		this.frameRate = frameRate;
		this.orientation = orientation;
	}

}
