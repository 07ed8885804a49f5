/*
 * Progress is a message posted on EventBus's default bus describing an attachment transfer: which
 * event it belongs to, its size type, its state, its byte counts and a percentage. create builds
 * an UPDATE snapshot from an EventData and the current byte counts, and postEvent hands the object
 * itself to subscribers.
 */
package unique.packagename.attachement;

import org.greenrobot.eventbus.EventBus;

import unique.packagename.events.data.EventData;

public class Progress {
    public final String name;
    /**
     * This is filled from event.isIncoming().
     */
    public final boolean active; //true - file received, false - sending now
    public long eventId;

    public enum State {
        SUCCESSFUL, FAILED, UPDATE, UNKNOWN
    }

    public State state;
    public int eventType;
    public int eventSubType;
    public int percent;
    public long totalBytes;
    public long downloadedBytes;
    public AttachmentSizeType sizeType;

    public int getDownloadedKb() {
        // Truncates toward zero, so 1536 bytes gives 1 KB.
        return (int) (downloadedBytes / 1024.0);
    }

    public enum AttachmentSizeType {
        THUMBNAIL, FULL
    }

    /**
     * The constructor leaves state, sizeType, percent and the byte counts at their defaults for
     * the caller to set.
     */
    public Progress(long eventId, int eventType, int eventSubType, String tid, boolean active, String name) {
        this.name = name;
        this.active = active;
        this.eventId = eventId;
        this.eventType = eventType;
        this.eventSubType = eventSubType;
    }

    public void postEvent() {
        EventBus.getDefault().post(this);
    }

    public static Progress create(AttachmentSizeType sizeType, EventData event, long downloaded, long total) {
        // The thread's name is preferred when the event belongs to a thread; otherwise the event's
        // display name is used.
        String name = (event.thread != null) ? event.thread.name : event.getDisplayName();
        Progress progress = new Progress(event.eventId, event.getType(), event.subType, event.number, event.isIncoming(), name);
        progress.sizeType = sizeType;
        progress.state = State.UPDATE;

        progress.totalBytes = total;
        progress.downloadedBytes = downloaded;

        // A total of 0 is guarded to avoid dividing by zero. Otherwise, for example, 512000 of
        // 1024000 bytes gives 50.
        if (total == 0) progress.percent = 0;
        else
            progress.percent = (int) (100 * (double) downloaded / total);
        return progress;
    }
}
