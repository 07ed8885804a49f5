/*
 * Reads one user's presence and saves many presences keyed by user id.
 */
package app.presence2;

import java.util.Map;

import app.sip.PresenceInfo;

public interface PresenceStore {
    PresenceInfo getPresence(String command, long id);
    void savePresences(Map<String, ? extends PresenceInfo> presenceInfo);
}
