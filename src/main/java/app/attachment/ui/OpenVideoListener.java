/*
 * Opens a downloaded video in an external player. When the file exists and is readable at tap
 * time, it is shared through the app's FileProvider authority as a video/mp4 content URI with read
 * permission granted.
 */
package app.attachment.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;

public class OpenVideoListener implements View.OnClickListener {
  public final File file;

  public final CursorPagerAdapter adapter;

  public OpenVideoListener(CursorPagerAdapter adapter, File file){
    this.adapter = adapter;
    this.file = file;
  }

  @Override
  public void onClick(View v) {
    if(file.exists() && file.canRead()) {
      Uri uri = FileProvider.getUriForFile(adapter.context, "com.netlive.pbx.provider", file);
      Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
      // NEW_TASK is required because the adapter's context need not be an activity; setFlags
      // replaces all flags, so the grant is added after it.
      mediaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      mediaIntent.setDataAndType(uri, "video/mp4");
      mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      adapter.context.startActivity(mediaIntent);
    }
  }
}
