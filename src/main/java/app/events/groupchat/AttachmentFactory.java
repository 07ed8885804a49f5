/*
 * Declares the send and transfer steps that attachment event factories call on the factory
 * returned by getTypeFactory.
 */
package app.events.groupchat;

import android.content.Context;

import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;

/**
 * Allows to access and share Upload and Download handling between Attachment Entity Factories
 */
public interface AttachmentFactory extends IEventFactory {
    void handleDownloadResult(EventData event, Context context);
    /**
     * Callers treat a return of 200 as success and pass any other value to saveFailure.
     */
    int sendAttachment(Context context, String fileName, String peer);
    /**
     * Callers treat a result longer than three characters as the new attachment id.
     */
    String downloadToFile(Context context,
                          String categoryId,
                          final String requestURI,
                          final String mimeType,
                          final String source,
                          final EventData entry);
}
