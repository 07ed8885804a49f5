/*
 * Runs a crop screen. It reads the source and destination Uris, the output size and the frame
 * aspect from the launching intent, then loads the source into a CropImageView. On save it crops,
 * writes the bitmap to the destination and returns the saved Uri as RESULT_OK data. Cancelling, or
 * a failed load, returns RESULT_CANCELED. The click handlers use fields set in onCreate, so they
 * rely on it having run first.
 */
package com.image.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import com.isseiaoki.simplecropview.CropImageView;
import com.isseiaoki.simplecropview.callback.CropCallback;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import com.isseiaoki.simplecropview.callback.SaveCallback;
import com.netlive.pbx.R;

import java.io.InputStream;

public class CropImageActivity2 extends Activity {

    public CropImageView cropImageView;
    public Uri destinationUri;
    /**
     * Stays null when neither the extra nor the intent data is present; load, EXIF and crop all
     * read it.
     */
    public Uri sourceUri;
    /**
     * Despite its name, it handles both the success and the failure of the save step.
     */
    public SaveCallback saveErrorListener;

    public int rotationDegrees = 0;
    /**
     * These defaults are replaced by the intent's extras, which also default to 400, and are read
     * in onSaveClick.
     */
    public int outputX = 400;
    public int outputY = 400;

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it takes effect when the window is created.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        final Intent intent = getIntent();
        // The avatar and share callers pass "sourceImageUri"/"destinationImageUri"; the crop-intent
        // callers (viewer, wallpaper) pass the image as the intent data and the target as "output".
        String source = intent.getStringExtra("sourceImageUri");
        // A string extra wins over the intent data when both are present.
        sourceUri = source != null ? Uri.parse(source) : intent.getData();
        String destination = intent.getStringExtra("destinationImageUri");
        destinationUri = destination != null ? Uri.parse(destination)
                : (Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        outputY = intent.getIntExtra("outputY", 400);
        outputX = intent.getIntExtra("outputX", 400);
        // A missing aspect defaults to 1, so with no extras the frame is square.
        int aspectX = intent.getIntExtra("aspectX", 1);
        int aspectY = intent.getIntExtra("aspectY", 1);
        cropImageView = findViewById(R.id.cropImageView);
        // The frame keeps the caller's aspect; 1:1 (or none given) is the square avatar frame.
        if (aspectX > 0 && aspectY > 0 && aspectX != aspectY) {
            cropImageView.setCustomRatio(aspectX, aspectY);
        } else {
            cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
        }

        // Read the EXIF orientation of the source image; failures leave it at 0.
        Context applicationContext = getApplicationContext();
        int orientation = 0;
        try {
            ExifInterface exif;
            // Above API 23 the EXIF data is read from a content-resolver stream, closed in the
            // finally block; older versions treat the Uri's path as a file path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                InputStream stream = applicationContext.getContentResolver().openInputStream(sourceUri);
                try {
                    exif = new ExifInterface(stream);
                } finally {
                    if (stream != null) {
                        stream.close();
                    }
                }
            } else {
                exif = new ExifInterface(sourceUri.getPath());
            }
            // A missing tag reads as 1, which the switch below turns into 0 degrees.
            orientation = exif.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
        }
        // Only the three pure rotation codes map to degrees; flipped or normal orientations give
        // 0.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationDegrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationDegrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationDegrees = 270;
                break;
            default:
                rotationDegrees = 0;
                break;
        }

        // Load image.
        rotationDegrees = 0;
        LoadCallback loadCallback = new LoadCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Throwable t) {
                // A source that cannot be loaded ends the screen as cancelled.
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        cropImageView.load(sourceUri).execute(loadCallback);

        // Setup save listener: the saved file's Uri is the result.
        saveErrorListener = new SaveCallback() {
            @Override
            public void onSuccess(Uri uri) {
                setResult(RESULT_OK, new Intent().setData(uri));
                finish();
            }

            @Override
            public void onError(Throwable t) {
                // A failed save only logs, so the activity stays open and Save can be pressed
                // again.
                Log.e(CropImageActivity2.class.getSimpleName(), "Failed to save cropped image  \n" + t.toString());
            }
        };
    }

    public void onRotateLefClick(View view) {
        // The second argument is the animation duration in milliseconds.
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_M90D, 100);
    }

    public void onRotateRightClick(View view) {
        cropImageView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D, 100);
    }

    public void onSaveClick(View view) {
        // Caps the saved bitmap at outputX by outputY.
        cropImageView.setOutputMaxSize(outputX, outputY);

        // Only the output width is set; the height follows the frame's aspect.
        CropCallback cropCallback = new CropCallback() {
            @Override
            public void onSuccess(Bitmap cropped) {
                // Crop and save run in sequence: the cropped bitmap goes to destinationUri, and
                // the outcome reaches saveErrorListener from onCreate.
                cropImageView.save(cropped).execute(destinationUri, saveErrorListener);
            }

            @Override
            public void onError(Throwable t) {
                // A failed crop only logs; nothing is saved and no result is set.
                Log.e(CropImageActivity2.class.getSimpleName(), "Failed to crop image  \n" + t.toString());
            }
        };
        // The crop is read from sourceUri using the current frame and rotation.
        cropImageView.crop(sourceUri).outputWidth(outputX).execute(cropCallback);
    }
}
