/*
 * Robolectric test driving the profile avatar flow end to end. It opens the photo chooser from
 * MyProfileActivity, answers the gallery chooser, runs the crop activity and waits for the upload,
 * then deletes the avatar through the same dialog. Results are fed back by hand with
 * receiveResult, since Robolectric only records started activities. The main looper is idled or
 * polled after each step so posted work runs before the next check.
 */
package app.avatar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.Store;
import com.image.crop.CropImageActivity2;
import com.netlive.pbx.R;
import unique.packagename.TestSupport;
import unique.packagename.features.avatar.AvatarManager;
import unique.packagename.features.profile.MyProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class PhotoChooserDialogTest {

    /** 9.11: avatar → gallery → 400×400 crop → uploaded to /avatar.ashx and kept locally; delete removes the file and the server copy. */
    @Test
    public void galleryPhotoIsCroppedUploadedAndDeleted() throws Exception {
        Store.Account account = TestSupport.signIn();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.avatarView.performClick();
        // The dialog is added by a fragment transaction, so the looper must run before
        // findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        PhotoChooserDialog chooser = (PhotoChooserDialog) profile.getSupportFragmentManager().findFragmentByTag("photo_chooser");
        ListView items = chooser.getView().findViewById(android.R.id.list);
        // Position 1 is the gallery entry; position 2, used further down, is the delete entry.
        items.performItemClick(null, 1, 1);
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        // An 800×600 solid-colour picture saved as JPEG gives the cropper a non-square image to
        // reduce to the 400-pixel output checked below.
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        image.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity2.class.getName(), crop.getComponent().getClassName());
        assertEquals(400, crop.getIntExtra("outputX", 0));

        CropImageActivity2 cropper = Robolectric.buildActivity(CropImageActivity2.class, crop).setup().get();
        // Saving waits until the crop view has a drawable, that is until the picked image has been
        // loaded.
        TestSupport.await(() -> cropper.cropImageView.getDrawable() != null);
        cropper.onSaveClick(null);
        TestSupport.await(cropper::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        // Handing the cropper's result back to the profile continues the flow. The checks below
        // then wait for both the account's avatar and the local file.
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());

        File own = new File(AvatarManager.getInstance().getAvatarUri());
        TestSupport.await(() -> account.avatar != null && own.exists());
        assertTrue(account.avatarDate > 0);

        profile.avatarView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooser = (PhotoChooserDialog) profile.getSupportFragmentManager().findFragmentByTag("photo_chooser");
        ((ListView) chooser.getView().findViewById(android.R.id.list)).performItemClick(null, 2, 2);
        // The local file is checked at once, while the server copy's removal is awaited.
        assertFalse(own.exists());
        TestSupport.await(() -> account.avatar == null);
    }
}
