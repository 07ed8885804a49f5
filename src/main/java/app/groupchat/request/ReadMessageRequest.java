/*
 * Sends ConfMessageRequest's body and status-only reply handling under the method name
 * readMessage.
 */
package app.groupchat.request;

public class ReadMessageRequest extends ConfMessageRequest {

	public ReadMessageRequest(final String groupId, final String messageId) {
		super(groupId, messageId);
	}

	@Override
	public String getMethodName() {
		return "readMessage";
	}

}
