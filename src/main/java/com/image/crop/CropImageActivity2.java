package com.image.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import b.e.a.a_2;
import b.e.a.b_2;
import b.e.a.f.c_2;
import b.e.a.f.d_2;

import com.isseiaoki.simplecropview.CropImageView;
import com.netlive.pbx.R;

import java.io.InputStream;

public class CropImageActivity2 extends Activity {

    public CropImageView cropImageView;
    public Uri destinationUri;
    public Uri sourceUri;
    public d_2 saveErrorListener;

    public int rotationDegrees = 0;

    public void onCancelClick(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // won't use it.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        final Intent intent = getIntent();
        // Uri.parse throws on a null string, so both URI extras are required to start this screen.
        sourceUri = Uri.parse(intent.getStringExtra("sourceImageUri"));
        destinationUri = Uri.parse(intent.getStringExtra("destinationImageUri"));
        int destY = intent.getIntExtra("outputY", 400);
        int destX = intent.getIntExtra("outputX", 400);
        cropImageView = findViewById(R.id.cropImageView);
        cropImageView.setCropMode(CropImageView.CropMode.SQUARE);

        // Read the EXIF orientation of the source image; failures leave it at 0.
        Context applicationContext = getApplicationContext();
        int orientation = 0;
        try {
            ExifInterface exif;
            // The stream constructor of ExifInterface exists only from API 24, so content URIs can
            // be read there; older levels read the URI path as a file, which works only for
            // file-backed URIs.
            if (Build.VERSION.SDK_INT > 23) {
                InputStream stream = applicationContext.getContentResolver().openInputStream(sourceUri);
                exif = new ExifInterface(stream);
            } else {
                exif = new ExifInterface(sourceUri.getPath());
            }
            // A missing tag yields 1 (normal), which maps to 0 degrees below.
            orientation = exif.getAttributeInt("Orientation", 1);
        } catch (Exception e) {
        }
        // Only the three pure rotations map to degrees; mirrored or transposed orientations fall
        // through to 0.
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
        b_2 loadRequest = cropImageView.d(sourceUri);
        c_2 loadCallback = new c_2() {
            @Override
            public void a(Throwable t) {
                setResult(RESULT_CANCELED);
                finish();
            }
        };
        if (loadRequest.b == null) {
            loadRequest.d.setInitialFrameScale(loadRequest.a);
        }
        loadRequest.d.a(loadRequest.e, loadRequest.c, loadRequest.b, loadCallback);

        // Setup save error listener.
        saveErrorListener = new d_2() {
            @Override
            public void a(Throwable t) {
                Log.e(CropImageActivity2.class.getSimpleName(), "Failed to save cropped image  \n" + t.toString());
            }
        };
    }

    public void onRotateLefClick(View view) {
        cropImageView.a(CropImageView.RotateDegrees.ROTATE_M90D, 100);
    }

    public void onRotateRightClick(View view) {
        cropImageView.a(CropImageView.RotateDegrees.ROTATE_90D, 100);
    }

    public void onSaveClick(View view) {
        int destX = 400;
        int destY = 400;
        cropImageView.c(destX, destY);

        a_2 cropRequest = cropImageView.b(sourceUri);
        // A height of 0 fails the check below, so only the output width is applied.
        cropRequest.c = 400;
        cropRequest.d = 0;
        b.e.a.f.b_2 cropCallback = new b.e.a.f.b_2() {
            @Override
            public void a(Throwable t) {
                // Crop failures are only logged; the screen stays open and no result is set.
                Log.e(CropImageActivity2.class.getSimpleName(), "Failed to crop image  \n" + t.toString());
            }
        };
        int outputWidth = cropRequest.c;
        if (outputWidth > 0) {
            cropRequest.a.setOutputWidth(outputWidth);
        }
        int outputHeight = cropRequest.d;
        if (outputHeight > 0) {
            cropRequest.a.setOutputHeight(outputHeight);
        }
        cropRequest.a.c(cropRequest.e, cropRequest.f);
        cropRequest.a.a(cropRequest.b, cropCallback);
    }
}
