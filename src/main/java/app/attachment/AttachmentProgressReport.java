/*
 * Builds the final progress events for an attachment transfer. Each factory copies the event's id,
 * type, subtype, number, direction and display name from an EventData into a new report, then
 * marks it finished. successReport records the total bytes at 100 percent; failureReport sets only
 * the failed state and size type.
 */
package app.attachment;

import unique.packagename.attachement.Progress;
import unique.packagename.events.data.EventData;

public class AttachmentProgressReport extends Progress {
	public AttachmentProgressReport(long eventId, int eventType, int subType, String number, boolean isIncoming, String displayName) {
		super(eventId, eventType, subType, number, isIncoming, displayName);
	}

	/**
	 * totalBytes is stored as given, and percent is forced to 100 whatever the byte count is.
	 */
	public static AttachmentProgressReport successReport(AttachmentSizeType sizeType, EventData data, long totalBytes) {
		AttachmentProgressReport progress = new AttachmentProgressReport(data.eventId, data.getType(), data.subType, data.number, data.isIncoming(), data.getDisplayName());

		progress.totalBytes = totalBytes;
		progress.percent = 100;
		progress.state = State.SUCCESSFUL;
		progress.sizeType = sizeType;
		return progress;
	}

	/**
	 * Failure sets only state and size type. The response text is not stored, and totalBytes and
	 * percent keep their initial values.
	 */
	public static AttachmentProgressReport failureReport(AttachmentSizeType sizeType, EventData data, String response) {
		AttachmentProgressReport progress = new AttachmentProgressReport(data.eventId, data.getType(), data.subType, data.number, data.isIncoming(), data.getDisplayName());
		progress.state = State.FAILED;
		progress.sizeType = sizeType;
		return progress;
	}
}
