/*
 * Bottom sheet offering four ways to choose a wallpaper: the built-in gallery, the camera, the
 * device gallery, or a reset. Camera and device gallery images first go through the crop activity,
 * which writes to resultUri. When the crop or the built-in gallery returns OK, resultUri reaches
 * the target fragment through the host activity's intent. Reset reports straight to the target
 * with its own result code.
 */
package app.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.image.crop.CropImageActivity2;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.netlive.pbx.R;

import java.io.File;

import app.util3.AppConfig;

import common.util.log.Logger;

import unique.packagename.events.data.EventData;
import unique.packagename.features.policies.Policy;
import unique.packagename.features.wallpaper.WallpaperGalleryActivity;
import unique.packagename.util.StorageUtils;

public class WallpaperChooserDialog extends BottomSheetDialogFragment {
    public Uri imageUri;
    public Uri resultUri;
    public BottomSheetBehavior behavior;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Results other than OK fall through to the super call at the end without reaching the
        // target fragment.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // camera capture finished
                case 11:
                    // imageUri is null when this instance did not start the camera itself; the
                    // temp path is fixed, so rebuilding it gives the same uri the camera wrote to.
                    if (imageUri == null) {
                        imageUri = createTempImageUri();
                    }

                    cropImage();

                    // Returns before the delivery below, because the cropped image arrives later
                    // under request code 12.
                    super.onActivityResult(requestCode, resultCode, data);
                    return;

                // crop finished
                case 12:
                    // The crop activity wrote to the resultUri chosen in cropImage, so breaking
                    // out delivers that file.
                    break;

                // built-in wallpaper gallery
                case 100:
                    // Replaces the default resultUri with the url that the gallery's
                    // returnSelectedUri put in the result.
                    resultUri = data.getParcelableExtra("key_result_uri");

                    break;

