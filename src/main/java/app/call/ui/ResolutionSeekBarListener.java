/*
 * Maps a seek bar position to a video capture format and frame rate, shows the choice on a label,
 * and reports it to the call controller when the user lets go of the bar. onProgressChanged turns
 * progress into a pixel-rate budget, picks the best of six fixed formats with the comparator, and
 * stores width, height and frame rate in fields that onStopTrackingTouch later sends. The
 * comparator and computeFrameRate both read the shared budget field, so budget has to be set
 * before the formats are compared.
 */
package app.call.ui;

import app.core.calling.CallControlEvents;
import android.widget.SeekBar;
import android.widget.TextView;

import com.netlive.pbx.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.webrtc.CameraEnumerationAndroid.CaptureFormat;

public class ResolutionSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /**
     * Every format has a maximum of 30000, which computeFrameRate divides by 1000, so no format
     * goes above 30 fps.
     */
    public final List<CaptureFormat> formats = Arrays.asList(
            new CaptureFormat(1280, 720, 0, 30000),
            new CaptureFormat(960, 540, 0, 30000),
            new CaptureFormat(640, 480, 0, 30000),
            new CaptureFormat(480, 360, 0, 30000),
            new CaptureFormat(320, 240, 0, 30000),
            new CaptureFormat(256, 144, 0, 30000));
    public int width = 0;
    public int height = 0;
    public int frameRate = 0;
    public double budget = 0.0;
    /**
     * Two formats that both reach 15 fps, or that tie on frame rate, rank by pixel count;
     * otherwise the higher frame rate ranks higher, so Collections.max picks the largest format
     * still able to hold 15 fps.
     */
    public final Comparator<CaptureFormat> formatComparator = new Comparator<CaptureFormat>() {
        @Override
        public int compare(CaptureFormat a, CaptureFormat b) {
            int frameRateA = computeFrameRate(budget, a), frameRateB = computeFrameRate(budget, b);
            if ((frameRateA >= 15 && frameRateB >= 15) || frameRateA == frameRateB)
                return a.width * a.height - b.width * b.height;
            else
                return frameRateA - frameRateB;
        }
    };
    public TextView label;
    public CallControlEvents host;

    public ResolutionSeekBarListener(TextView textView, CallControlEvents callController) {
        this.label = textView;
        this.host = callController;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Position 0 turns video off: 0 by 0 at 0 fps is what onStopTrackingTouch will send.
        if (progress == 0) {
            width = 0;
            height = 0;
            frameRate = 0;
            this.label.setText(R.string.muted);
        } else {
            // Find most extreme pixel-rate.
            long maxRate = Long.MIN_VALUE;
            for (CaptureFormat f : formats) {
                // Long arithmetic is needed because 1280 * 720 * 30000 = 27,648,000,000, beyond
                // int range; that product is the maximum here.
                long rate = (long) f.width * f.height * f.framerate.max;
                maxRate = Math.max(maxRate, rate);
            }

            // Convert slider percentage to a value on an exponential scale.
            double exp = (Math.exp(progress / 100.0 * 3.0) - 1) / (Math.exp(3) - 1);

            // Compute budget.
            budget = exp * maxRate;

            // Pick the best format for the budget.
            CaptureFormat format = Collections.max(formats, formatComparator);
            // Example at progress 50: the scale gives (e^1.5 - 1) / (e^3 - 1) ≈ 0.182, so the
            // budget is about 5.04e9. That budget gives 1280x720 5 fps, 960x540 10 fps and 640x480
            // 16 fps, so 640x480 at 16 fps is chosen.
            width = format.width;
            height = format.height;
            frameRate = computeFrameRate(budget, format);
            this.label.setText(String.format(this.label.getContext().getString(R.string.format_description), width, height, frameRate));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Sends the values left by the last onProgressChanged; if the bar never moved, they are
        // all still 0.
        this.host.onCaptureFormatChange(this.width, this.height, this.frameRate);
    }

    /**
     * Approximates the max framerate achievable for the given resolution and budget.
     * Framerate is capped at maximum framerate for the capture format.
     */
    public final int computeFrameRate(final double budget, final CaptureFormat format) {
        int maxCaptureFramerate = format.framerate.max;
        // Dividing the budget by the pixel count gives a rate in the same thousandths-of-a-frame
        // units as framerate.max, so the two can be compared with min before the division by 1000.
        int maxResolutionFramerate = (int) Math.round(budget / (format.width * format.height));
        return (int) Math.round(Math.min(maxCaptureFramerate, maxResolutionFramerate) / 1000.0);
    }
}
