/*
 * Empty interface with no members; implementing it adds no behaviour.
 */
package app.registration;

public interface RegistrationListener {

}
