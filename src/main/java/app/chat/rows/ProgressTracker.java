/*
 * Keeps a progress map and a set of active ids, both keyed by id. setActive adds or removes an id,
 * and repeating either call changes nothing. destroy does nothing, so the state lives as long as
 * the object.
 */
package app.chat.rows;

import java.util.HashMap;
import java.util.HashSet;

import app.messages.entry.lifecycle.ManagedState;
import unique.packagename.attachement.Progress;

public class ProgressTracker implements ManagedState {
	/** Progress keyed by id */
	public HashMap<Long, Progress> progressMap = new HashMap<Long, Progress>();
	/** Ids currently marked active */
	public HashSet<Long> activeIds = new HashSet<>();

	@Override
	public void destroy() {

	}

	public void setActive(long id, boolean enable)
	{
		if (enable) {
			activeIds.add(id);
		}
		else {
			activeIds.remove(id);
		}
	}

	public boolean isActive(long id) {
		return activeIds.contains(id);
	}
}
