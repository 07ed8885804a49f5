package registration.ui;

/**
 * The four failure outcomes shared by every registration and login callback.
 */
public interface RegistrationActions {

    void onUnknownError();

    void onUnexpectedError();

    void onConnectionError();

    void onBadlyDeactivatedAccount();
}
