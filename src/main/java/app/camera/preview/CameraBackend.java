package app.camera.preview;

/**
 * 相机后端的标记接口.
 */
public interface CameraBackend {
}
