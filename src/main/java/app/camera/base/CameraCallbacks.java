package app.camera.base;

/**
 * Declares no methods, so implementing it adds no obligations.
 */
public interface CameraCallbacks {
}
