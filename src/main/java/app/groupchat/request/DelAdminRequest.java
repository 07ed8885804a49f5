/*
 * Reuses DelMemberRequest's body (group id, display name, member list) under the method name
 * delAdmin.
 */
package app.groupchat.request;

import java.util.List;

public class DelAdminRequest extends DelMemberRequest {

	public DelAdminRequest(final String entityId, final List<String> members) {
		super(entityId, members);
	}

	@Override
	public String getMethodName() {
		return "delAdmin";
	}

}
