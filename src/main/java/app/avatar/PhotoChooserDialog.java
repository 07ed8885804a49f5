/*
 * Shows a dialog list that lets the user take a camera photo, pick a gallery image or, when the
 * factory asks for it, delete the avatar. A chosen image goes through a square crop activity, and
 * the cropped file path is then handed to a PhotoChooserListener. The hosting activity acts as
 * that listener if it implements the interface; otherwise ActivityAvatarCallback does the work. On
 * a set, ActivityAvatarCallback re-encodes the image, calls AvatarManager.encodeImage, stores the
 * returned timestamp in the current profile, writes the per-login avatar file and broadcasts the
 * change. On a delete, it removes the local row, file and cached image, then posts a delete
 * request to the server. Results pass through onActivityResult: a camera or gallery result
 * launches the crop, and the crop result calls setAvatarPath and dismisses the dialog.
 */
package app.avatar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.image.crop.CropImageActivity2;
import com.netlive.pbx.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.profile.PreferencesProfile;
import app.profile.PreferencesProfileEditor;
import app.profile.ProfileRepository;
import app.http.request.FastPostHttp;

import common.util.log.Logger;

import app.contacts.sync.AvatarBroadcaster;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import unique.packagename.VippieApplication;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.settings.SettingsManagerImpl;
import unique.packagename.util.StorageUtils;
import unique.packagename.util.imageloader.AppImageLoader;

public class PhotoChooserDialog extends DialogFragment {

    /**
     * Receives the crop result path or the delete request; assigned in onAttach, so it is null
     * until the fragment is attached.
     */
    public PhotoChooserListener callback;
    /**
     * Image to crop: launchCamera sets it to a FileProvider URI before the camera runs, and
     * onActivityResult replaces it with the gallery result's data URI.
     */
    public Uri photoUri;

    /**
     * Optional interface for the hosting activity; ActivityAvatarCallback calls onAvatarChanged
     * after a delete and after a successful avatar update, in the latter case from its worker
     * thread.
     */
    public interface AvatarChangeListener {
        public void onAvatarChanged();
    }

    public interface PhotoChooserListener {

        public void deleteAvatar();

        public void setAvatarPath(String path);
    }

    /**
     * Default listener; it holds the activity only through a WeakReference, and both methods do
     * nothing once that reference has been cleared.
     */
    public static class ActivityAvatarCallback implements PhotoChooserListener {
        private final WeakReference<Activity> activityRef;

        public ActivityAvatarCallback(Activity a) {
            activityRef = new WeakReference<>(a);
        }

