package app.events.registry;

import android.content.Context;
import android.text.TextUtils;

import java.util.TreeMap;

import app.events.groupchat.EventFactoryRegistry;
import app.events.sync2.EventIndex;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * Links events to the events they refer to, first within the batch, then through the event's factory.
 */
public class ReferenceResolver implements ResolverStep
{
	/**
	 * A reference found by key within the same batch wins. Only misses fall back to the factory
	 * lookup, which may query the content resolver once per event.
	 */
	public void resolveAll(final Context context, EventIndex index)
	{
		final TreeMap<String, EventData> byKey = index.byKey;
		for (EventData next : byKey.values()) {
			if (!TextUtils.isEmpty(next.originalSource)) {
				EventData replayData = byKey.get(next.originalSource);
				if (replayData != null) {
					next.replayEvent = replayData;
				} else {
					resolve(context, next);
				}
			}
		}
	}

	public void resolve(final Context context, EventData upged)
	{
		IEventFactory eventFactory = EventFactoryRegistry.getFactory(upged.getType(), upged.subType);
		EventData replay = eventFactory != null ? eventFactory.findEvent(context.getContentResolver(), upged) : null;
		// Always overwritten with what findEvent returns, including null; null when no factory is registered.
		upged.replayEvent = replay;
	}
}
