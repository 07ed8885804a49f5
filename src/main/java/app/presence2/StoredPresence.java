/*
 * Presence holding only a status and a last-change time.
 */
package app.presence2;

import app.sip.PresenceInfo;

public class StoredPresence extends PresenceInfo {

    public StoredPresence(final int status, final long ts) {
        this.presenceStatus = status;
        this.lastChange = ts;
    }
}
