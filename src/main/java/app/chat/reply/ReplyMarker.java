package app.chat.reply;

/**
 * Marker interface with no members; implementing it adds no behaviour.
 */
public interface ReplyMarker {
}
