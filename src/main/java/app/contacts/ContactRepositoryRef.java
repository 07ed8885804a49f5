package app.contacts;

/**
 * Marker interface with no members. Implementing it adds no behaviour.
 */
public interface ContactRepositoryRef {
}
