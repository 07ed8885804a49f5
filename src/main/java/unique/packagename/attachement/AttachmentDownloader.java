/*
 * Downloads an attachment over HTTP with OkHttp, saves the body to storage and posts Progress
 * events for each chunk read plus a final success or failure report. A null type selects a form
 * POST to download.ashx with optional size limits. A non-null type selects a GET of the original
 * or the thumbnail under /attachment. It runs either as an AsyncTask (doInBackground calls
 * download, publishProgress feeds onProgressUpdate, and onPostExecute reports the result) or on
 * the calling thread through downloadSync, where mode SYNC makes saveResponse report progress
 * directly. saveResponse records a failed save in saveFailed, which download reads to turn a 200
 * into status -1.
 */
package unique.packagename.attachement;

import app.util.AppUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import app.util3.DateFormatter;
import app.policy.db.SqlPolicyStore;
import app.attachment.AttachmentProgressReport;
import app.events.groupchat.EventFactoryRegistry;
import app.preferences.SettingsProvider;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import unique.packagename.VippieApplication;
import unique.packagename.events.data.EventData;
import unique.packagename.events.factory.IEventFactory;
import unique.packagename.features.policies.Policy;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;

public class AttachmentDownloader extends AsyncTask<Void, Pair<Long, Long>, AttachmentDownloader.DownloadResult> {
    public enum Mode {
        SYNC, ASYNC
    }

    public enum Type {
        ORIG(""),
        THUMB("/thumbnail");

        Type(String subpath) {
            this.subpath = subpath;
        }

        /**
         * This is appended right after /attachment. ORIG gives /attachment/<id> and THUMB gives
         * /attachment/thumbnail/<id>.
         */
        public String subpath;
    }

    public Context context;
    /**
     * When null, download uses buildDownloadRequest with width and height, and getSizeType reports
     * THUMBNAIL.
     */
    public Type type = null;
    public String path;
    public String attachmentId;
    public EventData event;
    /**
     * width and height are only used on the null-type route, and are sent only when both are
     * positive.
     */
    public int width = 0;
    public int height = 0;
    /**
     * Decides whether saveResponse calls reportProgress itself (SYNC) or goes through
     * publishProgress (ASYNC).
     */
    public Mode mode = Mode.ASYNC;
    /**
     * This is reset at the start of each download and set only by saveResponse's catch block.
     */
    private boolean saveFailed = false;

    /**
     * A statusCode of -1 means an IOException or IllegalArgumentException was thrown before any
     * status was read, or the body of a 200 response could not be saved.
     */
    public static class DownloadResult {
        public final Integer statusCode;
        public final long size;

        public DownloadResult(int statusCode, long size) {
            this.statusCode = statusCode;
            this.size = size;
        }
    }

    public AttachmentDownloader(Context context, Type type, String path, String attachmentId, int width, int height, EventData event) {
        this.context = context;
        this.type = type;
        this.path = path;
        this.attachmentId = attachmentId;
        this.width = width;
        this.height = height;
        this.event = event;
    }

    public AttachmentDownloader(Context context, Type type, String path, String attachmentId, EventData event) {
        this.context = context;
        this.type = type;
        this.path = path;
        this.attachmentId = attachmentId;
        this.event = event;
    }

    /**
     * Posts nothing without an event or a result. A 200 becomes a success report carrying the
     * saved size. Any other code, including -1, becomes a failure report carrying the code as
     * text, for example "404".
     */
    public void reportResult(DownloadResult downloadResult) {
        if (event != null && downloadResult != null) {
            Progress progress;
            // statusCode is an Integer, so the comparison uses equals and not ==.
            if (downloadResult.statusCode.equals(200))
                progress = AttachmentProgressReport.successReport(getSizeType(), event, downloadResult.size);
            else
                progress = AttachmentProgressReport.failureReport(getSizeType(), event, downloadResult.statusCode.toString());
            progress.postEvent();
        }
    }

    public final Progress.AttachmentSizeType getSizeType() {
        // A null type, meaning the download.ashx route, is always reported as THUMBNAIL.
        boolean fullSize = type != null && type.equals(Type.ORIG);
        return fullSize ? Progress.AttachmentSizeType.FULL : Progress.AttachmentSizeType.THUMBNAIL;
    }

    /**
     * This blocks the calling thread for the whole transfer. The mode is set to SYNC before
     * anything runs so that progress bypasses publishProgress. onPreExecute is called by hand to
     * keep the same order of steps as an executed task.
     */
    public DownloadResult downloadSync() {
        this.mode = Mode.SYNC;
        onPreExecute();
        DownloadResult result = download();
        reportResult(result);
        return result;
    }

