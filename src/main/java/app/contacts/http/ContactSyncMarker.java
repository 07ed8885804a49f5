package app.contacts.http;

/**
 * Marker interface for Contacts Sync
 */
public interface ContactSyncMarker {
}
