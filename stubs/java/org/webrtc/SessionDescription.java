// Stand-in for org.webrtc.SessionDescription of the app's modified WebRTC fork (native, not served):
// an SDP text with its type and the id of the call it belongs to.
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() {
            return name().toLowerCase();
        }
    }

    public final int callId;
    public final Type type;
    public final String description;

    public SessionDescription(int callId, Type type, String description) {
        this.callId = callId;
        this.type = type;
        this.description = description;
    }

    public SessionDescription(Type type, String description) {
        this(-1, type, description);
    }
}
