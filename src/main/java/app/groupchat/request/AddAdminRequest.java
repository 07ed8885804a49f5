/*
 * Reuses DelMemberRequest's body (group id, display name, member list) under the method name
 * addAdmin.
 */
package app.groupchat.request;

import java.util.List;

public class AddAdminRequest extends DelMemberRequest {

	public AddAdminRequest(final String entityId, final List<String> members) {
		super(entityId, members);
	}

	@Override
	public String getMethodName() {
		return "addAdmin";
	}

}
