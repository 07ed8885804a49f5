/*
 * Declares a listener type with no methods.
 */
package app.profile;

public interface ProfileListener
{
}
