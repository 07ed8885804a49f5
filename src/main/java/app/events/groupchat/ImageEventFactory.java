/*
 * Processes image attachment events along two paths. notifyEvent makes sure a thumbnail exists,
 * downloading one sized to half the screen if needed, and then either fetches the original or
 * forwards to the type factory; the original is fetched when the image auto-download setting and
 * the connection allow it. removeEvent switches on the event's state to upload the local file,
 * send the attachment to the recipient, or fall back to the same thumbnail-and-original path. Each
 * failed transfer is recorded with saveFailure and ends processing for that call.
 */
package app.events.groupchat;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import app.chat.reply.ImageReplayEntry;
import app.chat.reply.ReplayEntry;
import app.chat.rows.EventEntryRenderer;
import app.chat.rows.ImageAttachmentRow;

import event.parser.AttachmentBodyParser;
import event.parser.ImageAttachmentParser;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentDownloader;
import unique.packagename.events.data.EventData;
import unique.packagename.events.data.ImageAttachmentEventData;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.settings.preference.AutoDownloadPreference;
import unique.packagename.util.StorageUtils;

public class ImageEventFactory extends BaseEventFactory {

    /**
     * One parser instance is shared by all ImageEventFactory objects and is returned by
     * getHandler.
     */
    public static final ImageAttachmentParser imageHelper = new ImageAttachmentParser();

    /**
     * Fraction of the display size requested for thumbnails; at 0.5, a 1080 by 1920 display asks
     * for 540 by 960. The field is public and mutable, so a change affects later downloadThumbnail
     * calls on this instance.
     */
    public double scale = 0.5;

    @Override
    public EventData fromCursor(Cursor cr) {
        return new ImageAttachmentEventData(cr);
    }

    @Override
    public EventData getDefaultEvent() {
        return new ImageAttachmentEventData();
    }

    @Override
    public EventEntryRenderer getEntry(){
        return new ImageAttachmentRow();
    }

    @Override
    public AttachmentBodyParser getHandler() {
        return imageHelper;
    }

    @Override
    public EventData cloneEvent(EventData original) {
        return new ImageAttachmentEventData(original);
    }

    @Override
    public ReplayEntry getRepository() {
        return new ImageReplayEntry();
    }

    @Override
    public void notifyEvent(final Context context, final EventData event) {

        // The cast means this factory must only receive ImageAttachmentEventData; any other event
        // type throws ClassCastException.
        final ImageAttachmentEventData evImageAttachmentData = (ImageAttachmentEventData) event;
        final String thumbPath = evImageAttachmentData.getThumbnailPath();
        final File thumb = new File(thumbPath);

        if (thumb.exists()) {
            if (shouldAutoDownload(evImageAttachmentData)) {
                loadOriginal(context, evImageAttachmentData);
            } else {
                getTypeFactory(evImageAttachmentData).notifyEvent(context, event);
            }
            return;
        }

        // A status other than 200 is stored as the failure text, so 404 becomes "404", and the
        // event is not forwarded.
        int statusCode = downloadThumbnail(context, evImageAttachmentData);
        if (statusCode != 200) {
            evImageAttachmentData.saveFailure(context, Integer.toString(statusCode));
            return;
        }

        if (shouldAutoDownload(evImageAttachmentData)) {
            loadOriginal(context, evImageAttachmentData);
        } else {
            getTypeFactory(evImageAttachmentData).notifyEvent(context, event);
        }
    }

    /**
     * Returns true at once for an event already marked as downloading, so a transfer in progress
     * continues regardless of the network rule. Otherwise it parses the stored image setting, a
     * number string such as "1", into a preference type and asks isAutoDownloadAllowed. A missing
     * or non-numeric setting makes this throw.
     */
    public final boolean shouldAutoDownload(ImageAttachmentEventData event) {

        if (event.isDownloading()) {
            return true;
        }

        boolean autoDownloadAllowed;

        SettingsManagerImpl settingsManager = (SettingsManagerImpl)VippieApplication.getSettingsProvider();
        String autoDownloadValue = settingsManager.store.settings.get("settings_key_data_images").value;

        AutoDownloadPreference.Type downloadType = AutoDownloadPreference.typeFromOrdinal(Integer.parseInt(autoDownloadValue));
        autoDownloadAllowed = isAutoDownloadAllowed(downloadType);
        return autoDownloadAllowed;
    }

    /**
     * Skips the network when the original is already on disk and forwards straight away. Otherwise
     * it downloads synchronously into getFilePath with data1 as the source key, adds the received
     * bytes to transferredBytes, and forwards only on status 200; any other code is saved as the
     * failure.
     */
    public final void loadOriginal(Context context, ImageAttachmentEventData evImageAttachmentData) {

        File imageFile = new File(evImageAttachmentData.getFilePath());
        if (imageFile.exists()) {
            getTypeFactory(evImageAttachmentData).notifyEvent(context, evImageAttachmentData);
        } else {
            AttachmentDownloader downloader1 = new AttachmentDownloader(context, AttachmentDownloader.Type.ORIG,
                                                                        evImageAttachmentData.getFilePath(),
                                                                        evImageAttachmentData.getData("data1"),
                                                                        evImageAttachmentData);
            AttachmentDownloader.DownloadResult downloadResult = downloader1.downloadSync();
            evImageAttachmentData.transferredBytes += downloadResult.size;
            int statusCode1 = downloadResult.statusCode;
            if (statusCode1 == 200) {
                getTypeFactory(evImageAttachmentData).notifyEvent(context, evImageAttachmentData);
            } else {
                evImageAttachmentData.saveFailure(context, Integer.toString(statusCode1));
            }
        }
    }

