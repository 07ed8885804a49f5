/*
 * Indexes a batch of events twice, by sourceId and by confId, in sorted maps. A repeated id or key
 * replaces the earlier entry, but only in that one map.
 */
package app.events.sync2;

import java.util.TreeMap;

import unique.packagename.events.data.EventData;

public class EventIndex
{
	public TreeMap<Integer, EventData> byId = new TreeMap<Integer, EventData>();
	public TreeMap<String, EventData> byKey = new TreeMap<String, EventData>();

	public void add(EventData next)
	{
		byId.put(next.sourceId, next);
		byKey.put(next.confId, next);
	}

	public void remove(EventData next)
	{
		byId.remove(Integer.valueOf(next.sourceId));
		byKey.remove(next.confId);
	}

}
