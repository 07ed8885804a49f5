package unique.packagename.features.avatarshape;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Abstracts image shape.
 * 
 * Example: rounded image, rectangle image.
 * 
 * See the special {@link type}.
 * 
 */
@Deprecated
public abstract class AvatarShape {

	/**
	 * Draws supplied bitmap inside {@link ImageView}.
	 * 
	 * @param imageView
	 *            Draw on.
	 * @param bmp
	 *            bitmap to draw.
	 */
	public abstract void drawBitmap(ImageView imageView, Bitmap bmp);

	/**
	 * Draws placeholder image.
	 * 
	 * @param imageView
	 */
	public abstract void showPlaceholder(ImageView imageView);

	/**
	 * Apply supplied bitmap to the {@link ImageView}.
	 * 
	 * In case null is passed, {@link #showPlaceholder(ImageView)} is called.
	 * 
	 * @param imageView
	 * @param bitmap
	 *            bitmap to apply or null.
	 * @return true if shape drawn.
	 */
	public boolean applyBitmap(ImageView imageView, Bitmap bitmap) {
		// The return value says whether a real bitmap was drawn; a null bitmap shows the
		// placeholder and returns false.
		if (bitmap == null) {
			showPlaceholder(imageView);
			return false;
		} else {
			drawBitmap(imageView, bitmap);
			return true;
		}
	}

	/**
	 * Image shape type.<br/>
	 * Each type should have appropriate implementation of {@link AvatarShape}.
	 * 
	 * @see AvatarShape
	 */
	public enum type {
		/**
		 * Each constant is expected to have its own AvatarShape implementation.
		 */
		RECTANGLE, CIRCLE
	}
}
