/*
 * Supplies the shared behaviour of the attachment event factories in this package. The remove,
 * notify, query, find and status calls are forwarded to the AttachmentFactory that getTypeFactory
 * finds in EventFactoryRegistry.entryFactories under the event's type, so subclasses override only
 * the steps they handle themselves. It also decides from the connection state whether an
 * auto-download may run, and it can fetch an image's original file synchronously.
 */
package app.events.groupchat;

import android.content.ContentResolver;
import android.content.Context;

import java.util.List;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.settings.preference.AutoDownloadPreference;

public abstract class BaseEventFactory implements IEventFactory {

    @Override
    public void removeEvent(Context context, EventData event) {

        getTypeFactory(event).removeEvent(context, event);
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        getTypeFactory(event).notifyEvent(context, event);
    }

    @Override
    public List<EventData> queryEvents(ContentResolver resolver, EventData eventData) {
        return getTypeFactory(eventData).queryEvents(resolver, eventData);
    }

    @Override
    public EventData findEvent(ContentResolver resolver, EventData event) {
        return getTypeFactory(event).findEvent(resolver, event);

    }

    /**
     * Maps the auto-download preference to a yes or no by its ordinal. Any ordinal past 1 yields
     * false, so a further preference value such as ordinal 2 blocks downloads unless a case is
     * added here.
     */
    public boolean isAutoDownloadAllowed(AutoDownloadPreference.Type type) {
        boolean allowed;

        // the first type needs wifi, the second mobile data or wifi
        switch (type.ordinal()) {
            case 0:
                allowed = VippieApplication.isWifiConnected();
                break;
            case 1:
                allowed = VippieApplication.isMobileDataConnected() || VippieApplication.isWifiConnected();
                break;
            default:
                allowed = false;
        }

        return allowed;
    }

    /**
     * Fetches the original file into getFilePath, using getAttachmentId as the source key, and
     * blocks until downloadSync returns. The received bytes are added to transferredBytes whatever
     * the outcome, and the raw status code is returned for the caller to judge.
     */
    public int downloadOriginal(Context context, ImageAttachmentEventData evImageAttachmentData) {

        AttachmentDownloader downloader1 = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
                                                                    evImageAttachmentData.getFilePath(),
                                                                    evImageAttachmentData.getAttachmentId(),
                                                                    evImageAttachmentData);
        AttachmentDownloader.DownloadResult downloadResult = downloader1.downloadSync();
        evImageAttachmentData.transferredBytes += downloadResult.size;
        return downloadResult.statusCode;
    }

    @Override
    public void notifyStatus(Context context, EventData event, IEventFactory.Status status, int code) {
        getTypeFactory(event).notifyStatus(context, event, status, code);
    }

    /**
     * Looks up the handler by the event's numeric type. Every forwarding method above depends on
     * this, so they only work for types present in entryFactories.
     */
    public AttachmentFactory getTypeFactory(EventData newData) {
        Integer type = newData.getType();
        return EventFactoryRegistry.entryFactories.get(type);
    }
}
