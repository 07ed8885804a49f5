/*
 * Discards the whole attachment set. It deletes each attachment's file, and also the thumbnail
 * file when mediaType is 3, then closes the activity.
 */
package app.attachment.ui;

import android.view.View;

import java.io.File;

import unique.packagename.features.attachment.MultiAttachmentModel;
import unique.packagename.features.attachment.MultiAttachmentsActivity;

public class DeleteAttachmentsListener implements View.OnClickListener {

  public final MultiAttachmentsActivity activity;

  public DeleteAttachmentsListener(MultiAttachmentsActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    for (MultiAttachmentModel att : activity.attachments) {
      // The boolean result of delete is not checked, so a file that cannot be removed does not
      // stop the loop or the finish.
      new File(att.fileUri.getPath()).delete();
      if (att.mediaType == 3) {
        new File(att.thumbUri.getPath()).delete();
      }
    }
    activity.finish();
  }
  }
