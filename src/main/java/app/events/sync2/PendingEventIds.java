/*
 * Mutable holder for lists of event ids, keys and thread ids, plus entries of type, subtype and
 * key. It has no logic, so callers fill and read the lists themselves.
 */
package app.events.sync2;

import java.util.ArrayList;
import java.util.List;

public class PendingEventIds
{
	public List<Long> ids = new ArrayList<Long>();
	public List<Long> keys = new ArrayList<Long>();
	public List<Long> threadIds = new ArrayList<Long>();
	public List<PendingEntry> entries = new ArrayList<PendingEntry>();

	public static class PendingEntry
	{
		public int type;
		public int subtype;
		public String key;

		public PendingEntry(int type, int subtype, String key)
		{
			this.type = type;
			this.subtype = subtype;
			this.key = key;
		}
	}
}
