/*
 * Models a file message event. The file's URI, name, extension and MIME type are kept in the
 * data4, data5, data3 and data6 extra columns, with subtype 6. Outgoing copies and reply metadata
 * are built from those columns.
 */
package unique.packagename.events.data;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.util.StringBuilders;

import app.events.json.AttachmentMetadata;

import com.google.gson.Gson;
import com.jalvatra.sip.SipFormattedUri;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import unique.packagename.events.json.MetadataReplay;
import unique.packagename.util.StorageUtils;

public class FileEventData extends ImageAttachmentEventData {

  public FileEventData() {
  }

  public FileEventData(EventData eventData) {
    super(eventData);
  }

  public FileEventData(Cursor c) {
    super(c);
  }

  /**
   * Passes an empty string as the parent's fourth argument, then stores the file info; data4 holds
   * the URI as text.
   */
  @SuppressWarnings("ConstantConditions")
  public FileEventData(SipFormattedUri uri, long timestamp, int direction, StorageUtils.FileInfo info) {
    super(uri, timestamp, direction, "");
    subType = 6;
    extraData.put("data4", info.uri.toString());
    extraData.put("data5", info.name);
    extraData.put("data3", info.extension);
    extraData.put("data6", info.mimeType);
    size = info.size;

  }

  public static FileEventData createOutgoing(SipFormattedUri sipFormattedUri, StorageUtils.FileInfo fileInfo) {
    // Outgoing means direction 0, with dirty 1 and a random six-character confId taken from the
    // UUID string.
    FileEventData data = new FileEventData(sipFormattedUri, StringBuilders.now(), 0, fileInfo);
    data.dirty = 1;
    data.confId = UUID.randomUUID().toString().substring(2, 8);

    return data;
  }

  @Override
  @Deprecated
  public String getLegacyName() {
    return super.getLegacyName();
  }

  @Override
  @Deprecated
  public String getLegacyPath() {
    return super.getLegacyPath();
  }

  public String getFilePath() {
    return getData("data4");
  }

  public Uri getFileUri() {
    String filePath = getFilePath();
    // When data4 is empty, the parent's attachment URI is parsed instead.
    filePath = TextUtils.isEmpty(filePath) ? super.getAttachmentUri() : filePath;
    return Uri.parse(filePath);
  }

  @Override
  public String getSubtitle() {
    return super.getSubtitle();
  }

  @Override
  public int getAttachmentSubType() {
    return 6;
  }

  @Override
  public String getFileExtension() {
    return getData("data3");
  }

  @Override
  public String getMimeType() {
    return getData("data6");
  }

  @Override
  public String toReplayJson() {
    AttachmentMetadata metadata = new AttachmentMetadata();
    metadata.fileName = getData("data5");
    metadata.size = size;
    metadata.contentType = getData("data6");
    if (replayEvent != null) {
      MetadataReplay replay = new MetadataReplay();
      replay.confId = replayEvent.confId;
      metadata.replyTo = replay;
    }

    return new Gson().toJson(metadata);
  }

  @Override
  public EventData createEmpty() {
    return new FileEventData();
  }

  @Override
  public EventData copyAsType(String source, String destination, int eventType) {
    // The cast holds because createEmpty returns a FileEventData. With no remote URL and a local
    // file present, the copy gets a local name from the current time in milliseconds and the file
    // is copied there. If copying fails, the copy's data2 is set to empty.
    FileEventData eventData = (FileEventData) super.copyAsType(source, destination, eventType);
    if (TextUtils.isEmpty(getRemoteUrl())) {
      try {
        if (!TextUtils.isEmpty(getLocalPath())) {
          eventData.setLocalName(Long.toString(new Date().getTime()));
          StorageUtils.copyFile(getLocalPath(), eventData.getLocalPath());
        }
      } catch (IOException e) {
        eventData.extraData.put("data2", "");
        Log.e("FileEventData", "", e);
      }
    }
    return eventData;
  }

}
