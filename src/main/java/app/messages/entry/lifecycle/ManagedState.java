/*
 * Adds nothing to Destroyable; implementers are released through destroy.
 */
package app.messages.entry.lifecycle;

public interface ManagedState extends Destroyable {
}
