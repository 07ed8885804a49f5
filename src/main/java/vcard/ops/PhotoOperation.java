package vcard.ops;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import vcard.options.SaveOptions;

/**
 * The photo row of a contact, read from an image file and scaled down as the options say. It has
 * no value, so it is never taken for a phone number.
 */
public class PhotoOperation extends ContactOperation {

    public final byte[] photo;

    public PhotoOperation(File file, SaveOptions options) throws IOException {
        super(Photo.CONTENT_ITEM_TYPE, null, 0, null);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new IOException("Not an image: " + file);
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > options.maxPhotoSide) {
            float scale = options.maxPhotoSide / (float) side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, options.jpegQuality, out);
        photo = out.toByteArray();
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put(Data.MIMETYPE, mimeType);
        values.put(Photo.PHOTO, photo);
        return values;
    }
}
