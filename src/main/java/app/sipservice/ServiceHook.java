package app.sipservice;

/**
 * Marker interface; declares no members.
 */
public interface ServiceHook {
}