                // image picked from the device gallery
                case 13: {
                    // The picker is expected to return a data uri; this line dereferences it
                    // without a check.
                    String filePath = data.getData().toString();

                    // Only uris from the media store (what the ACTION_PICK above returns) and these
                    // two providers are cropped; any other source shows a toast.
                    if (filePath.startsWith("content://media/") ||
                            filePath.startsWith("content://com.android.providers.media.documents") ||
                            filePath.startsWith("content://com.google.android.apps.photos.content")) {

                        imageUri = Uri.parse(filePath);

                        if (TextUtils.isEmpty(imageUri.toString())) {
                            imageUri = data.getData();
                        }

                        Logger.ErrorLogger.debug("Messages attachment path: " + imageUri.getPath());

                        // Cropping again returns through case 12, which delivers the cropped file.
                        cropImage();
                    } else if (!TextUtils.isEmpty(null)) {
                        throw new NullPointerException();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.wrong_image_provider), Toast.LENGTH_SHORT).show();
                    }

                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }

                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }

            // The uri travels as the "extra_uri" extra, while the code sent is RESULT_CANCELED, so
            // the extra carries the outcome; reset is told apart by RESULT_FIRST_USER.
            getActivity().getIntent().putExtra("extra_uri", resultUri);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, getActivity().getIntent());
            dismiss();
        }

        // Also reached for non-OK results and after a delivery.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        // The policy values read from the arguments choose the default wallpaper file below.
        Policy.FetchValues fetchValues = Policy.FetchValues.fromArguments(getArguments());
        // Type 1 uses the "login_gc" prefix and every other type uses "login".
        String prefix = fetchValues.type != 1 ? "login" : "login_gc";
        // Default result file in the hidden wallpaper folder: type 1 with identify "42" gives
        // login_gc42.jpg. It stays the result only if the built-in gallery returns nothing
        // different.
        resultUri = Uri.fromFile(new File(StorageUtils.getHiddenFilePath("wallpaper/") + prefix + fetchValues.identify + ".jpg"));
        View view = View.inflate(getContext(), R.layout.wallpaper_chooser_dialog, null);
        dialog.setContentView(view);

        view.findViewById(R.id.wallpaper_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WallpaperGalleryActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        view.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClicked(WallpaperChooserDialog.this);
            }
        });

        view.findViewById(R.id.choose_galery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGalleryClicked(WallpaperChooserDialog.this);
            }
        });

        view.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResetClicked(WallpaperChooserDialog.this);
                // The reset click dismisses here, after onResetClicked has already notified the
                // target.
                dismiss();
            }
        });

        // The bottom sheet behavior belongs to the sheet container, which is the parent of the
        // inflated content view.
        behavior = BottomSheetBehavior.from((View) view.getParent());
        // Posted so the sheet expands after layout; isAdded skips this if the dialog was removed
        // before the post ran.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });
    }

    /**
     * Starts the crop activity on imageUri. It sizes the output to the screen in landscape order,
     * minus the bar heights, and points the output at a new timestamped file that becomes
     * resultUri.
     */
    public final void cropImage() {
        System.gc();
        Intent intent = new Intent(getContext(), CropImageActivity2.class);
        intent.setDataAndType(imageUri, "image/jpeg");
        final WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        Point out = new Point();
        display.getSize(out);
        int screenWidth = out.x;
        int screenHeight = out.y;
        int outputX, outputY;
        // outputX takes the longer side, outputY the shorter one
        if (screenHeight >= screenWidth) {
            outputX = screenHeight;
            outputY = screenWidth;
        } else {
            outputX = screenWidth;
            outputY = screenHeight;
        }
        Resources resources = getContext().getResources();
        float toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height);
        float bottomBarHeight = resources.getDimensionPixelSize(R.dimen.bars_height);
        String t = "WallpaperChooserBottomDialog getheightToSubtracting: " + '\n'
                + "toolbarHeight: " + toolbarHeight + '\n'
                + "bottomBarHeight: " + bottomBarHeight;
        Logger.ErrorLogger.debug(t);
        // The float sum is truncated: 168 + 144 gives 312, so 1920 becomes 1608.
        int heightToSubtracting = (int) (toolbarHeight + bottomBarHeight);
        outputX -= heightToSubtracting;
        String t2 = "WallpaperChooserBottomDialog setCropIntentProperties: " + '\n'
                + "outputX: " + outputX + '\n'
                + "outputY: " + outputY;
        Logger.ErrorLogger.debug(t2);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);

        // The aspect ratio is set to the output size, so the crop box matches the final image.
        intent.putExtra("aspectX", outputX);
        intent.putExtra("aspectY", outputY);
        intent.putExtra("scale", true);

        intent.putExtra("scale", true);
        // Each crop gets a new file named by the current time key in the hidden attachments
        // folder, and case 12 later delivers that same uri.
        resultUri = Uri.fromFile(new File(StorageUtils.getHiddenFilePath("attachments/"), EventData.currentTimeKey() + ".jpg"));
        intent.putExtra("output", resultUri);
        startActivityForResult(intent, 12);
    }

    public final void startGalleryPicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            intent.setType("image/*");
            // EXTRA_LOCAL_ONLY is added only on SDK levels from Honeycomb up.
            if (AppConfig.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            }

            startActivityForResult(Intent.createChooser(intent, "Complete action using"), 13);
        } catch (ActivityNotFoundException e) {
            Logger.ErrorLogger.error("cannot found", e);
        }
    }

    /**
     * Always the same path, so each capture overwrites the previous temp image. The camera app gets
     * it through the app's FileProvider, as file:// uris may not leave the app.
     */
    public final Uri createTempImageUri() {
        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(getContext(), "com.netlive.pbx.provider",
                new File(StorageUtils.getHiddenFilePath("wallpaper/") + "temp.jpg"));
    }

    public final void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Kept in a field so case 11 can crop the captured image.
        imageUri = createTempImageUri();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        try {
            startActivityForResult(intent, 11);
        } catch (ActivityNotFoundException e) {
            Logger.ErrorLogger.error("cannot found", e);
        }
    }

    /* Static methods */

    public static void onCameraClicked(WallpaperChooserDialog dialog ) {
        dialog.startCamera();
    }

    public static void onGalleryClicked(WallpaperChooserDialog dialog) {
        dialog.startGalleryPicker();
    }

    public static void onResetClicked(WallpaperChooserDialog dialog) {
        // Sends RESULT_FIRST_USER with the activity's intent. No uri extra is set here, so the
        // target fragment sees the reset code instead of a chosen file.
        dialog.getTargetFragment().onActivityResult(dialog.getTargetRequestCode(), Activity.RESULT_FIRST_USER, dialog.getActivity().getIntent());
    }
}
