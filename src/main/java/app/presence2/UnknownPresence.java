/*
 * One shared fallback presence: status 3 with timestamp 0.
 */
package app.presence2;

import app.sip.PresenceInfo;

public class UnknownPresence {
    public static final PresenceInfo UNKNOWN = new StoredPresence(3, 0L);
}
