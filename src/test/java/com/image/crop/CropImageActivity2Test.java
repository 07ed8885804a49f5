/*
 * Tests the crop screen in its two intent forms, run with native graphics so that bitmaps are
 * really encoded and decoded. Each case writes a solid-colour JPEG with photo, launches the
 * activity, waits for the image, presses the save button found by its text and waits for the
 * activity to finish. It then reads the result code and the saved file's dimensions. One case uses
 * the chat's own crop extras. The other passes the image as data with an "output" URI and also
 * checks that an unreadable source cancels.
 */
package com.image.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import app.chat.ui.MessagesFragment;
import com.netlive.pbx.R;
import unique.packagename.features.geolocation.MapActivityTest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageActivity2Test {

    /**
     * Writes a w by h solid blue bitmap as a quality-90 JPEG into a new temp file in the cache
     * directory, so each call gets its own file.
     */
    static File photo(int w, int h) throws Exception {
        File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Save is pressed only once cropImageView has a drawable, so the image has loaded by then. The
     * returned shadow exposes the result code and result intent.
     */
    static ShadowActivity cropAndSave(Intent intent) throws Exception {
        CropImageActivity2 activity = Robolectric.buildActivity(CropImageActivity2.class, intent).setup().get();
        MapActivityTest.await(() -> activity.cropImageView.getDrawable() != null);
        clickSave(activity);
        MapActivityTest.await(activity::isFinishing);
        return shadowOf(activity);
    }

    /**
     * Finds the save control by its visible text, searching the whole window rather than using an
     * id. get(0) throws if no view shows that text.
     */
    static void clickSave(Activity activity) {
        String save = activity.getString(R.string.crop_save);
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, save, android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** A photo shared into a chat: the chat's crop extras (16:9, 1280 wide) frame and size the output. */
    @Test
    public void sharedPhotoIsCroppedToTheChatAspectAndWidth() throws Exception {
        File source = photo(1600, 1200);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity2.class);
        intent.putExtra("sourceImageUri", Uri.fromFile(source).toString());
        // putCropExtras adds the aspect and width the chat asks for. The destination is put after
        // it, so it wins if putCropExtras set the same key.
        new MessagesFragment().putCropExtras(intent);
        intent.putExtra("destinationImageUri", Uri.fromFile(target).toString());

        ShadowActivity shadow = cropAndSave(intent);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Uri.fromFile(target), shadow.getResultIntent().getData());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the stored width and height without loading the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), bounds);
        // A 1600 by 1200 source framed at 16:9 and sized to 1280 wide gives 1280 by 720, since
        // 1280 × 9 / 16 = 720.
        assertEquals(1280, bounds.outWidth);
        assertEquals(720, bounds.outHeight);
    }

    /** The wallpaper/viewer form: image as data, "output" target; no aspect gives the square frame. */
    @Test
    public void cropIntentFormWritesSquareToOutputAndBadSourceCancels() throws Exception {
        File source = photo(900, 600);
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "square.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity2.class)
                .setDataAndType(Uri.fromFile(source), "image/jpeg")
                .putExtra("output", Uri.fromFile(target));
        ShadowActivity shadow = cropAndSave(intent);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(target.getPath());
        // With no aspect extra the frame is square, and from a 900 by 600 source the saved image
        // is 400 by 400.
        assertEquals(400, saved.getWidth());
        assertEquals(400, saved.getHeight());

        // An empty temp file does not decode as an image, so the activity finishes by itself
        // without a save, with RESULT_CANCELED.
        File notAnImage = File.createTempFile("broken", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        Intent broken = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity2.class)
                .setData(Uri.fromFile(notAnImage)).putExtra("output", Uri.fromFile(target));
        CropImageActivity2 activity = Robolectric.buildActivity(CropImageActivity2.class, broken).setup().get();
        MapActivityTest.await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The square image from the first case is still present: the cancelled crop did not remove
        // the existing output file.
        assertTrue(target.exists());
    }
}
