/*
 * Builds static lookup tables at class load that map an event section and subtype to a row
 * renderer. Section 3 uses the renderers of factoriesForType3, and section 4 uses those of
 * factoriesForType4 plus a GroupChatNotificationRow for each notification subtype. Sections 1 and
 * 2 get fixed call-log and voicemail rows. Static blocks run in textual order, so factoryOrder and
 * secondaryOrder exist before orderBySection refers to them. getEntry, getEntries and indexOfEntry
 * then read these tables for each view mode.
 */
package unique.packagename.events.entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.chat.rows.CallLogRow;
import app.chat.rows.EventEntryRenderer;
import app.core.data.entries.GroupChatNotificationRow;
import app.chat.rows.VoicemailRow;
import app.events.groupchat.EventFactoryRegistry;

import unique.packagename.events.EventsContract;
import unique.packagename.events.factory.IEventFactory;

public class EntryProvider {
    public enum Type {
        ALL, MESSAGE, GROUP_CHAT
    }

    /**
     * LinkedHashMap keeps the registry's iteration order, so the order lists built from keySet
     * line up with values().
     */
    public final static LinkedHashMap<Integer, EventEntryRenderer> factoryEntries = new LinkedHashMap<Integer, EventEntryRenderer>();
    public final static List<Integer> factoryOrder;

    public final static LinkedHashMap<Integer, EventEntryRenderer> secondaryEntries = new LinkedHashMap<Integer, EventEntryRenderer>();
    public final static List<Integer> secondaryOrder;

    public final static LinkedHashMap<Integer, EventEntryRenderer> messageEntries = new LinkedHashMap<Integer, EventEntryRenderer>();

    public final static List<Integer> defaultOrder = new ArrayList<Integer>();
    public final static LinkedHashMap<Integer, List<Integer>> orderBySection = new LinkedHashMap<Integer, List<Integer>>();
    public static final List<EventEntryRenderer> allEntries = new ArrayList<EventEntryRenderer>();

    static {
        for (Map.Entry entry : EventFactoryRegistry.factoriesForType3.entrySet()) {
            factoryEntries.put((Integer) entry.getKey(), ((IEventFactory) entry.getValue()).getEntry());
        }

        factoryOrder = new ArrayList<Integer>(factoryEntries.keySet());
    }

    static {
        for (Map.Entry entry : EventFactoryRegistry.factoriesForType4.entrySet()) {
            secondaryEntries.put((Integer) entry.getKey(), ((IEventFactory) entry.getValue()).getEntry());
        }

        for(EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()) {
            // If a notification subtype equals a factory key, the renderer is replaced but keeps
            // its original position.
            secondaryEntries.put(subType.subtype, new GroupChatNotificationRow());
        }

        secondaryOrder = new ArrayList<Integer>(secondaryEntries.keySet());
    }

    static {
        messageEntries.put(1, new CallLogRow());
        messageEntries.put(2, new VoicemailRow());

        // The single 0 is shared as the order for sections 1 and 2.
        defaultOrder.add(0);
    }

    static {
        orderBySection.put(3, factoryOrder);
        orderBySection.put(4, secondaryOrder);
        // The insertion order 3, 4, 1, 2 determines the offsets that indexOfEntry computes in ALL
        // mode.
        orderBySection.put(1, defaultOrder);
        orderBySection.put(2, defaultOrder);
    }

    static {
        allEntries.addAll(messageEntries.values());
        allEntries.addAll(factoryEntries.values());
        allEntries.addAll(secondaryEntries.values());
    }

    public static EventEntryRenderer getEntry(int section, int subType) {
        switch (section) {
            case 3:
                return factoryEntries.get(subType);
            case 4:
                return secondaryEntries.get(subType);
            default:
                // Other sections are keyed by the section number itself and ignore subType; an
                // unknown section returns null.
                return messageEntries.get(section);
        }
    }

    public static Collection<EventEntryRenderer> getEntries(EntryProvider.Type viewMode) {
        switch (viewMode) {
            case MESSAGE:
                return factoryEntries.values();
            case GROUP_CHAT:
                return secondaryEntries.values();
            case ALL:
            default:
                return allEntries;
        }
    }

    public static int indexOfEntry(Integer section, Integer subType, Type viewMode) {
        switch (viewMode) {
            case MESSAGE:
                // Returns -1 when the subtype is absent.
                return factoryOrder.indexOf(subType);
            case GROUP_CHAT:
                return secondaryOrder.indexOf(subType);
            case ALL:
            default:
                // offset of the section's entries among all entries
                int count = 0;
                // With five factory and three secondary subtypes, section 4 subtype at index 1
                // gives 5+1=6, and section 1 subtype 0 gives 5+3+0=8. An unknown subtype in a
                // known section adds -1, and an unknown section returns the total count.
                for (Map.Entry<Integer, List<Integer>> sectionEntry : orderBySection.entrySet()) {
                    if (sectionEntry.getKey().equals(section)) {
                        return count + sectionEntry.getValue().indexOf(subType);
                    }
                    count += sectionEntry.getValue().size();
                }

                return count;
        }
    }

}