    @Override
    public DownloadResult doInBackground(Void... params) {
        return download();
    }

    @Override
    public void onPostExecute(DownloadResult downloadResult) {
        reportResult(downloadResult);
    }

    @Override
    public void onProgressUpdate(Pair<Long, Long>... values) {
        reportProgress(values);
    }

    /**
     * Only the first pair is read; each caller passes exactly one.
     */
    public void reportProgress(Pair<Long, Long>... values) {
        if (event != null) {
            Progress progress = Progress.create(getSizeType(), event, values[0].first, values[0].second);
            progress.postEvent();
        }
    }

    public DownloadResult download() {
        // Only IOException and IllegalArgumentException are turned into status -1. Any other
        // exception propagates to the caller.
        DownloadResult downloadResult = null;
        try {
            OkHttpClient client = new OkHttpClient();

            String startMessage = "start downloading attachment id:" + this.attachmentId + " path:" + path;
            Request request = null;
            if (type == null) {
                request = buildDownloadRequest(attachmentId, width, height);
            } else {
                request = buildAttachmentRequest(type, attachmentId);
            }

            Call call = client.newCall(request);
            Response response = call.execute();
            try {
                String resultMessage = "downloaded attachment id:" + this.attachmentId + " with response:" + response.code();

                long size = 0;
                // Cleared so that a failed save from an earlier run on this object does not mark
                // this one as failed.
                saveFailed = false;
                if (response.code() == 200) {
                    size = saveResponse(context, path, response);
                }

                // For example, a 200 whose save threw gives (-1, 0), a good 200 gives (200,
                // reported length) and a 404 gives (404, 0) with no save attempted.
                downloadResult = new DownloadResult(saveFailed ? -1 : response.code(), size);
            } finally {
                // Closing releases the connection even when saving does not complete normally.
                response.close();
            }
        } catch (IOException e) {
            Log.e("AttachmentDownloader", "", e);
            downloadResult = new DownloadResult(-1, 0);
        } catch (IllegalArgumentException ex) {
            Log.e("AttachmentDownloader", "", ex);
            downloadResult = new DownloadResult(-1, 0);
        }

        return downloadResult;
    }

    /**
     * Writes the body to a timestamp-named file, then renames it to path. Returns the length the
     * body reports, not the bytes copied. On any Throwable the streams are closed, the partial file
     * is deleted and the download is marked failed, so it is reported with status -1.
     */
    public final long saveResponse(Context context, String path, Response response) {
        // The time is captured once, so the temporary file and the later rename source resolve to
        // the same second-resolution name.
        Calendar now = Calendar.getInstance();
        DateFormatter format = new DateFormatter("yyyyddMMHHmmss");
        boolean successfullyPublished = false;
        StorageUtils.StorageType type = StorageUtils.StorageType.HIDDEN;

        //publish media file to phone album

        if (event != null &&
                (event.subType == 2 || event.subType == 3
                        || event.subType == 4 || event.subType == 6)
                && event.isIncoming() && this.type != null && this.type.equals(Type.ORIG))
        {
            // Only incoming, original-size events of these subtypes are considered for publishing.
            // The policy is looked up by the user part of the event's SIP URI, with the second
            // argument chosen by the event type.
            Policy policy;
            if (event.getType() == 4) {
                SqlPolicyStore policyStorage = new SqlPolicyStore();
                policy = policyStorage.queryPolicy(event.toSipFormattedUri().getUser(), 1);
            } else {
                SqlPolicyStore policyStorage = new SqlPolicyStore();
                policy = policyStorage.queryPolicy(event.toSipFormattedUri().getUser(), 0);
            }
            // A policy with custom notification enabled decides by its own saveIncomingMedia.
            // Otherwise the global save-media setting decides.
            successfullyPublished = policy.enableCustomNotification ? policy.saveIncomingMedia : ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).isSaveMedia();
            if (successfullyPublished) {
                type = StorageUtils.StorageType.PUBLIC;
                // Keeps only the file name and moves the target into the public attachments
                // directory, for example ".../a/pic.jpg" becomes the public attachments path plus
                // "pic.jpg". The event's low flag bit is set, its error and process timestamp are
                // cleared, and it is saved before the body is written.
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                path = StorageUtils.resolvePath("attachments/", type) + fileName;
                event.flags |= 1;
                event.errorMessage = "";
                event.processTimestamp = 0;
                event.saveToDatabase(context, false);
            }
        }

