/*
 * One method that receives an integer code, such as the 2 that the registration focus listeners
 * send.
 */
package registration.callback;

public interface CodeListener {
	public void onCode(int i);
}
