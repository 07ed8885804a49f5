/*
 * Checked exception carrying only a message string, with no cause.
 */
package app.push.error;

public class RequestException extends Exception
{
  public RequestException(String message)
  {
    super(message);
  }
}
