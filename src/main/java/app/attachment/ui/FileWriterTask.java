/*
 * Copies recorded audio to the session's temp file. It opens the file, then reads chunks of
 * bufferSize from the session's AudioRecord for as long as session.state stays 1. It closes the
 * file once the state changes.
 */
package app.attachment.ui;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileWriterTask implements Runnable {

  public final VoiceRecorder session;

  public FileWriterTask(VoiceRecorder session) {
    this.session = session;
  }

  @Override
  public void run() {
    // Each pass writes the bytes read returns (none on an error code).
    byte buffer[] = new byte[session.bufferSize];
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(session.getTempFilePath());
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // If the temp file cannot be opened, nothing is read from the recorder.
      return;
    }

    while (session.state == 1) {
      int count = session.audioRecord.read(buffer, 0, session.bufferSize);
      try {
        if (count > 0) os.write(buffer, 0, count);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    try {
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
