package common.settings;

/**
 * Read access to the account, SIP and feature settings of the active settings profile.
 */
public interface BaseSettings {

    int getSipPort();

    boolean isForcedTurn();

    String getUserName();

    String getPassword();

    String getDisplayName();

    int getTlsPort();

    boolean isServiceAutoStart();

    int getDefaultMediaSecurity();

    String getRegistrationUsername();

    boolean wasRegistered();

    String getExtension();

    String getExtensions();

    int getFrontCameraMode();

    boolean isKeytonesEnabled();

    boolean isFeatureEnabled();

    boolean isVibrationEnabled();

    boolean isFirstAvatarCheck();

    Boolean isPushNotificationsEnabled();
}
