/*
 * Runnable that sets up the session's peer connection factory and then creates the connection for
 * the given call id, ICE servers, video flag and direction. Any exception is logged through the
 * session and thrown again, so it reaches whatever runs the task.
 */
package app.call.ui;

import java.util.List;

public class PeerConnectionCreateTask implements Runnable {
    public final CallManager session;
    public final int callId;
    public final List iceServers;
    public final boolean hasVideo;
    public final boolean isOutgoing;

    public PeerConnectionCreateTask(CallManager session, int callId, List iceServers, boolean hasVideo,
                                    boolean isOutgoing) {
        this.session = session;
        this.callId = callId;
        this.iceServers = iceServers;
        this.hasVideo = hasVideo;
        this.isOutgoing = isOutgoing;
    }

    @Override
    public void run() {
        try {
            // Factory setup comes first; createConnection runs only if it returns without
            // throwing.
            CallManager.initFactory(session);
            CallManager.createConnection(session, callId, iceServers, hasVideo, isOutgoing);
        } catch (Exception e) {
            session.logError("Failed to create peer connection: " + e.getMessage());
            throw e;
        }
    }
}
