package app.call.ui;

/**
 * What the call screen tells its call fragments. Each fragment overrides the changes it shows;
 * the rest do nothing.
 */
public interface CallListener {
    default void onCallsChanged() {
    }

    default void onCallStateChanged(int callId, int state) {
    }

    default void onVideoStateChanged(boolean on) {
    }

    default void onMediaStateChanged(boolean muted, boolean hold) {
    }

    default void setVideoMode(boolean video, boolean scale) {
    }

    default void setSpeakerSelected(boolean selected) {
    }

    default void onCallHoldChanged(boolean localHold, boolean remoteHold) {
    }
}
