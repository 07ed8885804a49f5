package app.chat.reply;

/**
 * Gives the reply-preview entry for an event subtype (null when none is registered).
 */
public interface ReplyMarker {
    ReplayEntry getViewForEventType(Integer subType);
}
