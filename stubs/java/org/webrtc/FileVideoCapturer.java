// Stand-in for org.webrtc.FileVideoCapturer (WebRTC native library, not served): checks that the
// file can be read; frames are not decoded.
package org.webrtc;

import java.io.File;
import java.io.IOException;

public class FileVideoCapturer extends FakeCapturer {
    public FileVideoCapturer(String inputFile) throws IOException {
        super(inputFile, false);
        if (!new File(inputFile).canRead()) {
            throw new IOException("Could not open video file: " + inputFile);
        }
    }
}
