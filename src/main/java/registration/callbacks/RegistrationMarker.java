package registration.callbacks;

/**
 * Marker interface.
 */
public interface RegistrationMarker {
}
