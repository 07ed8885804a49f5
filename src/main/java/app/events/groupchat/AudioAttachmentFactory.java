/*
 * Creates and processes audio attachment events. removeEvent branches on the event's state. State
 * -1 resets the event to state 0 or resends an existing attachment. State 0 passes the local file
 * to downloadToFile when no attachment id exists yet. Any other state makes sure the file is
 * present before handing the event to the type factory. notifyEvent fetches a missing file only
 * when a download is already running or the audio auto-download setting allows it, and it
 * delegates to the type factory unless that fetch fails.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;

import app.chat.reply.AudioReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.AudioAttachmentItem;
import app.chat.rows.EventEntryRenderer;
import event.parser.AttachmentBodyParser;
import event.parser.AudioAttachmentParser;
import unique.packagename.VippieApplication;
import unique.packagename.events.data.AudioAttachmentEventData;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

/**
 * Event factory for audio attachment events (AudioAttachmentEventData objects).
 */
public class AudioAttachmentFactory extends BaseEventFactory {

    /**
     * A single parser, shared by every instance and returned by getHandler.
     */
    public static final AudioAttachmentParser handler = new AudioAttachmentParser();

    @Override
    public void removeEvent(Context context, EventData event) {
        ImageAttachmentEventData entry = (ImageAttachmentEventData) event;

        switch (entry.state) {
            case -1:
                // Without an attachment id the event is put back to state 0 with its error and
                // process time cleared, so a later call takes the state 0 branch.
                if (TextUtils.isEmpty(entry.getAttachmentId())) {
                    entry.state = 0;
                    entry.errorMessage = "";
                    entry.processTimestamp = 0;
                    entry.saveToDatabase(context, false);
                } else {
                    int status = getTypeFactory(event).sendAttachment(context, entry.getAttachmentId(), entry.number);
                    // Only status 200 counts as sent; any other code is stored as the failure
                    // text.
                    if (status == 200) {
                        getTypeFactory(event).handleDownloadResult(entry, context);
                    } else {
                        entry.saveFailure(context, String.valueOf(status));
                    }
                }
                break;
            case 0:
                if (TextUtils.isEmpty(entry.getAttachmentId())) {
                    String errorMessage = getTypeFactory(event).downloadToFile(context, entry.number, entry.getLocalPath(), entry.getMimeType(), null, entry);
                    // The returned string is kept as the new attachment id only when it is longer
                    // than three characters. A result of three characters or fewer is saved as the
                    // failure instead.
                    if (errorMessage.length() > 3) {
                        entry.extraData.put("data1", errorMessage);
                        // The file moves from its local path to its final path only after an id
                        // was returned, so a failed transfer leaves it at the local path.
                        StorageUtils.renameFile(entry.getLocalPath(), entry.getFilePath());

                        entry.extraData.put("data2", "");
                        entry.errorMessage = "";
                        entry.processTimestamp = 0;
                        // The record is saved with the new id in data1 and data2 cleared before
                        // handleDownloadResult runs.
                        entry.saveToDatabase(context, false);
                        getTypeFactory(event).handleDownloadResult(entry, context);
                    } else {
                        entry.saveFailure(context, errorMessage);
                    }
                } else {
                    getTypeFactory(event).handleDownloadResult(entry, context);
                }
                break;
            default:
                // An existing file skips the fetch; otherwise downloadOriginal must return 200
                // before the type factory's removeEvent is called.
                if (new File(entry.getFilePath()).exists()) {
                    getTypeFactory(event).removeEvent(context, entry);
                } else {
                    int statusCode = downloadOriginal(context, entry);
                    if (statusCode == 200) {
                        getTypeFactory(event).removeEvent(context, entry);
                    } else {
                        entry.saveFailure(context, Integer.toString(statusCode));
                    }
                }
                break;
        }
    }

    @Override
    public EventData getDefaultEvent() {
        return new AudioAttachmentEventData();
    }

    @Override
    public EventEntryRenderer getEntry() {
        return new AudioAttachmentItem();
    }

    @Override
    public EventData cloneEvent(EventData event) {
        return new AudioAttachmentEventData(event);
    }

    @Override
    public EventData fromCursor(Cursor cursor) {
        return new AudioAttachmentEventData(cursor);
    }

    @Override
    public ReplayEntry getRepository() {
        return new AudioReplayEntry();
    }

    @Override
    public void notifyEvent(Context context, EventData event) {
        AudioAttachmentEventData entry = (AudioAttachmentEventData) event;

        if (new File(entry.getFilePath()).exists()) {
            getTypeFactory(entry).notifyEvent(context, event);
        } else {
            // isDownloading short-circuits the check, so the audio setting is read only when no
            // download is running. The stored value is parsed as an int ordinal, and a non-numeric
            // value throws NumberFormatException.
            boolean shouldDownload = entry.isDownloading()
                    || isAutoDownloadAllowed(AutoDownloadPreference.typeFromOrdinal(Integer.parseInt(((SettingsManagerImpl) VippieApplication.getSettingsProvider()).store.settings
                    .get("settings_key_data_audio").value)));
            if (shouldDownload) {
                int statusCode = downloadOriginal(context, entry);
                if (statusCode == 200) {
                    getTypeFactory(entry).notifyEvent(context, event);
                } else {
                    entry.saveFailure(context, Integer.toString(statusCode));
                }
            } else {
                getTypeFactory(entry).notifyEvent(context, event);
            }
        }
    }


    @Override
    public AttachmentBodyParser getHandler() {
        return handler;
    }
}
