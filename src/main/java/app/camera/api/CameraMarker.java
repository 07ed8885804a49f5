package app.camera.api;

/**
 * CameraMarker是个标记接口.
 */
public interface CameraMarker {
}
