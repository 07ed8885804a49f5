package app.attachment.ui;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Voice-note recorder state. BaseMessagesFragment creates the AudioRecord (44.1 kHz, mono, 16-bit
 * PCM), starts it and a FileWriterTask thread that writes the raw PCM to getTempFilePath() while
 * state is 1. finishRecording stops it and turns the PCM into a WAV file at outputFile.
 * States: 0 idle, 1 recording, 2 finishing, 3 finished.
 */
public class VoiceRecorder {
    private static final String TAG = "VoiceRecorder";
    public static final int SAMPLE_RATE = 44100;
    public static final int CHANNELS = 1;
    public static final int BITS_PER_SAMPLE = 16;

    public interface RecorderListener {
        void onStateChanged(int state);

        void onRecordError(int error);
    }

    public int state = 0;
    public long startTime;
    /** Length of the last finished recording, in whole seconds. */
    public int duration;
    public final int bufferSize;
    public File outputFile;
    public String outputPath;
    public AudioRecord audioRecord;
    public Thread recordingThread;
    public RecorderListener listener;

    public VoiceRecorder(String path) {
        this.outputPath = path;
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        this.bufferSize = minSize > 0 ? minSize : 4096;
    }

    public void setState(int state) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    /** 1: storage error, 2: internal error. */
    public void notifyError(int error) {
        if (listener != null) {
            listener.onRecordError(error);
        }
    }

    public String getTempFilePath() {
        return outputFile.getAbsolutePath() + ".pcm";
    }

    /** Seconds recorded so far while recording, else the length of the last recording. */
    public int getDurationSeconds() {
        if (state == 1 || state == 2) {
            return (int) ((System.currentTimeMillis() - startTime) / 1000L);
        }
        return duration;
    }

    /**
     * Stops recording and writes outputFile as a WAV file from the PCM temp file. Returns false
     * when nothing was recording or the file could not be written.
     */
    public boolean finishRecording(Context context) {
        if (state != 1) {
            return false;
        }
        setState(2);
        duration = (int) ((System.currentTimeMillis() - startTime) / 1000L);
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop", e);
        }
        if (recordingThread != null) {
            try {
                recordingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            recordingThread = null;
        }
        audioRecord.release();
        audioRecord = null;
        File temp = new File(getTempFilePath());
        boolean written = writeWav(temp, outputFile);
        temp.delete();
        setState(3);
        if (!written) {
            notifyError(2);
        }
        return written;
    }

    private static boolean writeWav(File pcm, File wav) {
        long dataLength = pcm.length();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(pcm);
            out = new FileOutputStream(wav);
            out.write(wavHeader(dataLength));
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeWav", e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The 44-byte RIFF/WAVE header for PCM data of the given length. */
    private static byte[] wavHeader(long dataLength) {
        long byteRate = (long) SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        byte[] h = new byte[44];
        putAscii(h, 0, "RIFF");
        putLE(h, 4, dataLength + 36, 4);
        putAscii(h, 8, "WAVE");
        putAscii(h, 12, "fmt ");
        putLE(h, 16, 16, 4);
        putLE(h, 20, 1, 2);
        putLE(h, 22, CHANNELS, 2);
        putLE(h, 24, SAMPLE_RATE, 4);
        putLE(h, 28, byteRate, 4);
        putLE(h, 32, CHANNELS * BITS_PER_SAMPLE / 8, 2);
        putLE(h, 34, BITS_PER_SAMPLE, 2);
        putAscii(h, 36, "data");
        putLE(h, 40, dataLength, 4);
        return h;
    }

    private static void putAscii(byte[] b, int off, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[off + i] = (byte) s.charAt(i);
        }
    }

    private static void putLE(byte[] b, int off, long value, int size) {
        for (int i = 0; i < size; i++) {
            b[off + i] = (byte) ((value >> (8 * i)) & 0xff);
        }
    }
}