        @Override
        public void deleteAvatar() {
            final Activity a = activityRef.get();
            if (a != null) {
                // The login keys both the database row, matched case-insensitively, and the local
                // file name <login>av.jpg.
                final String login = ((SettingsManagerImpl) VippieApplication.getSettingsProvider()).getUserName();
                AvatarManager.getInstance().database.delete("vippie_avatars", "vippie_login = ? COLLATE NOCASE ",
                        new String[]{login});

                File file = new File(StorageUtils.getHiddenFilePath("avatars/")
                        + login + "av.jpg");
                file.delete();
                // Drops the image loader's cached copy of the same path, so the removed picture is
                // not served from cache.
                AppImageLoader.getInstance().deleteCachedPhoto(StorageUtils.getHiddenFilePath("avatars/")
                        + login
                        + "av.jpg");

                // FastPostHttp.execute returns the response body directly, so the request runs on
                // a new thread; the local removal above has already happened whatever the server
                // answers.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String resultResponse = null;
                        final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                        SettingsManagerImpl settData = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
                        // Form fields: l carries the login, p the password and a the action value
                        // del.
                        nameValuePairs.add(new BasicNameValuePair("l", settData.getUserName()));
                        nameValuePairs.add(new BasicNameValuePair("p", settData.getPassword()));
                        nameValuePairs.add(new BasicNameValuePair("a", "del"));

                        FastPostHttp request = new FastPostHttp();
                        try {
                            resultResponse = request.execute(nameValuePairs, null,
                                    VippieApplication.getAppState().buildUrl("/avatar.ashx"), null).body;
                            Logger.ErrorLogger.debug("Avatar delete response: " + resultResponse);
                        } catch (Exception e) {
                            resultResponse = null;
                            e.printStackTrace();
                        }
                        // Any non-empty body is taken as the new avatar timestamp; a failed
                        // request (null) or an empty body leaves the profile unchanged and sends
                        // no broadcast.
                        if (resultResponse != null && !resultResponse.equals("")) {
                            PreferencesProfile currentProfile = (PreferencesProfile) ProfileRepository.getCurrentProfile();
                            PreferencesProfileEditor e = (PreferencesProfileEditor) currentProfile.edit();
                            e.setAvatarTimestampFromDate(resultResponse);
                            e.editor.commit();
                            // Sends a null bitmap together with the timestamp just committed.
                            new AvatarBroadcaster().send(a, null, currentProfile.getAvatarTimestamp());
                        }
                    }

                }).start();
                // The activity is notified as soon as the thread starts, before the server call
                // has finished.
                if (a instanceof AvatarChangeListener) {
                    AvatarChangeListener l = (AvatarChangeListener) a;
                    l.onAvatarChanged();
                }

            }
        }

        @Override
        public void setAvatarPath(final String path) {
            final Activity a = activityRef.get();
            if ((a != null) && (path != null)) {
                // Decoding happens on the caller's thread; the worker thread then uses this one
                // bitmap for both JPEG writes.
                final Bitmap bitmap = BitmapFactory.decodeFile(path);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {

                            // The bitmap is first written at JPEG quality 95 to a temporary file,
                            // and encodeImage reads that file.
                            File file = new File(StorageUtils.getHiddenFilePath("avatars/")
                                    + "VippieAvatarTemp.jpg");
                            OutputStream fOut = null;
                            fOut = new FileOutputStream(file);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }

                            // The returned string is used as the avatar timestamp; a result of
                            // three characters or fewer skips the profile update, the per-login
                            // file write, the broadcast and the listener call.
                            String timestamp = AvatarManager.encodeImage(file.getPath());
                            SettingsManagerImpl settData = SettingsManagerImpl.getInstance();

                            if (timestamp.length() > 3) {
                                PreferencesProfile currentProfile = (PreferencesProfile) ProfileRepository.getCurrentProfile();
                                PreferencesProfileEditor e = (PreferencesProfileEditor) currentProfile.edit();
                                e.setAvatarTimestampFromDate(timestamp);
                                e.editor.commit();
                                String avatarName = settData.getUserName();
                                // The image is written to the per-login path only after a
                                // successful encode; this is the same <login>av.jpg file that
                                // deleteAvatar removes.
                                file = new File(StorageUtils.getHiddenFilePath("avatars/") + avatarName
                                        + "av.jpg");
                                fOut = new FileOutputStream(file);
                                try {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
                                    fOut.flush();
                                } finally {
                                    fOut.close();
                                }

                                new AvatarBroadcaster().send(a, bitmap, currentProfile.getAvatarTimestamp());
                                // Invalidates the loader's cache for that path, so the new file is
                                // read the next time it is displayed.
                                AppImageLoader.getInstance().deleteCachedPhoto(StorageUtils.getHiddenFilePath("avatars/")
                                        + settData.getUserName()
                                        + "av.jpg");
                                if (a instanceof AvatarChangeListener) {
                                    AvatarChangeListener l = (AvatarChangeListener) a;
                                    l.onAvatarChanged();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception from the writes, the encode or the profile update is
                            // logged and ends the update; the cleanup below still runs.
                            Logger.ErrorLogger.error("MyProfileActivity: error sending avatar", e);
                        } finally {
                            // Both temporaries are removed whether or not the update succeeded:
                            // the JPEG written above and the crop output that onActivityResult
                            // told the crop activity to write.
                            File file = new File(StorageUtils.getHiddenFilePath("avatars/")
                                    + "VippieAvatarTemp.jpg");
                            if (file.exists())
                                file.delete();
                            file = new File(StorageUtils.getHiddenFilePath("avatars/")
                                    + "VippieCropTemp.jpg");
                            if (file.exists())
                                file.delete();
                        }
                    }

                }).start();
            }
        }
    }

    /**
     * The flag is stored in the arguments, so it survives fragment recreation; true adds a third
     * Delete entry to the list.
     */
    public static PhotoChooserDialog newInstance(boolean delOption) {
        PhotoChooserDialog f = new PhotoChooserDialog();
        Bundle args = new Bundle();
        args.putBoolean("showDelOption", delOption);
        f.setArguments(args);
        return f;
    }

    /**
     * Uses the activity itself as the listener when it implements PhotoChooserListener; otherwise
     * it wraps the activity in ActivityAvatarCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoChooserListener) {
            callback = (PhotoChooserListener) activity;
        } else {
            callback = new ActivityAvatarCallback(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Entry order matters: onItemClick maps position 0 to the camera, 1 to the gallery and
        // anything else to delete, and that entry exists only when showDelOption is true.
        String[] strings;
        if (getArguments().getBoolean("showDelOption"))
            strings = new String[]{
                    getString(R.string.profile_camera),
                    getString(R.string.profile_phone),
                    getString(R.string.date_delete)
            };
        else
            strings = new String[]{
                    getString(R.string.profile_camera),
                    getString(R.string.profile_phone)};
        ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.simple_dialog_item, strings);

        View v = inflater.inflate(R.layout.photo_chooser_dialog, container, false);
        ListView l = (ListView) v.findViewById(android.R.id.list);
        l.setAdapter(adapter);
        l.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (position == 0) {
                    launchCamera();
                } else if (position == 1) {
                    launchGallery();
                } else {
                    // Delete acts at once and closes the dialog, while camera and gallery leave it
                    // open until the crop result arrives.
                    callback.deleteAvatar();
                    dismiss();
                }
            }
        });

        this.getDialog().setTitle(R.string.profile_select_image);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result at any step is ignored, and the dialog stays open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // This case has no break, so it falls into the shared crop launch below.
                case REQUEST_CAMERA:
                    // the camera wrote to photoUri set in launchCamera()
                case REQUEST_GALERY:
                    if (requestCode == REQUEST_GALERY) {
                        this.photoUri = data.getData();
                        if (TextUtils.isEmpty(photoUri.toString())) {
                            this.photoUri = data.getData();
                        }
                    }
                    // Asks for a 1:1 crop scaled to 400 by 400 pixels and written to the hidden
                    // VippieCropTemp.jpg, which ActivityAvatarCallback deletes after use.
                    Intent intent = new Intent(getActivity(), CropImageActivity2.class);

                    intent.putExtra("sourceImageUri", photoUri.toString());
                    intent.putExtra("outputX", 400);
                    intent.putExtra("outputY", 400);
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("scale", true);
                    File file = new File(StorageUtils.getHiddenFilePath("avatars/")
                            + "VippieCropTemp.jpg");
                    intent.putExtra("destinationImageUri", Uri.fromFile(file).toString());
                    startActivityForResult(intent, REQUEST_CROP_IMAGE);
                    break;

                case REQUEST_CROP_IMAGE:
                    // The crop output URI is read from the result data, and its file path goes to
                    // the listener before the dialog closes.
                    Uri outputUri = data.getData();
                    callback.setAvatarPath(outputUri.getPath());
                    this.dismiss();
                    break;
            }
        }

    }

    /**
     * Request codes that tell apart the three activity results handled in onActivityResult.
     */
    private static final int REQUEST_CAMERA = 11;
    private static final int REQUEST_CROP_IMAGE = 12;
    private static final int REQUEST_GALERY = 13;

    public final void launchCamera() {
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        // The camera gets a content URI from the FileProvider authority for a file in external
        // storage; onActivityResult reads this same field after the capture.
        photoUri = FileProvider.getUriForFile(getActivity(), "com.netlive.pbx.provider", new File(Environment.getExternalStorageDirectory(), "tmp_sms_img.jpg"));
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        try {
            startActivityForResult(i, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e("PhotoChangeDialogFr", "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

    public final void launchGallery() {
        // The pick is limited to JPEG and PNG through EXTRA_MIME_TYPES and shown through a
        // chooser; if no app can handle it, the failure is only logged.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        String[] mimeTypes = new String[]{"image/jpeg", "image/png"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        try {
            startActivityForResult(Intent.createChooser(intent, "Complete action using"),
                    REQUEST_GALERY);
        } catch (ActivityNotFoundException e) {
            Log.e("PhotoChangeDialogFr", "startImageCaptureIntent ActivityNotFoundException", e);
        }
    }

}
