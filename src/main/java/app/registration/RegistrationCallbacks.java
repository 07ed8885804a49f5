/*
 * Declares the outcomes delivered to the registration UI: SMS and callback progress, account
 * activation or reuse, feedback results, and the error cases of each step. It extends
 * RegistrationActions, which supplies further hooks that implementations override alongside these,
 * including onUnknownError, onConnectionError and onBadlyDeactivatedAccount.
 */
package app.registration;

import registration.ui.RegistrationActions;
import unique.packagename.registration.number.RegistrationNumber;

public interface RegistrationCallbacks extends RegistrationActions {
   void onSmsState(Boolean smsState, RegistrationNumber number);

   /**
    * Carries the same credential set as onAccountActivated, for a number that already has an
    * account.
    */
   void onAccountAlreadyExists(String powerUserName, String powerUserPass, RegistrationNumber number, String domain, String displayName);

   void showFeedbackDialog(RegistrationNumber number);

   void onFeedbackSent(boolean sent);

   void onNumberRejected(RegistrationNumber number);

   void onAccountActivated(String powerUserName, String powerUserPass, RegistrationNumber number, String domain, String displayName);

   void onBlacklistedNumberSmsSentError(RegistrationNumber number);

   void onTooManySmsRequests(RegistrationNumber number);

   void onCallbackStarted();

   void onApiErrorSmsSentError();

   void onTooManyAuthorizationAttempts();

   void onAlreadyExistNumberError();

   void onWrongAuthorizationCode();

   void onSmsPending();

   void onAccountActivationError();

   void onAlreadyAssignedNumberError();

   void onWrongNumberSmsSentError();

   void onSuccess();

   void onServerError();

   void onEmptyCredentials();
}