    /**
     * Requests a thumbnail scaled by the scale field from the default display size and writes it
     * to getThumbnailPath. The sizes are truncated to int, so 0.5 of a width of 721 gives 360. The
     * call blocks and returns the raw status code after counting the received bytes.
     */
    public final int downloadThumbnail(Context context, ImageAttachmentEventData evImageAttachmentData) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        AttachmentDownloader downloader = new AttachmentDownloader(context, AttachmentDownloader.Type.THUMB,
                                                                   evImageAttachmentData.getThumbnailPath(),
                                                                   evImageAttachmentData.getData("data1"),
                                                                   (int) (display.getWidth() * scale),
                                                                   (int) (display.getHeight() * scale),
                                                                   evImageAttachmentData);
        AttachmentDownloader.DownloadResult downloadResult = downloader.downloadSync();
        evImageAttachmentData.transferredBytes += downloadResult.size;
        return downloadResult.statusCode;
    }

    @Override
    public void removeEvent(Context context, EventData data) {
        final ImageAttachmentEventData evImageAttachmentData = (ImageAttachmentEventData) data;

        // Each branch either completes one transfer step or saves a failure, and the saved state
        // decides which branch runs on the next call.
        switch (evImageAttachmentData.state) {
            case -2:
                getTypeFactory(evImageAttachmentData).removeEvent(context, evImageAttachmentData);
                break;
            case -1:
                // Without an attachment id there is nothing to send yet. The event is reset to
                // state 0 and saved with its error cleared, which routes the next call into the
                // upload branch.
                if (TextUtils.isEmpty(evImageAttachmentData.getAttachmentId())) {
                    evImageAttachmentData.state = 0;
                    evImageAttachmentData.errorMessage = "";
                    evImageAttachmentData.processTimestamp = 0L;
                    evImageAttachmentData.saveToDatabase(context, false);
                } else {
                    // With an id, the attachment is sent to the event's number; only a 200 reply
                    // moves on to handleDownloadResult.
                    int statusCode = getTypeFactory(evImageAttachmentData).sendAttachment(context,
                                                                                          evImageAttachmentData.getAttachmentId(),
                                                                                          evImageAttachmentData.number);
                    if (statusCode == 200) {
                        getTypeFactory(evImageAttachmentData).handleDownloadResult(evImageAttachmentData, context);
                    } else {
                        evImageAttachmentData.saveFailure(context, String.valueOf(statusCode));
                    }
                }
                break;
            case 0:
                if (TextUtils.isEmpty(evImageAttachmentData.getAttachmentId())) {
                    // Uploads the local file and its thumbnail for the event's number with the
                    // event's mime type; the returned text decides the outcome below.
                    String errors = getTypeFactory(evImageAttachmentData).downloadToFile(context,
                                                                                         evImageAttachmentData.number,
                                                                                         evImageAttachmentData.getLocalPath(),
                                                                                         evImageAttachmentData.getMimeType(),
                                                                                         evImageAttachmentData.getLocalThumbPath(),
                                                                                         evImageAttachmentData);
                    // A response longer than three characters counts as success and is kept under
                    // data1, the key the thumbnail and original downloads pass to
                    // AttachmentDownloader. The local files are then renamed to their final paths,
                    // and the event is saved before handleDownloadResult runs. A response of three
                    // characters or fewer, such as "500", is saved as the failure.
                    if (errors.length() > 3) {
                        evImageAttachmentData.extraData.put("data1", errors);
                        StorageUtils.renameFile(evImageAttachmentData.getLocalThumbPath(), evImageAttachmentData.getThumbnailPath());
                        StorageUtils.renameFile(evImageAttachmentData.getLocalPath(), evImageAttachmentData.getFilePath());
                        evImageAttachmentData.extraData.put("data2", "");
                        evImageAttachmentData.errorMessage = "";
                        evImageAttachmentData.processTimestamp = 0L;
                        evImageAttachmentData.saveToDatabase(context, false);
                        getTypeFactory(evImageAttachmentData).handleDownloadResult(evImageAttachmentData, context);
                    } else {
                        evImageAttachmentData.saveFailure(context, errors);
                    }
                } else {
                    getTypeFactory(evImageAttachmentData).handleDownloadResult(evImageAttachmentData, context);
                }
                break;
            default:
                // Any other state repeats the notifyEvent path but forwards with removeEvent. When
                // the thumbnail already exists, the forward happens first and the original may
                // still be fetched afterwards; that fetch forwards again through notifyEvent
                // inside loadOriginal.
                File thumb = new File(evImageAttachmentData.getThumbnailPath());
                if (thumb.exists()) {
                    getTypeFactory(evImageAttachmentData).removeEvent(context, evImageAttachmentData);
                    if (shouldAutoDownload(evImageAttachmentData)) {
                        loadOriginal(context, evImageAttachmentData);
                    }
                } else {
                    int statusCode = downloadThumbnail(context, evImageAttachmentData);
                    if (statusCode == 200) {
                        if (shouldAutoDownload(evImageAttachmentData)) {
                            loadOriginal(context, evImageAttachmentData);
                        } else {
                            getTypeFactory(evImageAttachmentData).removeEvent(context, evImageAttachmentData);
                        }
                    } else {
                        evImageAttachmentData.saveFailure(context, Integer.toString(statusCode));
                    }
                }
                break;
        }
    }
}
