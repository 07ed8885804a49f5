/*
 * Processes video attachment events with the same two flows as the image factory. notifyEvent
 * makes sure a thumbnail is present and then fetches the original or forwards, and removeEvent
 * switches on state to upload, send or fall back to the thumbnail path. It differs by reading the
 * video auto-download setting, uploading with the fixed mime type video/mp4, and requesting
 * thumbnails without a target size. Each failed transfer is saved with saveFailure and stops that
 * call.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import app.chat.reply.ReplayEntry;
import app.chat.reply.VideoReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.VideoAttachmentRow;

import event.parser.AttachmentBodyParser;
import event.parser.VideoAttachmentParser;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.events.data.VideoAttachmentEventData;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

public class VideoEventFactory extends BaseEventFactory {

    public static final VideoAttachmentParser helper = new VideoAttachmentParser();

    @Override
    public EventData fromCursor(Cursor cr) {
        return new VideoAttachmentEventData(cr);
    }

    @Override
    public EventData getDefaultEvent() {
        return new VideoAttachmentEventData();
    }

    @Override
    public EventEntryRenderer getEntry(){
        return new VideoAttachmentRow();
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return helper;
    }

    @Override
    public EventData cloneEvent(EventData original) {
        return new VideoAttachmentEventData(original);
    }

    @Override
    public ReplayEntry getRepository() {
        return new VideoReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        // Only VideoAttachmentEventData is accepted; any other event type throws
        // ClassCastException.
        final VideoAttachmentEventData evVideoAttachmentData = (VideoAttachmentEventData) event;
        final String thumbPath = evVideoAttachmentData.getThumbnailPath();
        final File thumb = new File(thumbPath);

        if (thumb.exists()) {
            if (shouldAutoDownload(evVideoAttachmentData)) {
                loadOriginal(context, evVideoAttachmentData);
            } else {
                getTypeFactory(event).notifyEvent(context, event);
            }
        } else {
            // A missing thumbnail is fetched first. Any status other than 200 is saved, and
            // neither the original download nor the forward is attempted.
            int statusCode = downloadThumbnail(context, evVideoAttachmentData);
            if (statusCode != 200) {
                evVideoAttachmentData.saveFailure(context, Integer.toString(statusCode));
            } else {
                if (shouldAutoDownload(evVideoAttachmentData)) {
                    loadOriginal(context, evVideoAttachmentData);
                } else {
                    getTypeFactory(event).notifyEvent(context, event);
                }
            }
        }
    }

    @Override
    public void removeEvent(Context context, EventData data) {
        final VideoAttachmentEventData evVideoAttachmentData = (VideoAttachmentEventData) data;

        switch (evVideoAttachmentData.state) {
            case -2:
                getTypeFactory(evVideoAttachmentData).removeEvent(context, evVideoAttachmentData);
                break;
            case -1:
                // With no attachment id, the event is reset to state 0 and saved, so the next call
                // goes to the upload branch. With an id, the attachment is sent to the number, and
                // only a 200 reply proceeds to handleDownloadResult.
                if (TextUtils.isEmpty(evVideoAttachmentData.getAttachmentId())) {
                    evVideoAttachmentData.state = 0;
                    evVideoAttachmentData.errorMessage = "";
                    evVideoAttachmentData.processTimestamp = 0L;
                    evVideoAttachmentData.saveToDatabase(context, false);
                } else {
                    int statusCode = getTypeFactory(data).sendAttachment(context, evVideoAttachmentData.getAttachmentId(), evVideoAttachmentData.number);
                    if (statusCode == 200) {
                        getTypeFactory(evVideoAttachmentData).handleDownloadResult(evVideoAttachmentData, context);
                    } else {
                        evVideoAttachmentData.saveFailure(context, String.valueOf(statusCode));
                    }
                }
                break;
            case 0:
                if (TextUtils.isEmpty(evVideoAttachmentData.getAttachmentId())) {
                    // The mime type is fixed at video/mp4 whatever the file holds. A response
                    // longer than three characters is kept under data1, the key the thumbnail and
                    // original downloads use; the local files are renamed to their final paths and
                    // the event is saved before sending. Three characters or fewer are saved as
                    // the failure.
                    String errors = getTypeFactory(data).downloadToFile(context, evVideoAttachmentData.number, evVideoAttachmentData.getLocalPath(), "video/mp4", evVideoAttachmentData.getLocalThumbPath(), evVideoAttachmentData);
                    if (errors.length() > 3) {
                        evVideoAttachmentData.extraData.put("data1", errors);
                        StorageUtils.renameFile(evVideoAttachmentData.getLocalThumbPath(), evVideoAttachmentData.getThumbnailPath());
                        StorageUtils.renameFile(evVideoAttachmentData.getLocalPath(), evVideoAttachmentData.getFilePath());
                        evVideoAttachmentData.extraData.put("data2", "");
                        evVideoAttachmentData.errorMessage = "";
                        evVideoAttachmentData.processTimestamp = 0L;
                        evVideoAttachmentData.saveToDatabase(context, false);
                        getTypeFactory(data).handleDownloadResult(evVideoAttachmentData, context);
                    } else {
                        evVideoAttachmentData.saveFailure(context, errors);
                    }
                } else {
                    getTypeFactory(evVideoAttachmentData).handleDownloadResult(evVideoAttachmentData, context);
                }
                break;
            default:
                // Other states follow the thumbnail path but forward with removeEvent. When the
                // thumbnail already exists, the forward happens before the optional original
                // download, whose success forwards again through notifyEvent.
                File thumb = new File(evVideoAttachmentData.getThumbnailPath());
                if (thumb.exists()) {
                    getTypeFactory(evVideoAttachmentData).removeEvent(context, evVideoAttachmentData);
                    if (shouldAutoDownload(evVideoAttachmentData)) {
                        loadOriginal(context, evVideoAttachmentData);
                    }
                } else {
                    int statusCode = downloadThumbnail(context, evVideoAttachmentData);
                    if (statusCode == 200) {
                        if (shouldAutoDownload(evVideoAttachmentData)) {
                            loadOriginal(context, evVideoAttachmentData);
                        } else {
                            getTypeFactory(evVideoAttachmentData).removeEvent(context, evVideoAttachmentData);
                        }
                    } else {
                        evVideoAttachmentData.saveFailure(context, Integer.toString(statusCode));
                    }
                }
                break;
        }
    }

    /**
     * An event already downloading returns true without checking the network. Otherwise the videos
     * setting, stored as a number string, is parsed and mapped to a preference type; a missing or
     * non-numeric setting makes this throw.
     */
    public final boolean shouldAutoDownload(VideoAttachmentEventData event) {
        if (event.isDownloading()) {
            return true;
        }

        boolean autoDownloadAllowed;

        SettingsManagerImpl settingsManager = (SettingsManagerImpl)VippieApplication.getSettingsProvider();
        String autoDownloadValue = settingsManager.store.settings.get("settings_key_data_videos").value;

        AutoDownloadPreference.Type downloadType = AutoDownloadPreference.typeFromOrdinal(Integer.parseInt(autoDownloadValue));
        autoDownloadAllowed = isAutoDownloadAllowed(downloadType);
        return autoDownloadAllowed;
    }

    /**
     * An original already on disk is not downloaded again. Otherwise it is fetched synchronously
     * into getFilePath using data1, the received bytes are added to transferredBytes, and the
     * event is forwarded only on status 200.
     */
    public final void loadOriginal(Context context, VideoAttachmentEventData evVideoAttachmentData) {
        File imageFile = new File(evVideoAttachmentData.getFilePath());
        if (imageFile.exists()) {
            getTypeFactory(evVideoAttachmentData).notifyEvent(context, evVideoAttachmentData);
        } else {
            AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG, evVideoAttachmentData.getFilePath(), evVideoAttachmentData.getData("data1"), evVideoAttachmentData);
            AttachmentDownloader.DownloadResult downloadResult = downloader.downloadSync();
            evVideoAttachmentData.transferredBytes += downloadResult.size;
            int statusCode = downloadResult.statusCode;
            if (statusCode == 200) {
                getTypeFactory(evVideoAttachmentData).notifyEvent(context, evVideoAttachmentData);
            } else {
                evVideoAttachmentData.saveFailure(context, Integer.toString(statusCode));
            }
        }
    }

    /**
     * Declared for ImageAttachmentEventData, so VideoAttachmentEventData must be a subtype to be
     * passed here. Unlike the image factory, it sends no width or height and passes null instead
     * of the event as the downloader's last argument. The raw status code is returned after the
     * received bytes are counted.
     */
    public final int downloadThumbnail(Context context, ImageAttachmentEventData attachmentData) {

        AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB, attachmentData.getThumbnailPath(), attachmentData.getData("data1"), null);
        AttachmentDownloader.DownloadResult downloadResult = downloader.downloadSync();
        attachmentData.transferredBytes += downloadResult.size;
        return downloadResult.statusCode;
    }
}
