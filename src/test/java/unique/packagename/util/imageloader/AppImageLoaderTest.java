/*
 * Robolectric tests of the image loader with native graphics, so bitmaps carry real pixels. The
 * first test puts a PNG straight into the backend store and loads it by URL. It checks that a
 * missing attachment gives null, that an initials placeholder is built and reused, and how
 * initials are cut from names. The second test switches the photo type setting to initials and
 * restores it in `finally`, so the change cannot leak into other tests.
 */
package unique.packagename.util.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.preferences.SettingsStore;
import backend.Store;
import unique.packagename.TestSupport;
import unique.packagename.settings.SettingsManagerImpl;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppImageLoaderTest {

    /** An attachment image on the server comes with the user's Basic credentials; a missing photo gets initials. */
    @Test
    public void downloadsWithCredentialsAndDrawsInitialsPlaceholder() throws Exception {
        Store.Account me = TestSupport.signIn();
        // The 40×30 size lets the width check below show the bitmap was decoded from this very
        // PNG.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Store.Attachment stored = new Store.Attachment();
        stored.id = "img-ldr-1";
        stored.owner = me.login;
        stored.filename = "a.png";
        stored.type = "image/png";
        stored.data = png.toByteArray();
        // Putting the attachment into the backend store directly makes it downloadable without an
        // upload step.
        TestSupport.backend.store.attachments.put(stored.id, stored);

        AppImageLoader loader = AppImageLoader.getInstance();
        Bitmap bitmap = loader.loadImageSync(TestSupport.backend.url + "/attachment/" + stored.id);
        assertNotNull(bitmap);
        assertEquals(40, bitmap.getWidth());
        // an attachment the server does not have gives no bitmap
        assertNull(loader.loadImageSync(TestSupport.backend.url + "/attachment/missing-id"));

        Bitmap placeholder = loader.loadBitmap(null, RuntimeEnvironment.getApplication(), "Ann Lee");
        assertNotNull(placeholder);
        // The second call returns the same `Bitmap` object, so the loader reuses a placeholder it
        // already drew for this name.
        assertSame(placeholder, loader.loadBitmap(null, RuntimeEnvironment.getApplication(), "Ann Lee"));

        // Two or more words take the first letter of each of the first two, so "Ann Marie Lee"
        // gives "AM", not "AL". A single word gives its first two letters, and a trailing space
        // still counts as one word ("Ann " gives "An"). A one-letter name gives that letter, and
        // null gives an empty string.
        assertEquals("AL", loader.getInitials("Ann Lee"));
        assertEquals("AM", loader.getInitials("Ann Marie Lee"));
        assertEquals("An", loader.getInitials("Anna"));
        assertEquals("An", loader.getInitials("Ann "));
        assertEquals("A", loader.getInitials("A"));
        assertEquals("", loader.getInitials(null));
    }

    /** 11.8: with the photo type "initials" a contact without photo gets its initials on a colour white reads on. */
    @Test
    public void initialsPlaceholderOnAvatarColour() {
        SettingsStore.Setting type = SettingsManagerImpl.getInstance().store.settings.get("type_photo");
        // The setting stores the enum ordinal, not its name.
        type.setIntValue(AppImageLoader.TypePhoto.INITIALS_RECTANGLE.ordinal());
        try {
            Bitmap placeholder = AppImageLoader.getInstance().loadBitmap(null, RuntimeEnvironment.getApplication(), "Bea Cole");
            // Pixel (1, 1) lies near the corner, away from the letters, so it samples the
            // background colour.
            int colour = placeholder.getPixel(1, 1);
            assertEquals(255, Color.alpha(colour));
            // white on it keeps a contrast of 4.5:1 or more
            assertTrue(Color.luminance(colour) < 0.18f);
        } finally {
            // Reset runs even when an assertion fails, so other tests see the default photo type
            // again.
            type.reset();
        }
    }
}
