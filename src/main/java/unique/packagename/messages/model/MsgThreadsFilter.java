package unique.packagename.messages.model;

/**
 * Which threads the list loads. The ordinal is the loader id and picks the where-clause in
 * MessageThreadsFragment.onCreateLoader.
 */
public enum MsgThreadsFilter {
    // chats and group chats
    ALL,
    // chats and group chats, free
    FREE,
    // chats and group chats, paid
    PAID,
    // one-to-one chats
    CHAT,
    // one-to-one chats, free
    CHAT_FREE,
    // one-to-one chats, paid
    CHAT_PAID,
    // group chats
    GROUP_CHAT,
    // recent free chats and group chats, for picking a target
    RECENT
}
