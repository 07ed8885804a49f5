/*
 * Extends the base image-loader downloader with contact photos, HTTP basic authentication and
 * video thumbnails. Contact URIs whose path contains "photo" are opened directly, and other
 * contact URIs go through the contacts provider. HTTP connections carry credentials from the
 * settings provider. Local video files become a JPEG thumbnail stream, while other files are
 * streamed along with their length. Failures to open a contact photo or a file are logged and
 * return null.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import unique.packagename.VippieApplication;
import unique.packagename.settings.SettingsManagerImpl;

/**
 * Downloads contact photos from the ContactsProvider.
 */
public class ContactImageDownloader extends BaseImageDownloader {

    /**
     * Instantiates a new contact image downloader.
     *
     * @param context
     *            the {@link Context}
     */
    public ContactImageDownloader(Context context) {
        super(context);
    }


    @Override
    public InputStream getContactPhotoStream(Uri contactUri) {
        // if not raw contact but already fetch picture then return stream for
        // that
        if (contactUri.getPath().contains("photo")) {
            // Taking input stream from uri representing resource of
            // corresponding photo.
            try {
                return context.getContentResolver().openInputStream(contactUri);
            } catch (FileNotFoundException e) {
                Log.i("CommonDownloader", "cannot open photo stream FileNotFoundException:" + e.getMessage());
                return null;
            }
        } else {
            try {
                // The final true asks for the high-resolution photo when one exists; the call
                // returns null for a contact with no photo, and that null is passed on.
                return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri,
                        true);
            } catch (IllegalArgumentException e) {
                Log.i("CommonDownloader", "cannot open photo stream IllegalArgumentException:" + e.getMessage());
                return null;
            }
        }
    }

    @Override
    public HttpURLConnection createConnection(String url, Object uri) throws IOException {
        HttpURLConnection connection = super.createConnection(url, uri);
        // The cast requires the settings provider to be a SettingsManagerImpl; any other type
        // throws ClassCastException.
        SettingsManagerImpl provider = (SettingsManagerImpl) VippieApplication.getSettingsProvider();
        // For example, user "u" and password "p" give "u:p", which Base64 encodes to "dTpw"; a
        // null user name is formatted as the text "null".
        String authMsg = String.format("%s:%s", provider.getUserName(), provider.getPassword());
        // NO_WRAP keeps the encoded value on one line, since the default flags append a newline
        // that would break the header.
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authMsg.getBytes(), Base64.NO_WRAP));
        return connection;
    }

    @Override
    public java.io.InputStream getStreamFromFile(String imageUri, Object extra) {
    	// crop strips the file scheme prefix, leaving a filesystem path.
    	String filePath = ImageDownloader.Scheme.FILE.crop(imageUri);
    	java.io.InputStream stream = null;
		// The MIME type comes from the URI's extension; an unknown extension gives null and is
		// treated as not a video.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(imageUri));
		boolean isVideo = (mimeType != null && mimeType.startsWith("video/"));
		if (isVideo)
		{
			// Videos are served as a JPEG thumbnail
	    	int kind = MediaStore.Video.Thumbnails.FULL_SCREEN_KIND;
	    	Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, kind);
	    	if (bitmap != null)
	    	{
	            ByteArrayOutputStream bos = new ByteArrayOutputStream();
	            // JPEG quality 50 on a 0 to 100 scale keeps the thumbnail small.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
	            byte[] byteArray = bos.toByteArray();
	            stream = new ByteArrayInputStream(byteArray);
	    	}
	    	else
	    	{
	    		// createVideoThumbnail returns null when no frame can be taken, and the caller
	    		// then gets null.
	    		stream = null;
	    	}
		}
		else
		{
	    	BufferedInputStream imageStream = null;
	        try {
	            // Reads through a 32768-byte buffer.
	            imageStream = new BufferedInputStream(new FileInputStream(filePath), 32768);
            	// ContentLengthInputStream carries the file length with the stream, so the loader
            	// knows the total size.
            	return new ContentLengthInputStream(imageStream, (int) new File(filePath).length());

	        } catch (FileNotFoundException e) {
	        	Log.w("CommonDownloader", "Cannot find file:" + filePath);
	            stream = null;
	        }
		}
        // Reached only on the video path or when the file is missing.
        return stream;
    }

}
