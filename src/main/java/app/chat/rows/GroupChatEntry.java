package app.chat.rows;

/**
 * Text bubble of a group conversation (type 4, subtype 0), the renderer GroupChatEventFactory
 * hands out. It is the plain message bubble: in a thread, inflateRow shows the sender's name above
 * incoming group messages, and bindEntry adds the "~ nickname" line for senders without a contact.
 */
public class GroupChatEntry extends PlainMessageItem {
}
