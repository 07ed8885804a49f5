/*
 * Adds no members to BaseSettings, so implementers meet exactly that contract.
 */
package app.preferences;

import common.settings.BaseSettings;

public abstract interface SettingsProvider
  extends BaseSettings
{
}
