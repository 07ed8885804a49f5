/*
 * Creates and processes file attachment events. removeEvent branches on state. State -2 delegates
 * at once, and -1 resets to state 0 or resends an existing attachment. State 0 first copies the
 * content behind the event's file Uri into a new local file, then passes that file to
 * downloadToFile. Other states fetch a missing attachment before delegating. notifyEvent downloads
 * a missing attachment only when a download is running or the documents auto-download setting
 * allows it.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import app.chat.reply.EmojiReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.FileEntryRenderer;
import event.parser.AttachmentBodyParser;
import event.parser.FileAttachmentParser;
import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.FileEventData;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

/**
 * Event factory for file attachment events (FileEventData objects).
 */
public class FileAttachmentFactory extends BaseEventFactory {

    public static final FileAttachmentParser handler = new FileAttachmentParser();

    @Override
    public void removeEvent(Context context, EventData event) {
        FileEventData entry = (FileEventData) event;

        switch (entry.state) {
            case -2:
                getTypeFactory(entry).removeEvent(context, entry);
                break;
            case -1:
                // Without an attachment id the event is put back to state 0 and saved, so a later
                // call takes the copy and transfer path.
                if (TextUtils.isEmpty(entry.getAttachmentId())) {
                    entry.state = 0;
                    entry.errorMessage = "";
                    entry.processTimestamp = 0;
                    entry.saveToDatabase(context, false);
                } else {
                    int status = getTypeFactory(event).sendAttachment(context, entry.getAttachmentId(), entry.number);
                    if (status == 200) {
                        getTypeFactory(event).handleDownloadResult(entry, context);
                    } else {
                        entry.saveFailure(context, String.valueOf(status));
                    }
                }
                break;
            case 0:
                // The copy runs only when a source Uri is set and data2 is empty. The local name
                // comes from EventData.currentTimeKey, and the file is created before copying into
                // it.
                if (!TextUtils.isEmpty(entry.getFilePath()) && TextUtils.isEmpty(entry.getData("data2"))) {
                    try {
                        entry.setLocalName(EventData.currentTimeKey());
                        File outFile = new File(entry.getLocalPath());
                        outFile.createNewFile();
                        StorageUtils.copyUriToFile(context, Uri.parse(entry.getFilePath()), outFile);
                        // After a successful copy, data4 is cleared and the record is saved, so
                        // the new local name is stored before the transfer below.
                        entry.extraData.put("data4", "");
                        entry.errorMessage = "";
                        entry.processTimestamp = 0;
                        entry.saveToDatabase(context, false);
                    } catch (IOException e) {
                        Log.e("FileEventFactory", "Cannot copy from Uri to file", e);
                        entry.saveFailure(context, Integer.toString(998));
                        return;
                    }
                }
                // Reached after a successful copy or when no copy was needed; an existing
                // attachment id skips the transfer.
                if (TextUtils.isEmpty(entry.getAttachmentId())) {
                    String errorMessage = getTypeFactory(entry).downloadToFile(context, entry.number, entry.getLocalPath(), entry.getMimeType(), null, entry);
                    // A result longer than three characters becomes the attachment id in data1,
                    // and the local file is renamed to the attachment path. Anything shorter is
                    // saved as the failure.
                    if (errorMessage.length() > 3) {
                        entry.extraData.put("data1", errorMessage);
                        StorageUtils.renameFile(entry.getLocalPath(), entry.getAttachmentUri());

                        entry.extraData.put("data2", "");
                        entry.errorMessage = "";
                        entry.processTimestamp = 0;
                        // The record is saved with data2 cleared before handleDownloadResult runs.
                        entry.saveToDatabase(context, false);
                        getTypeFactory(entry).handleDownloadResult(event, context);
                    } else {
                        entry.saveFailure(context, errorMessage);
                    }
                } else {
                    getTypeFactory(entry).handleDownloadResult(event, context);
                }
                break;
            default:
                // An existing attachment file skips the fetch; otherwise only status 200 from
                // downloadAttachment lets the event reach the type factory.
                if (new File(entry.getAttachmentUri()).exists()) {
                    getTypeFactory(entry).removeEvent(context, entry);
                } else {
                    int statusCode = downloadAttachment(context, entry);
                    if (statusCode == 200) {
                        getTypeFactory(entry).removeEvent(context, entry);
                    } else {
                        entry.saveFailure(context, Integer.toString(statusCode));
                    }
                }
                break;
        }
    }

    @Override
    public EventData getDefaultEvent() {
        return new FileEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new FileEntryRenderer();
    }

    @Override
    public EventData cloneEvent(EventData event) {
        return new FileEventData(event);
    }

    @Override
    public EventData fromCursor(Cursor cursor) {
        return new FileEventData(cursor);
    }


    @Override
    public ReplayEntry getRepository() {
        return new EmojiReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        FileEventData entity = (FileEventData) event;

        if (new File(entity.getAttachmentUri()).exists()) {
            getTypeFactory(entity).notifyEvent(context, event);
        } else {
            // A running download short-circuits the setting lookup. Otherwise the documents
            // setting is parsed as an int ordinal, and a non-numeric value throws
            // NumberFormatException.
            boolean shouldDownload = entity.isDownloading()
                    || isAutoDownloadAllowed(AutoDownloadPreference.typeFromOrdinal(Integer.parseInt(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store.settings
                    .get("settings_key_data_documents").value)));
            if (shouldDownload) {
                int statusCode = downloadAttachment(context, entity);
                if (statusCode == 200) {
                    getTypeFactory(entity).notifyEvent(context, event);
                } else {
                    entity.saveFailure(context, Integer.toString(statusCode));
                }
            } else {
                getTypeFactory(entity).notifyEvent(context, event);
            }
        }
    }

    /**
     * Blocks until the original is downloaded to the attachment path, using the id stored in data1
     * and passing the event along. The received size is added to transferredBytes, so retries
     * accumulate.
     */
    public final int downloadAttachment(Context context, FileEventData entity) {
        AttachmentDownloader downloader = new AttachmentDownloader(
            context, AttachmentDownloader.Type.ORIG, entity.getAttachmentUri(), entity.getData("data1"), entity);
        final AttachmentDownloader.DownloadResult response = downloader.downloadSync();
        entity.transferredBytes += response.size;
        return response.statusCode;
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return handler;
    }
}
