package app.sip.events;

/**
 * A source of SIP-side data (buddy status, for one) that its consumers can ask to update.
 */
public interface EventSource {

    interface Callback {
        /** Fetch fresh data. */
        void refresh();

        /** Load the data again from scratch. */
        void reload();
    }
}
