/*
 * Installs a fake media store provider under the MediaStore authority and opens the media picker
 * with a limit of two items. The first page lists folders built from the provider's rows. Clicking
 * one opens that folder's item fragment under the tag "fr", where three selections are tried and
 * the third is refused with a toast. The done button then finishes the picker with the chosen
 * image URIs under "multi_uris", in the order picked.
 */
package unique.packagename.features.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.ui.features.gallery.MediaItemsFragment;
import com.netlive.pbx.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The device's media store: images in two folders, newest first by date_added. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Rows are built against the caller's projection, so they assume it has three columns
            // taking the values shown; a projection of another width would make addRow throw.
            MatrixCursor c = new MatrixCursor(projection);
            // Any other URI gets an empty cursor with the requested columns.
            if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                c.addRow(new Object[] {3L, "Camera", 300L});
                c.addRow(new Object[] {2L, "Camera", 200L});
                c.addRow(new Object[] {1L, "Download", 100L});
                // Camera holds ids 3, 2 and 4 and Download holds id 1, so two folders result; id 4
                // is Camera's oldest image although it is listed after Download.
                c.addRow(new Object[] {4L, "Camera", 50L});
            }
            return c;
        }

        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Registering under MediaStore.AUTHORITY routes the picker's queries for external images
        // to this provider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Lays the list out at a fixed size so the view holder exists, clicks it, then idles the main
     * looper so posted work such as fragment changes runs before the caller checks.
     */
    static void click(RecyclerView recycler, int position) {
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As MultiAttachmentsActivity.pickFromGallery opens it with room for two more items. */
    @Test
    public void picksUpToMaxItemsFromAFolder() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                .putExtra("max_items", 2);
        MediaPickerActivity activity = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, activity.adapter.getCount());
        RecyclerView folders = activity.viewPager.getChildAt(0).findViewById(R.id.gallery_recycler);
        // The provider's rows give two folders, Camera and Download.
        assertEquals(2, folders.getAdapter().getItemCount());

        click(folders, 0);
        MediaItemsFragment items = (MediaItemsFragment) activity.getSupportFragmentManager().findFragmentByTag("fr");
        assertEquals("Camera", items.getTitle(activity));
        RecyclerView grid = items.getView().findViewById(R.id.gallery_recycler);
        // The Camera folder holds three images, newest first: ids 3, 2 and 4.
        assertEquals(3, grid.getAdapter().getItemCount());
        // Positions 0 and 2 are ids 3 and 4, which fill the limit of two; the click on position 1
        // is refused and shows the limit toast.
        click(grid, 0);
        click(grid, 2);
        click(grid, 1);
        assertEquals(activity.getString(R.string.gallery_max_items, 2), ShadowToast.getTextOfLatestToast());
        items.doneButton.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<Uri> uris = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("multi_uris");
        assertEquals(2, uris.size());
        // Result URIs are the images' content URI with the id appended, in the order the items
        // were picked.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "3"), uris.get(0));
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "4"), uris.get(1));
    }
}
