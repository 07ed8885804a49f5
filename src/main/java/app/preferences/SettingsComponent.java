/*
 * Empty interface declaring no members, usable only as a type tag.
 */
package app.preferences;

public abstract interface SettingsComponent
{
}
