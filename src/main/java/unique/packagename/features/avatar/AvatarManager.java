package unique.packagename.features.avatar;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.attachment.AttachmentUploadTask.UploadResult;
import app.http.request.BytesHttpRequestTask;
import app.http.request.HttpRequestTask;
import app.sip.manager.SipClient;
import app.ui.VippieDatabase;
import app.util.AppUtils;

import common.util.log.Logger;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import unique.packagename.VippieApplication;
import unique.packagename.http.HttpActionResponse;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

/**
 * The own avatar and avatar transfers: the local copy lives in avatars/&lt;login&gt;av.jpg, the
 * known avatars are rows of vippie_avatars, and uploads go to the backend as multipart posts.
 * Avatars and video avatars of users and groups are served at /avatar/&lt;kind&gt;/&lt;id&gt;
 * (kind "image" or "video", thumbnails at /avatar/&lt;kind&gt;/thumbnail/&lt;id&gt;). As a SIP
 * client listener it restores the own avatar after the first registration of an account.
 */
public class AvatarManager implements SipClient.SipClientListener {

    public static AvatarManager instance;

    /**
     * The shared app database that holds the vippie_avatars table.
     */
    public SQLiteDatabase database;

    /**
     * One uploaded file: its path, its content type and the name of its form field.
     */
    public static class FilePart {
        public final String path;
        public final String mimeType;
        public final String field;

        public FilePart(String path, String mimeType, String field) {
            this.path = path;
            this.mimeType = mimeType;
            this.field = field;
        }
    }

    /**
     * Which picture of an avatar is downloaded: the full-size one or its thumbnail.
     */
    public enum AvatarType {
        FULL_SIZE,
        THUMBNAIL
    }

    public AvatarManager() {
        VippieDatabase.openDatabase(VippieApplication.appContext);
        database = VippieDatabase.sharedDatabase;
    }

    public static AvatarManager getInstance() {
        synchronized (AvatarManager.class) {
            if (instance == null) {
                instance = new AvatarManager();
            }
            return instance;
        }
    }

    /**
     * Path of the own avatar's local copy.
     */
    public String getAvatarUri() {
        String login = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
        return StorageUtils.getHiddenFilePath("avatars/") + login + "av.jpg";
    }

    /**
     * Path of the local avatar file of a user or file id, where downloadAvatar puts it.
     */
    public static String getAvatarFile(String name) {
        return StorageUtils.getHiddenFilePath("avatars/") + name + ".jpg";
    }

