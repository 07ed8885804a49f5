/*
 * Immutable holder that carries the handler, number and token inside a poll message;
 * SmsStateChecker casts back to this type to reach them.
 */
package app.registration;

import unique.packagename.registration.number.RegistrationNumber;

public class RegistrationRequest implements RegistrationListener
{
	public final RegistrationHandler handler;
	public final RegistrationNumber number;
	public final String token;

	public RegistrationRequest(RegistrationHandler handler, RegistrationNumber number, String token)
	{
		this.handler = handler;
		this.number = number;
		this.token = token;
	}
}