        File file = new File(StorageUtils.resolvePath("attachments/", type) + format.format(now.getTime()));
        long totalBytes = 0;
        FileOutputStream fos = null;
        InputStream is = null;

        try {
            fos = new FileOutputStream(file);
            is = response.body().byteStream();
            long current = 0;
            // This is the length the body declares. OkHttp reports -1 when it is unknown, and this
            // value is both returned and used as the progress total.
            totalBytes = response.body().contentLength();
            // One progress event is emitted per read into this 50 KB buffer.
            byte[] buffer = new byte[50 * 1024];
            while (true) {
                int bytesCount = is.read(buffer);
                if (bytesCount == -1) {
                    break;
                }
                fos.write(buffer, 0, bytesCount);
                current += bytesCount;

                Pair<Long, Long> progress = new Pair<Long, Long>(current, totalBytes);

                // publishProgress delivers only while running as an executed AsyncTask, so
                // synchronous mode reports progress on the current thread.
                if (mode == Mode.SYNC) {
                    reportProgress(progress);
                } else {
                    publishProgress(progress);
                }
            }

            // Both streams are closed before the rename so that the written data is complete under
            // the new name.
            fos.close();
            is.close();

            File toName = new File(StorageUtils.resolvePath("attachments/", type) + format.format(now.getTime()));
            // A rename is attempted only if the temporary file exists. A false result here does
            // not set saveFailed.
            boolean renamed = toName.exists() && toName.renameTo(new File(path));

            // The media scan runs only for published files that were renamed. It uses a copy of
            // the event made by the factory registered for the event's type and subtype; with no
            // factory, nothing is scanned.
            if (renamed && successfullyPublished) {
                //scan attachment to be available in phone album
                IEventFactory factory = EventFactoryRegistry.getFactory(event.getType(), event.subType);
                if (factory != null) {
                    EventData publishEvent = factory.cloneEvent(event);
                    StorageUtils.scanAttachment(context, publishEvent);
                }
            }
        } catch (Throwable th) {
            // Catching Throwable also covers errors such as running out of memory. The partial
            // file is removed and the download reports -1.
            Log.e("AttachmentDownloader", "AttachmentManager error downloading file", th);
            saveFailed = true;
            closeQuietly(fos);
            closeQuietly(is);
            if (file.exists()) file.delete();
        }
        return totalBytes;
    }

    /**
     * Close failures are swallowed so that cleanup in the catch block continues to the file
     * delete.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    public final Request buildAttachmentRequest(Type type, String attachmentId) {
        // For example, this builds buildUrl("/attachment") + "/thumbnail" + "/" + id for a
        // thumbnail.
        StringBuilder uri = new StringBuilder(VippieApplication.getAppState().buildUrl("/attachment"));
        uri.append(type.subpath); // thumb/or nothing for full
        uri.append("/");
        uri.append(attachmentId);

        final SettingsManagerImpl settings = SettingsManagerImpl.getInstance();
        // Basic authentication encodes "user:password" in Base64. NO_WRAP keeps a newline out of
        // the header value.
        String authorization = String.format("%s:%s", settings.getUserName(), settings.getPassword());
        Request.Builder requestBuilder = new Request.Builder().url(uri.toString());
        requestBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
        requestBuilder.addHeader("User-Agent", AppUtils.getUserAgentInfo());

        return requestBuilder.build();
    }

    /**
     * POSTs a form with id and l (the user name). w and h are added only when both are positive,
     * for example 320 and 240. Sends the user's credentials, as buildAttachmentRequest does.
     */
    public final Request buildDownloadRequest(String id, final int maxWidth, final int maxHeight) {
        SettingsProvider sp = VippieApplication.getSettingsProvider();
        FormBody.Builder formBuilder = new FormBody.Builder().add("id", id).add("l", ((SettingsManagerImpl)sp).getUserName());

        // Both limits must be positive; for example, 320 by 0 sends neither w nor h.
        if (maxWidth > 0 && maxHeight > 0) {
            formBuilder.add("w", String.valueOf(maxWidth));
            formBuilder.add("h", String.valueOf(maxHeight));
        }

        Request.Builder requestBuilder = new Request.Builder().url(VippieApplication.getAppState().buildUrl("/download.ashx"));
        String authorization = String.format("%s:%s", ((SettingsManagerImpl)sp).getUserName(), ((SettingsManagerImpl)sp).getPassword());
        requestBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(authorization.getBytes(), Base64.NO_WRAP));
        requestBuilder.addHeader("User-Agent", AppUtils.getUserAgentInfo());
        requestBuilder.post(formBuilder.build());
        return requestBuilder.build();

	}
}
