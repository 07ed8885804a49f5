/*
 * Uploads and deletes the voicemail greeting at the "/voicemail/greeting" path built by the
 * application state, and reports each outcome as a Status to the registered listener on the UI
 * thread. The Async variants start a plain Thread that runs the blocking method, so the blocking
 * methods belong off the main thread. Upload goes through UploadTask, whose runUpload does the
 * work directly instead of executing the AsyncTask. reset also triggers a background delete.
 */
package unique.packagename.voicemail.greeting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.attachment.AttachmentUploadTask.UploadResult;
import app.http.request.FastDeleteHttp;
import app.http.request.FastPostHttp;
import app.preferences.ui.GreetingCallback;
import app.preferences.ui.GreetingStatusRunnable;

import common.util.log.Logger;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;

public class GreetingManager {

    /**
     * Read once per notification in notifyStatus; when null, outcomes are dropped. It has to be a
     * GreetingCallback, since notifyStatus casts it.
     */
    public GreetingListener listener;

    public void uploadGreetingAsync(final File filePath, final ProgressDialog pBar) {
        new Thread() {
            public void run() {
                uploadGreeting(filePath, pBar);
            }
        }.start();
    }

    public final void uploadGreeting(File filePath, final ProgressDialog pBar) {
        List<AvatarManager.FilePart> data = new ArrayList<>(1);
        data.add(new AvatarManager.FilePart(filePath.getAbsolutePath(), "audio/wav", "datafile"));

        String destination = VippieApplication.getAppState().buildUrl("/voicemail/greeting");
        // runUpload works synchronously on the calling thread, so uploadGreeting returns only
        // after the status has been posted.
        UploadTask task = new UploadTask(filePath.getAbsolutePath(), destination, pBar);
        task.runUpload();
    }

    public void deleteGreetingAsync() {
        new Thread() {
            public void run() {
                deleteGreeting();
            }
        }.start();
    }

    public final void deleteGreeting() {

        // Starts from an empty response so the status check below still has an object to read when
        // execute throws.
        FastPostHttp.FullResponse response = FastPostHttp.FullResponse.empty();
        try {
            FastDeleteHttp fasthttp = new FastDeleteHttp();
            String url = VippieApplication.getAppState().buildUrl("/voicemail/greeting");
            response = fasthttp.execute(null, null, url, null);

        } catch (Exception e) {
            Logger.ErrorLogger.warn("GreetingManager error delete  ", e);
        }
        String operation = null;
        // Only HTTP 200 counts as success; any other status code reports DELETE_ERROR.
        if (response.statusCode == 200) {
            operation = "OK";
        }
        if ("OK".equals(operation)) {
            notifyStatus(Status.DELETE_OK);
        } else {
            notifyStatus(Status.DELETE_ERROR);
        }
    }

    public final void notifyStatus(Status status) {
        GreetingListener currentListener = listener;
        if (currentListener != null) {
            // The cast needs the listener to be a GreetingCallback whose voicemail view lives in
            // an Activity; the status is then posted to that Activity's UI thread through
            // GreetingStatusRunnable.
            GreetingCallback callback = (GreetingCallback) currentListener;
            ((Activity) callback.voicemail.getContext()).runOnUiThread(new GreetingStatusRunnable(callback, status));
        }
    }

    /**
     * Voicemail was switched off: the recorded greeting is deleted on the server (in the
     * background; the result reaches the listener as DELETE_OK or DELETE_ERROR).
     */
    public void reset() {
        deleteGreetingAsync();
    }

    public Uri getGreetingUri() {
        return Uri.parse(VippieApplication.getAppState().buildUrl("/voicemail/greeting"));
    }

    public enum Status {
        UPLOAD_OK,
        UPLOAD_ERROR,
        DELETE_OK,
        DELETE_ERROR
    }

    public interface GreetingListener {

    }


    public class UploadTask extends AsyncTask<Void, Void, UploadResult> {

        public String filePath;

        public UploadTask(String filePath, String url, ProgressDialog pBar) {
            this.filePath = filePath;
        }

        /**
         * Posts UPLOAD_OK only when the upload returned a result whose response string is exactly
         * "200"; an IOException or any other response posts UPLOAD_ERROR. Always returns null, so
         * callers learn the outcome only through the listener.
         */
        public UploadResult uploadFile() {
            UploadResult result = null;

            try {
                result = AvatarManager.upload(filePath, "audio/wav", "/voicemail/greeting");
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (result != null && result.response.equals("200")) {
                notifyStatus(GreetingManager.Status.UPLOAD_OK);
            } else {
                notifyStatus(GreetingManager.Status.UPLOAD_ERROR);
            }
            return null;
        }


        /**
         * Calls onPreExecute and the upload on the current thread rather than through execute, so
         * no AsyncTask background thread is involved on this path.
         */
        public UploadResult runUpload() {
            onPreExecute();
		    uploadFile();
		    return null;
        }

        @Override
        public UploadResult doInBackground(Void... params) {
            uploadFile();
            return null;
        }
    }

}