    /**
     * Writes the own avatar's local copy as JPEG.
     */
    public void saveAvatar(Bitmap bitmap) {
        File file = new File(getAvatarUri());
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.ErrorLogger.error("AvatarManager: cannot save avatar", e);
        }
    }

    /**
     * Removes the own avatar's row and its local copy.
     */
    public void removeAvatar() {
        String login = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
        if (database != null) {
            database.delete("vippie_avatars", "vippie_login = ? COLLATE NOCASE ", new String[]{login});
        }
        new File(getAvatarUri()).delete();
    }

    /**
     * Uploads the image at path as the own avatar (AvatarAction "add"). Blocking. Returns the
     * server's reply, the new avatar date; "" when the request failed.
     */
    public static String encodeImage(String path) throws IOException {
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        java.io.FileInputStream in = new java.io.FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        String login = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
        AvatarAction action = AvatarAction.createAction(login, VippieApplication.appContext);
        action.actionType = AvatarAction.TYPE.add;
        action.avatarData = data;

        HttpActionResponse response = new HttpRequestTask(VippieApplication.appContext).doInBackground(action);
        if (response.getStatus() == HttpActionResponse.Status.OK && response.getValues() != null
                && response.getValues()[0] != null) {
            return response.getValues()[0].trim();
        }
        return "";
    }

    /**
     * Posts the file as multipart field "datafile" to urlPath on the backend, with the user's
     * credentials. Blocking. The result's response is the reply body, or the HTTP status code when
     * the body is empty.
     */
    public static UploadResult upload(String path, String mimeType, String urlPath) throws IOException {
        FilePart part = new FilePart(path, mimeType, "datafile");
        File file = new File(part.path);
        SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(part.field, file.getName(),
                        RequestBody.create(MediaType.parse(part.mimeType), file))
                .build();
        Request request = new Request.Builder()
                .url(VippieApplication.getAppState().buildUrl(urlPath))
                .header("Authorization", Credentials.basic(settings.getUserName(), settings.getPassword()))
                .header("User-Agent", AppUtils.getUserAgentInfo())
                .post(body)
                .build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        Response response = client.newCall(request).execute();
        try {
            String text = response.body() != null ? response.body().string() : "";
            if (text.isEmpty()) {
                text = String.valueOf(response.code());
            }
            Logger.ErrorLogger.debug("AvatarManager: upload to " + urlPath + ": " + text);
            return new UploadResult(text, file.length());
        } finally {
            response.close();
        }
    }

    /**
     * Downloads the avatar of a user (AvatarAction "get") into avatars/&lt;login&gt;.jpg, where
     * FoundUser.loadAvatar reads it. Blocking. False when the request failed or there is none.
     */
    public boolean downloadAvatar(String login) {
        return downloadAvatarTo(login, StorageUtils.getHiddenFilePath("avatars/"));
    }

    /**
     * Like downloadAvatar, into temp/&lt;login&gt;.jpg for users shown in search results
     * (FoundUser.loadTempAvatar).
     */
    public boolean downloadTempAvatar(String login) {
        return downloadAvatarTo(login, StorageUtils.getHiddenFilePath("temp/"));
    }

    public static boolean downloadAvatarTo(String login, String dir) {
        HttpRequestTask task = new BytesHttpRequestTask(VippieApplication.appContext);
        task.onPreExecute();
        HttpActionResponse response = task.doInBackground(AvatarAction.createAction(login, VippieApplication.appContext));
        Object data = response.getData();
        // 404 comes back OK with no data, and three bytes or fewer count as no avatar.
        if (response.getStatus() != HttpActionResponse.Status.OK || !(data instanceof byte[])
                || ((byte[]) data).length <= 3) {
            return false;
        }
        File file = new File(dir + login + ".jpg");
        file.getParentFile().mkdirs();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write((byte[]) data);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Logger.ErrorLogger.error("AvatarManager: cannot save avatar of " + login, e);
            return false;
        }
    }

    /**
     * The server path of an avatar picture, e.g. /avatar/image/42 or /avatar/video/thumbnail/42.
     */
    public static String getAvatarPath(String id, AvatarType type, String kind) {
        return "/avatar/" + kind + (type == AvatarType.THUMBNAIL ? "/thumbnail/" : "/") + id;
    }

    /**
     * URL of the full-size avatar image of a user or group, for the image loader.
     */
    public static String getAvatarUrl(String id) {
        return VippieApplication.getAppState().buildUrl(getAvatarPath(id, AvatarType.FULL_SIZE, "image"));
    }

    /**
     * Local copy of a group's or user's video avatar.
     */
    public static String getVideoPath(String id) {
        return StorageUtils.getHiddenFilePath("avatars/") + id + ".mp4";
    }

    /**
     * Local copy of the thumbnail of a video avatar.
     */
    public static String getVideoThumbnailPath(String id) {
        return StorageUtils.getHiddenFilePath("avatars/") + id + "_video.jpg";
    }

    /**
     * Where a downloaded avatar picture is kept: images in avatars/&lt;id&gt;.jpg (thumbnails
     * avatars/&lt;id&gt;_thumb.jpg), videos at getVideoPath / getVideoThumbnailPath.
     */
    public static String getLocalPath(String id, AvatarType type, String kind) {
        if ("video".equals(kind)) {
            return type == AvatarType.THUMBNAIL ? getVideoThumbnailPath(id) : getVideoPath(id);
        }
        return type == AvatarType.THUMBNAIL ? StorageUtils.getHiddenFilePath("avatars/") + id + "_thumb.jpg" : getAvatarFile(id);
    }

    /**
     * Downloads an avatar picture (kind "image" or "video") of a user or group into its local
     * path. Blocking. Returns 2 when it was stored, otherwise the HTTP status (404: the server has
     * none) or 0 when the request could not be made.
     */
    public int downloadAvatar(String id, AvatarType type, String kind) {
        return fetch(id, type, kind, false);
    }

    /**
     * Like downloadAvatar for an image, but returns 2 only when the local copy changed (new, other
     * content, or removed because the server has none any more) and 1 when it stayed the same.
     */
    public int download(String id, AvatarType type) {
        return fetch(id, type, "image", true);
    }

    /**
     * Downloads a video avatar and its thumbnail. Blocking. 2 when both were stored, otherwise
     * the status of the part that failed, as downloadAvatar gives it.
     */
    public int downloadVideo(String id) {
        int status = downloadAvatar(id, AvatarType.FULL_SIZE, "video");
        if (status != 2) {
            return status;
        }
        return downloadAvatar(id, AvatarType.THUMBNAIL, "video");
    }

    /**
     * Downloads the avatar image again; when it changed, the image loader's cached copy is dropped
     * so the new one shows.
     */
    public void refreshAvatar(String id, AvatarType type) {
        if (download(id, type) == 2) {
            AppImageLoader.getInstance().deleteCachedPhoto(getLocalPath(id, type, "image"));
            AppImageLoader.getInstance().deleteCachedPhoto(getAvatarUrl(id));
        }
    }

    public static int fetch(String id, AvatarType type, String kind, boolean onlyChanges) {
        File file = new File(getLocalPath(id, type, kind));
        SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        try {
            Request request = new Request.Builder()
                    .url(VippieApplication.getAppState().buildUrl(getAvatarPath(id, type, kind)))
                    .header("Authorization", Credentials.basic(settings.getUserName(), settings.getPassword()))
                    .header("User-Agent", AppUtils.getUserAgentInfo())
                    .build();
            Response response = newClient().newCall(request).execute();
            try {
                if (response.code() == 404 && onlyChanges) {
                    return file.delete() ? 2 : 1;
                }
                if (!response.isSuccessful() || response.body() == null) {
                    return response.code();
                }
                byte[] data = response.body().bytes();
                if (onlyChanges && file.exists() && Arrays.equals(data, readFile(file))) {
                    return 1;
                }
                writeFile(file, data);
                return 2;
            } finally {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            Logger.ErrorLogger.error("AvatarManager: cannot download " + kind + " avatar of " + id, e);
            return 0;
        }
    }

    /**
     * Uploads a group's avatar (mimeType image/...) or video avatar (video/..., with its thumbnail)
     * as a multipart post to /gch.ashx: gm setAvatar or setVideo, pm the JSON parameters
     * (id, dn, mid), the file as "datafile" and the thumbnail as "thumbfile". Blocking. Returns
     * the server's reply, JSON with "mid" and the new "at" (avatar) or "vt" (video) date; "" when
     * the upload failed.
     */
    public static String uploadAvatar(String path, String thumbPath, String json, String mimeType) {
        SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        File file = new File(path);
        MultipartBody.Builder body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("gm", mimeType.startsWith("video/") ? "setVideo" : "setAvatar")
                .addFormDataPart("pm", json)
                .addFormDataPart("datafile", file.getName(), RequestBody.create(MediaType.parse(mimeType), file));
        if (thumbPath != null) {
            File thumb = new File(thumbPath);
            body.addFormDataPart("thumbfile", thumb.getName(), RequestBody.create(MediaType.parse("image/jpeg"), thumb));
        }
        Request request = new Request.Builder()
                .url(VippieApplication.getAppState().buildUrl("/gch.ashx"))
                .header("Authorization", Credentials.basic(settings.getUserName(), settings.getPassword()))
                .header("User-Agent", AppUtils.getUserAgentInfo())
                .post(body.build())
                .build();
        try {
            Response response = newClient().newCall(request).execute();
            try {
                return response.isSuccessful() && response.body() != null ? response.body().string() : "";
            } finally {
                response.close();
            }
        } catch (IOException e) {
            Logger.ErrorLogger.error("AvatarManager: cannot upload avatar of " + json, e);
            return "";
        }
    }

    public static OkHttpClient newClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    public static byte[] readFile(File file) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(file));
        try {
            return source.readByteArray();
        } finally {
            source.close();
        }
    }

    public static void writeFile(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            sink.write(data);
        } finally {
            sink.close();
        }
    }

    /**
     * Once per account (setting first_avatar_check), after the first successful registration,
     * restores the own avatar's local copy from the server (AvatarAction "get") on a worker
     * thread. A failed request leaves the check for the next registration.
     */
    @Override
    public void onRegistrationResult(SipClient manager, int status, int lastStatus, String reason) {
        final SettingsManagerImpl settings = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        if (status == 200 && settings.isFirstAvatarCheck()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkOwnAvatar(settings);
                }
            }, "AvatarCheck").start();
        }
    }

    public synchronized void checkOwnAvatar(SettingsManagerImpl settings) {
        if (!settings.isFirstAvatarCheck()) {
            return;
        }
        HttpRequestTask task = new BytesHttpRequestTask(VippieApplication.appContext);
        task.onPreExecute();
        HttpActionResponse response = task.doInBackground(AvatarAction.createAction(settings.getUserName(), VippieApplication.appContext));
        if (response.getStatus() != HttpActionResponse.Status.OK) {
            return;
        }
        Object data = response.getData();
        // Three bytes or fewer count as no avatar.
        if (data instanceof byte[] && ((byte[]) data).length > 3) {
            try {
                writeFile(new File(getAvatarUri()), (byte[]) data);
            } catch (IOException e) {
                Logger.ErrorLogger.error("AvatarManager: cannot save own avatar", e);
                return;
            }
            AppImageLoader.getInstance().deleteCachedPhoto(getAvatarUri());
        }
        settings.store.setBooleanValue("first_avatar_check", false);
        settings.store.save();
    }

    @Override
    public void onCreated(SipClient manager) {
    }

    @Override
    public void onStarted(SipClient manager) {
    }

    @Override
    public void onStopped(SipClient manager) {
    }

    @Override
    public void onRestart(SipClient manager) {
    }

    @Override
    public void onFailed(SipClient manager) {
    }
}
