/*
 * Receives push registration outcomes: plain success or error, or a result message.
 */
package app.push.registration;

public abstract interface RegistrationCallback
{
  public abstract void onError();
  
  public abstract void onResult(String message);
  
  public abstract void onSuccess();
}
