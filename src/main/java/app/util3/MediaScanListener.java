/*
 * MediaScannerConnection calls this listener with the scanned path and its Uri once a scan
 * finishes.
 */
package app.util3;

import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    @Override
    public void onScanCompleted(String path, Uri uri) {
        String log = "MediaScanner finished scanning: " + path;
    }
}
