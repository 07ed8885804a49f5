package vcard.options;

/**
 * How a received card's photo is stored: scaled down to fit maxPhotoSide and written as JPEG
 * with jpegQuality.
 */
public class SaveOptions {

    public static final SaveOptions DEFAULT = new SaveOptions(720, 90);

    public final int maxPhotoSide;
    public final int jpegQuality;

    public SaveOptions(int maxPhotoSide, int jpegQuality) {
        this.maxPhotoSide = maxPhotoSide;
        this.jpegQuality = jpegQuality;
    }
}
