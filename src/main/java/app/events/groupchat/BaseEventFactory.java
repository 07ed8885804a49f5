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
    public void sendOutgoing(Context context, EventData event) {

        getTypeFactory(event).sendOutgoing(context, event);
    }

    @Override
    public void receiveIncoming(Context context, EventData event) {
        getTypeFactory(event).receiveIncoming(context, event);
    }

    @Override
    public List<EventData> queryEvents(ContentResolver resolver, EventData eventData) {
        return getTypeFactory(eventData).queryEvents(resolver, eventData);
    }

    @Override
    public EventData findByConfId(ContentResolver resolver, EventData event) {
        return getTypeFactory(event).findByConfId(resolver, event);

    }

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

    public int downloadOriginal(Context context, ImageAttachmentEventData evImageAttachmentData) {

        AttachmentDownloader downloader1 = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
                                                                    evImageAttachmentData.getOriginalPath(),
                                                                    evImageAttachmentData.getAttachmentId(),
                                                                    evImageAttachmentData);
        AttachmentDownloader.DownloadResult downloadResult = downloader1.downloadSync();
        evImageAttachmentData.transferredBytes += downloadResult.size;
        return downloadResult.statusCode;
    }

    @Override
    public void onConfirmation(Context context, EventData event, IEventFactory.Status status, int code) {
        getTypeFactory(event).onConfirmation(context, event, status, code);
    }

    public AttachmentFactory getTypeFactory(EventData newData) {
        Integer type = newData.getType();
        return EventFactoryRegistry.entryFactories.get(type);
    }
}
