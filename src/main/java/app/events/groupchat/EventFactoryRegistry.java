/*
 * Builds static lookup tables of event factories and parsers once, at class initialization, and
 * answers lookups from them. getFactory picks a map by event type and, for types 3 and 4, looks up
 * the subtype passed as status. The static blocks run in textual order. The blocks filling
 * defaultFactories and secondaryFactories read maps filled by earlier blocks, so they must stay
 * below those blocks. Each map entry holds its own instance, so the same factory class appears as
 * several separate objects.
 */
package app.events.groupchat;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import event.parser.CallEventParser;
import event.parser.EventParser;
import event.parser.GenericEventParser;
import event.parser.MessageParser;
import event.parser.SystemEventParser;
import unique.packagename.events.EventsContract;
import unique.packagename.events.data.parser.GroupChatEventDataParser;
import unique.packagename.events.factory.IEventFactory;

/**
 * Registry of event factories by event type and subtype, and of event parsers.
 */
public class EventFactoryRegistry {

    public static final List<EventParser> parsers = new LinkedList<EventParser>();

    public static final List<EventParser> extraProviders = new LinkedList<EventParser>();

    public static final List<IEventFactory> defaultFactories = new LinkedList<IEventFactory>();

    public static final List<IEventFactory> secondaryFactories = new LinkedList<IEventFactory>();

    public static final LinkedHashMap<Integer, IEventFactory> factoriesForType3;
    public static final LinkedHashMap<Integer, IEventFactory> factoriesForType4;
    public static final LinkedHashMap<Integer, IEventFactory> factoriesByType;
    /**
     * Only keys 3 and 4 exist here, each holding an instance separate from the ones in
     * factoriesByType.
     */
    public static final LinkedHashMap<Integer, AttachmentFactory> entryFactories = new LinkedHashMap<Integer, AttachmentFactory>();

    static {
        entryFactories.put(3, new MessageEventFactory());
        entryFactories.put(4, new GroupChatEventFactory());
    }

    static {
        // Only types 1 to 4 are mapped; any other type gets no factory.
        factoriesByType = new LinkedHashMap<Integer, IEventFactory>();
        factoriesByType.put(1, new CallEventFactory());
        factoriesByType.put(3, new MessageEventFactory());
        factoriesByType.put(2, new VoicemailEventFactory());
        factoriesByType.put(4, new GroupChatEventFactory());
    }

    static {
        factoriesForType3 = new LinkedHashMap<Integer, IEventFactory>();
        factoriesForType3.put(0, new MessageEventFactory());
        factoriesForType3.put(1, new LocationEventFactory());
        factoriesForType3.put(7, new LinkEventFactory());
        factoriesForType3.put(2, new ImageEventFactory());
        factoriesForType3.put(4, new AudioAttachmentFactory());
        factoriesForType3.put(3, new VideoEventFactory());
        factoriesForType3.put(5, new ContactVCardFactory());
        factoriesForType3.put(6, new FileAttachmentFactory());
    }

    static {
        factoriesForType4 = new LinkedHashMap<Integer, IEventFactory>();
        // Every SubType is first mapped to a group chat factory. The puts after the loop replace
        // keys 0 to 7, so a subtype numbered in that range ends up with the attachment factory
        // listed below, while keeping its original position in the map's order.
        for (EventsContract.GroupChatNotification.SubType subType : EventsContract.GroupChatNotification.SubType.values()) {
            factoriesForType4.put(subType.subtype, new GroupChatEventFactory());
        }
        factoriesForType4.put(0, new GroupChatEventFactory());
        factoriesForType4.put(1, new LocationEventFactory());
        factoriesForType4.put(2, new ImageEventFactory());
        factoriesForType4.put(4, new AudioAttachmentFactory());
        factoriesForType4.put(7, new LinkEventFactory());
        factoriesForType4.put(3, new VideoEventFactory());
        factoriesForType4.put(5, new ContactVCardFactory());
        factoriesForType4.put(6, new FileAttachmentFactory());
    }

    /**
     * Returns the factory for an event type; for types 3 and 4 the factory is chosen by the subtype.
     */
    public static IEventFactory getFactory(int dataType, int status) {
        // Unmapped keys return null, so getFactory(3, 9) and getFactory(5, 0) both give null. For
        // types other than 3 and 4 the status is ignored.
        IEventFactory remoteFactory = null;
        switch (dataType) {
            case 4:
                remoteFactory = factoriesForType4.get(status);
                break;
            case 3:
                remoteFactory = factoriesForType3.get(status);
                break;
            default:
                remoteFactory = factoriesByType.get(dataType);
                break;
        }

        return remoteFactory;
    }


    static {
        // Group chat comes before message in this list.
        defaultFactories.add(factoriesByType.get(4));
        defaultFactories.add(factoriesByType.get(3));
    }

    /**
     * Returns the shared static list itself, so changes made by a caller are seen by every later
     * caller.
     */
    public static List<IEventFactory> getDefaultFactories() {
        return defaultFactories;
    }

    static {
        // Holds every type 3 subtype factory except subtype 0, in the order 1, 2, 4, 3, 5, 6, 7.
        secondaryFactories.add(factoriesForType3.get(1));
        secondaryFactories.add(factoriesForType3.get(2));
        secondaryFactories.add(factoriesForType3.get(4));
        secondaryFactories.add(factoriesForType3.get(3));
        secondaryFactories.add(factoriesForType3.get(5));
        secondaryFactories.add(factoriesForType3.get(6));
        secondaryFactories.add(factoriesForType3.get(7));
    }

    static {
        // register the event parsers
        parsers.add(new SystemEventParser());
        parsers.add(new GroupChatEventDataParser());
        parsers.add(new MessageParser());

        // The call and generic parsers go to a separate list from the ones above.
        extraProviders.add(new CallEventParser());
        extraProviders.add(new GenericEventParser());


    }

}
