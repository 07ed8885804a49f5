/*
 * Implements every registration callback as a method that does nothing. RegistrationHandler's
 * context-only constructor installs it, so each outcome that handler reports is dropped here.
 */
package app.registration;

import common.util.log.Logger;
import unique.packagename.registration.number.RegistrationNumber;

public class NoOpRegistrationListener implements RegistrationCallbacks {
    /**
     * The handler argument is neither stored nor used.
     */
    public NoOpRegistrationListener(RegistrationHandler h) {
    }

    @Override
    public void onSmsPending() {
    }

    @Override
    public void onNumberRejected(final RegistrationNumber number) {
    }

    @Override
    public void onCallbackStarted() {
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void showFeedbackDialog(final RegistrationNumber number) {
    }

    @Override
    public void onServerError() {
    }

    @Override
    public void onTooManySmsRequests(RegistrationNumber number) {
    }

    @Override
    public void onAlreadyExistNumberError() {
    }

    @Override
    public void onAlreadyAssignedNumberError() {
    }

    @Override
    public void onUnknownError() {
    }

    @Override
    public void onUnexpectedError() {
    }

    @Override
    public void onConnectionError() {
    }

    @Override
    public void onBadlyDeactivatedAccount() {
    }

    @Override
    public void onTooManyAuthorizationAttempts() {
    }

    @Override
    public void onApiErrorSmsSentError() {
    }

    @Override
    public void onEmptyCredentials() {
    }

    /**
     * This is the only callback with a statement: it logs an empty debug message and ignores the
     * credentials it receives.
     */
    @Override
    public void onAccountAlreadyExists(final String login, final String pass, RegistrationNumber number, String code, String fname) {
        Logger.ErrorLogger.debug("");
    }

    @Override
    public void onWrongAuthorizationCode() {
    }

    @Override
    public void onWrongNumberSmsSentError() {
    }

    @Override
    public void onAccountActivated(String login, String pass, RegistrationNumber number, String code, String fname) {
    }

    @Override
    public void onBlacklistedNumberSmsSentError(RegistrationNumber number) {
    }

    @Override
    public void onFeedbackSent(boolean isFeedbackSent) {

    }

    @Override
    public void onAccountActivationError() {
    }

    /**
     * Poll results from RegistrationHandler.onSmsState are discarded here, whether the state code
     * was 0 (true) or 4 or 6 (false).
     */
    @Override
    public void onSmsState(Boolean success, RegistrationNumber number) {
    }
}
